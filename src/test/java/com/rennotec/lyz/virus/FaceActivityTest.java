/*
 * Drives FaceActivity through two people in a row and checks the gate output and BackendServer's
 * records after each. The test opens the screen with "1", sets a temperature and puts a card, then
 * waits with matching camera frames until the gate hex holds the gateFrame(2, 0) text. It then
 * checks that the sensor hex holds the "A55501FB" command and that the new record carries code
 * "00", the card number and 36.5. After leaving and returning to the screen, a second card must
 * produce a second gate frame and a second record.
 */
package com.rennotec.lyz.virus;

import com.google.gson.JsonObject;
import com.rennotec.lyz.virus.camera.CameraPreviewManagerNew;
import com.rennotec.lyz.virus.mvp.ui.activity.FaceActivity;
import com.rennotec.lyz.virus.testsupport.ScreenRig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** FaceActivity (its own tracking path) uploads the record, then opens the gate for a green code. */
@RunWith(RobolectricTestRunner.class)
public class FaceActivityTest extends ScreenRig {

    @Test
    public void greenCodeOpensTheGateAfterTheUpload() throws Exception {
        // Records are appended, so this count is the index the first new record will have; records
        // left by earlier tests are not read.
        int records = BackendServer.records().size();
        open(FaceActivity.class, "1");
        temperature(36.5f);
        putCard("张三", ZHANG);
        // The camera runnable built from frame(true) is handed to await while it polls for the
        // gate frame.
        await(() -> gateHex.indexOf(gateFrame(2, 0)) >= 0, camera(CameraPreviewManagerNew.getInstance(), frame(true)));
        assertTrue(sensorHex.indexOf("A55501FB") >= 0);
        JsonObject record = BackendServer.records().get(records);
        assertEquals("00", record.get("healthCode").getAsString());
        assertEquals(ZHANG, record.getAsJsonObject("personnelDetail").get("idNum").getAsString());
        assertEquals(36.5f, record.get("temperature").getAsFloat(), 0.001f);

        // 离开页面再回来：相机释放后重开，读卡循环仍只有一个
        leaveAndReturn(CameraPreviewManagerNew.getInstance());

        // 门控报告开门后，下一个人同样通过
        nextPerson("陈七", CHEN);
        // With limit -1, split keeps trailing empty pieces, so n occurrences give n + 1 pieces.
        // "AXBX" split on "X" gives ["A", "B", ""], which is 3 pieces for 2 frames. "> 2"
        // therefore means the frame has been written at least twice.
        await(() -> gateHex.toString().split(gateFrame(2, 0), -1).length > 2, camera(CameraPreviewManagerNew.getInstance(), frame(true)));
        // The second person's record sits directly after the first, at index records + 1.
        assertEquals(CHEN, BackendServer.records().get(records + 1).getAsJsonObject("personnelDetail").get("idNum").getAsString());
    }
}
