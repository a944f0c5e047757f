/*
 * Opens a serial device at a given path and baud rate, writes commands in several framings, and
 * decodes incoming frames on a background thread. openSerialPort creates the port, takes its
 * streams and starts ReadThread. That thread polls every 200 ms until closeSerialPort sets
 * threadStatus. The send methods write to outputStream, so they need a successful open first.
 * Binary frames are built as int arrays, given a CRC-16 from buildCrc sent low byte first plus a
 * 0x40 end byte, and turned into bytes by toByteArray and concatAll. Incoming bytes gather in
 * bufferData from a 0xA5 start byte and are cut into 7-byte frames, each giving one float to
 * receiveListener.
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

public class SerialPortUtils {
    private final String TAG = "SerialPortUtils";
    /**
     * True from a successful openSerialPort until closeSerialPort.
     */
    public boolean serialPortStatus = false;    //是否打开串口标志
    /**
     * Stop flag for ReadThread: false keeps it looping, true ends it at its next check. volatile
     * makes a change from a calling thread visible to the read thread.
     */
    public volatile boolean threadStatus;        //线程状态，为了安全终止线程

    public SerialPort serialPort = null;        //串口
    /**
     * Null until openSerialPort succeeds, and read without a check by the read and write methods.
     */
    public InputStream inputStream = null;        //输入流
    public OutputStream outputStream = null;
    /**
     * Holds the start of a frame until its 7 bytes have arrived.
     */
    byte[] bufferData = null;    //数据缓冲区

    /**
     * Last text sent by either string send method, with the ';' added but without the '\n'.
     */
    public String data_;        //存放发送的数据

    private int baudrate;       //波特率
    private String path;        //串口路径

    /**
     * 串口操作类的构造函数
     * @param path 串口地址
     * @param baudrate 波特率
     */
    public SerialPortUtils(String path, int baudrate) {
        // Only stores the settings; nothing is opened until openSerialPort.
        this.path = path;
        this.baudrate = baudrate;
    }

    /**
     * 打开串口
     * @return 串口对象
     */
    public SerialPort openSerialPort() {
        try {
            // If this throws IOException, the streams and both flags keep their earlier values.
            serialPort = new SerialPort(new File(path), baudrate, 0);
            this.serialPortStatus = true;
            // Reset before the thread starts, so a port reopened after closeSerialPort gets a
            // running read loop again.
            threadStatus = false; //线程状态

            //获取打开的串口中的输入输出流，以便于串口数据的收发
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();

            // Each successful call starts one more ReadThread, running until threadStatus turns
            // true.
            new ReadThread().start();//开始线程监控是否有数据要接收
            Log.d(TAG, "openSerialPort: 打开串口");
        } catch (IOException e) {
            Log.e(TAG, "openSerialPort: 打开串口异常：" + e.toString());
            // Returns the field as it was, which is null if no port was opened earlier, so callers
            // can test the result.
            return serialPort;
        }
        return serialPort;
    }

    /**
     * 关闭串口
     */
    public void closeSerialPort() {
        try {
            // Needs a prior successful openSerialPort, since the streams are null before that.
            inputStream.close();
            outputStream.close();
            serialPortStatus = false;
            // Lets ReadThread leave its loop once its current pass ends.
            threadStatus = true; //线程状态
            serialPort.close();
            Log.d(TAG, "closeSerialPort: 关闭串口成功");
        } catch (IOException e) {
            Log.e(TAG, "closeSerialPort: 关闭串口异常：" + e.toString());
            return;
        }
    }

    /**
     * 向串口发送数据
     * @param data 字符串数据
     */
    public void sendSerialPort(String data) {
        // The ';' is added only when missing and a '\n' follows the write, so "abc" and "abc;"
        // both go out as abc;\n.
        if (!data.endsWith(";")) {
            data = data + ";";
        }
        try {
            // getBytes uses the platform charset, UTF-8 on Android, so a non-ASCII character takes
            // several bytes.
            byte[] sendData = data.getBytes(); //string转byte[]
            data_ = new String(sendData);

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
     * Same framing as sendSerialPort(String), with the same log on a write error.
     */
    public void sendSerialPortToast(Context context ,String data) {
        if (!data.endsWith(";")) {
            data = data + ";";
        }
        // Unlike sendSerialPort(String), this logs the framed text before writing and logs nothing
        // after a successful write.
        Log.d(TAG, "sendSerialPort: 发送数据" + data);
        try {
            byte[] sendData = data.getBytes(); //string转byte[]
            data_ = new String(sendData);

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
     * 向串口发送数据
     * @param data 十六进制数据
     */
    public void sendSerialPort(byte[] data) {
        Log.d(TAG, "sendSerialPort: 发送数据" + data);

        try {

            // An empty array writes nothing, not even the '\n'. Otherwise the bytes go out as
            // given, with no ';' or CRC, followed by '\n'.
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
     * 线程，用于不断监听从串口到来的数据
     */
    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            //判断进程是否在运行，更安全的结束进程
            while (!threadStatus) {
                try {
                    try {
                        // Polling instead of blocking lets the loop re-check threadStatus about
                        // every 200 ms even when the line is quiet.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    //判断是否有数据
                    int available = inputStream.available();

                    newBuffer = null;

                    // With nothing waiting, available is 0 and reading into an empty array returns
                    // 0 at once, so the pass does nothing.
                    byte[] data = new byte[available];

                    //如果有数据进来
                    int size = inputStream.read(data);
                    // Without a listener, the bytes read in this pass are dropped, not kept for
                    // later.
                    if (size > 0 && receiveListener != null) {
                        // A frame starts only at 0xA5. A chunk that arrives while bufferData is
                        // null and starts with any other byte is dropped whole.
                        if ((data[0] == (byte) 0xA5) && bufferData == null) {
                            bufferData = data;
                        } else if (bufferData != null) {
                            // Appends the whole chunk to the partial frame, whatever its first
                            // byte.
                            bufferData = byteMerger(bufferData, data);


                        }
                        // 每满 7 字节取一帧；不足 7 字节的半帧留到下次拼接
                        while (bufferData != null && bufferData.length >= 7) {
                            // Bytes 2 (low) and 3 (high) form an unsigned 16-bit value in
                            // hundredths: 0x10, 0x27 gives 0x2710 = 10000, passed on as 100.0f.
                            float sendData = ((getUnsignedByte(bufferData[3]) * 256 + getUnsignedByte(bufferData[2]))) /100f;
                            // size is this pass's read count, not the frame length, so two frames
                            // from one chunk get the same size.
                            receiveListener.dataReceive(sendData, size);
                            // The rest is kept only if it starts with another 0xA5, otherwise it
                            // is dropped. For example, 14 bytes with 0xA5 at 0 and 7 give two
                            // frames, and 10 bytes with 0xA5 at 7 give one frame and keep 3 bytes.
                            bufferData = bufferData.length > 7 && bufferData[7] == (byte) 0xA5
                                    ? Arrays.copyOfRange(bufferData, 7, bufferData.length) : null;
                        }

                    }
                } catch (IOException e) {
                    // The loop goes on after a read error and retries after the next sleep.
                    Log.e(TAG, "run: 数据读取异常：" + e.toString());
                }
            }

        }
    }

    static byte[] newBuffer;

    /**
     * Called on ReadThread once per decoded 7-byte frame, so UI work inside must be posted to the
     * main thread.
     */
    public interface ReceiveListener {
        public void dataReceive(float data, int size);
    }

    public ReceiveListener receiveListener = null;

    /**
     * 设置串口数据接收监听器
     * @param receiveListener 数据接收监听器
     */
    public void setReceiveListener(ReceiveListener receiveListener) {
        this.receiveListener = receiveListener;
    }

    /**
     * Frame: devType, opCode, device1 low, device1 high, device2..tingzhi, CRC low, CRC high, 0x40,
     * for 13 bytes in total. Use 0..255 for the values and 0..65535 for device1. The CRC is taken over the ints as given, while only their
     * low bytes are sent. Every exception, including writing to an unopened port, is logged, not
     * thrown.
     */
    public void sendSystemData(int devType, int opCode, int device1, int device2, int xidong, int zhouxing, int xiazhuang, int waiguan, int tingzhi) {
        int devId;
        int PlcId;

        // Low byte first: device1 = 0x0102 is sent as 0x02, 0x01.
        devId = device1 & 0xff;
        PlcId = device1 >> 8;
        try {
            int data[] = new int[]{devType, opCode, devId, PlcId, device2, xidong, zhouxing, xiazhuang, waiguan, tingzhi};
            int crc = SerialPortUtils.buildCrc(data);
            // crc >> 8 is the high byte because buildCrc stays within 16 bits for byte-sized
            // inputs.
            int data_crc[] = new int[]{crc & 0xFF, crc >> 8, 0x40};
            byte tbyte[] = SerialPortUtils.toByteArray(data);
            byte bytes[] = SerialPortUtils.toByteArray(data_crc);
            byte[] sendData = SerialPortUtils.concatAll(tbyte, bytes);
            if (sendData.length > 0) {
                outputStream.write(sendData);
                outputStream.flush();
            }
        } catch (Exception e) {
            Log.e(TAG, "sendSystemData: 串口数据发送失败：" + e.toString());
        }

    }

    /**
     * Frame: devType, opCode, devAddr low, devAddr high, devNo, then CRC and 0x40, for 8 bytes.
     * Example: devAddr=300 is sent as 0x2C, 0x01.
     */
    public void sendData(int devType,int opCode,int devAddr,int devNo){
        int devAddrLSB;
        int devAddrMSB;

        devAddrLSB = devAddr & 0xff;
        devAddrMSB = devAddr >> 8;

        try{
            int data[] = new int[]{devType, opCode, devAddrLSB, devAddrMSB, devNo};
            int crc = SerialPortUtils.buildCrc(data);
            int data_crc[] = new int[]{crc & 0xFF, crc >> 8 , 0x40};
            byte tbyte[] = SerialPortUtils.toByteArray(data);
            byte bytes[] = SerialPortUtils.toByteArray(data_crc);
            byte[] sendData=SerialPortUtils.concatAll(tbyte,bytes);
            if (sendData.length > 0) {
                outputStream.write(sendData);
                outputStream.flush();
            }
        }catch (Exception e){
            Log.e(TAG, "sendData: 串口数据发送失败：" + e.toString());
        }
    }

    /**
     * Writes the bytes as given, with no CRC, end byte or newline. An empty array writes nothing,
     * and a null one is caught and logged.
     */
    public void sendDataHex(byte[] sendData){
        try {
            if (sendData.length > 0) {
                outputStream.write(sendData);
                outputStream.flush();
            }
        } catch (Exception e) {
            Log.e(TAG, "sendDataHex: 串口数据发送失败：" + e.toString());
        }
    }

    /**
     * The CRC covers only devType, opCode and devAddr. The payload bytes are placed between them
     * and the CRC without being checked.
     */
    public void sendDataUpHand(int devType,int opCode,int devAddr,byte[] payload){
        int devId;
        int PlcId;

        devId = devAddr & 0xff;
        PlcId = devAddr >> 8;
        try{
            int data[] = new int[]{devType, opCode, devId, PlcId};
            int crc = SerialPortUtils.buildCrc(data);
            int data_crc[] = new int[]{crc & 0xFF, crc >> 8 , 0x40};

            byte tbyte[] = SerialPortUtils.toByteArray(data);
            byte bytes[] = SerialPortUtils.toByteArray(data_crc);
            // Wire order is header bytes, payload, then CRC low, CRC high and 0x40, so a 2-byte
            // payload gives a 9-byte frame.
            byte[] sendData=SerialPortUtils.concatAll(tbyte,payload);
            sendData=SerialPortUtils.concatAll(sendData,bytes);
            if (sendData.length > 0) {
                outputStream.write(sendData);
                outputStream.flush();
            }
        }catch (Exception e){
            Log.e(TAG, "sendDataUpHand: 串口数据发送失败：" + e.toString());
        }
    }
    /**
     * Frame: devType, opCode, devAddr low, devAddr high, devNo, opNo, then CRC and 0x40, for 9 bytes.
     */
    public void sendDataHuoDao(int devType,int opCode,int devAddr,int devNo,int opNo){
        int devAddrLSB;
        int devAddrMSB;

        devAddrLSB = devAddr & 0xff;
        devAddrMSB = devAddr >> 8;

        try{
            int data[] = new int[]{devType, opCode, devAddrLSB, devAddrMSB, devNo,opNo};
            int crc = SerialPortUtils.buildCrc(data);
            int data_crc[] = new int[]{crc & 0xFF, crc >> 8 , 0x40};
            byte tbyte[] = SerialPortUtils.toByteArray(data);
            byte bytes[] = SerialPortUtils.toByteArray(data_crc);
            byte[] sendData=SerialPortUtils.concatAll(tbyte,bytes);
            if (sendData.length > 0) {
                outputStream.write(sendData);
                outputStream.flush();
            }
        }catch (Exception e){
            Log.e(TAG, "sendDataHuoDao: 串口数据发送失败：" + e.toString());
        }
    }

    public void sendDataDiaoHuo(int devType,int opCode,int devAddr,int devNo){
        int devAddrLSB;
        int devAddrMSB;

        devAddrLSB = devAddr & 0xff;
        devAddrMSB = devAddr >> 8;

        try{
            // The sixth value is fixed at 1, so this frame equals sendDataHuoDao with opNo = 1.
            int data[] = new int[]{devType, opCode, devAddrLSB, devAddrMSB, devNo,1};
            int crc = SerialPortUtils.buildCrc(data);
            int data_crc[] = new int[]{crc & 0xFF, crc >> 8 , 0x40};
            byte tbyte[] = SerialPortUtils.toByteArray(data);
            byte bytes[] = SerialPortUtils.toByteArray(data_crc);
            byte[] sendData=SerialPortUtils.concatAll(tbyte,bytes);
            if (sendData.length > 0) {
                outputStream.write(sendData);
                outputStream.flush();
            }
        }catch (Exception e){
            Log.e(TAG, "sendDataDiaoHuo: 串口数据发送失败：" + e.toString());
        }
    }

    /**
     * Both devAddr and devNo are split low byte first, for a 9-byte frame.
     */
    public void sendDataWoshou(int devType,int opCode,int devAddr,int devNo){
        int devAddrLSB;
        int devAddrMSB;
        int devNoLSB;
        int devNoMSB;
        devAddrLSB = devAddr & 0xff;
        devAddrMSB = devAddr >> 8;
        devNoLSB=devNo & 0xff;
        // Values above 65535 lose their upper bits, because toByteArray keeps only the low byte of
        // each part.
        devNoMSB=devNo >> 8;
        try{
            int data[] = new int[]{devType, opCode, devAddrLSB, devAddrMSB, devNoLSB,devNoMSB};
            int crc = SerialPortUtils.buildCrc(data);
            int data_crc[] = new int[]{crc & 0xFF, crc >> 8 , 0x40};
            byte tbyte[] = SerialPortUtils.toByteArray(data);
            byte bytes[] = SerialPortUtils.toByteArray(data_crc);
            byte[] sendData=SerialPortUtils.concatAll(tbyte,bytes);
            if (sendData.length > 0) {
                outputStream.write(sendData);
                outputStream.flush();
            }
        }catch (Exception e){
            Log.e(TAG, "sendDataWoshou: 串口数据发送失败：" + e.toString());
        }
    }

    public void sendSetData(int devType,int opCode,int doorPlcNo,int doorNo,int values){
        int devAddrLSB;
        int devAddrMSB;

        devAddrLSB = doorPlcNo & 0xff;
        devAddrMSB = doorPlcNo >> 8;

        try{
            // Same 9-byte layout as sendDataHuoDao: doorPlcNo is split as the address and values
            // goes in the sixth byte.
            int data[] = new int[]{devType, opCode, devAddrLSB, devAddrMSB, doorNo,values};
            int crc = SerialPortUtils.buildCrc(data);
            int data_crc[] = new int[]{crc & 0xFF, crc >> 8 , 0x40};
            byte tbyte[] = SerialPortUtils.toByteArray(data);
            byte bytes[] = SerialPortUtils.toByteArray(data_crc);
            byte[] sendData=SerialPortUtils.concatAll(tbyte,bytes);
            if (sendData.length > 0) {
                outputStream.write(sendData);
                outputStream.flush();
            }
        }catch (Exception e){
            Log.e(TAG, "sendSetData: 串口数据发送失败：" + e.toString());
        }
    }


    /**
     * Sizes the result once, copies first with Arrays.copyOf, then appends each later array in
     * order. For example, lengths 5 and 3 give 8. A null array in rest throws
     * NullPointerException.
     */
    public static byte[] concatAll(byte[] first, byte[]... rest) {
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

    /**
     * Keeps only the low 8 bits of each int: 300 becomes 0x2C and 255 becomes (byte) -1. Every
     * frame builder converts its ints to bytes this way.
     */
    public static byte[] toByteArray(int[] a) {
        byte[] b = new byte[a.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) a[i];
        }
        return b;
    }

    public int getUnsignedByte(byte data) {
        // Masking undoes Java's signed byte: (byte) 0xA5, which is -91, returns 165.
        return data & 0xFF;
    }
    /**
     * CRC16校验的规则
     * 1.将一个16位寄存器（CRC寄存器）初始化全”1”
     * 2.然后把数据帧中连续的8位字节与该寄存器的低字节进行异或运算，结果仍存于寄存器
     * 3.寄存器向右（LSB）位移一位，以字节00填入最高有效位（MSB)，将LSB检出并判断
     *   （1）若LSB是0，则寄存器中数据不变。
     *   （2）若LSB是1，则寄存器中数据与预设值进行异或运算（A001）
     * 4.重复步骤3，直至8次移位。当完成第8次移位时，将处理下一字节的8位。
     * 5.当整个数据帧的所有字节都处理完毕后，最终寄存器的内容即为CRC值。
     */
    public static int buildCrc(int[] data) {
        // 1.将一个16位寄存器（CRC寄存器）初始化全”1”
        int crc = 0xffff;
        // 依次取出data中的每个值
        for (int pos = 0; pos < data.length; pos++) {
            // 2.然后把数据帧中连续的8位字节与该寄存器的低字节进行异或运算，结果仍存于寄存器
            crc ^= data[pos];
            // 3.寄存器向右（LSB）位移一位，以字节00填入最高有效位（MSB)，将LSB检出并判断
            for (int i = 0; i < 8; i++) {
                // Bit 0 is tested before the shift, which moves it out, and decides whether the
                // reversed polynomial 0xA001 is folded in.
                if ((crc & 0x1) == 1) {
                    //（2）若LSB是1，则寄存器中数据与预设值进行异或运算（A001）
                    crc = (crc >> 1) ^ 0xa001;
                } else {
                    crc = crc >> 1;
                }
            }
        }
        // For inputs 0..255 this is the standard CRC-16/MODBUS. ASCII '1'..'9' (0x31..0x39) give
        // its check value 0x4B37, which the frame builders send as 0x37, 0x4B.
        return crc;
    }

    /**
     * Needs at least 2 bytes. Byte 0 is the low byte and byte 1 the high byte, so 0x34, 0x12 gives
     * 0x1234 (4660).
     */
    public static int getLength(byte[] mbyte) {
        int low = mbyte[0] & 0xFF;
        int high = ((mbyte[1] & 0xFF) << 8);
        return low | high;
    }

    public static int[] toIntArray(byte[] a) {
        int[] b = new int[a.length];
        for (int i = 0; i < b.length; i++) {
            // Maps each byte back to 0..255, reversing toByteArray for values in that range.
            b[i] = a[i] & 0xFF;
        }
        return b;
    }

    private String ArrayTransformString(int[] m) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < m.length; i++) {
            // Values are joined in decimal with no separator, so {1, 23} and {12, 3} both give
            // "123".
            sb.append(m[i]);
        }
        return sb.toString();
    }

    public static byte[] byteMerger(byte[] bt1, byte[] bt2) {
        // Gives the same result as concatAll(bt1, bt2). ReadThread grows bufferData with it,
        // making a new array on each call.
        byte[] bt3 = new byte[bt1.length + bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }
}
