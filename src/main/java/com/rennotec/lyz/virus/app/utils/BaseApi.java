/*
 * Holds the secret app key appended last when signing requests.
 */
package com.rennotec.lyz.virus.app.utils;

/**
 * 健康码接口的签名密钥
 */
public class BaseApi {

    public static final String APP_KEY = "7c6cb17bc1546b68fca067cee4595397";
}
