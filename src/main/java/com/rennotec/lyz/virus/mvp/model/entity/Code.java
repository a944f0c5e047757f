/*
 * Base response shape: an integer status code and a message, as public mutable fields.
 */
package com.rennotec.lyz.virus.mvp.model.entity;

public class Code {
    public int code;
    public String msg;
}
