package com.baidu.idl.main.facesdk;

import com.baidu.idl.main.facesdk.model.BDFaceImageInstance;

/**
 * Stand-in for the face SDK's detector (com.baidu.idl.main.facesdk), a plain one: the face is the
 * box of the pixels whose grey level differs by more than DIFF from the mean of the image's border
 * ring, so a flat image has no face. Landmarks are fixed points of that box: forehead, left and
 * right contour, chin (these four span the box), eyes, nose and mouth.
 */
public class FaceDetect {

    private static final int DIFF = 32;

    /**
     * The faces found (at most one), or null when there is none.
     */
    public FaceInfo[] track(BDFaceImageInstance image) {
        if (image == null || image.data == null) {
            return null;
        }
        int w = image.width;
        int h = image.height;
        int[] g = grey(image);
        long sum = 0;
        int n = 0;
        for (int x = 0; x < w; x++) {
            sum += g[x] + g[(h - 1) * w + x];
            n += 2;
        }
        for (int y = 1; y < h - 1; y++) {
            sum += g[y * w] + g[y * w + w - 1];
            n += 2;
        }
        int border = (int) (sum / n);
        int minX = w, minY = h, maxX = -1, maxY = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (Math.abs(g[y * w + x] - border) > DIFF) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        if (maxX < 0) {
            return null;
        }
        FaceInfo face = new FaceInfo();
        float l = minX;
        float t = minY;
        face.width = maxX - minX + 1;
        face.height = maxY - minY + 1;
        face.centerX = l + face.width / 2;
        face.centerY = t + face.height / 2;
        float r = l + face.width;
        float b = t + face.height;
        face.landmarks = new float[]{
                face.centerX, t,
                l, face.centerY,
                r, face.centerY,
                face.centerX, b,
                l + 0.3f * face.width, t + 0.4f * face.height,
                l + 0.7f * face.width, t + 0.4f * face.height,
                face.centerX, t + 0.6f * face.height,
                face.centerX, t + 0.8f * face.height};
        return new FaceInfo[]{face};
    }

    /**
     * Grey level (0..255) of every pixel of an RGBA image.
     */
    static int[] grey(BDFaceImageInstance image) {
        int[] g = new int[image.width * image.height];
        for (int i = 0; i < g.length; i++) {
            int r = image.data[i * 4] & 0xff;
            int gr = image.data[i * 4 + 1] & 0xff;
            int b = image.data[i * 4 + 2] & 0xff;
            g[i] = (r * 299 + gr * 587 + b * 114) / 1000;
        }
        return g;
    }
}
