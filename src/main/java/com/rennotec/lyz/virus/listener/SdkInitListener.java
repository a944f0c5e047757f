/*
 * Face SDK startup progress; FaceSDKManager.initModel calls initStart, then initModelSuccess.
 */
package com.rennotec.lyz.virus.listener;

/**
 * 人脸SDK初始化回调
 */
public interface SdkInitListener {

    void initStart();

    void initLicenseSuccess();

    void initLicenseFail(int errorCode, String msg);

    void initModelSuccess();

    void initModelFail(int errorCode, String msg);
}
