/*
 * Response carrying a DeviceInfoEntity payload in data, plus the inherited code and msg.
 */
package com.rennotec.lyz.virus.mvp.model.entity;

public class DeviceInfo extends Code {
    public DeviceInfoEntity data;
}
