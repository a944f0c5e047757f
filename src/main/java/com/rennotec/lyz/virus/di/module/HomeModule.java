/*
 * Binds HomeContract.Model to HomeModel, so injecting the contract yields that model.
 */
package com.rennotec.lyz.virus.di.module;

import com.rennotec.lyz.virus.mvp.contract.HomeContract;
import com.rennotec.lyz.virus.mvp.model.HomeModel;

import dagger.Binds;
import dagger.Module;

@Module
public abstract class HomeModule {

    @Binds
    abstract HomeContract.Model bindHomeModel(HomeModel model);
}
