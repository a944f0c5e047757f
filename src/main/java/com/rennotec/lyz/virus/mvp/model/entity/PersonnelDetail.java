/*
 * Identity details of one person, all public strings, nested as the personnelDetail field of
 * DevicePersonnelRecordDTO.
 */
package com.rennotec.lyz.virus.mvp.model.entity;

public class PersonnelDetail{

    public String address;
    public String birthday;
    public String company;
    public String idNum;
    public String name;
    public String nation;
    public String termOfValidity;
}
