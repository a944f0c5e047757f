/*
 * Builds face rectangles in image coordinates and scales them onto the ID-check preview view.
 */
package com.rennotec.lyz.virus.app.utils;

import android.graphics.Rect;
import android.graphics.RectF;

import com.baidu.idl.main.facesdk.FaceInfo;
import com.baidu.idl.main.facesdk.model.BDFaceImageInstance;
import com.rennotec.lyz.virus.cameraid.AutoTexturePreviewViewId;

/**
 * 人脸框绘制的坐标转换
 */
public class FaceOnDrawTexturViewUtilId {

    /**
     * 图像坐标下的人脸框
     */
    public static Rect getFaceRectTwo(FaceInfo faceInfo) {
        Rect rect = new Rect();
        // Half the size lies on each side of the center, cut to int: center (100, 120) with size
        // 60x80 gives left 70, top 80, right 130, bottom 160.
        rect.left = (int) (faceInfo.centerX - faceInfo.width / 2);
        rect.top = (int) (faceInfo.centerY - faceInfo.height / 2);
        rect.right = (int) (faceInfo.centerX + faceInfo.width / 2);
        rect.bottom = (int) (faceInfo.centerY + faceInfo.height / 2);
        return rect;
    }

    /**
     * 把图像坐标下的矩形换算到预览视图上，原地修改
     */
    public static void mapFromOriginalRect(RectF rectF, AutoTexturePreviewViewId previewView,
                                           BDFaceImageInstance imageInstance) {
        // Each axis scales on its own with no mirroring or aspect correction, so the box stretches
        // as the view does.
        float scaleX = (float) previewView.getWidth() / imageInstance.width;
        float scaleY = (float) previewView.getHeight() / imageInstance.height;
        rectF.left = rectF.left * scaleX;
        rectF.top = rectF.top * scaleY;
        rectF.right = rectF.right * scaleX;
        rectF.bottom = rectF.bottom * scaleY;
    }
}
