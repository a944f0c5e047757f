/*
 * Drives one serial port at a given path and baud rate: it sends text commands and binary frames,
 * and hands received packets to a listener. openSerialPort sets up the port's streams and starts a
 * reader thread, which polls for bytes every 200 ms and assembles packets that begin with 0x0b and
 * end with 0x40. closeSerialPort closes the streams and stops that thread through the shared
 * volatile flag. Each binary sender lays out its fields as ints, appends their CRC low byte, high
 * byte and 0x40, and writes the result. The streams are only set by openSerialPort, so it must run
 * before any send.
 */
package com.rennotec.lyz.virus.serialportpara;

import android.content.Context;
import android.util.Log;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import timber.log.Timber;

public class TXSerialPortUtils {

    private final String TAG = "SerialPortUtils";

    public boolean serialPortStatus = false; //是否打开串口标志
    /**
     * True means stop. The reader loops while it is false, and it is volatile so the reader sees
     * the value that closeSerialPort writes from another thread.
     */
    public volatile boolean threadStatus; //线程状态，为了安全终止线程
    public SerialPort serialPort = null; //串口对象
    public InputStream inputStream = null; //输入流
    public OutputStream outputStream = null; //输出流
    static byte[] newBuffer;
    /**
     * Packet being assembled across reads, or null when none is pending. Only the reader thread
     * touches it.
     */
    byte[] bufferData = null;
    private String path; //串口地址
    private int baudrate; //波特率

    public ReceiveListener receiveListener = null;
    /**
     * Last text command sent, including the appended ';'.
     */
    public String data_;

    public TXSerialPortUtils(String path, int baudrate) {
        this.path = path;
        this.baudrate = baudrate;
    }

    /**
     * 打开串口
     */
    public SerialPort openSerialPort() {
        try {
            this.serialPort = new SerialPort(new File(path), baudrate, 0);
            this.serialPortStatus = true;
            // Reset before the reader starts, otherwise a thread started after an earlier close
            // would leave its loop at once.
            threadStatus = false; //线程状态

            inputStream = this.serialPort.getInputStream();
            outputStream = this.serialPort.getOutputStream();

            new ReadThread().start(); //开始线程监控是否有数据要接收
            Log.d(TAG, "openSerialPort: 打开串口");
        } catch (IOException e) {
            Log.e(TAG, "openSerialPort: 打开串口异常：" + e.toString());
            // On failure the field keeps its previous value, which is null if the port was never
            // opened.
            return serialPort;
        }
        return serialPort;
    }

    /**
     * 关闭串口
     */
    public void closeSerialPort() {
        // If a stream close throws, the flags are left unchanged. Otherwise the reader exits at
        // its next loop check, up to one 200 ms sleep later.
        try {
            inputStream.close();
            outputStream.close();
            this.serialPortStatus = false;
            this.threadStatus = true; //线程状态
            serialPort.close();
            Log.d(TAG, "closeSerialPort: 关闭串口成功");
        } catch (IOException e) {
            Log.e(TAG, "closeSerialPort: 关闭串口异常：" + e.toString());
        }
    }

    /**
     * 发送串口指令
     *
     * @param data 待发送数据
     */
    public void sendSerialPort(String data) {
        // Adds the ';' terminator when it is missing, so "A" goes out as the bytes of "A;"
        // followed by '\n'. getBytes uses the platform default charset.
        if (!data.endsWith(";")){
            data += ";";
        }
        try {
            byte[] sendData = data.getBytes(); //string转byte[]
            this.data_ = new String(sendData);
            if (sendData.length > 0) {
                outputStream.write(sendData);
                outputStream.write('\n');
                outputStream.flush();
                Log.d(TAG, "sendSerialPort: 串口数据发送成功");
            }
        } catch (IOException e) {
            Log.e(TAG, "sendSerialPort: 串口数据发送失败：" + e.toString());
        }
    }

