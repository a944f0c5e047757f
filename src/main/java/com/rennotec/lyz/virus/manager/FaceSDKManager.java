/*
 * Singleton wrapping the face SDK: initModel creates the detector, feature extractor and cropper
 * and marks the SDK ready, and every detection or feature method returns early until then. Camera
 * frames go through onDetectCheck and detect into a LivenessModel holding the first tracked face
 * and its images. Features come from onFeatureCheck for a prepared image or from personDetect for
 * a whole bitmap.
 */
package com.rennotec.lyz.virus.manager;

import android.content.Context;
import android.graphics.Bitmap;

import com.baidu.idl.main.facesdk.FaceCrop;
import com.baidu.idl.main.facesdk.FaceDetect;
import com.baidu.idl.main.facesdk.FaceFeature;
import com.baidu.idl.main.facesdk.FaceInfo;
import com.baidu.idl.main.facesdk.model.BDFaceImageInstance;
import com.baidu.idl.main.facesdk.model.BDFaceSDKCommon;
import com.rennotec.lyz.virus.callback.FaceDetectCallBack;
import com.rennotec.lyz.virus.callback.FaceFeatureCallBack;
import com.rennotec.lyz.virus.listener.SdkInitListener;
import com.rennotec.lyz.virus.mvp.model.LivenessModel;

import timber.log.Timber;

/**
 * 人脸SDK管理：模型加载、检测、特征提取、抠图、比对
 */
public class FaceSDKManager {

    // 0 表示模型已加载
    public static volatile int initStatus = -1;

    private static final FaceSDKManager instance = new FaceSDKManager();

    private FaceDetect faceDetect;
    private FaceFeature faceFeature;
    private FaceCrop faceCrop;

    private FaceSDKManager() {
    }

    public static FaceSDKManager getInstance() {
        return instance;
    }

    /**
     * 加载模型（无授权步骤）
     */
    public void initModel(Context context, SdkInitListener listener) {
        listener.initStart();
        faceDetect = new FaceDetect();
        faceFeature = new FaceFeature();
        faceCrop = new FaceCrop();
        // Set after the three objects exist; the volatile write makes them visible to any thread
        // that then reads 0.
        initStatus = 0;
        Timber.i("人脸模型加载成功");
        listener.initModelSuccess();
    }

    /**
     * 检测一帧 NV21 图像；只在检测到人脸时回调检测结果和绘制
     */
    public void onDetectCheck(byte[] rgbData, byte[] nirData, byte[] depthData, int srcHeight, int srcWidth,
                              int liveCheckMode, FaceDetectCallBack faceDetectCallBack) {
        LivenessModel livenessModel = detect(rgbData, srcWidth, srcHeight);
        // No loaded model and no face both land here with the same tip, and the other two
        // callbacks then do not run.
        if (livenessModel == null) {
            faceDetectCallBack.onTip(-1, "未检测到人脸");
            return;
        }
        faceDetectCallBack.onFaceDetectCallback(livenessModel);
        faceDetectCallBack.onFaceDetectDrawCallback(livenessModel);
    }

    /**
     * NV21 帧 -> 检测结果，未加载模型或没有人脸时为 null
     */
    LivenessModel detect(byte[] nv21, int width, int height) {
        if (initStatus != 0) {
            return null;
        }
        // The frame is wrapped as an SDK image here; each path below either destroys it or hands
        // it to the returned model.
        BDFaceImageInstance rgbInstance = new BDFaceImageInstance(nv21, height, width,
                BDFaceSDKCommon.BDFaceImageType.BDFACE_IMAGE_TYPE_YUV_NV21);
        FaceInfo[] faceInfos = faceDetect.track(rgbInstance);
        // A null result means no face, so the wrapper is destroyed at once.
        if (faceInfos == null) {
            rgbInstance.destory();
            return null;
        }
        LivenessModel livenessModel = new LivenessModel();
        livenessModel.setTrackFaceInfo(faceInfos);
        // Only the first tracked face feeds faceInfo and landmarks; all faces stay in
        // trackFaceInfo.
        livenessModel.setFaceInfo(faceInfos[0]);
        livenessModel.setLandmarks(faceInfos[0].landmarks);
        livenessModel.setBdFaceImageInstance(rgbInstance);
        // 抠图用一份独立的图像，可单独销毁
        livenessModel.setBdFaceImageInstanceCrop(new BDFaceImageInstance(rgbInstance.data.clone(), height, width,
                BDFaceSDKCommon.BDFaceImageType.BDFACE_IMAGE_TYPE_RGBA));
        // The returned model holds both images; nothing here destroys them.
        return livenessModel;
    }

    /**
     * 特征提取，ret 为 128 时 feature 有效
     */
    public void onFeatureCheck(BDFaceImageInstance imageInstance, float[] landmark,
                               BDFaceSDKCommon.FeatureType featureType, FaceFeatureCallBack faceFeatureCallBack) {
        // Before initModel the callback never fires, so callers get no result at all.
        if (initStatus != 0) {
            return;
        }
        long startTime = System.currentTimeMillis();
        // Output buffer filled by the SDK; meaningful only when ret is 128.
        byte[] feature = new byte[512];
        float ret = faceFeature.feature(featureType, imageInstance, landmark, feature);
        // The reported time covers only the feature call, in milliseconds.
        faceFeatureCallBack.onFaceFeatureCallBack(ret, feature, System.currentTimeMillis() - startTime);
    }

    /**
     * 检测图片中的人脸并提取特征写入 feature；成功返回 128
     */
    public float personDetect(Bitmap bitmap, byte[] feature, Context context) {
        // -1 covers no model, a null bitmap and, below, no face.
        if (initStatus != 0 || bitmap == null) {
            return -1;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[width * height * 4];
        // Repacks ARGB ints into R, G, B, A bytes, the reverse of BitmapUtils: 0xFF112233 becomes
        // 11 22 33 FF.
        for (int i = 0; i < pixels.length; i++) {
            rgba[i * 4] = (byte) (pixels[i] >> 16);
            rgba[i * 4 + 1] = (byte) (pixels[i] >> 8);
            rgba[i * 4 + 2] = (byte) pixels[i];
            rgba[i * 4 + 3] = (byte) (pixels[i] >> 24);
        }
        BDFaceImageInstance imageInstance = new BDFaceImageInstance(rgba, height, width,
                BDFaceSDKCommon.BDFaceImageType.BDFACE_IMAGE_TYPE_RGBA);
        FaceInfo[] faceInfos = faceDetect.track(imageInstance);
        if (faceInfos == null) {
            Timber.e("personDetect: 未检测到人脸");
            imageInstance.destory();
            return -1;
        }
        // Uses the ID-photo feature type on the first face's landmarks, writing into the caller's
        // buffer.
        float ret = faceFeature.feature(BDFaceSDKCommon.FeatureType.BDFACE_FEATURE_TYPE_ID_PHOTO, imageInstance,
                faceInfos[0].landmarks, feature);
        // The image is destroyed on both paths, since nothing outside keeps it.
        imageInstance.destory();
        return ret;
    }

    public FaceCrop getFaceCrop() {
        return faceCrop;
    }

    public FaceFeature getFaceFeature() {
        return faceFeature;
    }
}
