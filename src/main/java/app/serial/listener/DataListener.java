/*
 * Callback interface that receives serial port data as text.
 */
package app.serial.listener;

/**
 * 串口收到数据的回调（SerialMessenger.dispatchData 调用）
 */
public interface DataListener {

    void onData(String data);
}
