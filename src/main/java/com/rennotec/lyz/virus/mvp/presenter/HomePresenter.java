/*
 * Drives the home screen's start-up: it sends the board serial to the backend for device
 * initialisation on an IO thread and handles the reply on the main thread. A success code stores
 * the returned data and replaces this screen with FaceIdActivity; any other code, or a failed
 * request, shows the board ID.
 */
package com.rennotec.lyz.virus.mvp.presenter;

import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Intent;
import android.os.Build;

import com.jess.arms.di.scope.ActivityScope;
import com.jess.arms.mvp.BasePresenter;
import com.jess.arms.utils.RxLifecycleUtils;
import com.orhanobut.hawk.Hawk;
import com.rennotec.lyz.virus.app.utils.NetWorkLoadKey;
import com.rennotec.lyz.virus.mvp.contract.HomeContract;
import com.rennotec.lyz.virus.mvp.model.api.Api;
import com.rennotec.lyz.virus.mvp.model.entity.DeviceInfo;
import com.rennotec.lyz.virus.mvp.ui.activity.FaceIdActivity;

import javax.inject.Inject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import me.jessyan.rxerrorhandler.core.RxErrorHandler;
import me.jessyan.rxerrorhandler.handler.ErrorHandleSubscriber;
import me.jessyan.rxerrorhandler.handler.RetryWithDelay;
import timber.log.Timber;

@ActivityScope
public class HomePresenter extends BasePresenter<HomeContract.Model, HomeContract.View> {
    @Inject
    RxErrorHandler mErrorHandler;
    @Inject
    Application mApplication;

    @Inject
    public HomePresenter(HomeContract.Model model, HomeContract.View rootView) {
        super(model, rootView);
    }

    /**
     * Bound to ON_START despite its name, so the request is sent again each time the screen
     * starts.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onCreate() {
        //主板ID
        getCreateInfo(Build.SERIAL);
    }

    /**
     * 设备初始化: 成功则保存设备信息并进入识别页面, 否则弹框显示主板ID
     */
    public void getCreateInfo(String boardId) {
        mModel.getCreateInfo(boardId)
                .subscribeOn(Schedulers.io())
                .retryWhen(new RetryWithDelay(0, 0))
                .observeOn(AndroidSchedulers.mainThread())
                .compose(RxLifecycleUtils.bindToLifecycle(mRootView))
                .subscribe(new ErrorHandleSubscriber<DeviceInfo>(mErrorHandler) {
                    @Override
                    public void onNext(DeviceInfo deviceInfo) {
                        Timber.e("getCreateInfo: " + deviceInfo.code + " " + deviceInfo.msg);
                        if (deviceInfo.code == Api.SUCCESS) {
                            // Stored before launching, so the data is saved by the time
                            // FaceIdActivity starts.
                            Hawk.put(NetWorkLoadKey.CREATEINFO, deviceInfo.data);
                            mRootView.launchActivity(new Intent(mApplication, FaceIdActivity.class));
                            mRootView.killMyself();
                        } else {
                            mRootView.notRebootInfo(boardId);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        // The error handler sees the throwable first; the view then shows the
                        // board ID, the same as for a rejected board.
                        super.onError(t);
                        mRootView.notRebootInfo(boardId);
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared after the base cleanup so the screen's injected objects are not held once it is
        // gone.
        this.mErrorHandler = null;
        this.mApplication = null;
    }
}
