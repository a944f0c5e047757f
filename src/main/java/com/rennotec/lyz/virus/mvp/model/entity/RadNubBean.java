/*
 * Extends Sign with an ID-card serial, an ID-card sign and an authorization code, each a
 * package-private string behind a plain getter and setter without checks.
 */
package com.rennotec.lyz.virus.mvp.model.entity;

public class RadNubBean extends Sign {
    String idCardSn;
    String idCardSign;

    String authorizationCode;

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public String getIdCardSn() {
        return idCardSn;
    }

    public void setIdCardSn(String idCardSn) {
        this.idCardSn = idCardSn;
    }

    public String getIdCardSign() {
        return idCardSign;
    }

    public void setIdCardSign(String idCardSign) {
        this.idCardSign = idCardSign;
    }
}
