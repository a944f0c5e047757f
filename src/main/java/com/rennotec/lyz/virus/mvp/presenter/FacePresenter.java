/*
 * Runs a face, temperature and health-code check screen. It reacts to event-bus messages carrying
 * body temperature, scanned code data, mode switches, upgrade links and pop-up text, and on start
 * it restores the saved verification mode and starts two background services if they are not
 * running. After an ID card read, a signed apply request returns a random number; this is fed to a
 * card library whose callback result goes to a verification endpoint, and a success stores the
 * code color in qrCode. upPersonInfo then builds a record from whichever identity source isqrIndex
 * names and posts it through the model. isNext then uses temperature and code color to choose
 * between a serial-port command and an error plus reset. isQrCode, qrCode, isqrIndex, mWD and
 * codeInfoEntity are shared by event, network and Rx threads.
 */
package com.rennotec.lyz.virus.mvp.presenter;

import android.app.ActivityManager;
import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.byid.android.IDCard;
import com.example.gbaar.UseAXManger;
import com.google.gson.Gson;
import com.jess.arms.di.scope.ActivityScope;
import com.jess.arms.http.imageloader.ImageLoader;
import com.jess.arms.integration.AppManager;
import com.jess.arms.mvp.BasePresenter;
import com.jess.arms.utils.RxLifecycleUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.PostRequest;
import com.orhanobut.hawk.Hawk;
import com.rennotec.lyz.virus.app.AppLifecyclesImpl;
import com.rennotec.lyz.virus.app.service.CreateService;
import com.rennotec.lyz.virus.app.service.MyMqttService;
import com.rennotec.lyz.virus.app.utils.BaseApi;
import com.rennotec.lyz.virus.app.utils.EntityFieldUtil;
import com.rennotec.lyz.virus.app.utils.EventBusCarrier;
import com.rennotec.lyz.virus.app.utils.MqttType;
import com.rennotec.lyz.virus.app.utils.SHA1Util;
import com.rennotec.lyz.virus.listener.SdkInitListener;
import com.rennotec.lyz.virus.manager.FaceSDKManager;
import com.rennotec.lyz.virus.mvp.contract.FaceContract;
import com.rennotec.lyz.virus.mvp.model.api.Api;
import com.rennotec.lyz.virus.mvp.model.entity.AskCodeBean;
import com.rennotec.lyz.virus.mvp.model.entity.Code;
import com.rennotec.lyz.virus.mvp.model.entity.CodeInfoEntity;
import com.rennotec.lyz.virus.mvp.model.entity.DevicePersonnelRecordDTO;
import com.rennotec.lyz.virus.mvp.model.entity.PersonnelDetail;
import com.rennotec.lyz.virus.mvp.model.entity.RadNubBean;
import com.rennotec.lyz.virus.serialportpara.SerialPortPara;

import es.dmoral.toasty.Toasty;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import me.jessyan.rxerrorhandler.core.RxErrorHandler;
import me.jessyan.rxerrorhandler.handler.ErrorHandleSubscriber;
import me.jessyan.rxerrorhandler.handler.RetryWithDelay;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

import top.wuhaojie.installerlibrary.AutoInstaller;

@ActivityScope
public class FacePresenter extends BasePresenter<FaceContract.Model, FaceContract.View> {

    /**
     * Verification mode: "0" shows the no-code toast and makes isNext skip code checks; "1" is the
     * code-required branch in upPersonInfo and isNext. It is written by the MQTT mode event and
     * restored from Hawk under the key "isQrCode" on each start.
     */
    public String isQrCode = "0";

    /**
     * Latest body temperature, set by event "100". isNext compares it against 37.5, and both
     * branches of upPersonInfo copy it into the uploaded record.
     */
    private float mWD=36.0f;
    /**
     * Which identity source upPersonInfo uses: "1" is the stored ID card after verification
     * succeeds, "2" is the scanned code info from event "101", and "0" is the reset value, which
     * fills neither.
     */
    public String isqrIndex = "0";
    /**
     * Code color status. "11" is the reset value, which upPersonInfo in code mode treats as no
     * result yet. isNext acts on "00" by sending the serial command, shows the yellow-code error
     * on "01" and the red-code error on "10".
     */
    public String qrCode = "11";
    @Inject
    AppManager mAppManager;
    @Inject
    Application mApplication;
    @Inject
    RxErrorHandler mErrorHandler;
    @Inject
    ImageLoader mImageLoader;

