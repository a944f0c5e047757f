package com.baidu.idl.main.facesdk;

import com.baidu.idl.main.facesdk.model.BDFaceImageInstance;
import com.baidu.idl.main.facesdk.model.BDFaceSDKCommon;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the face SDK's face cropping (com.baidu.idl.main.facesdk): cuts the landmarks' box,
 * enlarged by a ratio around its centre and clipped to the image, out of an RGBA image. No
 * alignment is done, so the correction flag changes nothing.
 */
public class FaceCrop {

    /**
     * @param isOutOfBoundary set to 1 when the enlarged box had to be clipped, else 0
     * @return the cut-out image, or null without image or landmarks
     */
    public BDFaceImageInstance cropFaceByLandmark(BDFaceImageInstance image, float[] landmarks,
                                                  float enlargeRatio, boolean correction,
                                                  AtomicInteger isOutOfBoundary) {
        if (image == null || image.data == null || landmarks == null || landmarks.length < 2) {
            return null;
        }
        float[] box = landmarkBox(landmarks);
        float minX = box[0], minY = box[1], maxX = box[2], maxY = box[3];
        float cx = (minX + maxX) / 2;
        float cy = (minY + maxY) / 2;
        float halfW = (maxX - minX) * enlargeRatio / 2;
        float halfH = (maxY - minY) * enlargeRatio / 2;
        int left = Math.round(cx - halfW);
        int top = Math.round(cy - halfH);
        int right = Math.round(cx + halfW);
        int bottom = Math.round(cy + halfH);
        boolean clipped = left < 0 || top < 0 || right > image.width || bottom > image.height;
        left = Math.max(left, 0);
        top = Math.max(top, 0);
        right = Math.min(right, image.width);
        bottom = Math.min(bottom, image.height);
        isOutOfBoundary.set(clipped ? 1 : 0);
        if (right <= left || bottom <= top) {
            return null;
        }
        int w = right - left;
        int h = bottom - top;
        byte[] out = new byte[w * h * 4];
        for (int y = 0; y < h; y++) {
            System.arraycopy(image.data, ((top + y) * image.width + left) * 4, out, y * w * 4, w * 4);
        }
        return new BDFaceImageInstance(out, h, w, BDFaceSDKCommon.BDFaceImageType.BDFACE_IMAGE_TYPE_RGBA);
    }

    /** The landmarks' box: minX, minY, maxX, maxY. */
    static float[] landmarkBox(float[] landmarks) {
        float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; i + 1 < landmarks.length; i += 2) {
            box[0] = Math.min(box[0], landmarks[i]);
            box[1] = Math.min(box[1], landmarks[i + 1]);
            box[2] = Math.max(box[2], landmarks[i]);
            box[3] = Math.max(box[3], landmarks[i + 1]);
        }
        return box;
    }
}
