/*
 * Checks FaceIdActivity's decisions from the gate frames, toasts, BackendServer records and
 * HealthCodeServer call log. The first test passes two people, then shows that a frame with no
 * face features neither uploads nor opens. The refusal test covers high temperature, yellow and
 * red codes, a person unknown to the health-code service and a face that does not match. The
 * remaining tests cover mode "0" with no card and a scanned QR text in place of the card. Each
 * check is a before-and-after count, so calls made by earlier tests do not affect it.
 */
package com.rennotec.lyz.virus;

import com.google.gson.JsonObject;
import com.rennotec.lyz.virus.cameraid.CameraPreviewManagerId;
import com.rennotec.lyz.virus.mvp.ui.activity.FaceIdActivity;
import com.rennotec.lyz.virus.testsupport.ScreenRig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import stubs.server.BackendServer;
import stubs.server.HealthCodeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** FaceIdActivity pairs the card, its health code, the face and the temperature, then opens the gate or refuses. */
@RunWith(RobolectricTestRunner.class)
public class FaceIdActivityTest extends ScreenRig {
    /**
     * This is the gate text counted as an opening throughout the class.
     */
    private static final String OPEN = gateFrame(2, 0);
    /**
     * JUnit makes a new instance for each test, so each test gets its own runnable, which feeds
     * matching face frames to the CameraPreviewManagerId singleton.
     */
    private final Runnable sameFace = camera(CameraPreviewManagerId.getInstance(), frame(true));

    @Test
    public void greenCodeAtNormalTemperatureOpensTheGate() throws Exception {
        int records = BackendServer.records().size();
        open(FaceIdActivity.class, "1");
        temperature(36.5f);
        putCard("张三", ZHANG);
        // The wait needs both the gate frame and a new record, so the record read below already
        // exists when the test reaches it.
        await(() -> gateHex.indexOf(OPEN) >= 0 && BackendServer.records().size() > records, sameFace);
        assertTrue(sensorHex.indexOf("A55501FB") >= 0);
        assertTrue(ShadowToast.showedToast("无异常，即将开门"));
        JsonObject record = BackendServer.records().get(records);
        assertEquals("dev-0001", record.get("deviceId").getAsString());
        assertEquals("00", record.get("healthCode").getAsString());
        assertEquals(36.5f, record.get("temperature").getAsFloat(), 0.001f);
        assertEquals("张三", record.getAsJsonObject("personnelDetail").get("name").getAsString().trim());
        assertEquals(ZHANG, record.getAsJsonObject("personnelDetail").get("idNum").getAsString());
        // The record has to carry a captured face image and not an empty string.
        assertFalse(record.get("faceImage").getAsString().isEmpty());

        // 离开页面再回来：相机释放后重开，读卡循环仍只有一个
        leaveAndReturn(CameraPreviewManagerId.getInstance());

        // 门控报告开门后，下一个人同样通过
        nextPerson("陈七", CHEN);
        await(() -> BackendServer.records().size() > records + 1, sameFace);
        assertEquals(CHEN, BackendServer.records().get(records + 1).getAsJsonObject("personnelDetail").get("idNum").getAsString());
        // The gate text must hold exactly one opening per person, two in all.
        assertEquals(2, gateHex.toString().split(OPEN, -1).length - 1);

        // 取不到人脸特征的画面不拿上一张人脸的特征去比对
        int verified = count("/healthCode/verificationIdCard 10000");
        // From here the camera only gives frames from which no face features can be taken.
        Runnable blank = camera(CameraPreviewManagerId.getInstance(), blankFrame());
        nextPerson("张三", ZHANG);
        // The card was read and its code verified, so the app has reached the face step.
        await(() -> count("/healthCode/verificationIdCard 10000") > verified, blank);
        long until = System.currentTimeMillis() + 2000;
        // The test keeps supplying blank frames for two more seconds, which gives any wrong upload
        // or opening time to show up before the counts are checked.
        await(() -> System.currentTimeMillis() > until, blank);
        // No third record was made, and the gate count below is still two.
        assertEquals(records + 2, BackendServer.records().size());
        assertEquals(2, gateHex.toString().split(OPEN, -1).length - 1);
    }

