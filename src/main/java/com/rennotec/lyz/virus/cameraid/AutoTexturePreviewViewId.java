/*
 * Subtype that adds no behaviour; it lets the ID-check coordinate helpers require this particular
 * view.
 */
package com.rennotec.lyz.virus.cameraid;

import android.content.Context;
import android.util.AttributeSet;

import com.rennotec.lyz.virus.camera.AutoTexturePreviewView;

/**
 * 人证页面的相机预览视图
 */
public class AutoTexturePreviewViewId extends AutoTexturePreviewView {

    public AutoTexturePreviewViewId(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
