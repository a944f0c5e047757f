/*
 * Tests DeviceManager's QR reading and check-data signing as a library, with a pseudo-terminal
 * playing the QR device. Each test initialises the singleton on a fresh terminal and registers for
 * scan events, and tearDown closes both. Scanned codes reach the test through an EventBus
 * subscriber that queues the manager's current value for polling with a timeout. The second test
 * covers identity data argument rules, encryption under a public key and UseAXManger's callback.
 */
package cn.galtatix.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.galtatix.device.event.CtidQRCodeScannedEvent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.gbaar.UseAXManger;
import com.rennotec.lyz.virus.testsupport.Pty;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DeviceManager as a library, the CTID QR device played on a pseudo-terminal. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    /**
     * A valid public key in hex; the tests derive bad or different keys from it by cutting one
     * character or changing characters in its second half.
     */
    private static final String KEY = "3149b557d6e101d02d4fb3d67dedb33dde32484ec87ea4bde5c250e7afe164fe"
            + "1068f7da5c35d99317d92f6eeae63cb153b442f69264d38fd4439ef2fcc28c62";

    /**
     * Filled on whichever thread posts the event and polled by the test thread, hence a blocking
     * queue.
     */
    private final BlockingQueue<String> scans = new LinkedBlockingQueue<>();
    private final DeviceManager dm = DeviceManager.getInstance();
    private Pty pty;

    @Subscribe
    public void onScan(CtidQRCodeScannedEvent event) {
        // Reads the value from the manager, not the event, so it also checks that the code is
        // stored before the event goes out.
        scans.add(dm.getCtidQRCode().getRawValue());
    }

    @Before
    public void setUp() throws Exception {
        pty = new Pty();
        // init must succeed before registering, and each test gets a fresh terminal path.
        assertEquals(Constants.INIT_SUCCESS, dm.init(RuntimeEnvironment.getApplication(), pty.appPath()));
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        dm.close();
        pty.close();
    }

    private void scan(String code) throws Exception {
        // Sent as raw bytes with no line end.
        pty.out().write(code.getBytes(StandardCharsets.UTF_8));
        pty.out().flush();
    }

    @Test
    public void scansRepeatsPauseAndSignedCheckData() throws Exception {
        scan("QR-A");
        assertEquals("QR-A", scans.poll(3, TimeUnit.SECONDS));
        long first = dm.getCtidQRCode().getScanTime();
        // The same code less than 500 ms later is dropped, so the next poll returns QR-B, not
        // QR-A.
        scan("QR-A"); // repeat within 500 ms: dropped
        Thread.sleep(250);
        scan("QR-B");
        assertEquals("QR-B", scans.poll(3, TimeUnit.SECONDS));
        // QR-B came about 250 ms after QR-A, under 500 ms, yet was posted: the window applies only
        // to a repeat of the same code.
        assertTrue(dm.getCtidQRCode().getScanTime() - first < 500);
        Thread.sleep(600);
        // 600 ms after QR-B, so the same code counts as a new scan.
        scan("QR-B"); // repeat after 500 ms: posted again
        assertEquals("QR-B", scans.poll(3, TimeUnit.SECONDS));

        // paused (after the read under way ends): a code arriving meanwhile is the first read
        // after the pause and is dropped
        dm.waitReadQrCode(-1);
        // The 700 ms wait lets the read under way end before QR-C is written.
        Thread.sleep(700);
        scan("QR-C");
        Thread.sleep(300);
        dm.continueReadQrCode();
        Thread.sleep(800);
        // 12345 is the first code posted after resuming; the empty queue then shows QR-C was never
        // posted.
        scan("12345");
        assertEquals("12345", scans.poll(3, TimeUnit.SECONDS));
        assertTrue(scans.isEmpty());

        dm.setSignData("b", "x");
        dm.setSignData("a", 1);
        // The reserved keys SIGN, signKeys and qrcode are set only to show they stay out of the
        // signed data.
        dm.setSignData("SIGN", "reserved");
        dm.setSignData("signKeys", "reserved");
        dm.setSignData("qrcode", "reserved");
        JSONObject check = dm.getCheckData();
        JSONObject qr = check.getJSONObject("qrCode");
        assertEquals("12345", qr.getString("value"));
        // Example: sn has 16 characters and both signatures 128, whatever the code's length.
        assertEquals(16, qr.getString("sn").length());
        assertEquals(128, qr.getString("sign").length());
        assertFalse(check.getString("lt").isEmpty());
        JSONObject data = check.getJSONObject("data");
        // Keys come back sorted, a before b, though b was set first.
        assertEquals(Arrays.asList("a", "b"), data.getJSONArray("signKeys"));
        assertEquals(128, data.getString("sign").length());
        assertFalse(data.containsKey("SIGN") || data.containsKey("qrcode"));

        // the value is consumed and the sign map cleared; signatures follow the signed content
        JSONObject again = dm.getCheckData();
        assertNull(again.get("qrCode"));
        assertNull(again.get("data"));
        scan("QR-D");
        assertEquals("QR-D", scans.poll(3, TimeUnit.SECONDS));
        JSONObject other = dm.getCheckData().getJSONObject("qrCode");
        // A new code changes both the signature and gbCode.
        assertNotEquals(qr.getString("sign"), other.getString("sign"));
        assertNotEquals(qr.get("gbCode"), other.get("gbCode"));
        dm.setSignData("a", 1);
        dm.setSignData("b", "x");
        // Set a then b this time, against b then a before, yet the data signature matches the
        // first one.
        assertEquals(data.getString("sign"), dm.getCheckData().getJSONObject("data").getString("sign"));
    }

    @Test
    public void identityCheckDataRulesAndRefusal() throws Exception {
        // Each row breaks one argument and ends with the expected IllegalArgumentException
        // message: empty name, null ID number, blank key, key one character short, empty key
        // version, empty random number.
        String[][] bad = {
                {"", "110101199001011234", KEY, "1.0", "r1", "姓名不能为空"},
                {"张三", null, KEY, "1.0", "r1", "身份证号不能为空"},
                {"张三", "110101199001011234", "   ", "1.0", "r1", "公钥不能为空"},
                {"张三", "110101199001011234", KEY.substring(1), "1.0", "r1", "公钥长度不对"},
                {"张三", "110101199001011234", KEY, "", "r1", "公钥版本号不能为空"},
                {"张三", "110101199001011234", KEY, "1.0", "", "随机数不能为空"},
        };
        for (String[] b : bad) {
            try {
                dm.getIdentityCheckData(b[0], b[1], b[2], b[3], b[4]);
                // fail sits outside the catch, so a call that does not throw fails the test with
                // the row's message.
                fail(b[5]);
            } catch (IllegalArgumentException e) {
                assertEquals(b[5], e.getMessage());
            }
        }

        // Set before the call, so the identity data also carries this sign map.
        dm.setSignData("bsn", "B1");
        JSONObject r = dm.getIdentityCheckData("张三", "110101199001011234", KEY, "1.0", "r1");
        assertEquals("1.0", r.getString("publicVer"));
        JSONObject identity = r.getJSONObject("identity");
        String plain = "{\"name\":\"张三\",\"id\":\"110101199001011234\",\"randomNum\":\"r1\"}";
        String idinfo = identity.getString("idinfo");
        // The plain JSON is 60 UTF-8 bytes, the two-character name taking 6, so idinfo must be 120
        // characters, two per byte.
        assertEquals(plain.getBytes(StandardCharsets.UTF_8).length * 2, idinfo.length());
        assertEquals(128, identity.getString("sign").length());
        assertEquals(16, identity.getString("sn").length());
        assertEquals(Arrays.asList("bsn"), r.getJSONObject("data").getJSONArray("signKeys"));
        // Same first half and a second half with c turned to d: a different key must give a
        // different idinfo.
        String otherKey = KEY.substring(0, 64) + KEY.substring(64).replace('c', 'd');
        assertNotEquals(idinfo, dm.getIdentityCheckData("张三", "110101199001011234", otherKey, "1.0", "r1")
                .getJSONObject("identity").getString("idinfo"));

        // UseAXManger hands the JSON text on, and null when the input or the device refuses
        String[] got = new String[1];
        // The one-element array lets the lambda store the result.
        UseAXManger.setIGetIdCallBack(s -> got[0] = s);
        UseAXManger.AskForId("张三", "110101199001011234", "r1", KEY, "1.0");
        assertEquals(idinfo, JSON.parseObject(got[0]).getJSONObject("identity").getString("idinfo"));
        // A key that is too short makes the callback receive null instead of throwing.
        UseAXManger.AskForId("张三", "110101199001011234", "r1", "short", "1.0");
        assertNull(got[0]);
        dm.close();
        // Set to x first, so the null shows the callback ran again after close.
        got[0] = "x";
        UseAXManger.AskForId("张三", "110101199001011234", "r1", KEY, "1.0");
        assertNull(got[0]);
    }
}
