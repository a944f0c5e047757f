/*
 * Binds FaceContract.Model to FaceModel, so injecting the contract yields that model.
 */
package com.rennotec.lyz.virus.di.module;

import com.rennotec.lyz.virus.mvp.contract.FaceContract;
import com.rennotec.lyz.virus.mvp.model.FaceModel;

import dagger.Binds;
import dagger.Module;

@Module
public abstract class FaceModule {

    @Binds
    abstract FaceContract.Model bindFaceModel(FaceModel model);
}
