/*
 * Dagger component for the face screen, scoped per activity and built on AppComponent; it injects
 * FaceActivity.
 */
package com.rennotec.lyz.virus.di.component;

import com.jess.arms.di.component.AppComponent;
import com.jess.arms.di.scope.ActivityScope;
import com.rennotec.lyz.virus.di.module.FaceModule;
import com.rennotec.lyz.virus.mvp.contract.FaceContract;
import com.rennotec.lyz.virus.mvp.ui.activity.FaceActivity;

import dagger.BindsInstance;
import dagger.Component;

@ActivityScope
@Component(modules = FaceModule.class, dependencies = AppComponent.class)
public interface FaceComponent {
    void inject(FaceActivity activity);

    @Component.Builder
    interface Builder {
        /**
         * The View given here becomes injectable as FaceContract.View; appComponent must also be
         * set before build().
         */
        @BindsInstance
        FaceComponent.Builder view(FaceContract.View view);

        FaceComponent.Builder appComponent(AppComponent appComponent);

        FaceComponent build();
    }
}
