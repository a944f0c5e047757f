/*
 * Holds the success code, base URL, and relative endpoint paths for device initialization,
 * alarm-state reporting and adding personnel records.
 */
package com.rennotec.lyz.virus.mvp.model.api;

public interface Api {
    int SUCCESS=200;
     String APP_DOMAIN = "https://admin.app.example/epp/";
    //初始化
    String CREATEINFO = "device/operation/initialize/deviceInitialize";
    //工作状态
    String UPSTATE="device/operation/initialize/equipmentAlarmFunction";
    //   上传信息
    String UPPERSONINFO="device/operation/inspection/addPersonnelRecord";
}
