/*
 * JNI bindings to the DeviceSerialPort native library, which is loaded once when the class
 * initializes. Methods taking an output array fill a buffer whose size the caller chooses.
 */
package cn.galtatix.device;

public class DeviceSerialPort {

    static {
        // If the library cannot be found, UnsatisfiedLinkError is thrown during class
        // initialization, which happens when SerialMessenger is first constructed.
        System.loadLibrary("DeviceSerialPort");
    }

    public native int init(String device_name);

    public native String getLT();

    public native int getSN(byte[] sn_out);

    public native int read(byte[] data, int timeout, int length);

    public native int signData(String data, byte[] sign_out);

    public native int encryptIdInfo(String data, String key1, String key2, byte[] encrypted_out);

    public native int getQrCodeType(String data);

    public native int signQrCode(String data, byte[] sign_out);

    public native int clearBuf();

    public native int close();

    public native int signIn();

    public native int signIdentity(String data, byte[] sign_out);

    public native int getQrCodeBDec(byte[] data);

}
