package com.rennotec.lyz.virus.testsupport;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.orhanobut.hawk.Hawk;
import com.rennotec.lyz.virus.app.AppLifecyclesImpl;
import com.rennotec.lyz.virus.mvp.model.entity.DeviceInfoEntity;
import com.rennotec.lyz.virus.serialportpara.TXSerialPortUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.BackendServer;
import stubs.server.Broker;
import stubs.server.HealthCodeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The verification screens' surroundings: temperature sensor, gate controller, QR device and
 * card reader on ptys, the stand-in servers, the front camera, createInfo of board RT3288-0001, and
 * the host's part for the services the screen starts. Face pictures for the card and the camera.
 */
public abstract class ScreenRig {
    protected static final String ZHANG = "440106199003075910", CHEN = "440104199208163428";
    private static final byte[] PHOTO = grey(face(32, 32, 4, 2, 24, 28, false));
    private static Pty temperature, gate;
    protected static Pty qrcode;
    private Pty cardPty;
    protected CardReader card;
    protected final StringBuilder gateHex = new StringBuilder(), sensorHex = new StringBuilder();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private ActivityController<?> screen;

    // the Application opens the sensor and the controller when it is made, before @Before
    @BeforeClass
    public static void devices() throws Exception {
        temperature = new Pty();
        gate = new Pty();
        qrcode = new Pty();
        System.setProperty("serial.temperature", temperature.appPath());
        System.setProperty("serial.gate", gate.appPath());
        System.setProperty("serial.qrcode", qrcode.appPath());
        BackendServer.start();
        HealthCodeServer.start();
        Broker.start();
    }

    @AfterClass
    public static void closeDevices() {
        for (String p : new String[]{"serial.temperature", "serial.gate", "serial.qrcode", "serial.card"}) {
            System.clearProperty(p);
        }
        temperature.close();
        gate.close();
        qrcode.close();
    }

