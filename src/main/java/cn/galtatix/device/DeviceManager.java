/*
 * Singleton that owns one SerialMessenger, starts its read thread on init, and turns scanned data
 * into events and signed JSON results. The listener stores each new scan in lastQrCode and posts a
 * CtidQRCodeScannedEvent on EventBus. Callers queue pairs with setSignData, then getCheckData or
 * getIdentityCheckData builds JSON from device values and a signed "data" section, and clears the
 * queued pairs. waitReadQrCode and continueReadQrCode pause and resume the read thread.
 */
package cn.galtatix.device;

import app.serial.SerialMessenger;
import app.serial.listener.DataListener;
import app.serial.util.HexUtil;
import app.serial.util.LogUtil;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.galtatix.device.event.CtidQRCodeScannedEvent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;

public class DeviceManager {

    /**
     * The trimmed public key must be exactly this long; it is split into two 64-character halves.
     */
    private static final int PUBLIC_KEY_LENGTH = 128;

    private static final String TAG = "DeviceManager";
    //单例
    private static DeviceManager instance;

    /**
     * Written by the read thread's listener and cleared by getCheckData. Writes lock this object;
     * the duplicate check in onData reads it without locking.
     */
    private final CtidQRCode lastQrCode = new CtidQRCode();
    /**
     * TreeMap iterates keys in sorted order, so the same pairs always produce the same signing
     * string.
     */
    private final Map<String, Object> signMap = new TreeMap<>();
    //上下文
    private Context context;
    private final DataListener dataListener = new DataListener() {
        @Override
        public void onData(String data) {
            if(TextUtils.isEmpty(data)){
                return;
            }
            // Drops a repeat of the stored text within 500 ms. For example, the same code at
            // t=1000 and t=1300 is ignored, but at t=1600 it is accepted and the time is updated.
            // After getCheckData clears the stored value, the same code is accepted again at once.
            if(!TextUtils.isEmpty(lastQrCode.getRawValue()) && data.equals(lastQrCode.getRawValue())){
                if(System.currentTimeMillis() - lastQrCode.getScanTime() < 500){
                    return;
                }
            }
            synchronized (lastQrCode){
                lastQrCode.setRawValue(data);
                lastQrCode.setScanTime(System.currentTimeMillis());
            }
            // The event carries no payload; subscribers read the scan through getCtidQRCode.
            EventBus.getDefault().post(new CtidQRCodeScannedEvent());
        }
    };
    private final SerialMessenger messenger = new SerialMessenger(dataListener);

    //关闭设备
    public int close(){
        // Interrupts the read thread, which stops after its current sleep, wait or read. It then
        // clears the device buffer and returns the native close result.
        synchronized (messenger){
            if (messenger.readThread != null && !messenger.readThread.isInterrupted()) {
                messenger.readThread.interrupt();
            }
            LogUtil.log("关闭串口");
            messenger.serialPort.clearBuf();
            return messenger.serialPort.close();
        }
    }

    public void continueReadQrCode(){
        // Does nothing without a live read thread.
        if(messenger.readThread == null || messenger.readThread.isInterrupted()){
            return;
        }
        LogUtil.log("read thread startRead:" + messenger.readThread.reading);
        if(!messenger.readThread.reading){
            // Because the reader holds lock except while waiting, this blocks until the reader is
            // in wait. Setting reading true first keeps the loop from waiting again once it wakes.
            synchronized (messenger.readThread.lock) {
                messenger.readThread.reading = true;
                messenger.readThread.lock.notifyAll();
                LogUtil.log("read thread startRead lock.notifyAll():" + messenger.readThread.reading);
            }
        }
    }

