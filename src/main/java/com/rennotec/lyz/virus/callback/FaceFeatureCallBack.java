/*
 * Receives a feature extraction result and its duration in milliseconds.
 */
package com.rennotec.lyz.virus.callback;

/**
 * 特征提取回调，ret 为 128 时特征有效
 */
public interface FaceFeatureCallBack {

    void onFaceFeatureCallBack(float ret, byte[] feature, long searchTime);
}
