/*
 * Singleton that owns one camera at a time and shows its preview in a TextureView. startPreview
 * opens and configures the camera, then starts preview as soon as the view's surface exists. The
 * surface callbacks and stopPreview share the instance lock, so opening, starting and releasing
 * never interleave.
 */
package com.rennotec.lyz.virus.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.TextureView;

import com.rennotec.lyz.virus.callback.CameraDataCallback;

import java.io.IOException;

/**
 * 相机预览管理：打开指定朝向的相机，预览显示在 TextureView 上，每一帧交给 CameraDataCallback
 */
public class CameraPreviewManagerNew implements TextureView.SurfaceTextureListener {

    private static final String TAG = "CameraPreviewManagerNew";

    private static final CameraPreviewManagerNew instance = new CameraPreviewManagerNew();

    // 相机编号：0 后置 1 前置
    private int mCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private Camera mCamera;

    protected CameraPreviewManagerNew() {
    }

    public static CameraPreviewManagerNew getInstance() {
        return instance;
    }

    /**
     * Passed as the camera id to Camera.open; takes effect at the next startPreview.
     */
    public void setCameraFacing(int cameraFacing) {
        mCameraFacing = cameraFacing;
    }

    /**
     * 打开相机并注册预览回调；TextureView 的 surface 可用后开始预览
     */
    public synchronized void startPreview(Context context, AutoTexturePreviewView textureView, int width, int height,
                                          CameraDataCallback cameraDataCallback) {
        // Releases any camera already held, since Camera.open fails while the device is still
        // open.
        stopPreview();
        mCamera = Camera.open(mCameraFacing);
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setPreviewSize(width, height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        mCamera.setParameters(parameters);
        // The lambda reports the requested width and height with each NV21 frame.
        mCamera.setPreviewCallback((data, camera) -> cameraDataCallback.onGetCameraData(data, camera, width, height));
        textureView.setSurfaceTextureListener(this);
        // A listener set after the surface exists gets no availability callback, so preview is
        // started directly here.
        if (textureView.isAvailable()) {
            onSurfaceTextureAvailable(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
        }
    }

    @Override
    public synchronized void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The surface can appear after stopPreview or before any startPreview, and there is then
        // no camera to attach.
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewTexture(surface);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "startPreview", e);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        stopPreview();
        // Returning true lets the TextureView release its SurfaceTexture once preview has stopped.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * 停止预览并释放相机；下次 startPreview 重新打开
     */
    public synchronized void stopPreview() {
        if (mCamera != null) {
            // The callback is removed before stopping so no frame arrives for a released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
