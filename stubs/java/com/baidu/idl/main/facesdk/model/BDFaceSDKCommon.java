package com.baidu.idl.main.facesdk.model;

/**
 * Stand-in for the face SDK's constants (com.baidu.idl.main.facesdk): the feature types the app
 * asks for and the image formats the managers hand over.
 */
public class BDFaceSDKCommon {

    public enum FeatureType {
        BDFACE_FEATURE_TYPE_LIVE_PHOTO,
        BDFACE_FEATURE_TYPE_ID_PHOTO
    }

    public enum BDFaceImageType {
        BDFACE_IMAGE_TYPE_RGBA,
        BDFACE_IMAGE_TYPE_YUV_NV21
    }
}