    //获取验证信息
    public synchronized JSONObject getCheckData() throws Exception {
        // Synchronized on the manager, so this and getIdentityCheckData never run at the same
        // time. "lt" is always present; "qrCode" appears only while a scan is stored, and "data"
        // only when pairs are queued.
        JSONObject result = new JSONObject();
        result.put("lt", messenger.serialPort.getLT());
        //获取二维码数据
        if(lastQrCode.getRawValue() != null){
            // 8 SN bytes become 16 hex characters; a non-positive getSN result gives null.
            byte[] snBytes = new byte[8];
            String qrSn = messenger.serialPort.getSN(snBytes) > 0 ? HexUtil.toHex(snBytes, null) : null;
            String rawQrCode = lastQrCode.getRawValue();
            //二维码签名数据
            String qrCodeSign;
            synchronized (messenger){
                byte[] signBytes = new byte[64];
                // The full 64-byte buffer is hex-encoded whatever signQrCode returns.
                messenger.serialPort.signQrCode(rawQrCode, signBytes);
                qrCodeSign = HexUtil.toHex(signBytes, null);
            }
            //二维码返回对象
            JSONObject jsonQrCode = new JSONObject();
            //二维码值
            jsonQrCode.put("value", rawQrCode);
            //二维码类型
            int qrCodeType;
            synchronized (messenger){
                // An empty stored string gets gbCode 0 without a device call.
                if(TextUtils.isEmpty(rawQrCode)){
                    qrCodeType = 0;
                }else{
                    qrCodeType = messenger.serialPort.getQrCodeType(rawQrCode);
                }
            }
            jsonQrCode.put("gbCode", qrCodeType);
            //SN号
            jsonQrCode.put("sn", qrSn);
            //二维码签名
            jsonQrCode.put("sign", qrCodeSign);

            result.put("qrCode", jsonQrCode);
        }

        if(signMap.size() > 0){

            JSONObject dataJson = new JSONObject();

            JSONArray signKeys = new JSONArray();

            StringBuilder signData = new StringBuilder();
            Iterator<Map.Entry<String, Object>> it =  signMap.entrySet().iterator();
            while (it.hasNext()){
                Map.Entry<String, Object> entry = it.next();
                String k = entry.getKey();
                Object v = entry.getValue();
                dataJson.put(k, v);
                signKeys.add(k);
                // Builds "key:value;" for each pair in key order; for example {b=2, a=1} gives
                // "a:1;b:2;".
                signData.append(k).append(":").append(v).append(";");
            }

            // A signing failure throws before the stored QR and signMap are cleared, so both
            // remain for a retry.
            String sign = messenger.sign(signData.toString());
            if(TextUtils.isEmpty(sign)){
                throw new Exception("签名失败");
            }

            dataJson.put("signKeys", signKeys);
            dataJson.put("sign", sign);
            result.put("data", dataJson);
        }

        // Clears the stored scan so the next call omits qrCode until a new scan arrives.
        synchronized (lastQrCode){
            lastQrCode.setRawValue(null);
        }

        signMap.clear();

        return result;
    }

    /**
     * Returns the shared field itself, which the read thread keeps updating.
     */
    public CtidQRCode getCtidQRCode() {
        return lastQrCode;
    }

    //获取验证信息
    public synchronized JSONObject getIdentityCheckData(String name, String id, String publicKey, String publicVersion, String randomNumber) throws Exception {
        // Invalid input throws IllegalArgumentException before any device call.
        checkInput(name, id, publicKey, publicVersion, randomNumber);
        JSONObject result = new JSONObject();
        //SN号
        byte[] snBytes = new byte[8];
        String sn = messenger.serialPort.getSN(snBytes) > 0 ? HexUtil.toHex(snBytes, null) : null;
        result.put("lt", messenger.serialPort.getLT());
        //公钥版本
        result.put("publicVer", publicVersion);

        JSONObject infoData = new JSONObject();
        infoData.put("name", name);
        infoData.put("id", id);
        infoData.put("randomNum", randomNumber);
        //身份信息加密
        String data = infoData.toJSONString();
        //公钥分为前后两段
        String key1 = publicKey.trim().substring(0, 64);
        String key2 = publicKey.trim().substring(64);
        //获取加密数据
        String idinfo;
        synchronized (messenger){
            // The buffer is sized from the JSON length; for example 50 characters give 4196 bytes.
            byte[] encrypted = new byte[data.length() * 2 + 4096];
            int length = messenger.serialPort.encryptIdInfo(data, key1, key2, encrypted);
            // A negative length gives null. A length of 0 encodes to "", so both end in the
            // exception below.
            if(length < 0){
                idinfo = null;
            }else{
                idinfo = HexUtil.toHex(encrypted, length);
            }
        }
        if(TextUtils.isEmpty(idinfo)){
            throw new Exception("加密失败");
        }
        //对加密的身份信息签名
        String sign = null;
        synchronized (messenger){
            // Only a length of at least 1 yields a signature. A length above 100 makes toHex fall
            // back to the whole buffer.
            byte[] signBytes = new byte[100];
            int length = messenger.serialPort.signIdentity(idinfo, signBytes);
            if(length >= 1){
                sign = HexUtil.toHex(signBytes, length);
            }
        }
        if(TextUtils.isEmpty(sign)){
            throw new Exception("签名失败");
        }

        JSONObject idObject = new JSONObject();
        idObject.put("idinfo", idinfo);
        idObject.put("sn", sn);
        idObject.put("sign", sign);

        result.put("identity", idObject);

        // Builds the same signed data section as getCheckData; this method leaves lastQrCode
        // untouched.
        if(signMap.size() > 0){

            JSONObject dataJson = new JSONObject();

            JSONArray signKeys = new JSONArray();

            StringBuilder signData = new StringBuilder();
            Iterator<Map.Entry<String, Object>> it =  signMap.entrySet().iterator();
            while (it.hasNext()){
                Map.Entry<String, Object> entry = it.next();
                String k = entry.getKey();
                Object v = entry.getValue();
                dataJson.put(k, v);
                signKeys.add(k);
                signData.append(k).append(":").append(v).append(";");
            }

            String sign1 = messenger.sign(signData.toString());

            if(TextUtils.isEmpty(sign1)){
                throw new Exception("签名失败");
            }

            dataJson.put("signKeys", signKeys);
            dataJson.put("sign", sign1);
            result.put("data", dataJson);
        }

        signMap.clear();

        return result;
    }

