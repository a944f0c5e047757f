/*
 * Carries one frame's detection result as a plain mutable holder with no logic of its own: a face,
 * an array of tracked faces, the full and cropped SDK images, landmark points and an RGB liveness
 * score.
 */
package com.rennotec.lyz.virus.mvp.model;

import com.baidu.idl.main.facesdk.FaceInfo;
import com.baidu.idl.main.facesdk.model.BDFaceImageInstance;

/**
 * 一帧的检测结果：人脸信息、图像、抠图用图像、关键点、RGB活体分值
 */
public class LivenessModel {

    private FaceInfo faceInfo;
    private FaceInfo[] trackFaceInfo;
    private BDFaceImageInstance bdFaceImageInstance;
    private BDFaceImageInstance bdFaceImageInstanceCrop;
    /**
     * The setters store the arrays by reference, so changes the caller makes afterwards show
     * through the getters.
     */
    private float[] landmarks;
    /**
     * Only a getter is declared here, and the field starts at Java's default 0.0f.
     */
    private float rgbLivenessScore;

    public FaceInfo getFaceInfo() {
        return faceInfo;
    }

    public void setFaceInfo(FaceInfo faceInfo) {
        this.faceInfo = faceInfo;
    }

    public FaceInfo[] getTrackFaceInfo() {
        return trackFaceInfo;
    }

    public void setTrackFaceInfo(FaceInfo[] trackFaceInfo) {
        this.trackFaceInfo = trackFaceInfo;
    }

    public BDFaceImageInstance getBdFaceImageInstance() {
        return bdFaceImageInstance;
    }

    public void setBdFaceImageInstance(BDFaceImageInstance bdFaceImageInstance) {
        this.bdFaceImageInstance = bdFaceImageInstance;
    }

    public BDFaceImageInstance getBdFaceImageInstanceCrop() {
        return bdFaceImageInstanceCrop;
    }

    public void setBdFaceImageInstanceCrop(BDFaceImageInstance bdFaceImageInstanceCrop) {
        this.bdFaceImageInstanceCrop = bdFaceImageInstanceCrop;
    }

    public float[] getLandmarks() {
        return landmarks;
    }

    public void setLandmarks(float[] landmarks) {
        this.landmarks = landmarks;
    }

    public float getRgbLivenessScore() {
        return rgbLivenessScore;
    }
}
