/*
 * Tests reading ID and IC cards through the serial protocol class, through ReadUtil and through
 * the CH34x USB driver class, against a card reader played on a pseudo-terminal. setUp loads one
 * card with a 1024-byte photo and removes any photo file a previous run left; tearDown clears the
 * port property and closes the reader and terminal. assertCard checks every text field and samples
 * the decoded photo.
 */
package com.by100.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import com.byid.android.IDCard;
import com.rennotec.lyz.virus.app.utils.ReadUtil;
import com.rennotec.lyz.virus.testsupport.CardReader;
import com.rennotec.lyz.virus.testsupport.Pty;

import android_serialport_api.SerialPort;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ID-card reader over serial (through ReadUtil) and over the CH34x USB driver. */
@RunWith(RobolectricTestRunner.class)
public class IdCardReadTest {

    private Pty pty;
    private CardReader reader;
    /**
     * 1024 bytes, one per pixel of the 32 by 32 grey photo that assertCard expects.
     */
    private final byte[] photo = new byte[1024];

    @Before
    public void setUp() throws Exception {
        pty = new Pty();
        reader = new CardReader(pty);
        for (int i = 0; i < photo.length; i++) {
            // Byte i holds i * 7 mod 256, so sampled pixels differ: i = 500 lies at x 20, y 15 and
            // must read red 172, which is 3500 mod 256.
            photo[i] = (byte) (i * 7);
        }
        // Sex code 1 and nation code 01 must read back as 男 and 汉 in assertCard.
        reader.putIdCard("张三", "1", "01", "19900101", "北京市东城区示例路1号", "110101199001011234",
                "北京市公安局东城分局", "20200101", "20300101", photo);
        // Removed so the decoded photo must come from this run's read.
        new File(Environment.getExternalStorageDirectory(), "wltlib/zp.bmp").delete();
    }

    @After
    public void tearDown() {
        System.clearProperty("serial.card");
        reader.close();
        pty.close();
    }

    private static String pad(String s, int n) {
        // Pads with spaces on the right to n characters; name and office come back as 15
        // characters, the address as 35.
        return String.format("%-" + n + "s", s);
    }

    private void assertCard(IDCard card) {
        assertEquals(pad("张三", 15), card.getIdName());
        assertEquals("男", card.getIdSex());
        assertEquals("汉", card.getIdNation());
        assertEquals("19900101", card.getIdDate());
        assertEquals(pad("北京市东城区示例路1号", 35), card.getIdAddress());
        assertEquals("110101199001011234", card.getIdNum());
        assertEquals(pad("北京市公安局东城分局", 15), card.getOffice());
        assertEquals("20200101", card.getCreateTime());
        assertEquals("20300101", card.getValidDate());
        // the photo the app decodes: 32x32 grey, pixel (x, y) = photo[y * 32 + x], all 1024 bytes
        Bitmap bmp = BitmapFactory.decodeFile(card.getIdPhoto());
        assertEquals(32, bmp.getWidth());
        for (int i : new int[]{0, 31, 33, 500, 1023}) {
            assertEquals(photo[i] & 0xFF, Color.red(bmp.getPixel(i % 32, i / 32)));
        }
    }

    @Test
    public void readsCardThroughReadUtil() {
        // The serial.card property tells ReadUtil which port to open.
        System.setProperty("serial.card", pty.appPath());
        ReadUtil readUtil = new ReadUtil(RuntimeEnvironment.getApplication(), 0);
        readUtil.openPort();
        assertTrue(readUtil.isPort());
        assertTrue(readUtil.startProtocol());
        IDCard card = readUtil.readCard();
        assertCard(card);
        assertEquals(Environment.getExternalStorageDirectory() + "/wltlib/zp.bmp", card.getIdPhoto());
        // ReadUtil gives the UID as comma-ended hex pairs, while the USB class gives plain hex.
        assertEquals("11,22,33,44,55,66,77,88,", readUtil.idUid());
    }

    @Test
    public void readsCardThroughCh34xDriver() {
        CardUsbUtil2 usb = new CardUsbUtil2(new CH34xUARTDriver(pty.appPath()));
        assertTrue(usb.getStartProtocol());
        assertCard(usb.ReadCard());
        assertEquals("1122334455667788", usb.getIDUid());
    }

