/*
 * Implements the face screen's model: its one call uploads person info through the DeviceService
 * that the repository manager supplies, as an Observable the presenter subscribes to.
 */
package com.rennotec.lyz.virus.mvp.model;

import com.jess.arms.di.scope.ActivityScope;
import com.jess.arms.integration.IRepositoryManager;
import com.jess.arms.mvp.BaseModel;
import com.rennotec.lyz.virus.mvp.contract.FaceContract;
import com.rennotec.lyz.virus.mvp.model.api.service.DeviceService;
import com.rennotec.lyz.virus.mvp.model.entity.Code;

import javax.inject.Inject;

import io.reactivex.Observable;
import okhttp3.RequestBody;

@ActivityScope
public class FaceModel extends BaseModel implements FaceContract.Model {

    @Inject
    public FaceModel(IRepositoryManager repositoryManager) {
        super(repositoryManager);
    }

    @Override
    public Observable<Code> upPersonInfo(RequestBody body) {
        // The service is fetched from the repository manager on each call, so this class keeps no
        // service reference between calls.
        return mRepositoryManager.obtainRetrofitService(DeviceService.class).upPersonInfo(body);
    }
}
