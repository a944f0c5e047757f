/*
 * Accepts log messages, but the body only evaluates TextUtils.isEmpty checks and writes nothing.
 */
package app.serial.util;

import android.text.TextUtils;

public class LogUtil {
    public static void log(String msg){
        if(!TextUtils.isEmpty("nlp_device")){
            TextUtils.isEmpty(msg);
        }
    }
}
