/*
 * Started service that owns the CTID QR code device: onCreate subscribes to EventBus and opens the
 * device on the serial.qrcode port, and onDestroy undoes both. Each scan is handled off the main
 * thread: reading pauses, and the device check data plus the stored CREATEINFO record become a
 * signed AskCodeBean posted as JSON to the health code verification service. The reply is
 * published as "101" or "99", and reading resumes whatever happens.
 */
package com.rennotec.lyz.virus.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.orhanobut.hawk.Hawk;
import com.rennotec.lyz.virus.app.utils.BaseApi;
import com.rennotec.lyz.virus.app.utils.EntityFieldUtil;
import com.rennotec.lyz.virus.app.utils.EventBusCarrier;
import com.rennotec.lyz.virus.app.utils.NetWorkLoadKey;
import com.rennotec.lyz.virus.app.utils.SHA1Util;
import com.rennotec.lyz.virus.mvp.model.entity.AskCodeBean;
import com.rennotec.lyz.virus.mvp.model.entity.CodeInfoEntity;
import com.rennotec.lyz.virus.mvp.model.entity.DeviceInfoEntity;

import java.util.Map;
import java.util.UUID;

import cn.galtatix.device.Constants;
import cn.galtatix.device.DeviceManager;
import cn.galtatix.device.event.CtidQRCodeScannedEvent;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * 二维码(CTID)扫码服务：扫到码后取设备签名的校验数据，向健康码服务校验，
 * 结果以 EventBusCarrier("101", CodeInfoEntity) 或 ("99", msg) 发出
 */
public class CreateService extends Service {

    public static Context mContext;

    public static void startService(Context context) {
        mContext = context;
        context.startService(new Intent(context, CreateService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration comes before opening the device, so onQrCodeScanned is already subscribed
        // when the first scan can be reported.
        EventBus.getDefault().register(this);
        //打开二维码设备
        int code = DeviceManager.getInstance().init(this, System.getProperty("serial.qrcode", Constants.DEFAULT_SERIAL_PORT));
        Timber.e("二维码设备初始化:" + code);
    }

    /**
     * ASYNC delivery runs this on an EventBus worker thread, so the blocking HTTP call below holds
     * neither the posting thread nor the main thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onQrCodeScanned(CtidQRCodeScannedEvent event) {
        DeviceManager deviceManager = DeviceManager.getInstance();
        //暂停读码
        deviceManager.waitReadQrCode(-1);
        // Any failure inside, such as a missing qrCode object, an absent CREATEINFO record, a
        // network error or a non-JSON reply, is caught below and logged, and no result event is
        // posted.
        try {
            JSONObject checkData = deviceManager.getCheckData();
            JSONObject qrCode = checkData.getJSONObject("qrCode");
            DeviceInfoEntity createInfo = Hawk.get(NetWorkLoadKey.CREATEINFO);

            AskCodeBean askCodeBean = new AskCodeBean();
            askCodeBean.setAuthorizationCode(createInfo.snSerializable);
            askCodeBean.setSn(qrCode.getString("sn"));
            askCodeBean.setDevValue(qrCode.getString("value"));
            askCodeBean.setDevSign(qrCode.getString("sign"));
            askCodeBean.setIdentityCheckData(checkData.toJSONString());
            // A fresh 32-character hex nonce per request: a random UUID with its four dashes
            // removed.
            askCodeBean.setNonce(UUID.randomUUID().toString().replace("-", ""));
            // Every field except sign goes into the signature, so all other setters must run
            // before this line; a value set later would be sent but not signed.
            Map<String, Object> entityFieldMap = EntityFieldUtil.getEntityFieldMap(askCodeBean, "sign");
            // With only sn=A and nonce=B set, the signed text would be "nonce=B&sn=A&key="
            // followed by the app key, since SHA1Util sorts names.
            askCodeBean.setSign(SHA1Util.buildRequestMysign(entityFieldMap, BaseApi.APP_KEY));

            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(askCodeBean));
            Request request = new Request.Builder()
                    .url("https://fk.vendor.example:7443/healthCode/verificationQrCode")
                    .post(body)
                    .build();
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                String s = response.body().string();
                Timber.e("verificationQrCode:" + s);
                JSONObject jsonObject = JSON.parseObject(s);
                if (10000 == jsonObject.getIntValue("code")) {
                    CodeInfoEntity codeInfoEntity = new Gson().fromJson(jsonObject.getString("data"), CodeInfoEntity.class);
                    EventBus.getDefault().post(new EventBusCarrier("101", codeInfoEntity));
                } else {
                    EventBus.getDefault().post(new EventBusCarrier("99", jsonObject.getString("msg")));
                }
            }
        } catch (Exception e) {
            Timber.e(e, "二维码校验失败");
        } finally {
            //继续读码
            deviceManager.continueReadQrCode();
        }
    }

    @Override
    public void onDestroy() {
        // Unsubscribing first keeps scan events from reaching the service while the device closes.
        EventBus.getDefault().unregister(this);
        DeviceManager.getInstance().close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
