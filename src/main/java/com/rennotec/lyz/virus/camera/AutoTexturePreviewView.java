/*
 * TextureView used as the camera preview surface, whose size drives face box scaling.
 */
package com.rennotec.lyz.virus.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * 相机预览视图
 */
public class AutoTexturePreviewView extends TextureView {

    public AutoTexturePreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
