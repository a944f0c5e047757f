/*
 * Mutable data holder that extends Sign with device serial and sign values, a random number,
 * identity-check data, a device value, company address, authorization code and body temperature.
 * Each field sits behind a plain getter and setter that does no validation.
 */
package com.rennotec.lyz.virus.mvp.model.entity;

public class AskCodeBean extends Sign {
    /**
     * Fields are package-private, so classes in this package can read or write them directly
     * without going through the setters.
     */
    String sn;
    String devSign;
    String bsn;
    /**
     * A primitive float defaults to 0.0f, so an unset temperature reads the same as a recorded
     * zero.
     */
    float currentBodyTemp;

    public String getRandomNumber() {
        return randomNumber;
    }

    public void setRandomNumber(String randomNumber) {
        this.randomNumber = randomNumber;
    }

    /**
     * Declared after its accessors; Java allows fields anywhere in the class body.
     */
    String randomNumber;
    String identityCheckData;

    String devValue;

    public String getIdentityCheckData() {
        return identityCheckData;
    }

    public void setIdentityCheckData(String identityCheckData) {
        this.identityCheckData = identityCheckData;
    }

    public String getBsn() {
        return bsn;
    }

    public void setBsn(String bsn) {
        this.bsn = bsn;
    }

    public String getDevSign() {
        return devSign;
    }

    public void setDevSign(String devSign) {
        this.devSign = devSign;
    }

    public String getDevValue() {
        return devValue;
    }

    public void setDevValue(String devValue) {
        this.devValue = devValue;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    String strCompanyAddress;
    public String getStrCompanyAddress() {
        return strCompanyAddress;
    }

    public void setStrCompanyAddress(String strCompanyAddress) {
        this.strCompanyAddress = strCompanyAddress;
    }
    String authorizationCode;
    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public float getCurrentBodyTemp() {
        return currentBodyTemp;
    }

    public void setCurrentBodyTemp(float currentBodyTemp) {
        this.currentBodyTemp = currentBodyTemp;
    }
}
