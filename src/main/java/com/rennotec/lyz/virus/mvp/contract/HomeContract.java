/*
 * Defines the home screen's MVP pair: the model asks the backend to initialise a device by its
 * board ID, and the view shows that ID when this fails.
 */
package com.rennotec.lyz.virus.mvp.contract;

import com.jess.arms.mvp.IModel;
import com.jess.arms.mvp.IView;
import com.rennotec.lyz.virus.mvp.model.entity.DeviceInfo;

import io.reactivex.Observable;

public interface HomeContract {
    interface View extends IView {
        //主板未登记或初始化失败时, 弹框显示主板ID
        void notRebootInfo(String boardId);
    }

    interface Model extends IModel {
        //设备初始化
        Observable<DeviceInfo> getCreateInfo(String boardId);
    }
}
