/*
 * Wraps the ID card reader on a serial port: openPort opens the port named by serial.card at
 * 115200 baud and builds a CardProtUtil on its streams, and the read methods delegate to that
 * protocol object until closePort drops it.
 */
package com.rennotec.lyz.virus.app.utils;

import android.content.Context;
import android.util.Log;

import android_serialport_api.SerialPort;

import com.by100.util.CardProtUtil;
import com.byid.android.IDCard;

import java.io.File;
import java.io.IOException;

/**
 * 身份证读卡器（串口）：串口路径取设置 serial.card
 */
public class ReadUtil {

    private static final String TAG = "ReadUtil";
    //读卡器默认串口、波特率
    private static final String DEFAULT_PORT = "/dev/ttyS4";
    private static final int BAUDRATE = 115200;

    private SerialPort mSerialPort;
    private CardProtUtil mCardProtUtil;

    /**
     * mode: 0 自动  1 手动 (由调用方自己按模式调用 startProtocol，串口读卡不需要 context 和 mode)
     */
    public ReadUtil(Context context, int mode) {
    }

    /**
     * 打开读卡器串口；已打开时不再重复打开
     */
    public void openPort() {
        // mCardProtUtil doubles as the open flag, so repeated calls keep the first port; after a
        // failed open it stays null and a later call retries.
        if (mCardProtUtil != null) {
            return;
        }
        try {
            mSerialPort = new SerialPort(new File(System.getProperty("serial.card", DEFAULT_PORT)), BAUDRATE, 0);
            mCardProtUtil = new CardProtUtil(mSerialPort.getInputStream(), mSerialPort.getOutputStream());
            Log.i(TAG, "读卡器串口打开");
        } catch (IOException e) {
            Log.e(TAG, "读卡器串口打开失败：" + e.toString());
        }
    }

    /**
     * 关闭读卡器串口
     */
    public void closePort() {
        if (mSerialPort != null) {
            mSerialPort.close();
            mSerialPort = null;
            mCardProtUtil = null;
        }
    }

    public boolean isPort() {
        return mCardProtUtil != null;
    }

    /**
     * Call only while isPort() is true; otherwise mCardProtUtil is null and this throws
     * NullPointerException, as do startProtocol and idUid.
     */
    public IDCard readCard() {
        return mCardProtUtil.ReadCard();
    }

    public boolean startProtocol() {
        return mCardProtUtil.getStartProtocol();
    }

    public String idUid() {
        return mCardProtUtil.getIDUid();
    }
}
