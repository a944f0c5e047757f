/*
 * Binds FaceIdContract.Model to FaceIdModel, so injecting the contract type yields that model.
 */
package com.rennotec.lyz.virus.di.module;

import com.rennotec.lyz.virus.mvp.contract.FaceIdContract;
import com.rennotec.lyz.virus.mvp.model.FaceIdModel;

import dagger.Binds;
import dagger.Module;

@Module
public abstract class FaceIdModule {

    @Binds
    abstract FaceIdContract.Model bindFaceIdModel(FaceIdModel model);
}
