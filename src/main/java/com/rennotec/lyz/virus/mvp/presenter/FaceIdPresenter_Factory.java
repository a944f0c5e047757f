/*
 * Builds FaceIdPresenter instances for Dagger. The constructor stores six providers. Each get()
 * pulls the model and view to construct the presenter, then pulls the error handler, application,
 * image loader and app manager and writes them in through FaceIdPresenter_MembersInjector.
 * create() is the static entry point that wraps the providers, while newInstance() only runs the
 * constructor.
 */
package com.rennotec.lyz.virus.mvp.presenter;

import android.app.Application;

import com.jess.arms.http.imageloader.ImageLoader;
import com.jess.arms.integration.AppManager;
import com.rennotec.lyz.virus.mvp.contract.FaceIdContract;

import dagger.internal.Factory;

import javax.inject.Provider;

import me.jessyan.rxerrorhandler.core.RxErrorHandler;

public final class FaceIdPresenter_Factory implements Factory<FaceIdPresenter> {
  /**
   * Providers are held rather than their values, so each get() call asks them again. Whether that
   * yields a fresh or a shared object depends on each provider's own binding.
   */
  private final Provider<FaceIdContract.Model> modelProvider;

  private final Provider<FaceIdContract.View> rootViewProvider;

  private final Provider<RxErrorHandler> mErrorHandlerProvider;

  private final Provider<Application> mApplicationProvider;

  private final Provider<ImageLoader> mImageLoaderProvider;

  private final Provider<AppManager> mAppManagerProvider;

  public FaceIdPresenter_Factory(
      Provider<FaceIdContract.Model> modelProvider,
      Provider<FaceIdContract.View> rootViewProvider,
      Provider<RxErrorHandler> mErrorHandlerProvider,
      Provider<Application> mApplicationProvider,
      Provider<ImageLoader> mImageLoaderProvider,
      Provider<AppManager> mAppManagerProvider) {
    this.modelProvider = modelProvider;
    this.rootViewProvider = rootViewProvider;
    this.mErrorHandlerProvider = mErrorHandlerProvider;
    this.mApplicationProvider = mApplicationProvider;
    this.mImageLoaderProvider = mImageLoaderProvider;
    this.mAppManagerProvider = mAppManagerProvider;
  }

  @Override
  public FaceIdPresenter get() {
    // Constructor injection comes first because the field injections below need an existing
    // instance to write into.
    FaceIdPresenter instance = new FaceIdPresenter(modelProvider.get(), rootViewProvider.get());
    FaceIdPresenter_MembersInjector.injectMErrorHandler(instance, mErrorHandlerProvider.get());
    FaceIdPresenter_MembersInjector.injectMApplication(instance, mApplicationProvider.get());
    FaceIdPresenter_MembersInjector.injectMImageLoader(instance, mImageLoaderProvider.get());
    FaceIdPresenter_MembersInjector.injectMAppManager(instance, mAppManagerProvider.get());
    return instance;
  }

  public static FaceIdPresenter_Factory create(
      Provider<FaceIdContract.Model> modelProvider,
      Provider<FaceIdContract.View> rootViewProvider,
      Provider<RxErrorHandler> mErrorHandlerProvider,
      Provider<Application> mApplicationProvider,
      Provider<ImageLoader> mImageLoaderProvider,
      Provider<AppManager> mAppManagerProvider) {
    return new FaceIdPresenter_Factory(
        modelProvider,
        rootViewProvider,
        mErrorHandlerProvider,
        mApplicationProvider,
        mImageLoaderProvider,
        mAppManagerProvider);
  }

  /**
   * Leaves mErrorHandler, mApplication, mImageLoader and mAppManager unset by this factory, so the
   * caller must inject them separately, for example through
   * FaceIdPresenter_MembersInjector.injectMembers.
   */
  public static FaceIdPresenter newInstance(
      FaceIdContract.Model model, FaceIdContract.View rootView) {
    return new FaceIdPresenter(model, rootView);
  }
}
