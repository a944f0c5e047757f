package com.rennotec.lyz.virus.cameraid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * 相机预览视图
 */
public class AutoTexturePreviewViewId extends TextureView {

    public AutoTexturePreviewViewId(Context context) {
        super(context);
    }

    public AutoTexturePreviewViewId(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoTexturePreviewViewId(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
