/*
 * Payload of CodeInfo: code type, ID card, name, address and date.
 */
package com.rennotec.lyz.virus.mvp.model.entity;

public class CodeInfoEntity {
    public String qrCodeType;
    public String idCard;
    public String name;
    public String address;
    public String date;
}
