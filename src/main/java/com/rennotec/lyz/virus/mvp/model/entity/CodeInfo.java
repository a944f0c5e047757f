/*
 * Response carrying a CodeInfoEntity payload in data, plus the inherited code and msg.
 */
package com.rennotec.lyz.virus.mvp.model.entity;

public class CodeInfo extends Code{
    public CodeInfoEntity data;
}
