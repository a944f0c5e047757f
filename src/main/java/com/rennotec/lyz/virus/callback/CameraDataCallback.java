/*
 * Receives every preview frame along with the size given to startPreview.
 */
package com.rennotec.lyz.virus.callback;

import android.hardware.Camera;

/**
 * 相机预览帧回调，data 为 NV21 数据
 */
public interface CameraDataCallback {

    void onGetCameraData(byte[] data, Camera camera, int width, int height);
}
