/*
 * Converts face SDK image buffers to Android bitmaps.
 */
package com.rennotec.lyz.virus.app.utils;

import android.graphics.Bitmap;

import com.baidu.idl.main.facesdk.model.BDFaceImageInstance;

/**
 * 图片工具
 */
public class BitmapUtils {

    /**
     * BDFaceImageInstance（RGBA）转 Bitmap，图像已销毁时为 null
     */
    public static Bitmap getInstanceBmp(BDFaceImageInstance imageInstance) {
        if (imageInstance == null || imageInstance.data == null) {
            return null;
        }
        int width = imageInstance.width;
        int height = imageInstance.height;
        byte[] data = imageInstance.data;
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Each pixel takes four bytes R, G, B, A and packs them as ARGB, e.g. bytes 11 22 33
            // FF become 0xFF112233; data must hold width times height times 4 bytes.
            pixels[i] = (data[i * 4 + 3] & 0xff) << 24 | (data[i * 4] & 0xff) << 16
                    | (data[i * 4 + 1] & 0xff) << 8 | (data[i * 4 + 2] & 0xff);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
