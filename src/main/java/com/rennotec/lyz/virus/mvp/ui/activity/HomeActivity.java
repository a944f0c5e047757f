/*
 * Screen bound to a HomePresenter through Dagger. It shows a dialog when the presenter reports a
 * board ID. The dialog holds a QR code and the text of that ID, and its button sends the ID back
 * to the presenter through getCreateInfo and closes the dialog. mContext is set in initData and
 * used to build the dialog, so notRebootInfo relies on initData having run.
 */
package com.rennotec.lyz.virus.mvp.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jess.arms.base.BaseActivity;
import com.jess.arms.di.component.AppComponent;
import com.jess.arms.utils.ArmsUtils;
import com.jess.arms.utils.Preconditions;
import com.rennotec.lyz.virus.R;
import com.rennotec.lyz.virus.app.utils.ZXingUtils;
import com.rennotec.lyz.virus.di.component.DaggerHomeComponent;
import com.rennotec.lyz.virus.mvp.contract.HomeContract;
import com.rennotec.lyz.virus.mvp.presenter.HomePresenter;

public class HomeActivity extends BaseActivity<HomePresenter> implements HomeContract.View {
    /**
     * Holds this activity; it stays null until initData runs.
     */
    private Context mContext;
    @Override
    public void setupActivityComponent(AppComponent appComponent) {
        // Builds the component from the app-wide component and this view, then injects mPresenter,
        // which the dialog button later calls.
        DaggerHomeComponent //如找不到该类,请编译一下项目
                .builder()
                .appComponent(appComponent)
                .view(this)
                .build()
                .inject(this);
    }

    @Override
    public int initView(Bundle savedInstanceState) {
        return R.layout.activity_home; //视图布局
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        mContext=this;
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void showMessage(String message) {
        // A null message throws here instead of reaching the snackbar.
        Preconditions.checkNotNull(message);
        ArmsUtils.snackbarText(message);
    }

    @Override
    public void launchActivity(Intent intent) {
        Preconditions.checkNotNull(intent);
        ArmsUtils.startActivity(intent);
    }

    @Override
    public void killMyself() {
        finish();
    }

    @Override
    public void notRebootInfo(String boardId) {

        // Each call inflates a fresh layout and builds a new dialog, so two calls show two
        // dialogs.
        View view = View.inflate(mContext, R.layout.dialog_broadid, null);

        //弹框

        final Dialog dialog = new Dialog(mContext);
        TextView code = view.findViewById(R.id.code);
        Button btRestart = view.findViewById(R.id.bt_restart);
        ImageView image = view.findViewById(R.id.image);
        // The QR image is 150 by 150 pixels and encodes the raw boardId.
        image.setImageBitmap(ZXingUtils.createQRImage(boardId,150,150));
        code.setText("主板ID:"+boardId);
        btRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The presenter is asked first and the dialog is dismissed afterwards, both on the
                // same click.
                mPresenter.getCreateInfo(boardId);
                dialog.dismiss();
            }
        });
        // The inflated view fills the dialog, and the transparent window background below lets the
        // layout's own background show.
        dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Touching outside does not close the dialog, so the button is the way out.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
