/*
 * Checks that frames arriving on the temperature and gate ports become EventBus events. Both
 * pseudo-terminals are made once for the class, and their paths are put into system properties
 * before the Application opens its ports. Each test subscribes itself to the default EventBus and
 * queues every EventBusCarrier, and next() takes one with a timeout. After each test the
 * subscription is dropped and both port helpers held by AppLifecyclesImpl are closed; the
 * pseudo-terminals are closed after the last test.
 */
package com.rennotec.lyz.virus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.rennotec.lyz.virus.testsupport.ScreenRig.controllerReport;

import com.rennotec.lyz.virus.app.utils.EventBusCarrier;
import com.rennotec.lyz.virus.testsupport.Pty;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The temperature sensor and the gate controller: frames on the ports the Application opened
 * become EventBus events.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest {

    private static Pty temperature;
    private static Pty gate;
    /**
     * EventBus delivers on its own thread while the test thread reads, so a thread-safe blocking
     * queue sits between them.
     */
    private final BlockingQueue<EventBusCarrier> events = new LinkedBlockingQueue<>();

    // the Application (and AppLifecyclesImpl) is created before @Before, so the ports are set here
    @BeforeClass
    public static void ports() throws Exception {
        temperature = new Pty();
        gate = new Pty();
        // appPath gives the device path the app opens, while out() and read() act on the other
        // end.
        System.setProperty("serial.temperature", temperature.appPath());
        System.setProperty("serial.gate", gate.appPath());
    }

    @AfterClass
    public static void closePorts() {
        System.clearProperty("serial.temperature");
        System.clearProperty("serial.gate");
        // The properties are cleared before the terminals close, so nothing started after this can
        // be pointed at a closed device.
        temperature.close();
        gate.close();
    }

    @Before
    public void register() {
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
        // The static port helpers are closed after each test.
        AppLifecyclesImpl.serialPortUtils.closeSerialPort();
        AppLifecyclesImpl.TXserialPortUtils.closeSerialPort();
    }

    @Subscribe
    public void onEvent(EventBusCarrier event) {
        events.add(event);
    }

    private EventBusCarrier next() throws InterruptedException {
        // poll gives null after three seconds, so a missing event fails at the next call on it
        // instead of blocking forever.
        return events.poll(3, TimeUnit.SECONDS);
    }

    @Test
    public void temperatureFrameBecomes100() throws Exception {
        // 0x0E6E = 3694 -> 36.94
        temperature.out().write(new byte[]{(byte) 0xA5, 0x55, 0x6E, 0x0E, 0x00, 0x00, 0x00});
        EventBusCarrier event = next();
        assertEquals("100", event.getEventType());
        // The value carried is a Float, so the cast and the 0.001 tolerance compare it as a
        // temperature.
        assertEquals(36.94f, (Float) event.getObject(), 0.001f);
    }

    @Test
    public void gateFramesBecome98And333() throws Exception {
        // With these arguments the report becomes event "98", whose object is the Integer 3.
        gate.out().write(controllerReport(2, 3));
        EventBusCarrier event = next();
        assertEquals("98", event.getEventType());
        assertEquals(3, event.getObject());

        // This report becomes "333", and its object is the String "5", not a number.
        gate.out().write(controllerReport(5, 1));
        event = next();
        assertEquals("333", event.getEventType());
        assertEquals("5", event.getObject());

        // a frame that comes in two pieces is joined and reported once
        byte[] frame = controllerReport(2, 4);
        // Only the first four bytes go out, then a 500 ms pause, so the frame reaches the reader
        // in two separate reads.
        gate.out().write(frame, 0, 4);
        Thread.sleep(500);
        gate.out().write(frame, 4, frame.length - 4);
        assertEquals(4, next().getObject());
        // No second event arrives within 500 ms, so the first piece was not reported by itself.
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
    }
}
