/*
 * Holds the two shared fields of a signed request as plain strings with accessors and no checks.
 */
package com.rennotec.lyz.virus.mvp.model.entity;

/**
 * 签名请求的公共字段：随机串 + 签名
 */
public class Sign {
    String nonce;
    String sign;

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
