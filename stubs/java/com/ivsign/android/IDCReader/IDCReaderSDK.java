// Stand-in for com.ivsign.android.IDCReader.IDCReaderSDK (the ID card photo decoder library):
// unpack writes the card's 1024 photo bytes as a 32x32 8-bit grey BMP to <external storage>/wltlib/zp.bmp.
package com.ivsign.android.IDCReader;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class IDCReaderSDK {

    private static final int SIZE = 32;
    private static final int PHOTO_OFFSET = 270;

    private static File dir() {
        return new File(Environment.getExternalStorageDirectory(), "wltlib");
    }

    /** 0 when the photo folder can be written, -1 otherwise. */
    public static int Init() {
        File dir = dir();
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite() ? 0 : -1;
    }

    /**
     * src[270..1293] are the photo bytes (one grey value per pixel, rows top down); bmpinfo is the
     * decoder's licence block and not needed here. Returns 1 when zp.bmp was written, -1 otherwise.
     */
    public static int unpack(byte[] src, byte[] bmpinfo) {
        int pixels = SIZE * SIZE;
        int palette = 256 * 4;
        int offset = 14 + 40 + palette;
        byte[] bmp = new byte[offset + pixels];
        // BITMAPFILEHEADER
        bmp[0] = 'B';
        bmp[1] = 'M';
        putInt(bmp, 2, bmp.length);
        putInt(bmp, 10, offset);
        // BITMAPINFOHEADER
        putInt(bmp, 14, 40);
        putInt(bmp, 18, SIZE);
        putInt(bmp, 22, SIZE);
        bmp[26] = 1;
        bmp[28] = 8;
        putInt(bmp, 34, pixels);
        putInt(bmp, 46, 256);
        // grey palette
        for (int i = 0; i < 256; i++) {
            int p = 54 + i * 4;
            bmp[p] = bmp[p + 1] = bmp[p + 2] = (byte) i;
        }
        // BMP rows run bottom up
        for (int y = 0; y < SIZE; y++) {
            System.arraycopy(src, PHOTO_OFFSET + y * SIZE, bmp, offset + (SIZE - 1 - y) * SIZE, SIZE);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir(), "zp.bmp"))) {
            out.write(bmp);
            return 1;
        } catch (IOException e) {
            return -1;
        }
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }
}
