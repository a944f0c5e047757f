/*
 * Five public int constants; being compile-time constants, they are inlined into any class reading
 * them.
 */
package com.rennotec.lyz.virus.serialportpara;

public class SerialPortPara {

    //命令
    public static final int COMMAND = 10;
    //功能词id
    public static final int FUNCTIONID = 2;
    //播报的值、
    public static final int WEIDU = 3;
    //长度
    public static final int LENGTH = 8;
    //健康码  运货码
    public static final int JIANKANGMA = 5;
}