    /**
     * Same framing as sendSerialPort(String), but it logs the text before writing instead of
     * after.
     */
    public void sendSerialPortToast(Context context, String data) {
        if (!data.endsWith(";")){
            data += ";";
        }
        Log.d(TAG, "sendSerialPort: 发送数据" + data);
        try {
            byte[] sendData = data.getBytes(); //string转byte[]
            this.data_ = new String(sendData);
            if (sendData.length > 0) {
                outputStream.write(sendData);
                outputStream.write('\n');
                outputStream.flush();
            }
        } catch (IOException e) {
            Log.e(TAG, "sendSerialPortToast: 串口数据发送失败：" + e.toString());
        }
    }

    /**
     * 发送串口指令
     *
     * @param data 待发送数据
     */
    public void sendSerialPort(byte[] data) {
        // Writes the raw bytes and then '\n'. An empty array writes nothing.
        Log.d(TAG, "sendSerialPort: 发送数据" + data);
        try {
            if (data.length > 0) {
                outputStream.write(data);
                outputStream.write('\n');
                outputStream.flush();
                Log.d(TAG, "sendSerialPort: 串口数据发送成功");
            }
        } catch (IOException e) {
            Log.e(TAG, "sendSerialPort: 串口数据发送失败：" + e.toString());
        }
    }

    /**
     * 单开一线程，来读数据
     */
    private class ReadThread extends Thread {

        /**
         * Polling loop that runs until threadStatus turns true.
         */
        @Override
        public void run() {
            super.run();

            //判断进程是否在运行
            while (!threadStatus) {
                //获取接受数据中
                try {
                    // An interruption is only printed and does not end the loop. Only threadStatus
                    // stops the thread.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    // The buffer is sized to what is already available. When that is 0, reading
                    // into the empty array returns 0, and the size check below skips the chunk.
                    int available = inputStream.available();
                    newBuffer = null;
                    byte[] buffer = new byte[available];
                    int size = inputStream.read(buffer); //读取数据
                    // Logs each byte as a signed decimal, so 0xF0 shows as -16.
                    for (int i = 0; i < available; i++){
                        Log.e(TAG,buffer[i]+"");
                    }
                    // Chunks that arrive while no listener is set are dropped, not buffered.
                    if (size > 0 && receiveListener != null) {
                        // 以0x0b开头开始拼包，后续数据追加到缓存
                        if (buffer[0] == 0x0b && bufferData == null) {
                            // A packet starts only when a chunk's first byte is 0x0b and nothing
                            // is pending. A chunk that does not start with 0x0b while nothing is
                            // pending is discarded.
                            bufferData = buffer;
                        }else if (bufferData != null){
                            // While a packet is pending, every chunk is appended, even one that
                            // starts with 0x0b.
                            bufferData = byteMerger(bufferData, buffer);
                        }
                        // 以0x40结尾且长度与包内长度字段一致时视为完整数据包
                        if (bufferData != null && bufferData[bufferData.length - 1] == 0x40 && bufferData.length >= 8) {
                            // The length field is little-endian at bytes 2 and 3 and counts the
                            // whole packet, including the 0x0b head and 0x40 tail. For example,
                            // bytes 0x0c, 0x00 give 12. If fewer bytes are held, a 0x40 at the end
                            // is taken as data and reading continues.
                            int len = (getUnsignedByte(bufferData[3]) * 256 + getUnsignedByte(bufferData[2]));
                            if (len == bufferData.length) {
                                // The second argument is the byte count of the latest read only,
                                // not the packet length; buffer.length gives the packet length.
                                // The callback runs on the reader thread.
                                receiveListener.dataReceive(bufferData, size); //进行数据监听回调
                                // Cleared so the next chunk that starts with 0x0b begins a new
                                // packet.
                                bufferData = null;
                            } else if (len < bufferData.length) {
                                // 长度字段与收到的字节不符的坏包丢弃，下一个 0x0b 重新开始拼包
                                bufferData = null;
                            }
                        }
                    }
                } catch (IOException e) {
                    // Read errors are logged and the loop continues.
                    Log.e(TAG, "run: 数据读取异常：" + e.toString());
                }
            }
        }
    }