    /**
     * Creates the instance on first call and returns the same one afterwards.
     */
    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    private DeviceManager() {
    }

    //初始化串口连接
    public int init(Context con){
        return init(con, Constants.DEFAULT_SERIAL_PORT);
    }

    /**
     * Stores the context. On success, any live read thread is interrupted and replaced by a new
     * one; on failure, the native code is logged and returned.
     */
    public int init(Context con, String serialPort){
        this.context = con;
        int code;
        synchronized (messenger){
            code = messenger.serialPort.init(serialPort);
            if(code == Constants.INIT_SUCCESS){
                if(messenger.readThread != null && !messenger.readThread.isInterrupted()){
                    messenger.readThread.interrupt();
                }
                messenger.readThread = messenger.new ReadThread();
                messenger.readThread.start();

                return Constants.INIT_SUCCESS;
            }
        }
        Log.e(TAG, "串口初始化失败:" + code);
        return code;
    }

    private void checkInput(String name, String id, String publicKey, String publicVersion, String randomNumber){
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("姓名不能为空");
        }
        if (TextUtils.isEmpty(id)) {
            throw new IllegalArgumentException("身份证号不能为空");
        }
        if (publicKey == null || TextUtils.isEmpty(publicKey.trim())) {
            throw new IllegalArgumentException("公钥不能为空");
        }
        if (publicKey.trim().length() != PUBLIC_KEY_LENGTH) {
            throw new IllegalArgumentException("公钥长度不对");
        }
        if (TextUtils.isEmpty(publicVersion)) {
            throw new IllegalArgumentException("公钥版本号不能为空");
        }
        if (TextUtils.isEmpty(randomNumber)) {
            throw new IllegalArgumentException("随机数不能为空");
        }
    }

    public void setSignData(String k, Object v){
        // Keys equal to qrCode, signKeys or sign, ignoring case, are dropped. The exact-case
        // signKeys and sign would otherwise be overwritten in the data object.
        if("qrCode".equalsIgnoreCase(k) || "signKeys".equalsIgnoreCase(k) || "sign".equalsIgnoreCase(k)){
            return;
        }
        signMap.put(k, v);
    }

    public void waitReadQrCode(long timeOut){
        // Does nothing without a live read thread. The pause starts on the reader's next 100 ms
        // poll, not immediately.
        if(messenger.readThread == null || messenger.readThread.isInterrupted()){
            return;
        }
        // waitTime first: the read thread reads it as soon as it sees reading false
        messenger.readThread.waitTime = timeOut;
        messenger.readThread.reading = false;
        LogUtil.log("read thread stop read:" + timeOut);
    }
}
