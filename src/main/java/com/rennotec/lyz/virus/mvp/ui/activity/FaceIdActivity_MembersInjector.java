/*
 * Dagger members injector for FaceIdActivity. create wraps a Provider of FaceIdPresenter, and
 * injectMembers takes one presenter from it and passes it to the BaseActivity injector, which
 * fills the activity's mPresenter field.
 */
package com.rennotec.lyz.virus.mvp.ui.activity;

import com.jess.arms.base.BaseActivity_MembersInjector;
import com.rennotec.lyz.virus.mvp.presenter.FaceIdPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class FaceIdActivity_MembersInjector implements MembersInjector<FaceIdActivity> {
  private final Provider<FaceIdPresenter> mPresenterProvider;

  public FaceIdActivity_MembersInjector(Provider<FaceIdPresenter> mPresenterProvider) {
    this.mPresenterProvider = mPresenterProvider;
  }

  public static MembersInjector<FaceIdActivity> create(
      Provider<FaceIdPresenter> mPresenterProvider) {
    return new FaceIdActivity_MembersInjector(mPresenterProvider);
  }

  @Override
  public void injectMembers(FaceIdActivity instance) {
    // get is called on every injection, so whether activities share one presenter depends on the
    // provider's scope.
    BaseActivity_MembersInjector.injectMPresenter(instance, mPresenterProvider.get());
  }
}
