/*
 * Turns an NV21 frame into RGBA once, in the constructor, so data holds RGBA for either type, and
 * imageType keeps its RGBA default whatever type is passed.
 */
package com.baidu.idl.main.facesdk.model;

/**
 * Stand-in for the face SDK's image (com.baidu.idl.main.facesdk): holds the pixels as RGBA, 4 bytes
 * a pixel, row by row. An NV21 camera frame is converted to RGBA when the instance is made.
 */
public class BDFaceImageInstance {

    public byte[] data;
    public int height;
    public int width;
    public BDFaceSDKCommon.BDFaceImageType imageType = BDFaceSDKCommon.BDFaceImageType.BDFACE_IMAGE_TYPE_RGBA;

    public BDFaceImageInstance(byte[] data, int height, int width, BDFaceSDKCommon.BDFaceImageType imageType) {
        this.height = height;
        this.width = width;
        if (imageType == BDFaceSDKCommon.BDFaceImageType.BDFACE_IMAGE_TYPE_YUV_NV21) {
            this.data = nv21ToRgba(data, width, height);
        } else {
            this.data = data;
        }
    }

    // 释放图像
    public void destory() {
        data = null;
    }

    private static byte[] nv21ToRgba(byte[] nv21, int width, int height) {
        byte[] rgba = new byte[width * height * 4];
        int frame = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int yy = nv21[y * width + x] & 0xff;
                int uv = frame + (y >> 1) * width + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                int i = (y * width + x) * 4;
                rgba[i] = (byte) clamp(yy + ((1436 * v) >> 10));
                rgba[i + 1] = (byte) clamp(yy - ((352 * u + 731 * v) >> 10));
                rgba[i + 2] = (byte) clamp(yy + ((1815 * u) >> 10));
                rgba[i + 3] = (byte) 0xff;
            }
        }
        return rgba;
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : (c > 255 ? 255 : c);
    }
}