    //将byte转换成无符号的重要方法
    public int getUnsignedByte(byte data) {
        // Masks away sign extension, e.g. (byte) 0xF0, which is -16, becomes 240.
        return data & 0xFF;
    }

    /**
     * 串口数据监听回调接口
     */
    public interface ReceiveListener {
        void dataReceive(byte[] buffer, int size);
    }

    public void setReceiveListener(ReceiveListener receiveListener) {
        this.receiveListener = receiveListener;
    }

    /**
     * Builds a 13-byte frame: ten one-byte fields, the CRC low and high bytes, then 0x40. device1
     * is split into its low and high byte, e.g. 0x0102 gives devId 0x02 and PlcId 0x01.
     * toByteArray keeps only the low 8 bits of each field.
     */
    public void sendSystemData(int devType, int opCode, int device1, int device2, int xidong, int zhouxing, int xiazhuang, int waiguan, int tingzhi) {
        int devId = device1 & 0xff;  //低字节
        int PlcId = device1 >> 8;  //高字节

        byte[] data = null;
        try {
            int[] checkData = {devType, opCode, devId, PlcId, device2, xidong, zhouxing, xiazhuang, waiguan, tingzhi};
            int crc = buildCrc(checkData);
            int lsb = crc & 0xFF; // 用16进制0xff 按位与，获得lsb
            // For fields in 0..255 the CRC stays within 16 bits, so the high byte here fits in one
            // byte.
            int msb = crc >> 8;  // 获得msb
            int[] dataCRC = {lsb, msb, 0x40};
            byte[] data0 = toByteArray(checkData);
            byte[] data1 = toByteArray(dataCRC);
            data = concatAll(data0, data1);
            // 发送串口数据
            if (data.length > 0) {
                outputStream.write(data);
                outputStream.flush();
            }
        } catch (Exception e) {
            // Any exception is logged rather than thrown, including a null outputStream before
            // openSerialPort.
            Log.e(TAG, "sendSystemData: 串口数据发送失败：" + e.toString());
        }
    }

    /**
     * Builds an 8-byte frame: five fields, the CRC and 0x40. devAddr 0x0203 is sent as 0x03, 0x02.
     */
    public void sendData(int devType, int opCode, int devAddr, int devNo) {
        int devAddrLSB = devAddr & 0xff;  //低字节
        int devAddrMSB = devAddr >> 8;  //高字节

        byte[] data = null;
        try {
            int[] checkData = {devType, opCode, devAddrLSB, devAddrMSB, devNo};
            int crc = buildCrc(checkData);
            int lsb = crc & 0xFF; // 用16进制0xff 按位与，获得lsb
            int msb = crc >> 8;  // 获得msb
            int[] dataCRC = {lsb, msb, 0x40};
            byte[] data0 = toByteArray(checkData);
            byte[] data1 = toByteArray(dataCRC);
            data = concatAll(data0, data1);
            // 发送串口数据
            if (data.length > 0) {
                outputStream.write(data);
                outputStream.flush();
                Timber.e("TX:数据发送成功");
            }
        } catch (Exception e) {
            Log.e(TAG, "sendData: 串口数据发送失败：" + e.toString());
        }
    }

    /**
     * The frame is the four header fields, then the payload, then the CRC and 0x40. The CRC covers
     * only the header, not the payload. A null payload throws inside concatAll, and that is
     * logged.
     */
    public void sendDataUpHand(int devType, int opCode, int devAddr, byte[] data) {
        int devId = devAddr & 0xff;  //低字节
        int PlcId = devAddr >> 8;  //高字节

        byte[] data0 = null;
        try {
            int[] checkData = {devType, opCode, devId, PlcId};
            int crc = buildCrc(checkData);
            int lsb = crc & 0xFF; // 用16进制0xff 按位与，获得lsb
            int msb = crc >> 8;  // 获得msb
            int[] dataCRC = {lsb, msb, 0x40};
            byte[] data1 = toByteArray(checkData);
            byte[] data2 = toByteArray(dataCRC);
            data0 = concatAll(data1, data);
            data0 = concatAll(data0, data2);
            // 发送串口数据
            if (data0.length > 0) {
                outputStream.write(data0);
                outputStream.flush();
            }
        } catch (Exception e) {
            Log.e(TAG, "sendDataUpHand: 串口数据发送失败：" + e.toString());
        }
    }

