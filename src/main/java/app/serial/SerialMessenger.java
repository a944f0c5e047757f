/*
 * Wraps the native serial device with a background read thread that polls it and hands each
 * non-empty chunk, decoded as a String in the platform default charset, to a listener. The thread
 * can be paused by clearing its reading flag: it then waits on its own lock, and the first
 * non-empty read after resuming is thrown away. Signing and dispatch both lock the messenger
 * instance, so they serialize with each other and with callers that lock the same object.
 */
package app.serial;

import app.serial.listener.DataListener;
import app.serial.util.HexUtil;
import app.serial.util.LogUtil;

import cn.galtatix.device.DeviceSerialPort;

public final class SerialMessenger {

    /**
     * Shared counter for thread names; nextId hands out its current value and then increments it.
     */
    public static int threadCount;
    public final DeviceSerialPort serialPort;
    public final DataListener listener;
    public ReadThread readThread;

    public SerialMessenger(DataListener listener) {
        this.listener = listener;
        serialPort = new DeviceSerialPort();
    }

    /**
     * Works only when the native call returns exactly 1; any other value gives null. On success
     * the full 64-byte buffer becomes 128 hex characters.
     */
    public synchronized String sign(String data){
        byte[] sign = new byte[64];
        int size = serialPort.signData(data, sign);
        if(size != 1){
            return null;
        }else{
            return HexUtil.toHex(sign, null);
        }
    }

    public class ReadThread extends Thread{
        /**
         * Cleared by interrupt so the loop stops at its next check, even if the interrupt lands
         * outside sleep or wait.
         */
        public volatile boolean running = true;
        /**
         * False pauses the loop, which then waits on lock.
         */
        public volatile boolean reading = false;
        /**
         * The run loop holds this monitor the whole time and releases it only inside wait, so
         * another thread's synchronized block on it can enter only while the reader is waiting.
         */
        public final Object lock = new Object();
        public volatile long waitTime = 0L;
        public ReadThread() {
            super("device-read-thread" + nextId());
        }
        @Override
        public void interrupt() {
            running = false;
            super.interrupt();
        }
        @Override
        public void run() {
            super.run();
            reading = true;
            synchronized (lock){
                // set after a wait so that the next read result is discarded
                int dropNextRead = 0;
                while (running){
                    try {
                        // Poll every 100 ms; an interrupt here ends the thread.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                    if(!reading){
                        try {
                            LogUtil.log("reading is false lock.wait():" + waitTime);
                            // A negative waitTime waits until notified. Zero also waits until
                            // notified, because Object.wait(0) has no timeout. A positive value
                            // resumes reading after that many milliseconds, with or without a
                            // notify.
                            if(waitTime < 0){
                                lock.wait();
                            } else {
                                lock.wait(waitTime);
                                reading = true;
                            }

                            dropNextRead = 1;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                    byte[] readBytes = new byte[2048];
                    int size = serialPort.read(readBytes, 500, 2048);
                    // An empty read also clears the drop flag, so only data that arrives on the
                    // very first read after a wait is discarded.
                    if(size <= 0){
                        dropNextRead = 0;
                        continue;
                    }
                    if(dropNextRead != 0){
                        dropNextRead = 0;
                        continue;
                    }
                    LogUtil.log("read data length:" + size);
                    // Copy to an exact-size array so the listener never sees the unused tail of
                    // the 2048-byte buffer.
                    byte[] data = new byte[size];
                    System.arraycopy(readBytes, 0, data, 0, size);
                    dispatchData(SerialMessenger.this, data);
                }
            }
        }
    }

    /**
     * Locks the messenger so dispatch cannot overlap with sign or with DeviceManager's device
     * calls. A null listener is skipped, and notifyAll wakes any threads waiting on the messenger
     * monitor.
     */
    public static void dispatchData(SerialMessenger messenger, byte[] bytes){
        synchronized (messenger){
            String data = new String(bytes);
            LogUtil.log("扫码收到的数据："+data);
            if(messenger.listener != null){
                messenger.listener.onData(data);
            }
            messenger.notifyAll();
        }
    }

    /**
     * Locks the class; it returns the value before incrementing, so the first thread is named
     * device-read-thread0.
     */
    public static synchronized int nextId(){
        return threadCount++;
    }
}
