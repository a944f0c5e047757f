/*
 * Sends MQTT messages to MyMqttService and checks their effect through FaceIdPresenter. The test
 * starts Broker and BackendServer, places an APK in the backend's updates folder and also serves
 * the same bytes from a separate local HttpServer. It stores device info whose productKey and
 * deviceName form the topic, and builds a presenter over a proxy View that records setisQrCode
 * arguments. A retained "C5000:1" must set mode "1", show the mode toast and free the handler
 * thread. A "C5001:" URL on the other server must start nothing, while the second URL must start
 * an install intent for a file with the APK's bytes.
 */
package com.rennotec.lyz.virus.app.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.orhanobut.hawk.Hawk;
import com.rennotec.lyz.virus.app.utils.NetWorkLoadKey;
import com.rennotec.lyz.virus.mvp.contract.FaceIdContract;
import com.rennotec.lyz.virus.mvp.model.entity.DeviceInfoEntity;
import com.rennotec.lyz.virus.mvp.presenter.FaceIdPresenter;
import com.rennotec.lyz.virus.mvp.presenter.FaceIdPresenter_MembersInjector;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import stubs.server.BackendServer;
import stubs.server.Broker;

/**
 * MQTT messages through MyMqttService reach FaceIdPresenter's handler (mode switch, app update
 * from the backend's address only).
 */
@RunWith(RobolectricTestRunner.class)
public class MyMqttServiceTest {

    @Test
    public void modeSwitchAndUpdateFromBroker() throws Exception {
        Broker.start();
        BackendServer.start();
        byte[] apk = "apk made for the run".getBytes(StandardCharsets.UTF_8);
        Path updates = Files.createTempDirectory("updates");
        Files.write(updates.resolve("app.apk"), apk);
        System.setProperty("backend.updates", updates.toString());
        // the same package on a server that is not the backend
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/app.apk", ex -> {
            // The length is sent before the body, so the client reads exactly the APK's bytes
            // before the exchange closes.
            ex.sendResponseHeaders(200, apk.length);
            ex.getResponseBody().write(apk);
            ex.close();
        });
        http.start();

        DeviceInfoEntity info = new DeviceInfoEntity();
        info.mqttHost = "tcp://127.0.0.1:1883";
        info.deviceId = "dev-j7";
        info.deviceName = "gate-j7";
        info.deviceSecret = "secret-j7";
        info.productKey = "pk-j7";
        Hawk.put(NetWorkLoadKey.CREATEINFO, info);
        // The topic is "/" + productKey + "/" + deviceName + "/user/get", built from the values
        // stored just above.
        String topic = "/pk-j7/gate-j7/user/get";

        Application app = RuntimeEnvironment.getApplication();
        BlockingQueue<String> modes = new LinkedBlockingQueue<>();
        // The proxy returns null for every call, so it serves only View methods that return void
        // or an object; a method returning a primitive would fail when unboxing.
        FaceIdContract.View view = (FaceIdContract.View) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{FaceIdContract.View.class}, (p, m, a) -> {
                    if (m.getName().equals("setisQrCode")) {
                        modes.add((String) a[0]);
                    }
                    return null;
                });
        // null is passed as the first constructor argument, and the Application is injected by
        // hand on the next line.
        FaceIdPresenter presenter = new FaceIdPresenter(null, view);
        FaceIdPresenter_MembersInjector.injectMApplication(presenter, app);

        ServiceController<MyMqttService> service = Robolectric.buildService(MyMqttService.class).create();
        // A separate client id keeps the test's connection apart from the service's, and
        // MemoryPersistence keeps its state off disk.
        MqttClient admin = new MqttClient("tcp://127.0.0.1:1883", "j7-admin", new MemoryPersistence());
        admin.connect();
        try {
            // retained, so it reaches the service once its subscription is in place
            admin.publish(topic, "C5000:1".getBytes(StandardCharsets.UTF_8), 1, true);
            assertEquals("1", modes.poll(10, TimeUnit.SECONDS));
            // The mode is also written to Hawk under "isQrCode".
            assertEquals("1", Hawk.get("isQrCode"));
            long end = System.currentTimeMillis() + 5000;
            // The toast is shown through the main looper, so the loop idles it until the text
            // appears or five seconds pass.
            while (!"有码验证模式".equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("有码验证模式", ShadowToast.getTextOfLatestToast());
            // the handler gave its EventBus thread back
            end = System.currentTimeMillis() + 2000;
            // handling() is checked again for up to two seconds, until no thread is still inside
            // handleEvent.
            while (handling() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertFalse(handling());

            admin.publish(topic, ("C5001:http://127.0.0.1:" + http.getAddress().getPort() + "/app.apk")
                    .getBytes(StandardCharsets.UTF_8), 1, false);
            // The pause gives the app time to fetch from the other server; no started activity
            // afterwards means that URL was refused.
            Thread.sleep(1500);
            assertNull(shadowOf(app).getNextStartedActivity());
            admin.publish(topic, "C5001:https://admin.app.example/epp/app/app.apk".getBytes(StandardCharsets.UTF_8), 1, false);
            Intent install = null;
            end = System.currentTimeMillis() + 10000;
            // The download and the start of the install screen take time, so the test polls for up
            // to ten seconds.
            while (install == null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                install = shadowOf(app).getNextStartedActivity();
            }
            assertTrue(install != null);
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The activity is started from a non-activity context, so the intent needs
            // FLAG_ACTIVITY_NEW_TASK.
            assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            // The file the intent points to must hold exactly the bytes placed in the updates
            // folder.
            assertArrayEquals(apk, Files.readAllBytes(Paths.get(install.getData().getPath())));
        } finally {
            service.destroy();
            presenter.onDestroy();
            // An empty retained payload removes the retained "C5000:1", so later runs do not
            // receive it.
            admin.publish(topic, new byte[0], 1, true);
            admin.disconnect();
            http.stop(0);
            System.clearProperty("backend.updates");
        }
    }

    private static boolean handling() {
        // Every live thread's stack is searched for a frame of FaceIdPresenter.handleEvent; one
        // match on any thread counts as still handling.
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().equals(FaceIdPresenter.class.getName()) && f.getMethodName().equals("handleEvent")));
    }
}
