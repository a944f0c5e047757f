package com.baidu.idl.main.facesdk;

/**
 * Stand-in for the face SDK's face result (com.baidu.idl.main.facesdk): the face box as centre and
 * size in image pixels, and the landmarks as x,y pairs.
 */
public class FaceInfo {
    public float centerX;
    public float centerY;
    public float width;
    public float height;
    public float[] landmarks;
}
