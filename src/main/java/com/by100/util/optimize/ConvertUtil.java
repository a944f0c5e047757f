/*
 * Formats the leading bytes of an array as space-separated two-digit uppercase hex, for logging.
 */
package com.by100.util.optimize;

/**
 * 字节数组转十六进制文本（日志用）
 */
public class ConvertUtil {

    /**
     * 前 length 个字节的十六进制文本，每字节两位大写，以空格分隔，例如 {0x0A, 0xFF} -> "0A FF"
     */
    public static String toHexString1(byte[] b, int length) {
        StringBuilder sb = new StringBuilder();
        // length must not exceed b.length or indexing throws; 0 gives an empty string, and the
        // mask keeps negative bytes from printing sign-extended.
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }
}
