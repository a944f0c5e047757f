/*
 * Drives a reader over a pair of byte streams by writing fixed command frames and checking or
 * parsing the replies. ReadCard runs three stages in order (cmd_find, then cmd_selt, then cmd_zw),
 * and each stage must get a valid reply through unifyRead or readCardInfo before the next frame is
 * sent. packReadData cuts the final buffer into text fields, has IDCReaderSDK unpack the data, and
 * fills one reused IDCard. The second family of methods sends short 02 02 frames; byte_Check
 * patches the block number and trailing CRC into these frames in place. passWord stores
 * usedPassWord, which readICdata and writeICpassword later reuse, and all command arrays and
 * buffers are instance fields that each call overwrites.
 */
package com.by100.util;

import android.os.Environment;
import android.util.Log;

import com.by100.util.optimize.ConvertUtil;
import com.byid.android.IDCard;
import com.ivsign.android.IDCReader.IDCReaderSDK;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CardProtUtil {
    private static final String TAG = "cardUtil";
    private static final int MODE_FIND = 0;
    private static final int MODE_SELECT = 1;
    private static final int MODE_READ = 2;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private IDCard idCard;
    /**
     * Holds the fixed-width substrings cut in packReadData; only indices 0 to 9 are ever written.
     */
    private String[] decodeInfo = new String[13];
    /**
     * Holds the hex text of the 1024 bytes at offset 1296 of a long reply, or empty; it is passed
     * to setFp.
     */
    private String zwString = "";
    byte[] recData = new byte[2400];
    byte[] xData = new byte[2321];
    /**
     * Receives the 1024 bytes at offset 1296 of a reply whose header byte 5 is 9; its contents
     * persist between reads.
     */
    byte[] zwData = new byte[1024];
    /**
     * The AA AA AA 96 69 frames carry a big-endian length in bytes 5 and 6 that counts the bytes
     * after it. For cmd_find that length is 3, and 3 + 7 = 10 matches the array size, which is the
     * same rule preGetDataLen applies to replies.
     */
    private byte[] cmd_find = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x03, 0x20, 0x01, 0x22};
    private byte[] cmd_selt = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x03, 0x20, 0x02, 0x21};
    byte[] cmd_read = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x03, 0x30, 0x01, 0x32};
    private byte[] cmd_zw = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x03, 0x30, 0x10, 0x23};
    /**
     * In every 02 02 frame, byte 2 equals the array length minus 6. For example, it is 3 for these
     * 9-byte frames and 0x13 = 19 for the 25-byte cmd_icWrite.
     */
    byte[] cmd_IDuid = {0x02, 0x02, 0x03, 0x00, 0x01, 0x03, 0x52, (byte) 0xB0, (byte) 0xCD};

    byte[] antennaClose = {0x02, 0x02, 0x03, 0x00, 0x0C, 0x01, 0x00, (byte) 0xA1, (byte) 0x93};
    byte[] antennaOpen = {0x02, 0x02, 0x03, 0x00, 0x0C, 0x01, 0x01, 0x60, 0x53};
    byte[] cmd_icTypeB = {0x02, 0x02, 0x03, 0x00, 0x08, 0x01, 0x42, 0x60, 0x63};
    byte[] cmd_icChipA = {0x02, 0x02, 0x03, 0x00, 0x08, 0x01, 0x41, 0x20, 0x62};
    byte[] cmd_icChipB = {0x02, 0x02, 0x03, 0x00, 0x08, 0x01, 0x42, 0x20, 0x62};
    byte[] cmd_icID = {0x02, 0x02, 0x03, 0x00, 0x12, 0x02, 0x52, 0x40, (byte) 0x98};

    /**
     * passWord overwrites the key bytes at indices 8 to 13, and byte_Check writes the block into
     * index 7 and the CRC into the last two bytes. The array is shared, so each call keeps the
     * previous call's values until they are overwritten.
     */
    byte[] cmd_icPassWord = {0x02, 0x02, 0x0A, 0x00, 0x07, 0x02, 0x60, 0x08, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x5A, (byte) 0xC7,};

    /**
     * writeICdata overwrites indices 7 to 22 with the 16 data bytes; byte_Check writes the block
     * into index 6 and the CRC into indices 23 and 24.
     */
    byte[] cmd_icWrite = {0x02, 0x02, 0x13, 0x00, 0x09, 0x02, 0x08, 0x12, 0x34, 0x56, 0x22, 0x22,
            0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x78, 0x09, 0x16, 0x72,};
    byte[] cmd_icRead = {0x02, 0x02, 0x03, 0x00, 0x08, 0x02, 0x08, (byte) 0xE1, 0x64};
    /**
     * writeICpassword puts the new key at indices 7 to 12 and the old key at indices 17 to 22;
     * indices 13 to 16 are left as declared.
     */
    byte[] cmd_icWritePassWord = {0x02, 0x02, 0x13, 0x00, 0x09, 0x02, 0x0E, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,

            (byte) 0xFF, 0x07, (byte) 0x80, 0x69, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x68, 0x24};

    /**
     * Set by passWord, even when the key it gets is rejected for its length; readICdata returns
     * it, and writeICpassword uses it as the old key.
     */
    private String usedPassWord = "";

    /**
     * Byte count of the last single read made by the IC methods.
     */
    private int dataLength;
    /**
     * Set at the start of ReadCard so that the later stages can log elapsed time; readCardInfo and
     * read shadow it with locals.
     */
    private long startTime;

    public CardProtUtil(InputStream iStream, OutputStream oStream) {
        mInputStream = iStream;
        mOutputStream = oStream;
    }

    /**
     * Sends three frames in a fixed order, each followed by a 100 ms pause and one read into
     * recData. It continues only while byte 5 of the reply is 0x20, so true means all three checks
     * passed. An exception or a failed check returns false.
     */
    public boolean getStartProtocol() {
        if (mOutputStream != null) {
            try {
                mOutputStream.write(antennaClose);
                Thread.sleep(100);
                // A single read takes whatever arrived during the pause; there is no loop that
                // waits for a complete frame.
                mInputStream.read(recData);
                if (recData[5] == 0x20) {
                    mOutputStream.write(antennaOpen);
                    Thread.sleep(100);
                    mInputStream.read(recData);
                    if (recData[5] == 0x20) {
                        mOutputStream.write(cmd_icTypeB);
                        Thread.sleep(100);
                        mInputStream.read(recData);
                        if (recData[5] == 0x20) {
                            return true;
                        }
                    }
                }
            } catch (InterruptedException | IOException e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "连接为空");
        }

        return false;
    }

    /**
     * Each stage returns null on failure, so null means the find, select or read stage timed out
     * or failed. A write exception is only logged, and the following wait then runs until its
     * timeout.
     */
    public IDCard ReadCard() {
        if (mInputStream != null && mOutputStream != null) {
            // On the first call startTime is still 0, so the logged gap is the full epoch time in
            // milliseconds.
            Log.e(TAG, "Last Time " + (System.currentTimeMillis() - startTime) + "ms CurrentThread=" + Thread.currentThread().getName());
            startTime = System.currentTimeMillis();
            try {
                mOutputStream.write(cmd_find);
            } catch (Exception e) {
                Log.e(TAG, "Find Card Write Exception");
            }
            boolean flagFind = unifyRead(MODE_FIND);
            if (flagFind) {
                Log.i(TAG, "Find Card Success Time =" + (System.currentTimeMillis() - startTime) + "ms");
                return selectCardInfo();
            } else {
                Log.e(TAG, "Find Card Read Time Out ");
                return null;
            }
        } else {
            Log.e(TAG, "Connection is Empty");
            return null;
        }
    }

    /**
     * Checks the five header bytes, a minimum length of 15 and byte 9 (0x9F for find, 0x90 for
     * select and read). It returns 0 on a mismatch and a fixed 7 otherwise, including for an
     * unknown mode.
     */
    public int preGetDataLen2(byte[] data, int mode) {
        switch (mode) {
            case MODE_FIND:
                if (data == null || data.length < 15
                        || data[0] != (byte) 0xAA || data[1] != (byte) 0xAA || data[2] != (byte) 0xAA
                        || data[3] != (byte) 0x96 || data[4] != 0x69
                        || data[9] != (byte) 0x9F){
                    Log.i(TAG, getName(mode) + "校验回包失败~ ");
                    return 0;
                }
                break;
            case MODE_SELECT:
                if (data == null || data.length < 15
                        || data[0] != (byte) 0xAA || data[1] != (byte) 0xAA || data[2] != (byte) 0xAA
                        || data[3] != (byte) 0x96 || data[4] != 0x69
                        || data[9] != (byte) 0x90){
                    Log.i(TAG, getName(mode) + "校验回包失败~ ");
                    return 0;
                }
                break;
            case MODE_READ:
                if (data == null || data.length < 15
                        || data[0] != (byte) 0xAA || data[1] != (byte) 0xAA || data[2] != (byte) 0xAA
                        || data[3] != (byte) 0x96 || data[4] != 0x69
                        || data[9] != (byte) 0x90){
                    Log.i(TAG, getName(mode) + "校验回包失败~ ");
                    return 0;
                }
                break;
            default:
                break;
        }
        return 7;
    }

    /**
     * Only returns 0 when the array is null, shorter than 11 bytes, or lacks the five-byte AA AA
     * AA 96 69 header. Callers treat any positive result as "header valid"; readCardInfo also waits
     * until that many bytes have been received.
     */
    public int preGetDataLen(byte[] data, int mode) {
        if (data == null || data.length < 11
                || data[0] != (byte) 0xAA || data[1] != (byte) 0xAA || data[2] != (byte) 0xAA || data[3] != (byte) 0x96 || data[4] != 0x69) {
            Log.i(TAG, getName(mode) + "校验回包失败~ ");
            return 0;
        }
        // Masking keeps a negative signed byte from sign-extending. For example, bytes 0x09 0x0A
        // give 2314, and 2314 + 7 = 2321; bytes 0x05 0x08 give 1288, and 1288 + 7 = 1295.
        int length = ((data[5] << 8) & 0x0000FF00) + (data[6] & 0xFF);
        return length + 7;
    }

    /**
     * Calls available() once. If it returns 0, the method returns 0 at once without waiting, so
     * callers poll by calling it repeatedly. Otherwise it reads up to that many bytes into offset
     * 0 and returns the first positive count, or 0 once delay ms pass.
     */
    public int read(byte[] readBuffer, int count, int delay, int mode) {
        if (mInputStream != null) {
            long startTime = System.currentTimeMillis();
            int restLen;
            try {
                restLen = mInputStream.available();
            } catch (IOException e) {
                Log.i(TAG, getName(mode) + "available Exception");
                e.printStackTrace();
                restLen = 0;
            }
            int len = 0;
            while (restLen > 0 && (System.currentTimeMillis() - startTime) < delay) {
                try {
                    len = mInputStream.read(readBuffer, 0, restLen);
                    if (len > 0) {
                        Log.i(TAG, getName(mode) + " 长度：" + len + " ;inputStream read  数据 = " + ConvertUtil.toHexString1(readBuffer, len));
                        break;
                    }
                } catch (IOException e) {
                    Log.i(TAG, getName(mode) + "InputStream read Exception");
                    e.printStackTrace();
                }
            }
            return len;
        }
        return 0;
    }

    /**
     * Second stage: it writes cmd_selt, waits through unifyRead in select mode, and on success
     * moves on to readCardInfo; otherwise it returns null.
     */
    private IDCard selectCardInfo() {
        try {
            mOutputStream.write(cmd_selt);
        } catch (Exception e) {
            Log.e(TAG, "Select Card Write Exception");
        }
        boolean flagSelt = unifyRead(MODE_SELECT);
        if (flagSelt) {
            Log.i(TAG, "Select Card Success Time =" + (System.currentTimeMillis() - startTime) + " ms");
            return readCardInfo();
        } else {
            Log.e(TAG, "Select Card Read Time Out ");
            return null;
        }

    }

    /**
     * Only packReadData sets this to true; every failure path in the read chain sets it to false.
     */
    private boolean mFlagReadSuccess = false;

    /**
     * Sends cmd_zw and then accumulates replies into readBuffer for up to 1800 ms, polling read
     * with a 400 ms limit each time. It returns the result of packReadData, or null on timeout or
     * an exception.
     */
    private IDCard readCardInfo() {
        long startTime = System.currentTimeMillis();

        try {
            mOutputStream.write(cmd_zw);
        } catch (Exception e) {
            mFlagReadSuccess = false;
            Log.e(TAG, "Read Card Write Exception");
        }

        try {
            byte[] readBuffer = new byte[2400];
            int length = 0;
            boolean isReadSuccess = false;
            long startT = System.currentTimeMillis();
            while (System.currentTimeMillis() - startT < 1800) {
                // Each poll reads into a fresh buffer and appends at offset length. If the total
                // passed 2400 bytes, arraycopy would throw and the outer catch would return null.
                byte[] readData = new byte[2400];
                int restLen = read(readData, 20, 400, MODE_READ);
                if (restLen > 0) {
                    System.arraycopy(readData, 0, readBuffer, length, restLen);
                    length += restLen;
                }
                //↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓未找到或未选择返回↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓
                if (length >= 11 && readBuffer[9] == 0X41) {
                    Log.e(TAG, "Read Card Fail 65  Size=" + length);
                    break;
                }
                //↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓找到身份证或停一次循环↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓
                // 等整个回包到齐：带指纹的回包有 2321 字节
                if (length >= 1295 && preGetDataLen(readBuffer, MODE_READ) > 0 && length >= preGetDataLen(readBuffer, MODE_READ)) {

                    // Success needs at least 1295 bytes and at least the length declared in the
                    // header. For example, a header of 0x0508 needs 1295 bytes, and 0x090A needs
                    // 2321.
                    isReadSuccess = true;
                    break;
                }
            }

            Log.e(TAG, "Read Card Finish Time= " + (System.currentTimeMillis() - startTime) + "ms");
            if (isReadSuccess) {
                Log.i(TAG, "Read Card Success");
                return packReadData(readBuffer);
            } else {
                Log.e(TAG, "Read Card Read Time Out ");
                mFlagReadSuccess = false;
                return null;
            }
        } catch (Exception e) {
            mFlagReadSuccess = false;
            Log.e(TAG, "Read Card Exception");
            return null;
        }
    }

    /**
     * Shared wait for the find and select replies. It polls for up to 1400 ms, with each read
     * limited to 500 ms, and appends the bytes to bufTmp. It succeeds once count bytes have
     * arrived and the header is valid, but it does not wait for the length the header declares.
     */
    private boolean unifyRead(int mode) {
        try {
            byte[] bufTmp = new byte[2400];
            long startTmp = System.currentTimeMillis();
            int count, length = 0;
            switch (mode) {
                case MODE_FIND:
                    count = 15;
                    break;
                case MODE_SELECT:
                    count = 19;
                    break;
                default:
                    count = 11;
                    break;
            }
            while (System.currentTimeMillis() - startTmp < 1400) {
                byte[] readData = new byte[2400];
                int restLen = read(readData, count, 500, mode);
                if (restLen > 0) {
                    System.arraycopy(readData, 0, bufTmp, length, restLen);
                    length += restLen;
                }
                // -124 is 0x84 as a signed byte, matching the "84" in the log; such a reply fails
                // at once.
                if (length >= 11 && bufTmp[10] == -124) {
                    Log.e(TAG, getName(mode) + "Read Fail 84");
                    return false;
                }

                if (length >= count && preGetDataLen(bufTmp, mode) > 0) {
                    Log.i(TAG, getName(mode) + "读取结束" + ";长度=" + length
                            + ";数据=" + ConvertUtil.toHexString1(bufTmp, length));
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, getName(mode) + " Read Serial Exception ~");
        }
        return false;
    }

    /**
     * Builds zp from bytes 0 to 13 followed by 1280 bytes from offset 16, so bytes 14 and 15 are
     * skipped and zp holds 1294 bytes of content.
     */
    private IDCard packReadData(byte[] data) {
        try {
            Log.i(TAG, "开始拼装数据" + ConvertUtil.toHexString1(data, 256));
            byte[] idInfo = new byte[256];
            byte[] zp = new byte[2400];
            System.arraycopy(data, 0, zp, 0, 14);
            System.arraycopy(data, 16, zp, 14, 1280);
            // Byte 5 is the high byte of the length. A value of 9, as in a 2321-byte reply, means
            // the block at 1296 to 2319 is present.
            if (data[5] == 9) {
                zwString = "";
                System.arraycopy(data, 1296, zwData, 0, 1024);
                zwString = bytes2HexString(zwData, 1024);
            } else {
                zwString = "";
            }

            // zp[9] equals data[9], because the first 14 bytes were copied unchanged.
            if (zp[9] == (byte) 0x90) {
                System.arraycopy(zp, 14, idInfo, 0, 256);

                // The 256 bytes decode as UTF-16LE into 128 chars. Android's default charset is
                // UTF-8, so the round trip through UTF-8 keeps those 128 chars, and the fixed
                // substring offsets rely on that.
                String name1 = new String(idInfo, "UTF-16LE");
                String name2 = new String(name1.getBytes("UTF-8"));
                // The widths 15, 1, 2, 8, 35, 18, 15, 8, 8 and 18 sum to 128. The fields are not
                // trimmed, so any padding chars stay in them.
                decodeInfo[0] = name2.substring(0, 15);//姓名
                decodeInfo[1] = name2.substring(15, 16);//性别
                decodeInfo[2] = name2.substring(16, 18);//民族
                decodeInfo[3] = name2.substring(18, 26);//出生日期
                decodeInfo[4] = name2.substring(26, 61);//住址
                decodeInfo[5] = name2.substring(61, 79);//身份证号码
                decodeInfo[6] = name2.substring(79, 94);//签发机关
                decodeInfo[7] = name2.substring(94, 102);//有效期起始日期
                decodeInfo[8] = name2.substring(102, 110);//有效期截至日期
                decodeInfo[9] = name2.substring(110, 128);

                // Any value other than "1" gets the second label.
                if (decodeInfo[1].equals("1")) {
                    decodeInfo[1] = "男";
                } else {
                    decodeInfo[1] = "女";
                }

                try {
                    // A value that fails to parse, such as padding, leaves the field empty instead
                    // of failing the whole read.
                    int nation = Integer.parseInt(decodeInfo[2]);
                    decodeInfo[2] = NationDeal.decodeNation(nation);
                } catch (Exception e) {
                    decodeInfo[2] = "";
                    Log.i(TAG, " 拼装数据 获取民族 Exception");
                }

                try {
                    int flag;
                    // srcinfo starts zero-filled. zp holds content only up to index 1293, so the
                    // last three of the 1297 copied bytes are zero.
                    byte[] srcinfo = new byte[1384];
                    byte[] bmpinfo = {0x05, 0x00, 0x01, 0x00, 0x5B, 0x03, 0x33, 0x01, 0x5A, (byte) 0xB3, 0x1E, 0x00};
                    // Init must return 0 and unpack must return 1, or the read returns null. This
                    // method only records the fixed photo path under external storage.
                    if (IDCReaderSDK.Init() == 0) {
                        System.arraycopy(zp, 0, srcinfo, 0, 1297);
                        flag = IDCReaderSDK.unpack(srcinfo, bmpinfo);
                        if (flag != 1) {
                            mFlagReadSuccess = false;
                            return null;
                        }
                    } else {
                        mFlagReadSuccess = false;
                        return null;
                    }
                    // One IDCard is created once and then reused, so every successful read returns
                    // the same object with its fields overwritten.
                    if (idCard == null) {
                        idCard = new IDCard();
                    }
                    idCard.setIdName(decodeInfo[0]);
                    idCard.setIdSex(decodeInfo[1]);
                    idCard.setIdNation(decodeInfo[2]);
                    idCard.setIdDate(decodeInfo[3]);
                    idCard.setIdAddress(decodeInfo[4]);
                    idCard.setIdNum(decodeInfo[5]);
                    idCard.setCreateTime(decodeInfo[7]);
                    idCard.setValidDate(decodeInfo[8]);
                    idCard.setOffice(decodeInfo[6]);
                    idCard.setIdPhoto(Environment.getExternalStorageDirectory() + "/wltlib/zp.bmp");
                    idCard.setFp(zwString);
                    mFlagReadSuccess = true;
                    Log.i(TAG, "读卡完毕 拼装数据，时间= " + (System.currentTimeMillis() - startTime) + " ms");
                    return idCard;
                } catch (Exception e) {
                    mFlagReadSuccess = false;
                    Log.i(TAG, "拼装数据 内部 Exception");
                    return null;
                }
            } else {
                mFlagReadSuccess = false;
                return null;
            }
        } catch (Exception e) {
            mFlagReadSuccess = false;
            Log.i(TAG, "拼装数据 外面 Exception");
        }
        // Reached only after the outer catch, so it returns whatever idCard held before, which may
        // be null or an earlier result.
        return idCard;
    }

    /**
     * Sends antennaOpen, waits 200 ms and reads once. It returns true only when bytes arrived and
     * byte 5 of the reply is 0x20.
     */
    public boolean getValidate() {
        int available;
        byte[] open_resp = new byte[999];
        try {
            if (mOutputStream != null && mInputStream != null) {
                mOutputStream.write(antennaOpen);
                Thread.sleep(200);
                available = mInputStream.read(open_resp);
                if (available > 0 && open_resp[5] == 0x20) {
                    return true;
                }
            } else {
                return false;
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The fields are nulled only after both closes succeed; later calls then take their null
     * branches.
     */
    public void closePort() {
        if (mInputStream != null && mOutputStream != null) {
            try {
                mInputStream.close();
                mOutputStream.close();
                mInputStream = null;
                mOutputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Repeats the close and open antenna frames before sending cmd_IDuid, with a pause and one
     * read around each. On success it returns comma-separated uppercase hex: 8 bytes give 24 chars
     * ending in a comma. Any failure returns sixteen zeros instead.
     */
    public String getIDUid() {
        int available;
        String uid;
        byte[] resp = new byte[999];
        if (mOutputStream != null && mInputStream != null) {
            try {
                mOutputStream.write(antennaClose);
                Thread.sleep(100);
                available = mInputStream.read(resp);
                if (resp[5] == 0x20) {
                    Thread.sleep(100);
                    mOutputStream.write(antennaOpen);
                    Thread.sleep(100);
                    available = mInputStream.read(resp);
                    if (resp[5] == 0x20) {
                        Thread.sleep(100);
                        mOutputStream.write(cmd_IDuid);
                        Thread.sleep(200);
                        available = mInputStream.read(resp);
                        if (resp[2] == 11 && available >= 17) {
                            // Nine framing bytes are excluded and the UID starts at index 5.
                            // Example: a 17-byte reply yields 8 UID bytes, of which 8 are
                            // formatted. A shorter read counts as a failure.
                            int length = available - 9;
                            byte[] id_UID = new byte[length];
                            System.arraycopy(resp, 5, id_UID, 0, length);
                            uid = bytes2HexString(id_UID, 8);
                            return uid;
                        }
                    }
                }
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        }

        return "0000000000000000";
    }

    //type = 0 TypeA,	 type = 1 TypeB
    public void typeIC(int type) {
        byte[] open_resp = new byte[999];
        byte[] antiart = new byte[999];
        try {
            if (mInputStream != null) {
                mOutputStream.write(antennaClose);
                Thread.sleep(100);
                mOutputStream.write(antennaOpen);
                Thread.sleep(100);
                mOutputStream.write(cmd_icTypeB);
                Thread.sleep(100);
                if (type == 0) {
                    mOutputStream.write(cmd_icChipA);
                    Thread.sleep(100);
                    mInputStream.read(open_resp);
                } else if (type == 1) {
                    mOutputStream.write(cmd_icChipB);
                    Thread.sleep(100);
                    mInputStream.read(antiart);
                }
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Byte 6 of the reply gives a count from 4 to 10, and that many bytes from index 7 are
     * formatted. For example, a count of 4 gives four hex pairs, each followed by a comma. It
     * returns null otherwise.
     */
    public String idIC() {
        byte[] antiart = new byte[999];
        String uid;
        try {
            if (mInputStream != null) {
                mOutputStream.write(cmd_icID);
                Thread.sleep(200);
                dataLength = mInputStream.read(antiart);
                if (antiart[6] >= 4 && antiart[6] <= 10) {
                    byte[] id_UID = new byte[99];
                    System.arraycopy(antiart, 7, id_UID, 0, antiart[6]);
                    uid = bytes2HexString(id_UID, antiart[6]);
                    return uid;
                }
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * number is a sector; byte_Check turns it into the sector's first block. An empty key, or the
     * 32 zeros that readICdata returns on failure, becomes the default key. The key must decode to
     * exactly 6 bytes, which means 12 hex digits once any commas are removed.
     */
    public boolean passWord(int number, String strPassWord) {
        byte[] open_resp = new byte[999];

        usedPassWord = strPassWord;
        if (strPassWord.equals("") || strPassWord.equals("00000000000000000000000000000000")) {
            usedPassWord = "FFFFFFFFFFFF";
        }
        byte[] byte_password = hexStringToByte(usedPassWord);
        if (byte_password.length != 6) {
            return false;
        }
        System.arraycopy(byte_password, 0, cmd_icPassWord, 8, 6);
        byte[] data = byte_Check(cmd_icPassWord, 7, number, true);

        try {
            if (mInputStream != null) {
                if (data != null) {
                    Thread.sleep(100);
                    mOutputStream.write(data);
                    Thread.sleep(100);
                    dataLength = mInputStream.read(open_resp);
                    // Success needs a reply of exactly 7 bytes with byte 4 equal to zero.
                    if (dataLength == 7 && open_resp[4] == 0) {
                        return true;
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    //number为块号
    public String readICdata(int number) {
        byte[] open_resp = new byte[999];
        byte[] data = byte_Check(cmd_icRead, 6, number, false);
        try {
            if (mInputStream != null) {
                if (data != null) {
                    Thread.sleep(50);
                    mOutputStream.write(data);
                    Thread.sleep(50);
                    dataLength = mInputStream.read(open_resp);
                    if (open_resp[4] == 0 && dataLength > 16) {
                        byte[] saveBuffer = new byte[99];
                        if ((number + 1) % 4 == 0) {
                            return usedPassWord;
                        }
                        Log.i(TAG, "读取IC数据=" + ConvertUtil.toHexString1(open_resp, open_resp.length));
                        System.arraycopy(open_resp, 5, saveBuffer, 0, 16);
                        return bytes2HexString(saveBuffer, 16);
                    }
                }

            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return "00000000000000000000000000000000";
    }

    //number为块号,data须16个字节32位
    public boolean writeICdata(int number, String data) {
        byte[] open_resp = new byte[999];
        byte[] temp = new byte[99];
        byte[] byte_data = hexStringToByte(data);
        System.arraycopy(byte_data, 0, temp, 0, byte_data.length);
        System.arraycopy(temp, 0, cmd_icWrite, 7, 16);
        byte[] data1 = byte_Check(cmd_icWrite, 6, number, false);

        try {
            if (mInputStream != null) {
                if (data1 != null) {
                    Thread.sleep(50);
                    mOutputStream.write(data1);
                    Thread.sleep(50);
                    dataLength = mInputStream.read(open_resp);
                    if (open_resp[4] == 0 && dataLength >= 7) {
                        return true;
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * number is used as a block, not a sector. Both keys must decode to 6 bytes, and the old key
     * comes from the last passWord call. Success needs exactly 7 bytes with byte 4 equal to zero.
     */
    public boolean writeICpassword(int number, String strPassWord) {
        byte[] byte_NewPassword = hexStringToByte(strPassWord);

        if (byte_NewPassword.length != 6) {
            return false;
        }

        byte[] byte_OldPassword = hexStringToByte(usedPassWord);
        if (byte_OldPassword.length != 6) {
            return false;
        }

        System.arraycopy(byte_OldPassword, 0, cmd_icWritePassWord, 17, 6);
        System.arraycopy(byte_NewPassword, 0, cmd_icWritePassWord, 7, 6);

        try {
            if (mInputStream != null) {
                byte[] open_resp = new byte[999];
                byte[] data = byte_Check(cmd_icWritePassWord, 6, number, false);
                Thread.sleep(50);
                mOutputStream.write(data);
                Thread.sleep(50);
                dataLength = mInputStream.read(open_resp);

                if (dataLength == 7 && open_resp[4] == 0) {
                    return true;
                }
            }

        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Patches the block number into cmd and appends the CRC. It mutates and returns the same
     * shared array. With isSector set, number is a sector and becomes its first block, e.g.
     * sector 3 -> block 12.
     */
    private byte[] byte_Check(byte[] cmd, int blockPos, int number, boolean isSector) {
        if (isSector) {
            number = 4 * number;
        }
        int cmd_length = cmd.length;
        cmd[blockPos] = (byte) (number);
        // The CRC becomes four hex digits and then two bytes, and the low byte is stored first.
        // For example, 0x1234 becomes "1234", then {0x12, 0x34}, and the frame ends 0x34 0x12.
        int check = CRC16_Check(cmd);
        byte[] check_byte = hexStringToByte(String.format("%04x", check));
        cmd[cmd_length - 2] = check_byte[1];
        cmd[cmd_length - 1] = check_byte[0];
        return cmd;
    }

    /**
     * Commas are removed so that output from bytes2HexString can be fed back in. An odd trailing
     * char is dropped, and a non-hex pair throws NumberFormatException. Null or blank input gives
     * an empty array, which fails the 6-byte key checks.
     */
    public static byte[] hexStringToByte(String hex) {
        if (hex == null || hex.trim().equals("")) {
            return new byte[0];
        }
        if (hex.contains(",")) {
            hex = hex.replaceAll(",", "");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length() / 2; i++) {
            String subStr = hex.substring(i * 2, i * 2 + 2);
            bytes[i] = (byte) Integer.parseInt(subStr, 16);
        }
        return bytes;
    }

    /**
     * Each byte becomes two uppercase hex digits followed by a comma. For example, {0x0A, 0xFF}
     * gives "0A,FF,". length must not exceed b.length.
     */
    private String bytes2HexString(byte[] b, int length) {
        String ret = "";

        for (int i = 0; i < length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase() + ",";
        }
        return ret;
    }

    /**
     * CRC-16 with initial value 0xFFFF, reflected polynomial 0xA001 and no final XOR, which are
     * the Modbus parameters. It covers bytes 2 through length minus 3, so the 02 02 prefix and the
     * two CRC slots are excluded.
     */
    private int CRC16_Check(byte[] bytes) {
        int crc = 0xFFFF;
        for (int i = 2; i < bytes.length - 2; i++) {
            int data = bytes[i];
            if (data < 0)
                data += 256;
            crc = (crc ^ (0xFF & data));
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x01) == 1) {
                    crc = (crc >> 1) ^ 0xA001;
                } else {
                    crc = (crc >> 1);
                }
            }
        }
        crc = crc & 0xFFFF;
        return crc;
    }

    /**
     * Label used only in log messages; an unknown mode gives an empty string.
     */
    private String getName(int mode) {
        String name;
        switch (mode) {
            case MODE_FIND:
                name = "寻卡";
                break;
            case MODE_SELECT:
                name = "选卡";
                break;
            case MODE_READ:
                name = "读卡";
                break;
            default:
                name = "";
                break;
        }

        return name;

    }
}
