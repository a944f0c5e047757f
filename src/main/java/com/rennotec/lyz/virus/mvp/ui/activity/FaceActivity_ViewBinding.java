/*
 * ButterKnife binder for FaceActivity that finds a TextureView, an AutoTexturePreviewView and a
 * RelativeLayout by ID under a root view and stores them in the activity's fields. unbind clears
 * those fields again.
 */
package com.rennotec.lyz.virus.mvp.ui.activity;

import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rennotec.lyz.virus.R;
import com.rennotec.lyz.virus.camera.AutoTexturePreviewView;

public class FaceActivity_ViewBinding implements Unbinder {
  private FaceActivity target;

  public FaceActivity_ViewBinding(FaceActivity target) {
    // Uses the window's decor view as the root, so the activity's layout must be set before this
    // runs.
    this(target, target.getWindow().getDecorView());
  }

  public FaceActivity_ViewBinding(FaceActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the ID is missing or the view has another type, naming the
    // field in the message.
    target.mDrawDetectFaceView = Utils.findRequiredViewAsType(source, R.id.draw_detect_face_view, "field 'mDrawDetectFaceView'", TextureView.class);
    target.mAutoTexturePreviewView = Utils.findRequiredViewAsType(source, R.id.auto_camera_preview_view, "field 'mAutoTexturePreviewView'", AutoTexturePreviewView.class);
    target.mRelativePreview = Utils.findRequiredViewAsType(source, R.id.relative_preview, "field 'mRelativePreview'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    FaceActivity target = this.target;
    // A second unbind fails here, because the target was cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDrawDetectFaceView = null;
    target.mAutoTexturePreviewView = null;
    target.mRelativePreview = null;
  }
}
