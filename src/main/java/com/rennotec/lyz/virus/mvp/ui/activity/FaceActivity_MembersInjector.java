/*
 * Injects a FacePresenter into a FaceActivity: each injectMembers call takes one presenter from
 * the provider and passes it to the base activity's presenter injector.
 */
package com.rennotec.lyz.virus.mvp.ui.activity;

import com.jess.arms.base.BaseActivity_MembersInjector;
import com.rennotec.lyz.virus.mvp.presenter.FacePresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FaceActivity_MembersInjector implements MembersInjector<FaceActivity> {
  private final Provider<FacePresenter> mPresenterProvider;

  public FaceActivity_MembersInjector(Provider<FacePresenter> mPresenterProvider) {
    this.mPresenterProvider = mPresenterProvider;
  }

  public static MembersInjector<FaceActivity> create(Provider<FacePresenter> mPresenterProvider) {
    return new FaceActivity_MembersInjector(mPresenterProvider);
  }

  @Override
  public void injectMembers(FaceActivity instance) {
    BaseActivity_MembersInjector.injectMPresenter(instance, mPresenterProvider.get());
  }
}