    /**
     * Builds a 9-byte frame of six fields plus the CRC and 0x40.
     */
    public void sendDataHuoDao(int devType, int opCode, int devAddr, int devNo, int opNo) {
        int devAddrLSB = devAddr & 0xff;  //低字节
        int devAddrMSB = devAddr >> 8;  //高字节

        byte[] data = null;
        try {
            int[] checkData = {devType, opCode, devAddrLSB, devAddrMSB, devNo, opNo};
            int crc = buildCrc(checkData);
            int lsb = crc & 0xFF; // 用16进制0xff 按位与，获得lsb
            int msb = crc >> 8;  // 获得msb
            int[] dataCRC = {lsb, msb, 0x40};
            byte[] data0 = toByteArray(checkData);
            byte[] data1 = toByteArray(dataCRC);
            data = concatAll(data0, data1);
            // 发送串口数据
            if (data.length > 0) {
                outputStream.write(data);
                outputStream.flush();
            }
            Timber.e("TX：数据发送成功");
        } catch (Exception e) {
            Log.e(TAG, "sendDataHuoDao: 串口数据发送失败：" + e.toString());
        }
    }

    /**
     * Same 9-byte layout as sendDataHuoDao, with the last field fixed at 1.
     */
    public void sendDataDiaoHuo(int devType, int opCode, int devAddr, int devNo) {
        int devAddrLSB = devAddr & 0xff;  //低字节
        int devAddrMSB = devAddr >> 8;  //高字节

        byte[] data = null;
        try {
            int[] checkData = {devType, opCode, devAddrLSB, devAddrMSB, devNo, 1};
            int crc = buildCrc(checkData);
            int lsb = crc & 0xFF; // 用16进制0xff 按位与，获得lsb
            int msb = crc >> 8;  // 获得msb
            int[] dataCRC = {lsb, msb, 0x40};
            byte[] data0 = toByteArray(checkData);
            byte[] data1 = toByteArray(dataCRC);
            data = concatAll(data0, data1);
            // 发送串口数据
            if (data.length > 0) {
                outputStream.write(data);
                outputStream.flush();
            }
        } catch (Exception e) {
            Log.e(TAG, "sendDataDiaoHuo: 串口数据发送失败：" + e.toString());
        }
    }

    /**
     * 握手
     */
    public void sendDataWoshou(int devType, int opCode, int devAddr, int devNo) {
        // Unlike sendData, devNo is sent as two bytes with the low byte first, so it can carry a
        // 16-bit number.
        int devAddrLSB = devAddr & 0xff;  //低字节
        int devAddrMSB = devAddr >> 8;  //高字节
        int devNoLSB = devNo & 0xff;  //低字节
        int devNoMSB = devNo >> 8;  //高字节
        byte[] data = null;
        try {
            int[] checkData = {devType, opCode, devAddrLSB, devAddrMSB, devNoLSB, devNoMSB};
            int crc = buildCrc(checkData);
            int lsb = crc & 0xFF; // 用16进制0xff 按位与，获得lsb
            int msb = crc >> 8;  // 获得msb
            int[] dataCRC = {lsb, msb, 0x40};
            byte[] data0 = toByteArray(checkData);
            byte[] data1 = toByteArray(dataCRC);
            data = concatAll(data0, data1);
            // 发送串口数据
            if (data.length > 0) {
                outputStream.write(data);
                outputStream.flush();
            }
        } catch (Exception e) {
            Log.e(TAG, "sendDataWoshou: 串口数据发送失败：" + e.toString());
        }
    }

