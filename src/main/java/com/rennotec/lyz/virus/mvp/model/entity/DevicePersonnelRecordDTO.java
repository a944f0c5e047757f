package com.rennotec.lyz.virus.mvp.model.entity;

/**
 * {
 *   "deviceId": "string",
 *   "faceImage": "string",
 *   "healthCode": "string",
 *   "itineraryCode": "string",
 *   "personnelDetail": {
 *     "address": "string",
 *     "birthday": "string",
 *     "company": "string",
 *     "idNum": "string",
 *     "name": "string",
 *     "nation": "string",
 *     "termOfValidity": "string"
 *   },
 *   "temperature": 0
 * }
 */
public class DevicePersonnelRecordDTO {
    public String deviceId;
    public String faceImage;
    public String healthCode;
    public String itineraryCode;
    public PersonnelDetail personnelDetail;
    public float temperature;
}
