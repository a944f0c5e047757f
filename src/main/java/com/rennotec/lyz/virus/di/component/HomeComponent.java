/*
 * Dagger component for the home screen, scoped per activity and built on AppComponent; it injects
 * HomeActivity.
 */
package com.rennotec.lyz.virus.di.component;

import com.jess.arms.di.component.AppComponent;
import com.jess.arms.di.scope.ActivityScope;
import com.rennotec.lyz.virus.di.module.HomeModule;
import com.rennotec.lyz.virus.mvp.contract.HomeContract;
import com.rennotec.lyz.virus.mvp.ui.activity.HomeActivity;

import dagger.BindsInstance;
import dagger.Component;

@ActivityScope
@Component(modules = HomeModule.class, dependencies = AppComponent.class)
public interface HomeComponent {
    void inject(HomeActivity activity);

    @Component.Builder
    interface Builder {
        /**
         * The View given here becomes injectable as HomeContract.View; appComponent must also be
         * set before build().
         */
        @BindsInstance
        HomeComponent.Builder view(HomeContract.View view);

        HomeComponent.Builder appComponent(AppComponent appComponent);

        HomeComponent build();
    }
}
