/*
 * ButterKnife binder for FaceIdActivity that finds an AutoTexturePreviewViewId and a TextureView
 * by ID under a root view and stores them in the activity's fields. The root is the window decor
 * view by default. unbind clears both fields and the stored target.
 */
package com.rennotec.lyz.virus.mvp.ui.activity;

import android.view.TextureView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rennotec.lyz.virus.R;
import com.rennotec.lyz.virus.cameraid.AutoTexturePreviewViewId;

public class FaceIdActivity_ViewBinding implements Unbinder {
  private FaceIdActivity target;

  public FaceIdActivity_ViewBinding(FaceIdActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public FaceIdActivity_ViewBinding(FaceIdActivity target, View source) {
    this.target = target;

    // Throws if either ID is missing or has the wrong view type, so both must exist in the layout.
    target.mPreviewView = Utils.findRequiredViewAsType(source, R.id.auto_rgb_preview_view, "field 'mPreviewView'", AutoTexturePreviewViewId.class);
    target.mDrawDetectFaceView = Utils.findRequiredViewAsType(source, R.id.texture_view_draw, "field 'mDrawDetectFaceView'", TextureView.class);
  }

  @Override
  public void unbind() {
    FaceIdActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a repeat unbind fail at the null check above.
    this.target = null;

    target.mPreviewView = null;
    target.mDrawDetectFaceView = null;
  }
}
