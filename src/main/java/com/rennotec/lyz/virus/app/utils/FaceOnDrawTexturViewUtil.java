/*
 * Scales face coordinates from image pixels to preview view pixels.
 */
package com.rennotec.lyz.virus.app.utils;

import com.baidu.idl.main.facesdk.model.BDFaceImageInstance;
import com.rennotec.lyz.virus.camera.AutoTexturePreviewView;

/**
 * 人脸框坐标转换
 */
public class FaceOnDrawTexturViewUtil {

    /**
     * 把图像坐标下的人脸中心和宽高（pointXY: centerX, centerY, width, height）换算到预览视图上，原地修改
     */
    public static void convertPointXY(float[] pointXY, AutoTexturePreviewView previewView,
                                      BDFaceImageInstance imageInstance, float faceWidth) {
        // Axes scale separately: a 480x640 image on an 800x1280 view gives scaleX about 1.667 and
        // scaleY 2, so center (240, 320) becomes (400, 640); the width comes from faceWidth, not
        // pointXY[2].
        float scaleX = (float) previewView.getWidth() / imageInstance.width;
        float scaleY = (float) previewView.getHeight() / imageInstance.height;
        pointXY[0] = pointXY[0] * scaleX;
        pointXY[1] = pointXY[1] * scaleY;
        pointXY[2] = faceWidth * scaleX;
        pointXY[3] = pointXY[3] * scaleY;
    }
}
