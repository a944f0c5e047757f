/*
 * Drives a card reader over a CH34x USB serial link by writing fixed command frames, waiting or
 * polling, and checking header bytes of the reply. ReadCard runs findCard, selectCard and
 * readCardInfo in turn, and each step writes one frame and must get a valid reply before the next
 * runs. readCardInfo gathers the long reply, cuts its UTF-16LE text block into fixed-width fields,
 * passes the raw packet to IDCReaderSDK.unpack and fills a reused IDCard. The remaining public
 * methods send 0x02 0x02 frames, and byte_Check patches the block byte and trailing CRC of some of
 * them in place. State is shared across calls: recData, decodeInfo, zwString, datalen, idCard,
 * usedPassWord and the edited command arrays, so passWord must run before writeICpassword can
 * send.
 */
package com.by100.util;

import android.os.Environment;
import android.util.Log;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

import com.by100.util.optimize.ConvertUtil;
import com.byid.android.IDCard;
import com.ivsign.android.IDCReader.IDCReaderSDK;

public class CardUsbUtil2 {
    /**
     * Polling window in milliseconds for unifyUsbRead and readCardInfo.
     */
    private static final int TIME_OUT = 2000;
    /**
     * Holds the ten text fields cut from the decoded block in readCardInfo, overwritten on each
     * successful read; the index-to-field mapping is set there.
     */
    String[] decodeInfo = new String[10];
    /**
     * Uppercase hex of the 1024-byte fingerprint block, or empty when the reply has none.
     */
    String zwString = "";
    private CH34xUARTDriver driver;
    /**
     * Shared reply buffer for getStartProtocol, unifyUsbRead and readCardInfo; 2321 bytes is the
     * most readCardInfo can append before a copy throws.
     */
    private byte[] recData = new byte[2321];
    byte[] xData = new byte[2321];
    /**
     * Receives recData[1296..2319] when readCardInfo sees a fingerprint reply.
     */
    byte[] zwData = new byte[1024];
    /**
     * Byte count of the last ReadData in the IC methods, written by each of them.
     */
    private int datalen;
    /**
     * Created on the first successful decode and then reused, so every later success returns this
     * same object with its fields overwritten.
     */
    private IDCard idCard;

