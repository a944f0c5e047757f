/*
 * Result codes for device initialization and opening, where 0 means success and -1 failure, plus
 * the default serial device path.
 */
package cn.galtatix.device;

public class Constants {

    //初始化成功
    public static final int INIT_SUCCESS = 0;
    //初始化失败
    public static final int INIT_FAIL = -1;

    //打开成功
    public static final int OPEN_SUCCESS = 0;
    //打开失败
    public static final int OPEN_FAIL = -1;

    public static final String DEFAULT_SERIAL_PORT = "/dev/ttyACM0";
}
