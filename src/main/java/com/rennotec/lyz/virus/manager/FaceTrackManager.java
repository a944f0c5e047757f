/*
 * Runs face detection on one camera frame per call: the frame goes synchronously to the face SDK
 * manager's detect, and its result is handed to the callback on the caller's thread.
 */
package com.rennotec.lyz.virus.manager;

import com.rennotec.lyz.virus.callback.FaceDetectCallBack;

/**
 * 人脸跟踪：每帧回调一次检测结果，无人脸时为 null
 */
public class FaceTrackManager {

    /**
     * Built when the class loads, so getInstance needs no lock and every caller shares this one
     * object.
     */
    private static final FaceTrackManager instance = new FaceTrackManager();

    // 是否做活体检测（本设备默认不做，检测结果不带活体分值）
    private volatile boolean isAliving = false;

    private FaceTrackManager() {
    }

    public static FaceTrackManager getInstance() {
        return instance;
    }

    public void setAliving(boolean aliving) {
        isAliving = aliving;
    }

    public void faceTrack(byte[] data, int width, int height, FaceDetectCallBack faceDetectCallBack) {
        faceDetectCallBack.onFaceDetectCallback(FaceSDKManager.getInstance().detect(data, width, height));
    }
}