    private static final String TAG = "CardUsbUtil";
    private static final int MODE_FIND = 0;  // 寻卡
    private static final int MODE_SELECT = 1;  // 选卡
    private static final int MODE_READ = 2;  // 读卡
    byte[] cmd_find = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69, (byte) 0x00, (byte) 0x03, (byte) 0x20, (byte) 0x01, (byte) 0x22};
    byte[] cmd_selt = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69, (byte) 0x00, (byte) 0x03, (byte) 0x20, (byte) 0x02, (byte) 0x21};
    byte[] cmd_read = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69, (byte) 0x00, (byte) 0x03, (byte) 0x30, (byte) 0x01, (byte) 0x32};

    byte[] cmd_zw = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69, (byte) 0x00, (byte) 0x03, (byte) 0x30, (byte) 0x10, (byte) 0x23}; // 电子指纹

    byte[] cmd_IDuid = {(byte) 0x02, (byte) 0x02, (byte) 0x03, (byte) 0x00, (byte) 0x01, (byte) 0x03, (byte) 0x52, (byte) 0xB0, (byte) 0xCD};// 读资产的uid

    byte[] antennaClose = {0x02, 0x02, 0x03, 0x00, 0x0C, 0x01, 0x00, (byte) 0xA1, (byte) 0x93};  // 关闭天线
    byte[] antennaOpen = {0x02, 0x02, 0x03, 0x00, 0x0C, 0x01, 0x01, 0x60, 0x53};  // 打开天线

    byte[] cmd_icTypeB = {0x02, 0x02, 0x03, 0x00, 0x08, 0x01, 0x42, 0x60, 0x63}; //选择 B型卡
    byte[] cmd_icChipA = {0x02, 0x02, 0x03, 0x00, 0x08, 0x01, 0x41, 0x20, 0x62}; //芯片A类
    byte[] cmd_icChipB = {0x02, 0x02, 0x03, 0x00, 0x08, 0x01, 0x42, 0x20, 0x62}; //芯片B类

    byte[] cmd_icID = {0x02, 0x02, 0x03, 0x00, 0x12, 0x02, 0x52, 0x40, (byte) 0x98}; // 非接触卡的 uid

    /**
     * cmd_icPassWord, cmd_icWrite, cmd_icRead and cmd_icWritePassWord are edited in place by the
     * methods below (block byte, key or data bytes, last two CRC bytes), so their contents carry
     * over from one call to the next.
     */
    byte[] cmd_icPassWord = {0x02, 0x02, 0x0A, 0x00, 0x07, 0x02, 0x60, 0x08, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x5A, (byte) 0xC7};//密码 验证

    byte[] cmd_icWrite = {0x02, 0x02, 0x13, 0x00, 0x09, 0x02, 0x08, 0x12, 0x34, 0x56, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x78, 0x09, 0x16, 0x72};

    byte[] cmd_icRead = {0x02, 0x02, 0x03, 0x00, 0x08, 0x02, 0x08, (byte) 0xE1, 0x64}; //读取

    byte[] cmd_icWritePassWord = {0x02, 0x02, 0x13, 0x00, 0x09, 0x02, 0x0E, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xFF, 0x07, (byte) 0x80, 0x69, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x68, 0x24};//密码 修改

    /**
     * Key from the last passWord call, or its default; readICdata returns it for trailer blocks
     * and writeICpassword puts it in as the old key. The initial empty value makes writeICpassword
     * fail until passWord has run.
     */
    private  String usedPassWord = "";
    /**
     * Stores the driver as given; only ReadCard checks it for null, so the other public methods
     * need a non-null driver.
     */
    public CardUsbUtil2(CH34xUARTDriver driver) {
        super();
        this.driver = driver;

    }

    /**
     * Sends antennaOpen, antennaClose, then cmd_icTypeB, each followed by a 100 ms sleep and one
     * read; every read must return bytes with byte 5 equal to 0x20. The first failed check stops
     * the sequence and returns false, as does an interrupt.
     */
    public boolean getStartProtocol() {
        try {
            // 打开天线
            driver.WriteData(antennaOpen, antennaOpen.length);
            // One fixed wait and one read, with no retry; a reply arriving later than 100 ms makes
            // this step fail.
            Thread.sleep(100);
            // 每步都要有新的回包：没有回包时 recData 里还是上一条回包
            if (driver.ReadData(recData, recData.length) > 0 && recData[5] == 0x20) {
                // 关闭天线
                driver.WriteData(antennaClose, antennaClose.length);
                Thread.sleep(100);
                if (driver.ReadData(recData, recData.length) > 0 && recData[5] == 0x20) {
                    // 选择 B型卡
                    driver.WriteData(cmd_icTypeB, cmd_icTypeB.length);
                    Thread.sleep(100);
                    if (driver.ReadData(recData, recData.length) > 0 && recData[5] == 0x20) {
                        return true;
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     *  统一读 并校验回包
     * @param mode  模式-- 寻卡 选卡 或 读卡
     * @return true 成功  false 失败
     */
    private synchronized boolean unifyUsbRead(int mode) {

        // Returns true only when a reply arrived within TIME_OUT and starts with the five-byte
        // header.
        boolean isSuccess = false;
        try {
            long start = System.currentTimeMillis();
            int len = -1;
            // Polls every 50 ms and stops at the first non-empty read; only that chunk is checked,
            // even if more bytes follow later.
            while ((System.currentTimeMillis() - start) < TIME_OUT) {
                len = driver.ReadData(recData, recData.length);
                if (len > 0) {
                    break;
                }
                Thread.sleep(50);
            }
            if (len > 0){
                // preGetDataLen gives at least 7 whenever the header matches, so this tests the
                // header alone and never compares the length to len.
                int recvLen = preGetDataLen(recData,mode); // 回包的长度
                if (recvLen > 0){
                    isSuccess = true; // 回包的数据长度大于0，说明操作成功
                    Log.i(TAG,getName(mode)+":"+ConvertUtil.toHexString1(recData,recData.length));
                }
            }

        } catch (Exception e) {
            // Any exception is logged and reported as false, the same as a timeout.
            Log.i(TAG, getName(mode)+" read Exception ~");

        }
        return isSuccess;
    }


    /**
     *
     * @param data 比如: AA AA AA 96 03 01 00 00 13 77 01 10 02 00 16 16 / 从第一字节数组index开始
     * @param mode  当 mode==0 校验寻卡回包    当 mode==1 校验选卡回包  当 mode==2 校验读卡回包
     * @return 正确回包的数据长度  异常 则返回0
     */
    public synchronized int preGetDataLen(byte[] data, int mode) {
        // Checks the array length, not how many bytes were received, so with the 2321-byte recData
        // the size test always passes and the header bytes decide.
        int dataLength = 0;
        if (data != null && data.length >= 11
                && data[0] == (byte) 0xAA && data[1] == (byte) 0xAA && data[2] == (byte) 0xAA
                && data[3] == (byte) 0x96 && data[4] == (byte) 0x69) {
            // Bytes 5 and 6 form a big-endian count; the mask removes sign extension when byte 5
            // is negative. Example: 0x05 0x08 gives 0x0508 = 1288, plus 7 makes 1295.
            dataLength = ((data[5] << 8) & 0xff00) + (data[6] & 0x00ff);
            dataLength = dataLength + 7;  // 因为deLenth回包数据长度是不包括前面7个AA AA AA 96 69 这7个字节
        }else {
            Log.i(TAG,getName(mode)+"校验回包失败~ ");
        }
        return dataLength;
    }

    /**
     * 寻卡 和 选卡，读卡
     * @return
     */
    private synchronized IDCard findCard() {
        // Every method in the chain is synchronized on this, so ReadCard holds the monitor from
        // the find frame through the decode.
        Log.i(TAG,"开始写入寻卡指令");
        driver.WriteData(cmd_find, cmd_find.length);  // 寻卡
        // A missing or malformed reply ends the chain here with null and no select frame is sent.
        boolean isFindCard = unifyUsbRead(MODE_FIND);
        if (isFindCard) {
            Log.i(TAG,"寻卡成功,开始选卡");
            return  selectCard();
        }
        return null;
    }

    private synchronized  IDCard selectCard() {
        Log.i(TAG,"开始写入选卡指令");
        driver.WriteData(cmd_selt, cmd_selt.length);
        // Only the select reply header is checked; on success the read frame follows at once.
        boolean isSelectCard = unifyUsbRead(MODE_SELECT);
        if (isSelectCard) {
            Log.i(TAG,"选卡成功,开始读卡");
            return readCardInfo();
        }
        return null;

    }
    private IDCard readCardInfo(){
        synchronized (this) {
            // Sends cmd_zw, not cmd_read, so the reply may carry the fingerprint block after the
            // text and photo data.
            driver.WriteData(cmd_zw, cmd_zw.length);

            try {
                long start = System.currentTimeMillis();
                int total = 0,       // 已读取的回包长度
                        dataLen = 0;  // 正确回包的长度

                boolean readSuccess = false;
                while ((System.currentTimeMillis() - start) < (TIME_OUT)) {
                    // The loop has no sleep between reads; it spins until enough bytes arrive or
                    // TIME_OUT passes.
                    byte[] tmp = new byte[2400];
                    int len = driver.ReadData(tmp,2400);
                    if (len > 0){  //读到数据 放到接收缓存数组中
                        // Chunks are appended at offset total, building the whole reply from
                        // several reads.
                        System.arraycopy(tmp, 0, recData, total, len);
                        total += len;
                    }
                    // The length is taken once the 11-byte header is in; while the header fails to
                    // match it stays 0, so only the 1295-byte test applies.
                    if (dataLen == 0) {
                        if (total >= 11) {
                            dataLen = preGetDataLen(recData, MODE_READ); // 回包的长度
                        }
                    }

                    // Stops once 1295 bytes and the whole reply (dataLen, 2321 with a fingerprint)
                    // have arrived. Each read lands in recData at offset total, and a copy past its
                    // 2321 bytes throws, which the outer catch turns into null.
                    if (total >= 1295 && total >= dataLen){
                        readSuccess = true;
                        break;
                    }
                }


                if (readSuccess) {
                    Log.i(TAG,"读卡的结果:"+ConvertUtil.toHexString1(recData,recData.length));
                    Log.i(TAG,"返回的长度dataLen="+total);
                    byte[] okData = new byte[2400];
                    int okLen = 0;
                    // The first 14 bytes, including byte 9 tested below, are copied unchanged.
                    System.arraycopy(recData, 0, okData, okLen, 14); // 数据包1   --前14个字节
                    okLen += 14;

                    // recData[14] and [15] are skipped, so okData[14] onward lines up with
                    // recData[16]. 14 + 1280 = 1294 bytes of okData are filled.
                    System.arraycopy(recData, 16, okData, okLen, 1280); // 数据包2   中间老的包头舍弃掉


                    // Byte 5 of the reply chooses the fingerprint case; the 1024 bytes from offset
                    // 1296 become zwString.
                    if (recData[5] == 0x09) {//有指纹的情况
                        zwString = "";
                        System.arraycopy(recData, 1296, zwData, 0, 1024); // 数据包3   指纹
                        zwString = bytes2HexString(zwData, 1024);
                    } else {
                        zwString = "";
                    }

                    // Decoding goes on only when reply byte 9 is 0x90; otherwise null is returned.
                    if (okData[9] == (byte) 0x90) {
                        byte[] bt = new byte[256];
                        // These 256 bytes come from recData[16..271] because of the two skipped
                        // bytes.
                        System.arraycopy(okData, 14, bt, 0, 256);

                        // 256 bytes of UTF-16LE give 128 chars, exactly the range the substrings
                        // below cover.
                        String name = new String(bt, "UTF-16LE");
                        // Android's default charset is UTF-8, so this round trip returns the same
                        // text.
                        name = new String(name.getBytes("UTF-8"));
                        // Fixed char widths: 15, 1, 2, 8, 35, 18, 15, 8, 8 and 18 chars. Fields
                        // keep any padding, as nothing trims them.
                        decodeInfo[0] = name.substring(0, 15);//姓名
                        decodeInfo[1] = name.substring(15, 16);//性别
                        decodeInfo[2] = name.substring(16, 18);//民族
                        decodeInfo[3] = name.substring(18, 26);//出生日期
                        decodeInfo[4] = name.substring(26, 61);//住址
                        decodeInfo[5] = name.substring(61, 79);//身份证号
                        decodeInfo[6] = name.substring(79, 94);//签发机关
                        decodeInfo[7] = name.substring(94, 102);//有效开始日期
                        decodeInfo[8] = name.substring(102, 110);//有效截止日期
                        decodeInfo[9] = name.substring(110, 128);
                        // The text "1" maps to 男; any other value, padding included, maps to 女.
                        if (decodeInfo[1].equals("1")) {
                            decodeInfo[1] = "男";
                        } else {
                            decodeInfo[1] = "女";
                        }



                        try {
                            // A two-digit code such as "01" is parsed to 1 and looked up; a
                            // non-numeric code leaves the field empty instead of failing the read.
                            int nation=Integer.parseInt(decodeInfo[2]);
                            decodeInfo[2]=NationDeal.decodeNation(nation);

                        }catch (Exception e){
                            decodeInfo[2]="";
                        }




                        try {
                            int i = IDCReaderSDK.Init();
                            // Init must return 0; any other value fails the read with null.
                            if (i == 0) {


                                // srcinfo gets okData[0..1296]; okData is filled only to 1293, so
                                // its last three copied bytes are zero. bmpinfo is passed
                                // unchanged.
                                byte[] srcinfo = new byte[1384];
                                byte[] bmpinfo = {
                                        0x05, 0x00, 0x01, 0x00, 0x5B,
                                        0x03, 0x33, 0x01, 0x5A, (byte) 0xB3,
                                        0x1E, 0x00};

                                System.arraycopy(okData, 0, srcinfo, 0, 1297);
                                int flag = IDCReaderSDK.unpack(srcinfo, bmpinfo);
                                // Only an unpack result of 1 leads to filling the card; other
                                // results return null.
                                if (flag == 1) {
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
                                    // Only the path string is stored; nothing here reads or checks
                                    // that file.
                                    idCard.setIdPhoto(Environment.getExternalStorageDirectory() + "/wltlib/zp.bmp");//这是头像路径头像.bmp在这个路径里
                                    idCard.setFp(zwString);//指纹信息

                                } else {
                                    Log.i(TAG, "IDCReaderSDK.unpack 失败");
                                    return null;
                                }
                            } else {
                                Log.i(TAG, "IDCReaderSDK init 失败");
                                return null;
                            }
                        } catch (Exception e) {
                            Log.i(TAG,"读卡解析发生异常");
                            return null;
                        }


                    } else {
                        Log.i(TAG,"身份证长度太小 < 1294 ,第九位不等于 -112 ");
                        return null;
                    }
                } else {
                    Log.i(TAG,"读卡超时~ ");
                    return null;

                }


            } catch (Exception e) {
                Log.i(TAG, "读卡 read Exception ~");
                return null;
            }

            // Callers holding an IDCard from an earlier call see its fields replaced by this read.
            return idCard;

        }
    }

    /**
     * Entry point for the card chain; returns null on a null driver or on any failed step.
     */
    public synchronized IDCard ReadCard() {
        if (driver== null){
            Log.i(TAG,"驱动为空，停止寻卡");
            return null;
        }
        return findCard();
    }


    /**
     * Sends antennaOpen once and passes if the reply's byte 5 is 0x20. It uses a local buffer, so
     * old recData contents play no part.
     */
    public boolean getValidate() {

        try {
            byte[] bRead = new byte[999];
            boolean connected = driver.isConnected();
            if(connected) {
                driver.WriteData(antennaOpen, antennaOpen.length);
                Thread.sleep(100);
                int isValid = driver.ReadData(bRead, bRead.length);
                if(isValid > 0 && bRead[5] == 0x20) {
                    return  true;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Runs close, open, then cmd_IDuid, reading after each into one local buffer; each stage needs
     * byte 5 equal to 0x20 before the next is sent.
     */
    public String getIDUid() {

        byte[] byteUid = new byte[999];
        boolean connected = driver.isConnected();
        if (connected) {
            try {
                driver.WriteData(antennaClose, antennaClose.length);
                Thread.sleep(100);
                driver.ReadData(byteUid, 999);
                if (byteUid[5] == 0x20) {
                    Thread.sleep(100);
                    driver.WriteData(antennaOpen, antennaOpen.length);
                    Thread.sleep(100);
                    driver.ReadData(byteUid, 999);
                    if (byteUid[5] == 0x20) {
                        Thread.sleep(100);
                        driver.WriteData(cmd_IDuid, cmd_IDuid.length);
                        Thread.sleep(200);
                        int uid_data = driver.ReadData(byteUid, 999);
                        // A reply is accepted when byte 2 is 0x0B and all 17 bytes came. The UID is
                        // the received length minus 9 bytes from offset 5 (17 bytes give 8), and only
                        // the first 8 are turned into hex.
                        if (byteUid[2] == 0x0B && uid_data >= 17) {
                            int uidlen = uid_data - 9;
                            byte[] uid = new byte[uidlen];
                            System.arraycopy(byteUid, 5, uid, 0, uidlen);
                            return bytes2HexString(uid, 8);
                        }
                    }
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Sixteen zero characters are returned on a missing connection, a failed check or an
        // interrupt.
        return "0000000000000000";

    }


    /**
     * @param type  0芯片A  1 芯片B
     */
    public void  typeIC(int type) {

        // Sends close, open and cmd_icTypeB without reading their replies, then the chip frame;
        // only that last reply is read, and it is discarded.
        byte[] byteUid = new byte[999];
        try {
            boolean connected = driver.isConnected();
            if(connected) {
                driver.WriteData(antennaClose, antennaClose.length);
                Thread.sleep(100);
                driver.WriteData(antennaOpen, antennaOpen.length);
                Thread.sleep(100);
                driver.WriteData(cmd_icTypeB, cmd_icTypeB.length); // 选择 B 型卡
                Thread.sleep(100);
                // A type other than 0 or 1 sends no chip frame at all.
                if(type == 0) {
                    driver.WriteData(cmd_icChipA, cmd_icChipA.length); // A
                    Thread.sleep(100);
                    driver.ReadData(byteUid, 999);
                }else  if(type == 1){
                    driver.WriteData(cmd_icChipB, cmd_icChipB.length); // B
                    Thread.sleep(100);
                    driver.ReadData(byteUid, 999);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Reply byte 6 is taken as the UID length and must be 4 to 10; the UID starts at byte 7.
     * Example: length 4 returns 8 hex chars. Otherwise null.
     */
    public String idIC() {

        byte[] byteUid = new byte[999];
        try {
            boolean connected = driver.isConnected();
            if(connected) {
                driver.WriteData(cmd_icID, cmd_icID.length);
                Thread.sleep(50);
                datalen = driver.ReadData(byteUid, 999);
                Log.i(TAG,"IC卡 读取="+ConvertUtil.toHexString1(byteUid,datalen));
                // The byte is signed, so values of 0x80 and above come out negative and fail the
                // range test.
                byte uidLen = byteUid[6];
                if(uidLen >= 4 && uidLen <= 10) {
                    byte[] uid = new byte[99];
                    System.arraycopy(byteUid, 7, uid, 0, uidLen);
                    Log.i(TAG,"IC卡 读取 成功="+ConvertUtil.toHexString1(uid,datalen));
                    return bytes2HexString(uid, uidLen); //说明成功
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }



    /**
     * @param block 验证哪个块
     * @param psw  密钥
     * @return true 密钥验证成功
     */
    public boolean passWord(int block, String psw) {
        // usedPassWord changes before any check, so it keeps this key even if verification later
        // fails.
        usedPassWord = psw;
        // An empty key or 32 zeros switches to twelve F characters, which decode to six 0xFF
        // bytes.
        if (psw.equals("") || psw.equals("00000000000000000000000000000000")) {
            usedPassWord = "FFFFFFFFFFFF";
        }
        byte[] pswb = hexStringToByte(usedPassWord);
        // Any key not exactly 12 hex characters returns false with nothing sent.
        if(pswb.length == 6) {
            byte[] byteUid = new byte[999];
            // The six key bytes go to indices 8..13, before byte_Check computes the CRC over them.
            System.arraycopy(pswb, 0, cmd_icPassWord, 8, 6);
            // With isSector true the block is multiplied by 4, so 2 becomes 8, and it is written at
            // index 7.
            byte[] dataMsg = byte_Check(cmd_icPassWord, 7, block, true);
            try {
                boolean connected = driver.isConnected();
                if (connected && dataMsg != null) {
                    Thread.sleep(100);
                    driver.WriteData(dataMsg, dataMsg.length);
                    Thread.sleep(100);
                    datalen = driver.ReadData(byteUid, 999);
                    // Success needs a reply of exactly 7 bytes with byte 4 equal to 0.
                    if ((datalen == 7) && (byteUid[4] == 0)) {
                        return true;
                    }
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 读取IC卡 数据
     * @param block 读取哪个 块儿
     * @return String
     */
    public String readICdata(int block) {

        byte[] byteUid = new byte[999];
        // The block number goes straight into index 6, with no multiplying.
        byte[] dataMsg = byte_Check(cmd_icRead, 6, block, false);
        try {
            boolean connected = driver.isConnected();
            if(connected && dataMsg != null) {
                Thread.sleep(50);
                driver.WriteData(dataMsg, dataMsg.length);
                Thread.sleep(50);
                datalen = driver.ReadData(byteUid, 999);
                // Needs byte 4 equal to 0 and more than 16 bytes, enough for the 16 data bytes at
                // offset 5.
                if (byteUid[4] == 0 && datalen > 16) {
                    byte[] uid = new byte[99];
                    // For blocks 3, 7, 11 and on, the stored key is returned instead of the card's
                    // reply data.
                    if(((block + 1) % 4) == 0){
                        return usedPassWord;
                    }
                    Log.i(TAG,"USB读取IC数据="+ConvertUtil.toHexString1(byteUid,999));
                    System.arraycopy(byteUid, 5, uid, 0, 16);
                    return bytes2HexString(uid, 16); //说明成功
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Thirty-two zero characters are returned on any failure.
        return "00000000000000000000000000000000";
    }


    /**
     * @param block 要写那个块
     * @param data 32个字符
     * @return true 成功  false 失败
     */
    public boolean writeICdata(int block, String data) {
        // data must give at least 16 bytes (32 hex chars); a shorter string makes the first copy
        // throw, and nothing here catches that.
        byte[] hd = hexStringToByte(data);
        byte[] wd = new byte[99];
        System.arraycopy(hd, 0, wd, 0, 16);
        // The 16 data bytes fill indices 7..22 of cmd_icWrite.
        System.arraycopy(wd, 0, cmd_icWrite, 7, 16);
        byte[] byteUid = new byte[999];
        byte[] dataMsg = byte_Check(cmd_icWrite, 6, block, false);
        try {

            boolean connected = driver.isConnected();
            if(connected && dataMsg != null) {
                Thread.sleep(50);
                driver.WriteData(dataMsg, dataMsg.length);
                Thread.sleep(50);
                datalen = driver.ReadData(byteUid, 999);
                // Success needs byte 4 equal to 0 and at least 7 reply bytes.
                if (byteUid[4] == 0 && datalen >= 7) {
                    return true;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Both keys must decode to six bytes; the old one comes from usedPassWord, so passWord must
     * have run first.
     */
    public boolean writeICpassword(int block, String changPassWord) {
        byte[] sourcePw =  hexStringToByte(changPassWord);
        if(sourcePw.length != 6){
            return false;
        }
        byte[] oldPw =  hexStringToByte(usedPassWord);   //原来的密码我记住了  写入新密码的时候判断一下
        if(oldPw.length != 6){
            return false;
        }
        // Old key to 17..22, new key to 7..12; bytes 13..16 stay as stored.
        System.arraycopy(oldPw, 0, cmd_icWritePassWord, 17, 6);  //将原来的密码放进更新密码的指令里
        System.arraycopy(sourcePw, 0, cmd_icWritePassWord, 7, 6);  //将拿到的修改密码放进更新密码的指令里
        try {

            boolean connected = driver.isConnected();
            if (connected) {
                byte[] dataMsg = byte_Check(cmd_icWritePassWord, 6, block, false);
                byte[] byteUid = new byte[999];
                Thread.sleep(50);
                driver.WriteData(dataMsg, dataMsg.length);
                Thread.sleep(50);
                datalen = driver.ReadData(byteUid, 999);
                // As in passWord, exactly 7 reply bytes with byte 4 equal to 0 mean success.
                if ((datalen == 7) && (byteUid[4] == 0)) {
                    return true;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Edits data in place and returns the same array. The sector form multiplies by 4 (block 2
     * writes 8), and the cast keeps the low 8 bits, so block 64 writes 0.
     */
    private byte[] byte_Check(byte[] data, int blockPos, int block, boolean isSector) {
        int num;
        if (isSector) {
            num = block * 4;
        } else {
            num = block;
        }
        int length = data.length;
        data[blockPos] = (byte) num;
        // The CRC is formatted as four hex digits and parsed big-endian, and then the low byte
        // goes first. Example: 0x1234 gives {0x12, 0x34}, so data[len-2] = 0x34 and data[len-1] =
        // 0x12.
        byte[] check_byte = hexStringToByte(String.format("%04x", CRC16_Check(data)));
        // The CRC skips the last two bytes, so writing them here does not change it.
        data[length - 2] = check_byte[1];
        data[length - 1] = check_byte[0];
        return data;
    }


    /**
     * Blank or null input gives an empty array, which callers' six-byte checks reject; an odd
     * trailing char is dropped and a non-hex pair throws NumberFormatException.
     */
    public static byte[] hexStringToByte(String str) {
        if (str == null || str.trim().equals("")) {
            return new byte[0];
        }

        byte[] bytes = new byte[str.length() / 2];
        for (int index = 0; index < str.length() / 2; index++) {
            String subStr = str.substring(index * 2, index * 2 + 2);
            bytes[index] = (byte) Integer.parseInt(subStr, 16);
        }
        return bytes;
    }

    /**
     * Writes two uppercase hex digits for each of the first length bytes, with no separator; a
     * length past b's end throws.
     */
    private String bytes2HexString(byte[] b, int length) {
        StringBuilder ret = new StringBuilder();
        String hex = "";
        for (int i = 0; i < length; i++) {
            hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret.append(hex.toUpperCase());
        }
        return ret.toString();
    }

    /**
     * Covers every byte except the first two and the last two. Starting from 0xFFFF and shifting
     * right with 0xA001, this is the bit-reflected CRC-16 used by MODBUS.
     */
    private int CRC16_Check(byte[] bytes) {
        int crc = 0xffff;
        // Each byte is folded in and shifted eight times, lowest bit first.
        for (int index = 2; index < (bytes.length - 2); index++) {
            int data = bytes[index];
            if (data < 0) {
                data += 0x100;
            }
            crc ^= (data & 0xff);
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 1) == 1) {
                    crc = (crc >> 1) ^ 0xA001;
                } else {
                    crc = crc >> 1;
                }
            }
        }
        return (crc & 0xffff);
    }


    /**
     * Logs the whole array as spaced uppercase hex under tag "cmd".
     */
    public static void printHexString(byte[] b) {
        String hex = "";
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret.append(hex.toUpperCase()).append(" ");
        }
        Log.i("cmd", ret.toString());

    }



    /**
     * Builds lowercase hex, two chars per byte; null or empty input gives null, and a short array
     * makes the substrings throw.
     */
    public static String bytesToHexString(byte[] bytes, int type) {
        StringBuilder stringBuilder = new StringBuilder();
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (byte aByte : bytes) {
            int v = aByte & 0xFF;
            String hexString = Integer.toHexString(v);
            if (hexString.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hexString);
        }
        if (type == 0) {
            // Chars 10..25 are bytes 5..12, eight bytes of hex.
            return stringBuilder.substring(10, 26);
        } else if (type == 1) {
            // Byte 6 picks the length: "04" returns bytes 7..10, "07" returns bytes 7..13, and any
            // other value returns an empty string.
            if (stringBuilder.substring(12, 14).equals("04")) {
                return stringBuilder.substring(14, 22);
            } else if (stringBuilder.substring(12, 14).equals("07")) {
                return stringBuilder.substring(14, 28);
            }
        }
        return "";
    }

    /**
     * An unknown mode gives an empty name in the log text.
     */
    private  String getName(int mode) {
        String name = "";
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

        }
        return name;
    }
}
