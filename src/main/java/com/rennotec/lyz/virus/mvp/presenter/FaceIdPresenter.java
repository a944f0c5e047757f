/*
 * Runs the identity and health-code check for an entry terminal. Events arriving on EventBus
 * update the temperature, the verification mode and code results, and can trigger an app upgrade.
 * For ID-card checks, a signed request fetches a random number, UseAXManger turns it into
 * identity-check data, and a second signed request returns the health-code entity whose qrCodeType
 * lands in qrCode. upPersonInfo then builds a record from mWD, the face image and the ID card or
 * code info. It calls isNext, which reads mWD and qrCode to send serial commands or reset the
 * view, and then uploads the record. mWD, isQrCode, qrCode, isqrIndex, mNewIdCardInfo and
 * codeInfoEntity are written from EventBus and network threads and read by upPersonInfo, and
 * qrCode "11" with isqrIndex "0" is the reset state restored after each rejection.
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
import com.rennotec.lyz.virus.mvp.contract.FaceIdContract;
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

/**
 * Activity-scoped through Dagger injection; the ON_START and ON_RESUME handlers below run when the
 * observed lifecycle reaches those states.
 */
@ActivityScope
public class FaceIdPresenter extends BasePresenter<FaceIdContract.Model, FaceIdContract.View> {
    @Inject
    RxErrorHandler mErrorHandler;
    @Inject
    Application mApplication;
    @Inject
    AppManager mAppManager;
    @Inject
    ImageLoader mImageLoader;
    /**
     * Stored by upOps and askRadnumber and read by upPersonInfo only when isqrIndex is "1", which
     * askForAx/askForAxS set after one of those calls has stored it.
     */
    private IDCard mNewIdCardInfo;
    /**
     * Latest body temperature, 36 until an event of type "100" arrives; isNext compares it with
     * 37.5 and upPersonInfo sends it in the record.
     */
    private float mWD = 36f;
    /**
     * "1" selects the code-required path in upPersonInfo and isNext; any other value, including
     * null from a MODE message without C5000, takes the no-code path.
     */
    public String isQrCode = "0";
    /**
     * Source of the identity details: "1" after ID-card verification succeeds (use
     * mNewIdCardInfo), "2" after event "101" (use codeInfoEntity), "0" when reset.
     */
    public String isqrIndex = "0";
    /**
     * "11" means no health-code result yet; isNext acts on "00", "01" and "10", and any other
     * value passes through it with no serial command or reset.
     */
    public String qrCode ="11";
    /**
     * Bound to the looper of the thread that constructs the presenter; background callbacks post
     * toasts and delayed view calls through it.
     */
    Handler mHandler = new Handler();

    /**
     * Passed together with pubKeyVersion to UseAXManger.AskForId in both random-number flows.
     */
    String pubKey="3149b557d6e101d02d4fb3d67dedb33dde32484ec87ea4bde5c250e7afe164fe1068f7da5c35d99317d92f6eeae63cb153b442f69264d38fd4439ef2fcc28c62";
    String pubKeyVersion="1.0";

    /**
     * Set only by event "101"; askForAx and askForAxS parse into a local of the same name, so they
     * leave this field unchanged.
     */
    private CodeInfoEntity codeInfoEntity;


    @Inject
    public FaceIdPresenter(FaceIdContract.Model model, FaceIdContract.View rootView) {
        super(model, rootView);
    }

