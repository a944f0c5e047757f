/*
 * Implements the face ID model by forwarding each call to the Retrofit DeviceService obtained from
 * the injected repository manager, with one instance per activity scope.
 */
package com.rennotec.lyz.virus.mvp.model;

import com.jess.arms.di.scope.ActivityScope;
import com.jess.arms.integration.IRepositoryManager;
import com.jess.arms.mvp.BaseModel;
import com.rennotec.lyz.virus.mvp.contract.FaceIdContract;
import com.rennotec.lyz.virus.mvp.model.api.service.DeviceService;
import com.rennotec.lyz.virus.mvp.model.entity.Code;

import javax.inject.Inject;

import io.reactivex.Observable;
import okhttp3.RequestBody;

@ActivityScope
public class FaceIdModel extends BaseModel implements FaceIdContract.Model {

    @Inject
    public FaceIdModel(IRepositoryManager repositoryManager) {
        super(repositoryManager);
    }

    @Override
    public Observable<Code> upPersonInfo(RequestBody body) {
        // The Retrofit Observable is cold, so nothing is sent until the presenter subscribes, and
        // each new subscription sends the request again.
        return mRepositoryManager.obtainRetrofitService(DeviceService.class).upPersonInfo(body);
    }

    @Override
    public Observable<Code> upState(String deviceId, String type) {
        return mRepositoryManager.obtainRetrofitService(DeviceService.class).upState(deviceId, type);
    }
}
