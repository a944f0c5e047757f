/*
 * Dagger component for the face ID screen, scoped per activity and built on AppComponent; it
 * injects FaceIdActivity.
 */
package com.rennotec.lyz.virus.di.component;

import com.jess.arms.di.component.AppComponent;
import com.jess.arms.di.scope.ActivityScope;
import com.rennotec.lyz.virus.di.module.FaceIdModule;
import com.rennotec.lyz.virus.mvp.contract.FaceIdContract;
import com.rennotec.lyz.virus.mvp.ui.activity.FaceIdActivity;

import dagger.BindsInstance;
import dagger.Component;

@ActivityScope
@Component(modules = FaceIdModule.class, dependencies = AppComponent.class)
public interface FaceIdComponent {
    void inject(FaceIdActivity activity);

    @Component.Builder
    interface Builder {
        /**
         * The View given here becomes injectable as FaceIdContract.View; appComponent must also be
         * set before build().
         */
        @BindsInstance
        FaceIdComponent.Builder view(FaceIdContract.View view);

        FaceIdComponent.Builder appComponent(AppComponent appComponent);

        FaceIdComponent build();
    }
}
