package com.rennotec.lyz.virus.mvp.model.api.service;

import com.rennotec.lyz.virus.mvp.model.api.Api;
import com.rennotec.lyz.virus.mvp.model.entity.Code;
import com.rennotec.lyz.virus.mvp.model.entity.DeviceInfo;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * 设备相关接口
 */
public interface DeviceService {
    //初始化
    @POST(Api.CREATEINFO)
    Observable<DeviceInfo> getCreateInfo(@Query("mainId") String mainId);

    //工作状态
    @POST(Api.UPSTATE)
    Observable<Code> upState(@Query("deviceId") String deviceId, @Query("type") String type);

    //上传信息
    @POST(Api.UPPERSONINFO)
    Observable<Code> upPersonInfo(@Body RequestBody body);
}