    @Test
    public void refusalsReopenTheLoop() throws Exception {
        // Mode "1" needs a card or code before the face and temperature are checked.
        open(FaceIdActivity.class, "1");
        // 体温超标：拒绝并通知门控
        temperature(38.2f);
        // The card is taken away again once its code is verified, so each refusal below leaves no
        // card behind.
        showCard("张三", ZHANG);
        await(() -> ShadowToast.showedToast("当前温度异常：38.2"), sameFace);
        // The null runnable means no frames are supplied while the test waits for the gate's
        // refusal frame.
        await(() -> gateHex.indexOf(gateFrame(3, 1)) >= 0, null);

        temperature(36.5f);
        showCard("李四", "440305198511224628");
        await(() -> ShadowToast.showedToast("当前健康码异常：黄码"), sameFace);
        showCard("王五", "44060420000615303X");
        await(() -> ShadowToast.showedToast("当前健康码异常：红码"), sameFace);
        // After the yellow and the red refusals, the text for gateFrame(5, 1) has to appear.
        await(() -> gateHex.indexOf(gateFrame(5, 1)) >= 0, null);
        // The frame must appear exactly once: the count is pieces minus one, as with split
        // elsewhere in this class.
        assertEquals(1, gateHex.toString().split(gateFrame(5, 1), -1).length - 1);

        // 健康码服务不认识的人：提示其消息，卡还在时循环重新申请
        int unknown = count("/healthCode/apply 10002");
        putCard("赵六", "110101199901011234");
        // At least two such calls show that the app applies again for the same card while it is
        // still present.
        await(() -> count("/healthCode/apply 10002") >= unknown + 2, null);
        assertTrue(ShadowToast.showedToast("未查询到该人员的健康码信息"));
        // Removing the card ends the retry so the next case starts clean.
        card.removeIdCard();

        // 人脸与证件照不符：不上传，循环重开后同一张卡再申请一次
        int records = BackendServer.records().size();
        int verified = count("/healthCode/verificationIdCard 10000");
        putCard("张三", ZHANG);
        // Two verification calls for one card show that the loop restarted after the face did not
        // match.
        await(() -> count("/healthCode/verificationIdCard 10000") >= verified + 2,
                camera(CameraPreviewManagerId.getInstance(), frame(false)));
        assertEquals(records, BackendServer.records().size());
        // No opening frame appears at all, because nothing earlier in this test opens the gate.
        assertFalse(gateHex.indexOf(OPEN) >= 0);
    }

    /** The card is read and its health code fetched, then taken away before the face is shown. */
    private void showCard(String name, String number) throws Exception {
        int verified = count("/healthCode/verificationIdCard 10000");
        putCard(name, number);
        // Waiting on the verification count, with no frames supplied, makes sure the code was
        // fetched before the card is removed.
        await(() -> count("/healthCode/verificationIdCard 10000") > verified, null);
        card.removeIdCard();
    }

    @Test
    public void noCodeModeOpensOnTemperatureAlone() throws Exception {
        int records = BackendServer.records().size();
        // Mode "0" skips card and code, so the test puts no card and the temperature alone
        // decides.
        open(FaceIdActivity.class, "0");
        temperature(36.5f);
        await(() -> gateHex.indexOf(OPEN) >= 0 && BackendServer.records().size() > records, sameFace);
        JsonObject record = BackendServer.records().get(records);
        // Without a card the record keeps the code, number and name as empty strings, not absent
        // fields.
        assertEquals("", record.get("healthCode").getAsString());
        assertEquals("", record.getAsJsonObject("personnelDetail").get("idNum").getAsString());
        assertEquals("", record.getAsJsonObject("personnelDetail").get("name").getAsString());
        assertTrue(ShadowToast.showedToast("无异常，即将开门"));
    }

    @Test
    public void scannedQrCodeStandsInForTheCard() throws Exception {
        int records = BackendServer.records().size();
        open(FaceIdActivity.class, "1");
        temperature(36.5f);
        // The QR text goes into the qrcode port's output, and the name and number in the record
        // come from the health-code answer for that text.
        qrcode.out().write("ctid-qr-0001".getBytes(StandardCharsets.UTF_8));
        await(() -> gateHex.indexOf(OPEN) >= 0 && BackendServer.records().size() > records, sameFace);
        JsonObject record = BackendServer.records().get(records);
        assertEquals("00", record.get("healthCode").getAsString());
        assertEquals("张三", record.getAsJsonObject("personnelDetail").get("name").getAsString());
        assertEquals(ZHANG, record.getAsJsonObject("personnelDetail").get("idNum").getAsString());
    }

    private static int count(String call) {
        // Collections.frequency counts entries equal to the whole string, so "apply 10002" and
        // "apply 10000" are kept apart.
        return Collections.frequency(HealthCodeServer.calls(), call);
    }
}
