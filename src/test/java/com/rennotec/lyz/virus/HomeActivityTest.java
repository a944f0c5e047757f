/*
 * Tests the board registration step of HomeActivity against BackendServer. Before each test the
 * server's board registry is copied into a temporary folder and named through the
 * "backend.registry" property, and Build.SERIAL is set to the board id. With the board missing, a
 * dialog shows the id as text and as a QR code, and no device info is stored. Once the board is
 * written into the registry and restart is clicked, FaceIdActivity starts and CREATEINFO holds the
 * registered deviceId. With the registry file deleted, only the dialog appears. The decode and
 * await helpers read the QR bitmap and poll the main looper.
 */
package com.rennotec.lyz.virus;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.orhanobut.hawk.Hawk;
import com.rennotec.lyz.virus.app.utils.NetWorkLoadKey;
import com.rennotec.lyz.virus.mvp.model.entity.DeviceInfoEntity;
import com.rennotec.lyz.virus.mvp.ui.activity.FaceIdActivity;
import com.rennotec.lyz.virus.mvp.ui.activity.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Supplier;

import stubs.server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** HomeActivity registers the board against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private static final String BOARD = "TEST-BOARD-42";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Path registry;

    @Before
    public void setUp() throws Exception {
        // Each test works on its own copy, so writing or deleting it leaves the shared registry
        // untouched.
        registry = tmp.getRoot().toPath().resolve("boards.json");
        Files.copy(BackendServer.registryPath(), registry, StandardCopyOption.REPLACE_EXISTING);
        // The property names the copy, so the server and the test read and write the same file.
        System.setProperty("backend.registry", registry.toString());
        BackendServer.start();
        // ShadowBuild.setSerial only answers Build.getSerial(); the app reads the field Build.SERIAL
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", BOARD);
    }

    @After
    public void tearDown() {
        // The property is cleared so that tests run later in the same JVM do not use a path inside
        // a deleted folder.
        System.clearProperty("backend.registry");
    }

    @Test
    public void unknownBoardShowsDialogThenRegisteredBoardOpensFaceId() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The app's request runs on an io thread, so the dialog is polled for, not read at once.
        Dialog dialog = await(ShadowDialog::getLatestDialog);
        assertEquals("主板ID:" + BOARD, ((TextView) dialog.findViewById(R.id.code)).getText().toString());
        Bitmap qr = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.image)).getDrawable()).getBitmap();
        // The QR image has to decode back to exactly the board id.
        assertEquals(BOARD, decode(qr));
        // An unknown board must leave no device info stored.
        assertFalse(Hawk.contains(NetWorkLoadKey.CREATEINFO));

        // 登记主板, 再点重启
        JsonObject boards = JsonParser.parseString(Files.readString(registry)).getAsJsonObject();
        // The new entry is keyed by the board id with the deviceId and deviceName the app should
        // receive.
        boards.add(BOARD, JsonParser.parseString("{\"deviceId\":\"dev-42\",\"deviceName\":\"gate-42\"}"));
        Files.writeString(registry, boards.toString());
        // The write happens before the click, so the request made by restart finds the board.
        dialog.findViewById(R.id.bt_restart).performClick();

        Intent next = await(() -> shadowOf(home).getNextStartedActivity());
        assertEquals(FaceIdActivity.class.getName(), next.getComponent().getClassName());
        // The stored deviceId is the one written into the registry, which shows the app saved the
        // server's answer.
        assertEquals("dev-42", Hawk.<DeviceInfoEntity>get(NetWorkLoadKey.CREATEINFO).deviceId);
        assertTrue(home.isFinishing());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backendErrorShowsDialog() throws Exception {
        Files.delete(registry); // the backend cannot read its registry and answers HTTP 500
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Dialog dialog = await(ShadowDialog::getLatestDialog);
        assertEquals("主板ID:" + BOARD, ((TextView) dialog.findViewById(R.id.code)).getText().toString());
        // null means no activity was started; with the error the flow stops at the dialog.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());
    }

    private static String decode(Bitmap bitmap) throws Exception {
        // The pixels are copied row by row with stride w into one ARGB array of w * h entries.
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // RGBLuminanceSource turns the ARGB values into luminance and HybridBinarizer thresholds
        // them. If QRCodeReader finds no code it throws, so a bitmap without a QR code fails the
        // test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    /** Runs the main looper until the value shows up (the request runs on an io thread). */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // 500 rounds with 20 ms sleeps wait about ten seconds plus the time spent idling.
        for (int i = 0; i < 500; i++) {
            // Idling runs tasks posted to the main looper, such as a result handed back from the
            // io thread, before the value is read.
            shadowOf(Looper.getMainLooper()).idle();
            T t = value.get();
            // null stands for "not yet", so a supplier whose real answer is null times out.
            if (t != null) {
                return t;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
