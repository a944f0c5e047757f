/*
 * Started service that keeps one MQTT connection for the device. onCreate reads the stored
 * CREATEINFO record and, on a separate thread, creates a Paho client with the record's host and
 * device id, logs in with the device name and secret, and subscribes to the device's user/get
 * topic. Each arriving message is published on EventBus with its type prefix as event type, and
 * onDestroy disconnects if the client got connected.
 */
package com.rennotec.lyz.virus.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.orhanobut.hawk.Hawk;
import com.rennotec.lyz.virus.app.utils.EventBusCarrier;
import com.rennotec.lyz.virus.app.utils.NetWorkLoadKey;
import com.rennotec.lyz.virus.mvp.model.entity.DeviceInfoEntity;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;

import java.nio.charset.StandardCharsets;

import timber.log.Timber;

/**
 * MQTT 服务：连接 createInfo.mqttHost，订阅 /<productKey>/<deviceName>/user/get，
 * 每条消息以 EventBusCarrier(<第一个 ':' 之前的类型>, <整条消息>) 发出
 */
public class MyMqttService extends Service {

    public static Context mContext;

    /**
     * Null until the connect thread creates it.
     */
    private MqttClient client;

    public static void startService(Context context) {
        mContext = context;
        context.startService(new Intent(context, MyMqttService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DeviceInfoEntity createInfo = Hawk.get(NetWorkLoadKey.CREATEINFO);
        //连接在子线程进行
        new Thread(() -> {
            // connect() blocks on the network, which Android does not allow on the main thread.
            try {
                client = new MqttClient(createInfo.mqttHost, createInfo.deviceId, new MemoryPersistence());
                MqttConnectOptions options = new MqttConnectOptions();
                options.setUserName(createInfo.deviceName);
                options.setPassword(createInfo.deviceSecret.toCharArray());
                // Set before connect, so the callback is in place for every message the
                // subscription delivers.
                client.setCallback(new MqttCallback() {
                    @Override
                    public void connectionLost(Throwable cause) {
                        // Only logged; nothing here reconnects, so no further messages arrive on
                        // this client.
                        Timber.e(cause, "MQTT 连接断开");
                    }

                    @Override
                    public void messageArrived(String topic, MqttMessage message) {
                        String text = new String(message.getPayload(), StandardCharsets.UTF_8);
                        Timber.e("MQTT 消息:" + text);
                        // Example: "C5000:1" posts type "C5000" with the whole text "C5000:1";
                        // text without a colon, such as "ping", uses itself as the type.
                        int index = text.indexOf(':');
                        EventBus.getDefault().post(new EventBusCarrier(index < 0 ? text : text.substring(0, index), text));
                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken token) {
                    }
                });
                client.connect(options);
                // Topic example: productKey "pk" and deviceName "d1" give "/pk/d1/user/get".
                client.subscribe("/" + createInfo.productKey + "/" + createInfo.deviceName + "/user/get");
            } catch (MqttException e) {
                // Covers both connect and subscribe; the failure is only logged and the service
                // stays up without a working client.
                Timber.e(e, "MQTT 连接失败");
            }
        }, "mqtt-connect").start();
    }

    @Override
    public void onDestroy() {
        try {
            // The client may still be null or unconnected if onDestroy runs before the thread
            // finished or after it failed.
            if (client != null && client.isConnected()) {
                client.disconnect();
            }
        } catch (MqttException e) {
            Timber.e(e, "MQTT 断开失败");
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
