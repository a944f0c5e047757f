package com.rennotec.lyz.virus.mvp.model.entity;

/**
 * {  "deviceId": "string",   "deviceName": "string",   "deviceSecret": "string",   "faceSerializable": "string",   "mqttHost": "string",   "productKey": "string",    "snSerializable": "string" }
 */
public class DeviceInfoEntity {
    public String deviceId;
    public String deviceName;
    public String deviceSecret;
    public String faceSerializable;
    public String mqttHost;
    public String productKey;
    public String snSerializable;
}