    @Before
    public void setUp() throws Exception {
        cardPty = new Pty();
        card = new CardReader(cardPty);
        System.setProperty("serial.card", cardPty.appPath());
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, info);
        // 登记过的主板：HomePresenter 存下的 createInfo
        Hawk.put("createInfo", new Gson().fromJson(JsonParser.parseString(Files.readString(BackendServer.registryPath()))
                .getAsJsonObject().get("RT3288-0001"), DeviceInfoEntity.class));
        drain();
        gateHex.setLength(0);
        sensorHex.setLength(0);
    }

    @After
    public void tearDown() throws Exception {
        // the presenter leaves the EventBus
        screen.close();
        services.forEach(ServiceController::destroy);
        AppLifecyclesImpl.serialPortUtils.closeSerialPort();
        AppLifecyclesImpl.TXserialPortUtils.closeSerialPort();
        // the screen's card loop ends its pass once the screen is destroyed, and closes its port
        await(() -> loops() == 0, null);
        card.close();
        cardPty.close();
    }

    /** The screen goes to the background and comes back: its camera is released meanwhile, and one card loop runs. */
    protected void leaveAndReturn(Object previewManager) throws InterruptedException {
        screen.pause().stop();
        assertNull(ReflectionHelpers.getField(previewManager, "mCamera"));
        screen.start().resume();
        Thread.sleep(300);
        assertEquals(1, loops());
    }

    /** Threads running the screen's card loop. */
    private long loops() {
        String loop = screen.get().getClass().getName() + "$";
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().startsWith(loop) && f.getMethodName().equals("run"))).count();
    }

    /** Starts the screen in mode isQrCode and creates the services it starts (Robolectric does not). */
    protected void open(Class<? extends Activity> cls, String isQrCode) throws Exception {
        Hawk.put("isQrCode", isQrCode);
        Application app = RuntimeEnvironment.getApplication();
        screen = Robolectric.buildActivity(cls, new Intent(app, cls)).setup();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            services.add(Robolectric.buildService(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Service.class), next).create());
        }
    }

    /** The sensor's 7-byte reading: A5 55, value x100 low and high byte. */
    protected static void temperature(float celsius) throws IOException {
        int v = Math.round(celsius * 100);
        temperature.out().write(new byte[]{(byte) 0xA5, 0x55, (byte) v, (byte) (v >> 8), 0, 0, 0});
    }

    /** After a pass: the card is taken away, the controller reports door 0 opened (function 2), the next card comes. */
    protected void nextPerson(String name, String number) throws IOException {
        card.removeIdCard();
        gate.out().write(controllerReport(2, 0));
        putCard(name, number);
    }

    /** A gate controller report: 0x0b, function, frame length 8 (low, high), door, CRC (low, high), 0x40. */
    public static byte[] controllerReport(int function, int door) {
        int crc = TXSerialPortUtils.buildCrc(new int[]{0x0b, function, 8, 0, door});
        return new byte[]{0x0b, (byte) function, 8, 0, (byte) door, (byte) crc, (byte) (crc >> 8), 0x40};
    }

    protected void putCard(String name, String number) {
        card.putIdCard(name, "1", "01", "19900307", "广东省广州市天河区体育东路1号", number, "广州市公安局", "20200101", "20400101", PHOTO);
    }

    /** 640x480 NV21 frame with the card's face (or another face) at 180x220 at (220,120). */
    protected static byte[] frame(boolean sameFace) {
        byte[] nv21 = Arrays.copyOf(grey(face(640, 480, 220, 120, 180, 220, !sameFace)), 640 * 480 * 3 / 2);
        Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
        return nv21;
    }

    /** 640x480 NV21 frame with a flat block of the face's size at the face's place: detected, but no feature. */
    protected static byte[] blankFrame() {
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < 640 * 480; i++) {
            nv21[i] = (byte) (i % 640 >= 220 && i % 640 < 400 && i / 640 >= 120 && i / 640 < 340 ? 150 : 220);
        }
        Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
        return nv21;
    }

    protected static Runnable camera(Object previewManager, byte[] frame) {
        return () -> shadowOf((Camera) ReflectionHelpers.getField(previewManager, "mCamera")).invokePreviewCallback(frame);
    }

    /** The controller frame of TXSerialPortUtils.sendData(0x0A, op, 0x08, no), as hex. */
    protected static String gateFrame(int op, int no) {
        int crc = TXSerialPortUtils.buildCrc(new int[]{0x0A, op, 8, 0, no});
        return String.format("0A%02X0800%02X%02X%02X40", op, no, crc & 0xFF, crc >> 8);
    }

    /** Runs the main looper (and each, e.g. a camera frame) until done, for at most 20 s. */
    protected void await(BooleanSupplier done, Runnable each) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            drain();
            if (done.getAsBoolean()) {
                return;
            }
            if (each != null) {
                each.run();
            }
        }
        fail("timed out");
    }

    private void drain() throws IOException {
        hex(gate.in(), gateHex);
        hex(temperature.in(), sensorHex);
    }

    private static void hex(InputStream in, StringBuilder out) throws IOException {
        while (in.available() > 0) {
            out.append(String.format("%02X", in.read()));
        }
    }

    private static byte[] grey(int[] g) {
        byte[] b = new byte[g.length];
        for (int i = 0; i < g.length; i++) {
            b[i] = (byte) g[i];
        }
        return b;
    }

    /** Grey picture on background 220: face oval 150 in the box, eyes and mouth bar, or brow bar and round mouth. */
    private static int[] face(int w, int h, int x0, int y0, int bw, int bh, boolean other) {
        int[] g = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double u = (x - x0 + .5) / bw, v = (y - y0 + .5) / bh;
                int c = 220;
                if ((u - .5) * (u - .5) + (v - .5) * (v - .5) <= .25) {
                    c = 150;
                    if (!other && (Math.hypot(u - .33, v - .4) < .08 || Math.hypot(u - .67, v - .4) < .08)) {
                        c = 30;
                    }
                    if (!other && v >= .7 && v < .8 && u >= .35 && u < .65 || other && Math.hypot(u - .5, v - .7) < .15) {
                        c = 60;
                    }
                    if (other && v >= .25 && v < .35 && u >= .15 && u < .85) {
                        c = 30;
                    }
                }
                g[y * w + x] = c;
            }
        }
        return g;
    }
}
