/*
 * Holds the face recognition settings in one shared instance with only getters: a 640 by 480
 * preview, type 0, RGB liveness threshold 0.8, mode 1, ID match threshold 90 and an unmirrored
 * preview.
 */
package com.rennotec.lyz.virus.mvp.model;

/**
 * 设备的人脸识别配置（默认值）
 */
public class SingleBaseConfig {

    private static final SingleBaseConfig baseConfig = new SingleBaseConfig();

    // 预览宽高
    private int rgbAndNirWidth = 640;
    private int rgbAndNirHeight = 480;
    // 0:非活体 1:RGB活体
    private int type = 0;
    // RGB活体阈值
    private float rgbLiveScore = 0.8f;
    // 1:生活照 2:证件照
    private int activeModel = 1;
    // 人证比对阈值
    private float idThreshold = 90f;
    // RGB预览是否已镜像
    private boolean rgbRevert = false;

    public static SingleBaseConfig getBaseConfig() {
        return baseConfig;
    }

    public int getRgbAndNirWidth() {
        return rgbAndNirWidth;
    }

    public int getRgbAndNirHeight() {
        return rgbAndNirHeight;
    }

    public int getType() {
        return type;
    }

    public float getRgbLiveScore() {
        return rgbLiveScore;
    }

    public int getActiveModel() {
        return activeModel;
    }

    public float getIdThreshold() {
        return idThreshold;
    }

    public boolean getRgbRevert() {
        return rgbRevert;
    }
}