    @Test
    public void slowRepliesAreReadWhole() throws Exception {
        byte[] fp = new byte[1024];
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < fp.length; i++) {
            // Bytes i * 3 + 1, such as 01, 04, 07, with the expected text built as uppercase hex
            // pairs.
            fp[i] = (byte) (i * 3 + 1);
            hex.append(String.format("%02X", fp[i]));
        }
        reader.putFingerprint(fp);
        SerialPort port = new SerialPort(new File(pty.appPath()), 115200, 0);
        CardProtUtil util = new CardProtUtil(port.getInputStream(), port.getOutputStream());
        CardUsbUtil2 usb = new CardUsbUtil2(new CH34xUARTDriver(pty.appPath()));
        // the 2321-byte reply of a card with a fingerprint comes in pieces
        reader.pace(400, 100);
        // The regex puts a comma after every pair, so 0104 becomes 01,04, the form CardProtUtil
        // returns; the USB class returns plain hex.
        assertEquals(hex.toString().replaceAll("(..)", "$1,"), util.ReadCard().getFp());
        assertEquals(hex.toString(), usb.ReadCard().getFp());
        // a UID reply that has not all come yet is a failure, not a crash
        reader.pace(10, 300);
        // An incomplete UID reply gives sixteen zeros instead of throwing.
        assertEquals("0000000000000000", util.getIDUid());
        Thread.sleep(400);
        // Reads off what arrived late on this port, so it is not taken as part of a later reply.
        port.getInputStream().read(new byte[64], 0, port.getInputStream().available());
        assertEquals("0000000000000000", usb.getIDUid());
        port.close();
    }

    @Test
    public void icCardOperations() throws Exception {
        SerialPort port = new SerialPort(new File(pty.appPath()), 115200, 0);
        CardProtUtil util = new CardProtUtil(port.getInputStream(), port.getOutputStream());
        util.typeIC(0);
        assertEquals("DE,AD,BE,EF,", util.idIC());
        // A wrong key for sector 1 is refused.
        assertFalse(util.passWord(1, "A1A2A3A4A5A6"));
        // an empty key is the factory key FFFFFFFFFFFF
        assertTrue(util.passWord(1, ""));
        // Block 5 lies in sector 1, as 5 / 4 = 1, which the key just opened; its 16 bytes go in as
        // 32 hex characters.
        assertTrue(util.writeICdata(5, "00112233445566778899AABBCCDDEEFF"));
        assertEquals("00,11,22,33,44,55,66,77,88,99,AA,BB,CC,DD,EE,FF,", util.readICdata(5));
        // the key block reads back as the key in use
        assertEquals("FFFFFFFFFFFF", util.readICdata(7));
        // sector 2 is not unlocked
        assertEquals("00000000000000000000000000000000", util.readICdata(8));
        assertTrue(util.passWord(1, ""));
        // Block 7 is sector 1's key block; writing it replaces the factory key, after which the
        // empty key fails and the new one works.
        assertTrue(util.writeICpassword(7, "A1A2A3A4A5A6"));
        assertFalse(util.passWord(1, ""));
        assertTrue(util.passWord(1, "A1A2A3A4A5A6"));
        // Data written under the old key survives the key change.
        assertEquals("00,11,22,33,44,55,66,77,88,99,AA,BB,CC,DD,EE,FF,", util.readICdata(5));
        port.close();
    }

    @Test
    public void cardFieldRulesAndFailures() throws Exception {
        SerialPort port = new SerialPort(new File(pty.appPath()), 115200, 0);
        CardProtUtil util = new CardProtUtil(port.getInputStream(), port.getOutputStream());
        // Sex code 2 and nation code 98 must read back as 女 and the nationality text asserted
        // below.
        reader.putIdCard("李四", "2", "98", "19800202", "上海", "310101198002021234", "上海", "20100101", "20300101", photo);
        IDCard card = util.ReadCard();
        assertEquals("女", card.getIdSex());
        assertEquals("外国血统中国籍人士", card.getIdNation());
        // a nation code that is no number leaves the field empty, the read goes on
        reader.putIdCard("李四", "1", "X", "19800202", "上海", "310101198002021234", "上海", "20100101", "20300101", photo);
        assertEquals("", util.ReadCard().getIdNation());
        reader.removeIdCard();
        // With no card present the read gives null.
        assertNull(util.ReadCard());
        port.close();

        // A path that does not exist leaves the port closed, and openPort does not throw.
        System.setProperty("serial.card", pty.appPath() + ".missing");
        ReadUtil readUtil = new ReadUtil(RuntimeEnvironment.getApplication(), 0);
        readUtil.openPort();
        assertFalse(readUtil.isPort());
    }
}