    /**
     * Passed with its version and the apply response's random number to UseAXManger.AskForId.
     */
    String pubKey = "3149b557d6e101d02d4fb3d67dedb33dde32484ec87ea4bde5c250e7afe164fe1068f7da5c35d99317d92f6eeae63cb153b442f69264d38fd4439ef2fcc28c62";
    String  pubKeyVersion = "1.0";

    @Inject
    public FacePresenter(FaceContract.Model model, FaceContract.View rootView) {
        super(model, rootView);

    }




    /**
     * Runs on an EventBus background thread (ASYNC), so toasts are posted through mHandler, and
     * the "98" branch can sleep without blocking the UI. Each payload is cast to the type its
     * event type implies: a Float for "100", a CodeInfoEntity for "101", and Strings otherwise. A
     * sender using another type gets a ClassCastException here.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleEvent(EventBusCarrier event) throws InterruptedException {
        String eventType = event.getEventType();
        if ("100".equals(eventType)){
            /**
             * 体温
             */
            mWD = (float) event.getObject();
        }else if ("101".equals(eventType)) {
            /**
             * 二维码信息
             */
            isqrIndex = "2";
            // Kept so upPersonInfo can read name, ID number and address while isqrIndex is "2".
            codeInfoEntity = (CodeInfoEntity) event.getObject();
            qrCode = codeInfoEntity.qrCodeType;
        }else if (MqttType.MODE.equals(eventType)) {

            /**
             * 切换验证模式
             */
            String object = (String) event.getObject();

            Timber.e("message"+object);

            // The mode payload is a semicolon list of key:value pairs parsed by getInfo, and only
            // key C5000 is read; for example "C5000:1;X:2" sets isQrCode to "1".
            isQrCode = getInfo(object).get("C5000");

            // Persisted so that onCreate restores the same mode after a restart.
            Hawk.put("isQrCode",isQrCode);
            mRootView.setisQrCode(isQrCode);


            // Posted to the handler because this method runs off the thread that owns mHandler's
            // Looper.
            mHandler.post(() -> {
                if ("0".equals(isQrCode)){
                    Toasty.info(mApplication, "无码验证模式").show();
                }else {
                    Toasty.info(mApplication, "有码验证模式").show();
                }
            });

        } else if (MqttType.UPAPP.equals(eventType)) {

            String object = (String) event.getObject();
            // Drops the first six characters of the payload, so a six-character prefix followed by
            // the package address leaves only the address for the domain check below.
            object = object.substring(6);

            // 只从本机后台的地址下载安装包
            if (!object.startsWith(Api.APP_DOMAIN)) {
                Timber.e("升级地址不是后台地址：" + object);
                return;
            }
            AutoInstaller.getDefault(mApplication).installFromUrl(object);

        }else if ("99".equals(eventType)) {
            /**
             * 弹窗显示
             */
            String object = (String) event.getObject();

            mHandler.post(() -> {
                Toasty.error(mApplication, object).show();
            });

        }else if ("98".equals(eventType)) {

            // Holds this async thread for two seconds, then re-enables reading and the next step
            // and restores qrCode and isqrIndex to their start values, so the next person starts
            // from a clean state.
            Thread.sleep(2000);
            mRootView.setisCode("true");
            mRootView.setisNext("true");
            qrCode = "11";
            isqrIndex = "0";

        }


    }


    /**
     * Bound to ON_START, so it runs on every start, not only once. The mode is restored and pushed
     * to the view before the face SDK and services are checked.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onCreate() {

        isQrCode = Hawk.get("isQrCode", "0");
        mRootView.setisQrCode(isQrCode);


        /**
         * 初始化响应接口
         */
        initListener();

        /**
         * 监听是否启动
         */
        boolean serviceExisted = isServiceExisted(mAppManager.getTopActivity(), "com.rennotec.lyz.virus.app.service.CreateService");
        // Each service check compares running service class names against the fully qualified
        // names given here, so renaming either service class means updating these strings.
        MyMqttService.mContext = mApplication;
        if (!serviceExisted) {

            // Not running yet, so it is started from the top activity; if it is running, the else
            // branch only hands it that activity as its context.
            CreateService.startService(mAppManager.getTopActivity());
        }else{
            CreateService.mContext = mAppManager.getTopActivity();
        }

        boolean mqttService = isServiceExisted(mAppManager.getTopActivity(), "com.rennotec.lyz.virus.app.service.MyMqttService");
        // Set to the application first; the else branch replaces it with the top activity when the
        // service is already running.
        MyMqttService.mContext = mApplication;
        if (!mqttService) {
            MyMqttService.startService(mAppManager.getTopActivity());
        }else{

            MyMqttService.mContext = mAppManager.getTopActivity();

        }

    }

    /**
     * 初始化人脸识别
     */
    private void initListener() {
        // Loads the model only while FaceSDKManager.initStatus is nonzero, so repeated starts do
        // not reload it; every listener callback is empty, so neither success nor failure changes
        // state here.
        if (FaceSDKManager.initStatus != 0) {
            FaceSDKManager.getInstance().initModel(mApplication, new SdkInitListener() {
                @Override
                public void initStart() {

                }

                @Override
                public void initLicenseSuccess() {

                }

                @Override
                public void initLicenseFail(int errorCode, String msg) {
                }

                @Override
                public void initModelSuccess() {

                }

                @Override
                public void initModelFail(int errorCode, String msg) {
                }
            });
        }
    }

    /**
     * Card from the latest upOps or askRadnumber call; upPersonInfo reads its fields when
     * isqrIndex is "1".
     */
    private IDCard mNewIdCardInfo;


    /**
     * Sends a signed health-code apply request through OkHttp and, on code 10000, hands the
     * returned random number to UseAXManger; its identity result continues in askForAx. Any other
     * code, or a network failure, shows a message or waits and then calls setisCode("true") so a
     * new card can be read. Callbacks run on OkHttp's worker thread, which is why sleeping there
     * does not block the UI.
     */
    public void upOps(String name, String id ,String authorizationCode, IDCard idCard) throws Exception {
        mNewIdCardInfo = idCard;

        RadNubBean radNubBean = new RadNubBean();
        radNubBean.setIdCardSign(id);
        radNubBean.setIdCardSn("");
        radNubBean.setAuthorizationCode(authorizationCode);
        // A UUID string is 36 characters with 4 dashes, so the nonce is 32 hex characters.
        radNubBean.setNonce(UUID.randomUUID().toString().replace("-", ""));
        // The field map leaves out "sign" so the signature is not computed over itself; setSign
        // must therefore come after this step.
        Map<String, Object> entityFieldMap = EntityFieldUtil.getEntityFieldMap(radNubBean, "sign");
        String sign = SHA1Util.buildRequestMysign(entityFieldMap, BaseApi.APP_KEY);
        radNubBean.setSign(sign);

        OkHttpClient okHttpClient = new OkHttpClient();

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(radNubBean));

        Request request = new Request.Builder()
                .url("https://fk.service.example:7443/healthCode/apply")
                .post(requestBody)
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                try {
                    Thread.sleep(2000);
                    mRootView.setisCode("true");
                } catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is kept in a string before parsing.
                String string = response.body().string();
                JSONObject responses = JSON.parseObject(string);
                Log.e("FacePresenter", "response:s: " + responses);
                int code = responses.getInteger("code");
                String msg = responses.getString("msg");

                if (code == 10000) {
                    JSONObject data = responses.getJSONObject("data");
                    String bsn = data.getString("bsn");

                    String randomNumber = data.getString("randomNumber");

                    // Set before AskForId so the identity data has somewhere to go; the callback
                    // captures this response's bsn and randomNumber and passes them to askForAx.
                    UseAXManger.setIGetIdCallBack(new UseAXManger.IGetIdCallBack() {
                        @Override
                        public void setIdMessage(String identityCheckData) {
                            try {
                                Timber.e("askForAx:s: " + identityCheckData);
                                Timber.e("askForAx:bsn: " + bsn);
                                Timber.e("askForAx:randomNumber: " + randomNumber);
                                askForAx(bsn, identityCheckData, randomNumber);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    });

                    UseAXManger.AskForId(name, id, randomNumber, pubKey, pubKeyVersion);

                }else{
                    // Error path: toast on the handler thread, then wait two seconds on this
                    // worker thread before letting the view read again.
                    mHandler.post(() -> {
                        Toasty.error(mApplication, msg).show();
                    });
                    try {
                        Thread.sleep(2000);
                        mRootView.setisCode("true");
                    } catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                    Timber.e("askForAx:msg: " + msg);
                }

            }
        });

    }


    /**
     * Same signed apply request as upOps but sent through OkGo, with results continuing in
     * askForAxS. Delays use mHandler.postDelayed instead of sleeping, so the callback thread is
     * released at once.
     */
    public void askRadnumber(String name, String id ,String authorizationCode, IDCard idCard) throws Exception {
        mNewIdCardInfo = idCard;

        RadNubBean radNubBean = new RadNubBean();
        radNubBean.setIdCardSign(id);
        radNubBean.setIdCardSn("");
        radNubBean.setAuthorizationCode(authorizationCode);
        radNubBean.setNonce(UUID.randomUUID().toString().replace("-", ""));
        Map<String, Object> entityFieldMap = EntityFieldUtil.getEntityFieldMap(radNubBean, "sign");
        String sign = SHA1Util.buildRequestMysign(entityFieldMap, BaseApi.APP_KEY);
        radNubBean.setSign(sign);

        // Timeouts are set on the shared OkGo instance, so they also apply to later OkGo requests
        // such as the one in askForAx.
        OkGo.getInstance().setConnectTimeout(3000).setReadTimeOut(3000);

        PostRequest stringPostRequest = OkGo.post("https://fk.service.example:7443/healthCode/apply")
                .upJson(new Gson().toJson(radNubBean));

        stringPostRequest.execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                JSONObject responses = JSON.parseObject(s);
                Log.e("FacePresenter", "response:s: " + s);
                int code = responses.getInteger("code");
                String msg = responses.getString("msg");

                if (code == 10000) {
                    JSONObject data = responses.getJSONObject("data");
                    String bsn = data.getString("bsn");

                    String randomNumber = data.getString("randomNumber");

                    UseAXManger.setIGetIdCallBack(new UseAXManger.IGetIdCallBack() {
                        @Override
                        public void setIdMessage(String identityCheckData) {
                            try {
                                Timber.e("askForAx:s: " + identityCheckData);
                                Timber.e("askForAx:bsn: " + bsn);
                                Timber.e("askForAx:randomNumber: " + randomNumber);
                                askForAxS(bsn, identityCheckData, randomNumber);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    });

                    UseAXManger.AskForId(name, id, randomNumber, pubKey, pubKeyVersion);

                }else{
                    mHandler.post(() -> {
                        Toasty.error(mApplication, msg).show();
                    });
                    mHandler.postDelayed(() -> mRootView.setisCode("true"), 2000);
                    Timber.e("askForAx:msg: " + msg);
                }

            }

            // A network error also re-enables reading after two seconds, so a failed request does
            // not leave the screen waiting.
            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                mHandler.postDelayed(() -> mRootView.setisCode("true"), 2000);
            }
        });
    }


    /**
     * Builds the verification request with blank device sign, value and SN, body temperature 0, a
     * fixed province address, and the bsn, random number and identity data. It signs it the same
     * way as the apply request and sends it with OkHttp. On code 10000 it marks the card as the
     * identity source and stores the code color. Unlike askForAx, it re-enables reading after two
     * seconds whatever the code.
     */
    private void askForAxS(String bsn, String identityCheckData, String randomNumber) throws Exception {

        String devSign = "";
        String sn = "";
        String  devValue="";
        Timber.e("askForAx:devSign: " + devSign + "devValue:" + devValue + "sn:" + sn);

        String url = "https://fk.service.example:7443/healthCode/verificationIdCard";

        Timber.e("askForAx:url: " + url);

        AskCodeBean askCodeBean = new AskCodeBean();

        askCodeBean.setAuthorizationCode(sn);

        askCodeBean.setCurrentBodyTemp(0.0f);

        askCodeBean.setDevSign(devSign);


        askCodeBean.setDevValue(devValue);

        askCodeBean.setSn(sn);

        askCodeBean.setBsn(bsn);

        askCodeBean.setStrCompanyAddress("广东省");

        askCodeBean.setRandomNumber(randomNumber);

        askCodeBean.setIdentityCheckData(identityCheckData);

        askCodeBean.setNonce(UUID.randomUUID().toString().replace("-", ""));

        Map<String, Object> entityFieldMap = EntityFieldUtil.getEntityFieldMap(askCodeBean, "sign");
        String sign = SHA1Util.buildRequestMysign(entityFieldMap, BaseApi.APP_KEY);
        askCodeBean.setSign(sign);

        OkHttpClient okHttpClient = new OkHttpClient();

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(askCodeBean));

        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                try {
                    Thread.sleep(2000);
                    mRootView.setisCode("true");
                } catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String s1 = response.body().string();
                Timber.e("setMessage2:s: " + s1);
                JSONObject jsonObject = JSONObject.parseObject(s1);

                // The cast requires "code" to be parsed as an Integer; a missing code makes the
                // unboxing throw.
                int code = (int) jsonObject.get("code");
                if (10000 == code) {

                    isqrIndex = "1";

                    // "data" is itself a JSON string inside the response, so it is decoded a
                    // second time with Gson into CodeInfoEntity.
                    String string = (String) jsonObject.get("data");

                    CodeInfoEntity dataBean = new Gson().fromJson(string, CodeInfoEntity.class);

                    qrCode = dataBean.qrCodeType;

                }
                // Runs for success and for other codes alike, so the view is always released two
                // seconds after a response arrives.
                try {
                    Thread.sleep(2000);
                    mRootView.setisCode("true");
                } catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();
                }
            }
        });


    }


    /**
     * Same request body as askForAxS but sent through OkGo, under the timeouts set earlier on the
     * shared instance. Only the non-10000 and error paths call setisCode here. On success, reading
     * stays paused until isNext's reset paths or event "98" release it.
     */
    private void askForAx(String bsn, String identityCheckData, String randomNumber) throws Exception {

        String devSign = "";
        String sn ="";
        String  devValue="";
        Timber.e("askForAx:devSign: " + devSign + "devValue:" + devValue + "sn:" + sn);

        String url = "https://fk.service.example:7443/healthCode/verificationIdCard";

        Timber.e("askForAx:url: " + url);

        AskCodeBean askCodeBean = new AskCodeBean();

        askCodeBean.setAuthorizationCode(sn);

        askCodeBean.setCurrentBodyTemp(0.0f);

        askCodeBean.setDevSign(devSign);

        askCodeBean.setDevValue(devValue);

        askCodeBean.setSn(sn);

        askCodeBean.setBsn(bsn);

        askCodeBean.setStrCompanyAddress("广东省");

        askCodeBean.setRandomNumber(randomNumber);

        askCodeBean.setIdentityCheckData(identityCheckData);

        askCodeBean.setNonce(UUID.randomUUID().toString().replace("-", ""));

        Map<String, Object> entityFieldMap = EntityFieldUtil.getEntityFieldMap(askCodeBean, "sign");
        String sign = SHA1Util.buildRequestMysign(entityFieldMap, BaseApi.APP_KEY);

        askCodeBean.setSign(sign);

        PostRequest stringPostRequest = OkGo.post(url)
                .upJson(new Gson().toJson(askCodeBean));

        stringPostRequest.execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {

                Timber.e("setMessage2:s: " + s);
                JSONObject jsonObject = JSONObject.parseObject(s);

                int code = (int) jsonObject.get("code");
                if (10000 == code) {


                    isqrIndex = "1";

                    String string = (String) jsonObject.get("data");

                    CodeInfoEntity dataBean = new Gson().fromJson(string, CodeInfoEntity.class);

                    qrCode = dataBean.qrCodeType;


                }else{
                    mHandler.postDelayed(() -> mRootView.setisCode("true"), 2000);
                }


            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                mHandler.postDelayed(() -> mRootView.setisCode("true"), 2000);
            }
        });

    }



    /**
     * In code mode with qrCode still "11", no code result exists, so it skips the upload, lets the
     * view move on and resets state. Otherwise it builds a record whose health code is qrCode and
     * whose details come from the card ("1") or the scanned code ("2"). In no-code mode every
     * detail and the health code are blank strings. Both paths end in the private upPersonInfo,
     * which then calls isNext.
     */
    public void upPersonInfo() {

        /**
         * 先检测是否为有码模式
         */

        if ("1".equals(isQrCode)) {

            if ("11".equals(qrCode)) {

                mRootView.setisNext("true");
                qrCode = "11";
                isqrIndex = "0";

                return;
            }

            DevicePersonnelRecordDTO devicePersonnelRecordDTO = new DevicePersonnelRecordDTO();


            // Device ID and face image come from the view at call time.
            devicePersonnelRecordDTO.deviceId = mRootView.getDevice();

            devicePersonnelRecordDTO.faceImage = mRootView.getBaseImage();

            devicePersonnelRecordDTO.healthCode = qrCode;
            devicePersonnelRecordDTO.itineraryCode = "";

            PersonnelDetail personnelDetail = new PersonnelDetail();


            // When isqrIndex is "0", neither branch runs, and PersonnelDetail keeps its
            // constructor values.
            if ("1".equals(isqrIndex)) {

                personnelDetail.address = mNewIdCardInfo.getIdAddress();

                personnelDetail.birthday = mNewIdCardInfo.getIdDate();

                personnelDetail.company = mNewIdCardInfo.getOffice();

                personnelDetail.idNum = mNewIdCardInfo.getIdNum();

                personnelDetail.name = mNewIdCardInfo.getIdName();

                personnelDetail.nation = mNewIdCardInfo.getIdNation();

                personnelDetail.termOfValidity = mNewIdCardInfo.getCreateTime();

            }else if ("2".equals(isqrIndex)) {

                // The scanned code supplies only address, ID number and name; the other fields are
                // sent as blank strings.
                personnelDetail.address = codeInfoEntity.address;

                personnelDetail.birthday = "";

                personnelDetail.company = "";

                personnelDetail.idNum = codeInfoEntity.idCard;

                personnelDetail.name = codeInfoEntity.name;

                personnelDetail.nation = "";

                personnelDetail.termOfValidity = "";

            }

            devicePersonnelRecordDTO.personnelDetail = personnelDetail;

            devicePersonnelRecordDTO.temperature = mWD;

            upPersonInfo(new Gson().toJson(devicePersonnelRecordDTO));

        } else {

            DevicePersonnelRecordDTO devicePersonnelRecordDTO = new DevicePersonnelRecordDTO();

            devicePersonnelRecordDTO.deviceId = mRootView.getDevice();

            devicePersonnelRecordDTO.faceImage = mRootView.getBaseImage();


            devicePersonnelRecordDTO.healthCode = "";
            devicePersonnelRecordDTO.itineraryCode = "";

            PersonnelDetail personnelDetail = new PersonnelDetail();

            personnelDetail.address = "";

                personnelDetail.birthday = "";

                personnelDetail.company = "";

                personnelDetail.idNum = "";

                personnelDetail.name = "";

                personnelDetail.nation = "";

                personnelDetail.termOfValidity = "";

            devicePersonnelRecordDTO.personnelDetail = personnelDetail;

            devicePersonnelRecordDTO.temperature = mWD;

            upPersonInfo(new Gson().toJson(devicePersonnelRecordDTO));
        }

    }

    /**
     * Posts the record through the model and calls isNext on both onNext and onError, so the pass
     * or fail decision is made whether the upload succeeds or not. With two subscribeOn calls
     * RxJava uses the one nearest the source, so the request runs on Schedulers.io(). Results
     * arrive on a new thread, where isNext may sleep without blocking the UI. The chain is bound
     * to the view's lifecycle.
     */
    private void upPersonInfo(String json) {
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),json);
        mModel.upPersonInfo(requestBody).subscribeOn(Schedulers.io())
                .retryWhen(new RetryWithDelay(0, 0))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.newThread())
                .compose(RxLifecycleUtils.bindToLifecycle(mRootView))
                .subscribe(new ErrorHandleSubscriber<Code>(mErrorHandler) {
                    @Override
                    public void onNext(Code code) {

                        isNext();

                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        isNext();
                    }
                });
    }

    private CodeInfoEntity codeInfoEntity;

    /**
     * Created when the presenter is built, so it posts to that thread's Looper; it is used for
     * toasts and delayed setisCode calls from background threads.
     */
    Handler mHandler = new Handler();


    /**
     * A temperature strictly above 37.5 fails first: 37.6 shows the error, waits two seconds,
     * resets state and sends the WEIDU command with value 1, while 37.5 passes on. In code mode,
     * "00" sends the FUNCTIONID command with value 0, "01" and "10" show an error and reset, and
     * any other value does nothing. In no-code mode, the FUNCTIONID command is sent without
     * looking at qrCode. The sleeps run on the calling thread, the new thread from the upload
     * chain.
     */
    private void isNext(){

        if (37.5 < mWD) {


            mHandler.post(() -> {
                Toasty.error(mApplication, "当前温度异常："+mWD).show();
            });

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // State is reset before the serial command, so the next read can start while the
            // command goes out.
            mRootView.setisCode("true");
            mRootView.setisNext("true");
            qrCode = "11";
            isqrIndex = "0";

           AppLifecyclesImpl.TXserialPortUtils.sendData(SerialPortPara.COMMAND, SerialPortPara.WEIDU, SerialPortPara.LENGTH, 1);

        } else {

            /**
             * 有码验证模式
             */
            if ("1".equals(isQrCode)) {

                if ("00".equals(qrCode)) {

                    AppLifecyclesImpl.TXserialPortUtils.sendData(SerialPortPara.COMMAND, SerialPortPara.FUNCTIONID, SerialPortPara.LENGTH, 0);

                } else if ("01".equals(qrCode)) {

                    mHandler.post(() -> {
                        Toasty.error(mApplication, "当前健康码异常：黄码").show();
                    });

                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    mRootView.setisCode("true");

                    mRootView.setisNext("true");

                    qrCode = "11";
                    isqrIndex = "0";

                } else if ("10".equals(qrCode)) {

                    mHandler.post(() -> {
                        Toasty.error(mApplication, "当前健康码异常：红码").show();
                    });


                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    mRootView.setisCode("true");

                    mRootView.setisNext("true");

                    qrCode = "11";
                    isqrIndex = "0";
                }

            } else {

               AppLifecyclesImpl.TXserialPortUtils.sendData(SerialPortPara.COMMAND, SerialPortPara.FUNCTIONID, SerialPortPara.LENGTH, 0);

            }

        }

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void onResume() {

    }

    /**
     * Drops the injected references after the base class has cleaned up.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.mErrorHandler = null;
        this.mAppManager = null;
        this.mImageLoader = null;
        this.mApplication = null;
    }


     /**
     * 判断服务是否开启
     */
    public static boolean isServiceExisted(Context context, String className) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);

        if (!(serviceList.size() > 0)) {
            return false;
        }

        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }




    /**
     * Splits on ";" and then each part on ":", keeping only the text after the first colon, so
     * "a:b:c" maps a to "b". A part without a colon maps to "", so "C5000:1;X" gives {C5000=1,
     * X=""}. A repeated key keeps its last value. Null or empty input returns null instead of an
     * empty map.
     */
    public static Map<String,String> getInfo(String data){
        if(data==null|| data.length()<1){
            return null;
        }
        String [] sum =data.split(";");
        Map<String,String> map =new HashMap<>(sum.length);

        for (String s : sum) {

            String [] key =s.split(":") ;
            String  value;

            //特殊处理 防止解析错误
            if(key.length>1){
                value= key[1];
            }else {
                value="";
            }

            map.put(key[0],value);
        }
        return map;
    }
}
