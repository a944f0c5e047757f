/*
 * Supplies framework-wide settings when the global configuration is built: the API base URL, a
 * network error handler, and AppLifecyclesImpl, added to the lifecycle list so its onCreate opens
 * the serial ports and storage when the application starts.
 */
package com.rennotec.lyz.virus.app;

import android.content.Context;

import com.jess.arms.base.delegate.AppLifecycles;
import com.jess.arms.di.module.GlobalConfigModule;
import com.jess.arms.integration.ConfigModule;
import com.rennotec.lyz.virus.mvp.model.api.Api;

import java.util.List;

import timber.log.Timber;

/**
 * App 的全局配置信息, 在 AndroidManifest 中以 meta-data (value 为 "ConfigModule") 声明
 */
public final class GlobalConfiguration implements ConfigModule {

    @Override
    public void applyOptions(Context context, GlobalConfigModule.Builder builder) {
        builder.baseurl(Api.APP_DOMAIN)
                //网络请求的错误只记录日志
                .responseErrorListener((ctx, t) -> Timber.e(t, "网络请求出错"));
    }

    @Override
    public void injectAppLifecycle(Context context, List<AppLifecycles> lifecycles) {
        //串口、日志和存储在 Application 启动时初始化
        lifecycles.add(new AppLifecyclesImpl());
    }
}
