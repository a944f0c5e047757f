/*
 * Implements the home model: getCreateInfo sends the board ID to the backend's device
 * initialisation call through DeviceService and returns the reply as an Observable that
 * HomePresenter subscribes to.
 */
package com.rennotec.lyz.virus.mvp.model;

import com.jess.arms.di.scope.ActivityScope;
import com.jess.arms.integration.IRepositoryManager;
import com.jess.arms.mvp.BaseModel;
import com.rennotec.lyz.virus.mvp.contract.HomeContract;
import com.rennotec.lyz.virus.mvp.model.api.service.DeviceService;
import com.rennotec.lyz.virus.mvp.model.entity.DeviceInfo;

import javax.inject.Inject;

import io.reactivex.Observable;

@ActivityScope
public class HomeModel extends BaseModel implements HomeContract.Model {

    @Inject
    public HomeModel(IRepositoryManager repositoryManager) {
        super(repositoryManager);
    }

    @Override
    public Observable<DeviceInfo> getCreateInfo(String boardId) {
        // The board ID goes out as the mainId query parameter of this POST.
        return mRepositoryManager.obtainRetrofitService(DeviceService.class).getCreateInfo(boardId);
    }
}