    /**
     * 协议发送数据-设置
     */
    public void sendSetData(int devType, int opCode, int doorPlcNo, int doorNo, int values) {

        // The door PLC number is split low byte first, and the frame is six fields plus the CRC
        // and 0x40.
        int devAddrLsb = doorPlcNo & 0xff;  //低字节
        int devAddrMsb = doorPlcNo >> 8;  //高字节

        byte[] data = null;
        try {

            int[] dataItem = {devType, opCode, devAddrLsb, devAddrMsb, doorNo, values};
            int crc = buildCrc(dataItem);
            int lsb = crc & 0xFF; // 用16进制0xff 按位与，获得lsb
            int msb = crc >> 8;  // 获得msb
            int[] dataCRC = {lsb, msb, 0x40}; //添加crc校验和结束标志
            byte[] data0 = toByteArray(dataItem);
            byte[] data1 = toByteArray(dataCRC);
            data = concatAll(data0, data1);
            // 发送串口数据
            if (data.length > 0) {
                outputStream.write(data);
                outputStream.flush();
            }

        } catch (Exception e) {
            Log.e(TAG, "sendSetData: 串口数据发送失败：" + e.toString());
        }
    }

    /**
     * CRC校验
     */
    public static int buildCrc(int[] data) {
        // CRC-16 with initial value 0xFFFF and reflected polynomial 0xA001 (the MODBUS form), with
        // no final XOR. An empty array returns 0xFFFF.
        int CRCvalue = 0xffff;
        int wCPoly = 0xa001;
        //注意java的不支持无符号数
        for (int i = 0; i < data.length; i++) {
            CRCvalue = CRCvalue ^ data[i];
            for (int j = 0; j < 8; j++) {
                // Processes bits least significant first. The value stays non-negative, so the
                // arithmetic shift brings in zeros.
                if ((CRCvalue & 0x0001) == 1)
                    CRCvalue = CRCvalue >> 1 ^ wCPoly;
                else
                    CRCvalue = CRCvalue >> 1;
            }
        }
        return CRCvalue;
    }

    //使用Arrays的copyOf方法合并任意多个字节数组
    public static byte[] concatAll(byte[] first, byte[]... rest) {
        // Sums all lengths first, copies the first array into a result of that size, then fills in
        // the rest in order, e.g. [1,2], [3], [] give [1,2,3].
        int totalLength = first.length;
        for (byte[] array : rest) {
            totalLength += array.length;
        }
        byte[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (byte[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    //将 int [] 转为 byte []
    public static byte[] toByteArray(int[] intarr) {
        byte[] b = new byte[intarr.length];
        for (int i = 0; i < intarr.length; i++) {
            // The cast keeps the low 8 bits, e.g. 255 becomes byte -1 (0xFF) and 300 becomes 44.
            b[i] = (byte) intarr[i];
        }
        return b;
    }

    private String ArrayTransformString(int[] data) // 传输数据组转换成 字符串
    {
        // Joins the decimals with no separator, e.g. {1, 23} gives "123".
        StringBuffer strbuf = new StringBuffer();
        int length = data.length;
        for (int i = 0; i < length; i++) {
            strbuf.append(data[i]);
        }
        return strbuf.toString();
    }

    /**
     * 解包 获得数据包长度：低字节在前，高字节在后
     */
    public static int getLength(byte[] bytes) {

        // Little-endian length from the first two bytes, e.g. {0x0c, 0x01} gives 0x010c, which is
        // 268. It needs at least two bytes. The reader thread reads its length from bytes 2 and 3
        // instead.
        return (bytes[1] & 0xFF) << 8 | bytes[0] & 0xFF;
    }

    /**
     * 解码
     */
    public static int[] toIntArray(byte[] bytes) {
        int[] getData = new int[bytes.length];

        for (int i = 0; i < bytes.length; i++) {
            // Unsigned value of each byte, e.g. -1 becomes 255.
            getData[i] = bytes[i] & 0xff;
        }
        return getData;
    }

    public static byte[] byteMerger(byte[] bt1, byte[] bt2) {
        // Same result as concatAll with two arrays. Both must be non-null.
        byte[] bt3 = new byte[bt1.length + bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }
}
