/*
 * Holds a second singleton of the preview manager whose camera and facing are separate from
 * CameraPreviewManagerNew.getInstance().
 */
package com.rennotec.lyz.virus.cameraid;

import com.rennotec.lyz.virus.camera.CameraPreviewManagerNew;

/**
 * 人证页面的相机预览管理：与 CameraPreviewManagerNew 相同，单独一个实例
 */
public class CameraPreviewManagerId extends CameraPreviewManagerNew {

    private static final CameraPreviewManagerId instance = new CameraPreviewManagerId();

    private CameraPreviewManagerId() {
    }

    public static CameraPreviewManagerId getInstance() {
        return instance;
    }
}