    /**
     * ThreadMode.ASYNC runs each event on an EventBus background thread, so the sleep in the "98"
     * branch blocks only that thread, and toasts go through mHandler.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleEvent(EventBusCarrier event) throws InterruptedException {
        String type = event.getEventType();
        if ("100".equals(type)) {
            // The event object must be a Float; any other type throws ClassCastException here.
            mWD = (Float) event.getObject();
        }else if ("101".equals(type)){
            isqrIndex = "2";
            codeInfoEntity = (CodeInfoEntity) event.getObject();
            qrCode = codeInfoEntity.qrCodeType;
        }
        else if (MqttType.MODE.equals(type)) {
            String message = (String) event.getObject();
            Timber.e("message" +message);
            // getInfo parses "key:value;key:value", e.g. "C5000:1;X:2" gives isQrCode "1"; if the
            // message has no C5000 key the value becomes null.
            Map<String, String> info = getInfo(message);
            isQrCode = info.get("C5000");
            // Persisted with Hawk so onCreate restores the same mode after a restart.
            Hawk.put("isQrCode", isQrCode);
            mRootView.setisQrCode(isQrCode);
            mHandler.post(() -> {
                if ("0".equals(isQrCode)) {
                    Toasty.info(mApplication, "无码验证模式").show();
                } else {
                    Toasty.info(mApplication, "有码验证模式").show();
                }
            });
        } else if (MqttType.UPAPP.equals(type)) {
            String msg = (String) event.getObject();
            // The first six characters precede the download address; a message shorter than six
            // characters throws StringIndexOutOfBoundsException.
            String url = msg.substring(6);
            // 只从本机后台的地址下载安装包
            if (!url.startsWith(Api.APP_DOMAIN)) {
                Timber.e("升级地址不是后台地址：" + url);
                return;
            }
            AutoInstaller installer = AutoInstaller.getDefault(mApplication);
            installer.installFromUrl(url);
        }  else if ("99".equals(type)) {
            String msg = (String) event.getObject();
            mHandler.post(() ->{
                Toasty.error(mApplication, msg).show();
            });
        }  else if ("98".equals(type)) {
            // Waits two seconds before handing control back to the view, then applies the same
            // reset as a rejection in isNext.
            Thread.sleep(2000);

            mRootView.setisCode("true");
            mRootView.setisNext("true");
            qrCode = "11";
            isqrIndex = "0";
        }else if ("333".equals(type)) {
            // The event object is the state value sent to upState together with the device id the
            // view reports.
            String dev = (String) event.getObject();
            //同步设备信息
            String device = mRootView.getDevice();
            upState(device,dev);
        }
    }

    /**
     * Runs at every ON_START, not only once: restores the saved mode, starts face SDK model
     * loading when needed, and makes sure both services run.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onCreate() {
        isQrCode = Hawk.get("isQrCode", "0");
        mRootView.setisQrCode(isQrCode);
        initListener();
        // Matches by the fully qualified class name string, so renaming or moving the service
        // class requires updating this literal.
        boolean serviceExisted = isServiceExisted(mAppManager.getTopActivity(), "com.rennotec.lyz.virus.app.service.CreateService");
        MyMqttService.mContext = mApplication;
        if (!serviceExisted) {
            CreateService.startService(mAppManager.getTopActivity());
        } else {
            CreateService.mContext = mAppManager.getTopActivity();
        }

        boolean myServiceExisted = isServiceExisted(mAppManager.getTopActivity(), "com.rennotec.lyz.virus.app.service.MyMqttService");
        MyMqttService.mContext = mApplication;
        if (!myServiceExisted) {
            MyMqttService.startService(mAppManager.getTopActivity());
        } else {
            // When the service already runs, the top activity replaces the application context
            // assigned just above.
            MyMqttService.mContext = mAppManager.getTopActivity();
        }
    }
    /**
     * Reports a device state and ignores the result; RetryWithDelay(0, 0) allows no retries, so
     * errors go straight to mErrorHandler.
     */
    private void upState(String device,String type) {
        // Only the first subscribeOn takes effect, so the request subscribes on the io scheduler;
        // results arrive on a new thread and the stream is disposed with the view's lifecycle.
        mModel.upState(device,type)
                .subscribeOn(Schedulers.io())
                .retryWhen(new RetryWithDelay(0, 0))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.newThread())
                .compose(RxLifecycleUtils.bindToLifecycle(mRootView))
                .subscribe(new ErrorHandleSubscriber<Code>(mErrorHandler) {
                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                    }

                    @Override
                    public void onNext(Code code) {
                    }
                });
    }
    /**
     * Loads the face SDK model only while FaceSDKManager.initStatus is nonzero; all listener
     * callbacks are empty, so success or failure is not acted on here.
     */
    private void initListener() {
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
     * Requests a random number with OkHttp, then, on code 10000, registers the UseAXManger
     * callback before calling AskForId so the identity-check data returned is sent on by askForAx.
     * OkHttp callbacks run on its worker threads, so the two-second sleeps block only those.
     */
    public void upOps(String name, String id, String authorizationCode, IDCard mNewIdCardInfo) throws Exception {

        this.mNewIdCardInfo = mNewIdCardInfo;
        RadNubBean radNubBean = new RadNubBean();
        radNubBean.setIdCardSign(id);
        radNubBean.setIdCardSn("");
        radNubBean.setAuthorizationCode(authorizationCode);
        // Nonce is a random UUID with hyphens removed, 32 hex characters.
        radNubBean.setNonce(UUID.randomUUID().toString().replace("-", ""));
        String url = "https://fk.vendor.example:7443/healthCode/apply";
        // The "sign" field is left out of the map so the signature, built with BaseApi.APP_KEY,
        // never covers itself; it must be set only after this step.
        Map<String, Object> entityFieldMap = EntityFieldUtil.getEntityFieldMap(radNubBean, "sign");
        String mysign = SHA1Util.buildRequestMysign(entityFieldMap, BaseApi.APP_KEY);
        radNubBean.setSign(mysign);

        OkHttpClient okHttpClient = new OkHttpClient();
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

        // new 一个 RequestBody 对象，用来存放待提交的参数
        RequestBody formBody = RequestBody.create(mediaType, new Gson().toJson(radNubBean));
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //操作失败

                try {
                    // On network failure, waits two seconds and then calls setisCode("true") on
                    // the view.
                    Thread.sleep(2000);
                    mRootView.setisCode("true");
                } catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so the string is kept for parsing.
                String s = response.body().string();

                JSONObject jsonObject = JSON.parseObject(s);
                Log.e("debugTag", "response:s: "+jsonObject);
                // getInteger returns an Integer; unboxing throws NullPointerException when the
                // response has no "code".
                int code = jsonObject.getInteger("code");
                String msg = jsonObject.getString("msg");
                // 10000 is the success code; bsn and randomNumber from this response feed the
                // verification request.
                if (code == 10000) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    String bsn = data.getString("bsn");
                    String randomNumber = data.getString("randomNumber");

                    UseAXManger.setIGetIdCallBack(new UseAXManger.IGetIdCallBack() {
                        @Override
                        public void setIdMessage(String identityCheckData) {
                            try {
                                Timber.e("askForAx:s: " + identityCheckData);
                                Timber.e("askForAx:bsn: " + bsn);
                                Timber.e("askForAx:randomNumber: " + randomNumber);
                                askForAx(bsn,identityCheckData,randomNumber);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    });



                    UseAXManger.AskForId(name,id,randomNumber,pubKey,pubKeyVersion);
                } else {
                    // Non-success shows the server's msg, then waits two seconds before calling
                    // setisCode("true").
                    mHandler.post(()->{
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
     * Same apply request as upOps but sent through OkGo, and the identity-check data then goes to
     * askForAxS; delays use mHandler.postDelayed instead of blocking the thread.
     */
    public void askRadnumber(String name, String id, String authorizationCode, IDCard mNewIdCardInfo) throws Exception {

        this.mNewIdCardInfo = mNewIdCardInfo;
        RadNubBean radNubBean = new RadNubBean();
        radNubBean.setIdCardSign(id);
        radNubBean.setIdCardSn("");
        radNubBean.setAuthorizationCode(authorizationCode);
        radNubBean.setNonce(UUID.randomUUID().toString().replace("-", ""));
        String url = "https://fk.vendor.example:7443/healthCode/apply";
        Map<String, Object> entityFieldMap = EntityFieldUtil.getEntityFieldMap(radNubBean, "sign");
        String mysign = SHA1Util.buildRequestMysign(entityFieldMap, BaseApi.APP_KEY);
        radNubBean.setSign(mysign);


        // Timeouts are in milliseconds and are set on the shared OkGo instance, so they also apply
        // to later OkGo requests such as askForAx.
        OkGo.getInstance().setConnectTimeout(3000).setReadTimeOut(3000);
        OkGo.<String>post(url)
                .upJson(new Gson().toJson(radNubBean))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        //操作成功
                        JSONObject jsonObject = JSON.parseObject(s);
                        Log.e("debugTag", "response:s: "+s);
                        int code = jsonObject.getInteger("code");
                        String msg = jsonObject.getString("msg");
                        if (code == 10000) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            String bsn = data.getString("bsn");
                            String randomNumber = data.getString("randomNumber");
                            UseAXManger.setIGetIdCallBack(new UseAXManger.IGetIdCallBack() {
                                @Override
                                public void setIdMessage(String identityCheckData) {
                                    try {
                                        Timber.e("askForAx:s: " + identityCheckData);
                                        Timber.e("askForAx:bsn: " + bsn);
                                        Timber.e("askForAx:randomNumber: " + randomNumber);
                                        askForAxS(bsn,identityCheckData,randomNumber);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }

                            });

                            UseAXManger.AskForId(name,id,randomNumber,pubKey,pubKeyVersion);
                        } else {
                            mHandler.post(()->{
                                Toasty.error(mApplication, msg).show();
                            });

                            // Calls setisCode("true") after 2000 ms; the same delay follows
                            // transport errors in onError.
                            mHandler.postDelayed(() -> mRootView.setisCode("true"), 2000);
                            Timber.e("askForAx:msg: " + msg);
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
     * Sends the identity-check data with bsn and randomNumber from the apply step, leaving the
     * device fields and authorization code empty and temperature at 0. On code 10000 it sets
     * isqrIndex to "1" and qrCode from the parsed entity, and in every response case it calls
     * setisCode("true") two seconds later.
     */
    private void askForAxS(String bsn, String identityCheckData, String randomNumber) throws Exception {
        Timber.e("askForAx:devSign: " + "" + "devValue:" + "" + "sn:" + "");
        Timber.e("askForAx:url: " + "https://fk.vendor.example:7443/healthCode/verificationIdCard");
        AskCodeBean askCodeBean = new AskCodeBean();
        askCodeBean.setAuthorizationCode("");
        askCodeBean.setCurrentBodyTemp(0f);
        askCodeBean.setDevSign("");
        askCodeBean.setDevValue("");
        askCodeBean.setSn("");
        askCodeBean.setBsn(bsn);
        askCodeBean.setStrCompanyAddress("广东省");
        askCodeBean.setRandomNumber(randomNumber);
        askCodeBean.setIdentityCheckData(identityCheckData);
        askCodeBean.setNonce(UUID.randomUUID().toString().replace("-", ""));
        Map<String, Object> entityFieldMap = EntityFieldUtil.getEntityFieldMap(askCodeBean, "sign");
        String mysign = SHA1Util.buildRequestMysign(entityFieldMap, BaseApi.APP_KEY);
        askCodeBean.setSign(mysign);

        OkHttpClient okHttpClient = new OkHttpClient();
        // This local named JSON hides the fastjson JSON class inside this method, which is why
        // parsing below goes through JSONObject.
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        // new 一个 RequestBody 对象，用来存放待提交的参数
        RequestBody formBody = RequestBody.create(JSON, new Gson().toJson(askCodeBean));
        Request request = new Request.Builder()
                .url("https://fk.vendor.example:7443/healthCode/verificationIdCard")
                .post(formBody)
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //操作失败

                try {
                    Thread.sleep(2000);
                    mRootView.setisCode("true");
                } catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String message = response.body().string();


                Timber.e("setMessage2:s: " + message);
                JSONObject jsonObject = JSONObject.parseObject(message);
                // The cast unboxes an Integer; an absent code or a non-Integer number throws.
                int code = (int) jsonObject.get("code");

                if (10000 == code) {
                    isqrIndex = "1";
                    // "data" must be a JSON string holding encoded JSON; a nested object here
                    // throws ClassCastException.
                    String data = (String) jsonObject.get("data");

                    CodeInfoEntity codeInfoEntity = new Gson().fromJson(data,CodeInfoEntity.class);



                    qrCode =codeInfoEntity.qrCodeType;

                }

                // Runs for success and failure codes alike, two seconds after the response.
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
     * Same signed verification request as askForAxS but sent through OkGo, so it uses the 3000 ms
     * timeouts when askRadnumber ran first. Unlike askForAxS, success sets isqrIndex and qrCode
     * without calling setisCode; only a non-success code or an error schedules it after two
     * seconds.
     */
    private void askForAx(String bsn, String identityCheckData, String randomNumber) throws Exception {
        Timber.e("askForAx:devSign: " + "" + "devValue:" + "" + "sn:" + "");
        Timber.e("askForAx:url: " + "https://fk.vendor.example:7443/healthCode/verificationIdCard");
        AskCodeBean askCodeBean = new AskCodeBean();
        askCodeBean.setAuthorizationCode("");
        askCodeBean.setCurrentBodyTemp(0f);
        askCodeBean.setDevSign("");
        askCodeBean.setDevValue("");
        askCodeBean.setSn("");
        askCodeBean.setBsn(bsn);
        askCodeBean.setStrCompanyAddress("广东省");
        askCodeBean.setRandomNumber(randomNumber);
        askCodeBean.setIdentityCheckData(identityCheckData);
        askCodeBean.setNonce(UUID.randomUUID().toString().replace("-", ""));
        Map<String, Object> entityFieldMap = EntityFieldUtil.getEntityFieldMap(askCodeBean, "sign");
        String mysign = SHA1Util.buildRequestMysign(entityFieldMap, BaseApi.APP_KEY);
        askCodeBean.setSign(mysign);
        OkGo.<String>post("https://fk.vendor.example:7443/healthCode/verificationIdCard")
                .upJson(new Gson().toJson(askCodeBean))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        Timber.e("setMessage2:s: " + s);
                        JSONObject jsonObject = JSONObject.parseObject(s);
                        int code = (int) jsonObject.get("code");

                        if (10000 == code) {
                            isqrIndex = "1";
                            String data = (String) jsonObject.get("data");

                            CodeInfoEntity codeInfoEntity = new Gson().fromJson(data,CodeInfoEntity.class);



                            qrCode =codeInfoEntity.qrCodeType;

                        } else {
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
     * Builds and uploads the pass record. In code mode a qrCode of "11" means no result, so the
     * view is reset and nothing is uploaded. Otherwise isNext runs before the upload, so a record
     * is sent whether or not the door opens.
     */
    public void upPersonInfo() {
        if ("1".equals(isQrCode)) {
            if (!"11".equals(qrCode)){
                DevicePersonnelRecordDTO devicePersonnelRecordDTO = new DevicePersonnelRecordDTO();
                devicePersonnelRecordDTO.deviceId = mRootView.getDevice();
                devicePersonnelRecordDTO.faceImage = mRootView.getBaseImage();
                devicePersonnelRecordDTO.healthCode = qrCode;
                devicePersonnelRecordDTO.itineraryCode = "";


                PersonnelDetail personnelDetail = new PersonnelDetail();
                // With isqrIndex "0" none of these branches runs and the detail fields keep
                // PersonnelDetail's defaults.
                if ("1".equals(isqrIndex)){
                    personnelDetail.address = mNewIdCardInfo.getIdAddress();
                    personnelDetail.birthday = mNewIdCardInfo.getIdDate();
                    personnelDetail.company = mNewIdCardInfo.getOffice();
                    personnelDetail.idNum = mNewIdCardInfo.getIdNum();
                    personnelDetail.name = mNewIdCardInfo.getIdName();
                    personnelDetail.nation = mNewIdCardInfo.getIdNation();
                    personnelDetail.termOfValidity = mNewIdCardInfo.getCreateTime();
                }else if ("2".equals(isqrIndex)){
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
                String json = new Gson().toJson(devicePersonnelRecordDTO);
                isNext();
                upPersonInfo(json);
            }else{
                // Same reset as a rejection in isNext, but without the two-second wait or a serial
                // command.
                mRootView.setisNext("true");
                qrCode = "11";
                isqrIndex = "0";
            }
        } else {
            // No-code mode sends only device, face image and temperature with every identity field
            // empty.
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

            String json = new Gson().toJson(devicePersonnelRecordDTO);
            isNext();
            upPersonInfo(json);
        }
    }
    /**
     * Posts the record as a JSON body using the same Rx chain as upState: no retries, errors to
     * mErrorHandler, the result ignored.
     */
    private void upPersonInfo(String json) {
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                json);
        mModel.upPersonInfo(requestBody)
                .subscribeOn(Schedulers.io())
                .retryWhen(new RetryWithDelay(0, 0))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.newThread())
                .compose(RxLifecycleUtils.bindToLifecycle(mRootView))
                .subscribe(new ErrorHandleSubscriber<Code>(mErrorHandler) {
                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                    }

                    @Override
                    public void onNext(Code code) {
                    }
                });
    }

    /**
     * Temperature is checked first: 37.6 exceeds 37.5 and is rejected, while exactly 37.5 passes.
     * A rejection shows a toast, blocks two seconds, resets the view and state, and sends WEIDU
     * with 0x01. The sleeps block whichever thread called upPersonInfo.
     */
    private void isNext() {
        if (37.5 < mWD) {
            mHandler.post(()->{
                Toasty.error(mApplication, "当前温度异常：" + mWD).show();
            });
            try {
                Thread.sleep(2000);
            }  catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
            mRootView.setisCode("true");
            mRootView.setisNext("true");
            qrCode = "11";
            isqrIndex = "0";
            AppLifecyclesImpl.TXserialPortUtils.sendData(SerialPortPara.COMMAND, SerialPortPara.WEIDU, SerialPortPara.LENGTH, 0x01);
        } else {
            try {
                // A passing temperature sends WEIDU with 0x00 and waits 500 ms before the
                // health-code decision.
                AppLifecyclesImpl.TXserialPortUtils.sendData(SerialPortPara.COMMAND, SerialPortPara.WEIDU, SerialPortPara.LENGTH, 0x00);
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if ("1".equals(isQrCode)) {
                // "00" sends FUNCTIONID with 0x00 and shows the door-opening message; "01" and
                // "10" reset after two seconds, and only "10" also sends JIANKANGMA with 0x01.
                if ("00".equals(qrCode)) {
                    AppLifecyclesImpl.TXserialPortUtils.sendData(SerialPortPara.COMMAND, SerialPortPara.FUNCTIONID, SerialPortPara.LENGTH, 0x00);
                    mHandler.post(()->{
                        Toasty.success(mApplication, "无异常，即将开门").show();
                    });

                } else if ("01".equals(qrCode)) {
                    mHandler.post(()->{
                        Toasty.error(mApplication, "当前健康码异常：黄码").show();
                    });
                    try {
                        Thread.sleep(2000);
                    }  catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                    mRootView.setisCode("true");
                    mRootView.setisNext("true");
                    qrCode = "11";
                    isqrIndex = "0";
                } else if ("10".equals(qrCode)) {
                    mHandler.post(()->{
                        Toasty.error(mApplication, "当前健康码异常：红码").show();
                    });
                    try {
                        Thread.sleep(2000);
                    }  catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                    mRootView.setisCode("true");
                    mRootView.setisNext("true");
                    qrCode = "11";
                    isqrIndex = "0";
                    AppLifecyclesImpl.TXserialPortUtils.sendData(SerialPortPara.COMMAND, SerialPortPara.JIANKANGMA, SerialPortPara.LENGTH, 0x01);


                }
            }else {
                // No-code mode opens the door whenever the temperature passed.
                mHandler.post(()->{
                    Toasty.success(mApplication, "无异常，即将开门").show();
                });
                AppLifecyclesImpl.TXserialPortUtils.sendData(SerialPortPara.COMMAND, SerialPortPara.FUNCTIONID, SerialPortPara.LENGTH, 0x00);
            }
        }
    }

    /**
     * Drops the injected references after the base presenter's teardown.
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
     * Lists running services with no count limit and compares each class name exactly, returning
     * false for an empty list; on newer Android releases this list covers only the caller's own
     * services, which includes both services checked here.
     */
    public static boolean isServiceExisted(Context context, String className) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningServiceInfo> serviceList = activityManager
                .getRunningServices(Integer.MAX_VALUE);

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
     * Splits on ";" then ":", e.g. "A:1;B" gives {A=1, B=""}. For "A:b:c" only "b" is kept, and a
     * repeated key keeps its last value. An empty string returns null.
     */
    public static Map<String, String> getInfo(String content) {
        String[] info = content.split(";");
        Map<String, String> map = new HashMap<>(info.length);
        if (content == null || content.length() < 1) {
            return null;
        }
        for (String str : info) {

            String[] temp = str.split(":");
            map.put(temp[0], temp.length > 1 ? temp[1] : "");
        }
        return map;
    }


    /**
     * Runs at each ON_RESUME and does nothing; the restart work is in the ON_START handler.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void onResume() {

    }
}
