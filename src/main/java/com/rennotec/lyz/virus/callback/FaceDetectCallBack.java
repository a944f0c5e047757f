/*
 * Receives FaceSDKManager detection output: onTip when there is no face, otherwise the detection
 * and then drawing callbacks.
 */
package com.rennotec.lyz.virus.callback;

import com.rennotec.lyz.virus.mvp.model.LivenessModel;

/**
 * 人脸检测回调
 */
public interface FaceDetectCallBack {

    void onFaceDetectCallback(LivenessModel livenessModel);

    void onTip(int code, String msg);

    void onFaceDetectDrawCallback(LivenessModel livenessModel);
}
