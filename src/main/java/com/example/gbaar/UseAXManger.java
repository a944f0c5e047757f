/*
 * Fetches identity check data from DeviceManager and hands its JSON text to a single static
 * callback; if the lookup throws, the error is logged and the callback gets null instead.
 */
package com.example.gbaar;

import android.util.Log;

import cn.galtatix.device.DeviceManager;

/**
 * 身份信息加密签名：DeviceManager.getIdentityCheckData 的结果(JSON 文本)交给回调，失败时回调 null
 */
public class UseAXManger {

    private static final String TAG = "UseAXManger";

    /**
     * Shared by all callers; setIGetIdCallBack must run before AskForId, and a later call replaces
     * the earlier callback.
     */
    private static IGetIdCallBack iGetIdCallBack;

    public interface IGetIdCallBack {
        void setIdMessage(String identityCheckData);
    }

    public static void setIGetIdCallBack(IGetIdCallBack callBack) {
        iGetIdCallBack = callBack;
    }

    public static void AskForId(String name, String id, String randomNumber, String pubKey, String pubKeyVersion) {
        String message = null;
        try {
            message = DeviceManager.getInstance().getIdentityCheckData(name, id, pubKey, pubKeyVersion, randomNumber).toJSONString();
        } catch (Exception e) {
            Log.e(TAG, "getIdentityCheckData: " + e.getMessage());
        }
        iGetIdCallBack.setIdMessage(message);
    }
}
