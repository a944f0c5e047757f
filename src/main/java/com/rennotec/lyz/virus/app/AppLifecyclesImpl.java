/*
 * Runs at application start: installs Timber debug logging and initialises Hawk storage. It then
 * opens the temperature and gate serial ports at 9600 baud and forwards what they report as
 * EventBusCarrier events. Port paths come from system properties with built-in defaults, and both
 * handles stay reachable through public static fields.
 */
package com.rennotec.lyz.virus.app;

import android.app.Application;
import android.content.Context;

import com.jess.arms.base.delegate.AppLifecycles;
import com.orhanobut.hawk.Hawk;
import com.rennotec.lyz.virus.app.utils.EventBusCarrier;
import com.rennotec.lyz.virus.serialportpara.SerialPortPara;
import com.rennotec.lyz.virus.serialportpara.SerialPortUtils;
import com.rennotec.lyz.virus.serialportpara.TXSerialPortUtils;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * 应用生命周期：日志、Hawk 存储，测温串口与门控串口
 */
public class AppLifecyclesImpl implements AppLifecycles {

    //测温模块串口（设置 serial.temperature）
    public static SerialPortUtils serialPortUtils;
    //门控板串口（设置 serial.gate）
    public static TXSerialPortUtils TXserialPortUtils;

    @Override
    public void attachBaseContext(Context base) {
    }

    @Override
    public void onCreate(Application application) {
        Timber.plant(new Timber.DebugTree());
        Hawk.init(application).build();

        serialPortUtils = new SerialPortUtils(System.getProperty("serial.temperature", "/dev/ttyS1"), 9600);
        serialPortUtils.openSerialPort();
        //测温结果
        serialPortUtils.setReceiveListener((temperature, size) -> {
            Timber.i("温度：" + temperature);
            EventBus.getDefault().post(new EventBusCarrier("100", temperature));
        });

        TXserialPortUtils = new TXSerialPortUtils(System.getProperty("serial.gate", "/dev/ttyS3"), 9600);
        TXserialPortUtils.openSerialPort();
        //门控板上报：开门功能的回包带门号，其他上报带功能码
        TXserialPortUtils.setReceiveListener((buffer, size) -> {
            // Byte 1 selects the event: a door-opening reply carries the door number in byte 4,
            // posted as an int under "98"; anything else posts byte 1 as a decimal string under
            // "333", e.g. 0x85 becomes "133". Subscribers must cast the two payload types
            // differently.
            if (buffer[1] == SerialPortPara.FUNCTIONID) {
                EventBus.getDefault().post(new EventBusCarrier("98", buffer[4] & 0xFF));
            } else {
                EventBus.getDefault().post(new EventBusCarrier("333", String.valueOf(buffer[1] & 0xFF)));
            }
        });
    }

    @Override
    public void onTerminate(Application application) {
    }
}
