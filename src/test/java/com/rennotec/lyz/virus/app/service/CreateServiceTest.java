/*
 * Checks that CreateService turns text read from the QR port into events after asking
 * HealthCodeServer. The test starts the health-code server, stores device info with a serial in
 * CREATEINFO, points "serial.qrcode" at a pseudo-terminal and creates the service. A known code
 * must give a "101" carrier with a CodeInfoEntity for that person, and an unknown code a "99"
 * carrier with the server's message. The finally block unsubscribes, destroys the service and
 * clears the property, and the pseudo-terminal closes afterwards.
 */
package com.rennotec.lyz.virus.app.service;

import static org.junit.Assert.assertEquals;

import com.orhanobut.hawk.Hawk;
import com.rennotec.lyz.virus.app.utils.EventBusCarrier;
import com.rennotec.lyz.virus.app.utils.NetWorkLoadKey;
import com.rennotec.lyz.virus.mvp.model.entity.CodeInfoEntity;
import com.rennotec.lyz.virus.mvp.model.entity.DeviceInfoEntity;
import com.rennotec.lyz.virus.testsupport.Pty;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubs.server.HealthCodeServer;

/** A code scanned on the CTID device is verified by the health-code service through CreateService. */
@RunWith(RobolectricTestRunner.class)
public class CreateServiceTest {

    /**
     * Carriers are posted from threads other than the test thread, so a blocking queue lets the
     * test wait for them.
     */
    private final BlockingQueue<EventBusCarrier> carriers = new LinkedBlockingQueue<>();

    @Subscribe
    public void onCarrier(EventBusCarrier carrier) {
        carriers.add(carrier);
    }

    @Test
    public void scannedCodeGivesPersonOrRefusal() throws Exception {
        HealthCodeServer.start();
        DeviceInfoEntity info = new DeviceInfoEntity();
        info.snSerializable = "auth-sn-j5";
        // Device info is stored before the service is created, so it is already present when the
        // service runs.
        Hawk.put(NetWorkLoadKey.CREATEINFO, info);
        try (Pty pty = new Pty()) {
            // The port path is set before the service is built, so the service opens this
            // pseudo-terminal.
            System.setProperty("serial.qrcode", pty.appPath());
            ServiceController<CreateService> service = Robolectric.buildService(CreateService.class).create();
            // Subscribing happens before anything is written to the port, so no carrier can be
            // missed.
            EventBus.getDefault().register(this);
            try {
                pty.out().write("ctid-qr-0002".getBytes(StandardCharsets.UTF_8));
                // poll returns null after ten seconds, which then fails at getEventType.
                EventBusCarrier known = carriers.poll(10, TimeUnit.SECONDS);
                assertEquals("101", known.getEventType());
                CodeInfoEntity person = (CodeInfoEntity) known.getObject();
                assertEquals("李四", person.name);
                assertEquals("440305198511224628", person.idCard);
                // The person's name, number and code type all come from the server's answer for
                // "ctid-qr-0002".
                assertEquals("01", person.qrCodeType);

                Thread.sleep(1000); // the first read after the pause is dropped
                pty.out().write("ctid-qr-9999".getBytes(StandardCharsets.UTF_8));
                EventBusCarrier unknown = carriers.poll(10, TimeUnit.SECONDS);
                assertEquals("99", unknown.getEventType());
                // For an unknown code the carrier's object is the message text itself, not an
                // entity.
                assertEquals("未查询到该二维码的健康码信息", unknown.getObject());
            } finally {
                EventBus.getDefault().unregister(this);
                service.destroy();
                System.clearProperty("serial.qrcode");
            }
        }
    }
}
