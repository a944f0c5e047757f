/*
 * Mutable holder for the latest scanned QR text and its scan time in epoch milliseconds; scanTime
 * stays 0 until it is set.
 */
package cn.galtatix.device;

public class CtidQRCode {
    private String rawValue;
    private long scanTime = 0L;

    public String getRawValue() {
        return rawValue;
    }

    public long getScanTime() {
        return scanTime;
    }

    public void setRawValue(String rawValue) {
        this.rawValue = rawValue;
    }

    public void setScanTime(long scanTime) {
        this.scanTime = scanTime;
    }
}
