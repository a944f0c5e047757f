// Stand-in for MVPArms' BaseActivity: injects the presenter, sets the layout, binds ButterKnife,
// registers on the event bus, and forwards its callbacks to a LifecycleRegistry.
package com.jess.arms.base;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.os.Bundle;

import com.jess.arms.base.delegate.IActivity;
import com.jess.arms.integration.EventBusManager;
import com.jess.arms.mvp.IPresenter;

import javax.inject.Inject;

import butterknife.ButterKnife;
import butterknife.Unbinder;

public abstract class BaseActivity<P extends IPresenter> extends Activity implements IActivity, LifecycleOwner {
    protected final String TAG = this.getClass().getSimpleName();
    private final LifecycleRegistry mLifecycleRegistry = new LifecycleRegistry(this);
    private Unbinder mUnbinder;
    @Inject
    protected P mPresenter;

    @Override
    public Lifecycle getLifecycle() {
        return mLifecycleRegistry;
    }

    @Override
    public boolean useEventBus() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActivityComponent(((BaseApplication) getApplication()).getAppComponent());
        // Whatever initView returns goes straight to setContentView, so it must be a real layout
        // id; MVPArms' BaseActivity skips setContentView and the ButterKnife bind when initView
        // returns 0.
        setContentView(initView(savedInstanceState));
        mUnbinder = ButterKnife.bind(this);
        if (useEventBus()) {
            EventBusManager.getInstance().register(this);
        }
        initData(savedInstanceState);
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
        mUnbinder.unbind();
        EventBusManager.getInstance().unregister(this);
        if (mPresenter != null) {
            mPresenter.onDestroy();
        }
    }
}
