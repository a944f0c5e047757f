package com.baidu.idl.main.facesdk;

import com.baidu.idl.main.facesdk.model.BDFaceImageInstance;
import com.baidu.idl.main.facesdk.model.BDFaceSDKCommon;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Stand-in for the face SDK's feature extraction and comparison (com.baidu.idl.main.facesdk), a
 * plain one: the feature is the landmarks' box scaled to a ROWS x COLS grey thumbnail (each cell the
 * mean of the pixels it covers), shifted to mean 0 and scaled to length 1, stored as 128 floats in
 * the 512-byte array. Both feature types give the same feature. The comparison is the dot product
 * of two features (their correlation), below 0 counted as 0.
 */
public class FaceFeature {

    private static final int ROWS = 16;
    private static final int COLS = 8;

    /**
     * @return 128 (the feature's length) when the feature was written, -1 otherwise
     */
    public float feature(BDFaceSDKCommon.FeatureType type, BDFaceImageInstance image, float[] landmarks,
                         byte[] feature) {
        if (image == null || image.data == null || landmarks == null || landmarks.length < 2
                || feature == null || feature.length < ROWS * COLS * 4) {
            return -1;
        }
        float[] box = FaceCrop.landmarkBox(landmarks);
        float minX = box[0], minY = box[1], maxX = box[2], maxY = box[3];
        minX = Math.max(minX, 0);
        minY = Math.max(minY, 0);
        maxX = Math.min(maxX, image.width);
        maxY = Math.min(maxY, image.height);
        if (maxX <= minX || maxY <= minY) {
            return -1;
        }
        int[] g = FaceDetect.grey(image);
        float[] v = new float[ROWS * COLS];
        float cellW = (maxX - minX) / COLS;
        float cellH = (maxY - minY) / ROWS;
        float mean = 0;
        for (int r = 0; r < ROWS; r++) {
            int[] ys = covered(minY + r * cellH, minY + (r + 1) * cellH, image.height);
            for (int c = 0; c < COLS; c++) {
                int[] xs = covered(minX + c * cellW, minX + (c + 1) * cellW, image.width);
                long sum = 0;
                for (int y = ys[0]; y < ys[1]; y++) {
                    for (int x = xs[0]; x < xs[1]; x++) {
                        sum += g[y * image.width + x];
                    }
                }
                v[r * COLS + c] = (float) sum / ((ys[1] - ys[0]) * (xs[1] - xs[0]));
                mean += v[r * COLS + c];
            }
        }
        mean /= v.length;
        double norm = 0;
        for (int i = 0; i < v.length; i++) {
            v[i] -= mean;
            norm += v[i] * v[i];
        }
        if (norm == 0) {
            return -1;
        }
        norm = Math.sqrt(norm);
        FloatBuffer out = ByteBuffer.wrap(feature).asFloatBuffer();
        for (float f : v) {
            out.put((float) (f / norm));
        }
        return v.length;
    }

    /**
     * Similarity of two features: 0..100 with isPercent, else 0..1.
     */
    public float featureCompare(BDFaceSDKCommon.FeatureType type, byte[] firstFeature, byte[] secondFeature,
                                boolean isPercent) {
        FloatBuffer a = ByteBuffer.wrap(firstFeature).asFloatBuffer();
        FloatBuffer b = ByteBuffer.wrap(secondFeature).asFloatBuffer();
        float dot = 0;
        for (int i = 0; i < ROWS * COLS; i++) {
            dot += a.get(i) * b.get(i);
        }
        float score = Math.max(0, Math.min(1, dot));
        return isPercent ? score * 100 : score;
    }

    /**
     * Pixel range [from, to) whose centres lie in [start, end); the nearest pixel when none does.
     */
    private static int[] covered(float start, float end, int size) {
        int from = (int) Math.ceil(start - 0.5f);
        int to = (int) Math.ceil(end - 0.5f);
        if (to <= from) {
            from = Math.min((int) ((start + end) / 2), size - 1);
            to = from + 1;
        }
        return new int[]{from, Math.min(to, size)};
    }
}
