/*
 * Defines the MVP pair for the face screen: the view supplies a base64 face image and a device
 * value and takes three status strings back, while the model uploads person info as a request
 * body.
 */
package com.rennotec.lyz.virus.mvp.contract;

import com.jess.arms.mvp.IModel;
import com.jess.arms.mvp.IView;
import com.rennotec.lyz.virus.mvp.model.entity.Code;

import io.reactivex.Observable;
import okhttp3.RequestBody;

public interface FaceContract {
    interface View extends IView {
        //人脸图片 base64
        String getBaseImage();

        String getDevice();

        void setisQrCode(String isQrCode);

        void setisNext(String isNext);

        void setisCode(String isCode);
    }

    interface Model extends IModel {
        //上传人员信息
        Observable<Code> upPersonInfo(RequestBody body);
    }
}
