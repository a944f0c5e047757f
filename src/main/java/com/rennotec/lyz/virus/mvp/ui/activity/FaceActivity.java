/*
 * Pairs an ID card read over a serial port with a face seen by the camera, then asks the presenter
 * to upload the result. Camera frames go through face tracking, an optional liveness score check
 * and feature extraction. A successful extraction stores a cropped face bitmap and raises isFace.
 * A background loop started in onStart polls the card reader and writes the card photo's feature
 * into firstFeature. Once a face is raised, the loop writes that face's feature into secondFeature
 * and calls match to compare them. String flags (isFace, isNext, isCode, isQrCode) gate each
 * stage; the UI thread, the read loop and the view-contract setters all share them.
 */
package com.rennotec.lyz.virus.mvp.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.TextureView;
import android.widget.RelativeLayout;

import butterknife.BindView;

import com.baidu.idl.main.facesdk.model.BDFaceImageInstance;
import com.baidu.idl.main.facesdk.model.BDFaceSDKCommon;
import com.byid.android.IDCard;
import com.jess.arms.base.BaseActivity;
import com.jess.arms.di.component.AppComponent;
import com.jess.arms.integration.EventBusManager;
import com.jess.arms.utils.ArmsUtils;
import com.jess.arms.utils.Preconditions;
import com.orhanobut.hawk.Hawk;
import com.rennotec.lyz.virus.R;
import com.rennotec.lyz.virus.app.AppLifecyclesImpl;
import com.rennotec.lyz.virus.app.utils.BitmapUtils;
import com.rennotec.lyz.virus.app.utils.FaceOnDrawTexturViewUtil;
import com.rennotec.lyz.virus.app.utils.ReadUtil;
import com.rennotec.lyz.virus.callback.CameraDataCallback;
import com.rennotec.lyz.virus.callback.FaceDetectCallBack;
import com.rennotec.lyz.virus.callback.FaceFeatureCallBack;
import com.rennotec.lyz.virus.camera.AutoTexturePreviewView;
import com.rennotec.lyz.virus.camera.CameraPreviewManagerNew;
import com.rennotec.lyz.virus.di.component.DaggerFaceComponent;
import com.rennotec.lyz.virus.manager.FaceSDKManager;
import com.rennotec.lyz.virus.manager.FaceTrackManager;
import com.rennotec.lyz.virus.mvp.contract.FaceContract;
import com.rennotec.lyz.virus.mvp.model.LivenessModel;
import com.rennotec.lyz.virus.mvp.model.SingleBaseConfig;
import com.rennotec.lyz.virus.mvp.model.entity.DeviceInfoEntity;
import com.rennotec.lyz.virus.mvp.presenter.FacePresenter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class FaceActivity extends BaseActivity<FacePresenter> implements FaceContract.View {

    @BindView(R.id.auto_camera_preview_view)
    AutoTexturePreviewView mAutoTexturePreviewView;
    @BindView(R.id.draw_detect_face_view)
    TextureView mDrawDetectFaceView;
    @BindView(R.id.relative_preview)
    RelativeLayout mRelativePreview;

    /**
     * Preview size requested from the camera, read once from the shared config when the activity
     * is constructed.
     */
    private final int PREFER_WIDTH = SingleBaseConfig.getBaseConfig().getRgbAndNirWidth();
    private final int PREFER_HEIGHT = SingleBaseConfig.getBaseConfig().getRgbAndNirHeight();
    /**
     * After checkFaceBound it holds centerX, centerY, width and height of the last face, in that
     * order, before they are converted.
     */
    private float[] mPointXY = new float[4]; // 保存人脸的信息和坐标点
    /**
     * Receives a copy of the last feature whose size was 128, written from index 0 by
     * displayCompareResult.
     */
    private byte[] mFeatures = new byte[512];
    /**
     * Cropped face from the latest successful extraction; it is written on the UI thread and read
     * and cleared by the read loop through match, hence volatile.
     */
    private volatile Bitmap mCropBitmap;
    private Context mContext;
    private boolean mCollectSuccess = false; // 本次人脸是否采集成功;
    /**
     * Set to "true" by displayCompareResult only while isNext is "true"; the read loop extracts
     * the crop's feature only when both are "true", and match resets it.
     */
    private volatile String isFace = "false";
    /**
     * While "false", camera frames are dropped and the read loop skips its body; match sets it,
     * and a failed comparison or setisNext restores "true".
     */
    private volatile String isNext = "true";
    private IDCard mIdCardInfo;
    /**
     * Selects the read loop branch: 0 reads full ID cards, 1 reads only a UID and posts it to
     * mHandler with what 3, and 2 does nothing.
     */
    private int mReadMode = 0;
    private volatile boolean mRunFlag = false; // onStart 启动读卡循环时置 true，onDestroy 置 false
    private ReadUtil mReadUtil;
    /**
     * With 0, onStart opens the port and each loop pass runs startProtocol.
     */
    private int mMode = 0; // 连接端口号方式
    private MyHandler mHandler;
    private ExecutorService mExecutorService;
    private Bitmap idBitmap = null;
    /**
     * Size returned by personDetect for the last card photo; 128 means firstFeature holds a usable
     * feature, and match resets it to 0 after one comparison.
     */
    private float retP;
    /**
     * firstFeature holds the card photo's feature and secondFeature the live face's; personDetect
     * fills both in place.
     */
    private byte[] firstFeature = new byte[512];
    private byte[] secondFeature = new byte[512];

    /**
     * Base64 JPEG of the face used in the last match, returned by getBaseImage.
     */
    private String base64_image;
    private String deviceId;

    private DeviceInfoEntity deviceInfoEntity = new DeviceInfoEntity();
    private IDCard mNewIdCardInfo;
    /**
     * When "1", frames are skipped while the presenter's qrCode is "11", and match flags the
     * presenter before uploading a face without a card.
     */
    private String isQrCode="0";
    /**
     * Lets only one upOps or askRadnumber call through per card until a failed comparison or
     * setisCode sets it back to "true".
     */
    private String isCode = "true";

    @Override
    public void setupActivityComponent(AppComponent appComponent) {
        DaggerFaceComponent //如找不到该类,请编译一下项目
                .builder()
                .appComponent(appComponent)
                .view(this)
                .build()
                .inject(this);
    }

    @Override
    public int initView(Bundle savedInstanceState) {
        mContext = this;
        // Event bus use is off for this activity; useEventBus also returns false.
        EventBusManager.getInstance().unregister(mContext);
        return R.layout.activity_face; //这里写布局文件
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Expects a DeviceInfoEntity saved under "createInfo"; its deviceId is returned by
        // getDevice and its snSerializable is sent with card data.
        deviceInfoEntity = Hawk.get("createInfo", null);
        deviceId = deviceInfoEntity.deviceId;
        createInfo();

    }

    private void createInfo() {
        // The Handler binds to the looper of the thread running initData.
        mHandler = new MyHandler(this);
        mReadUtil = new ReadUtil(this, mMode);
        ThreadFactory threadFactory = Executors.defaultThreadFactory();
        // Three core threads, up to 200, and a queue of 1024; once both are full, AbortPolicy
        // makes execute throw RejectedExecutionException. onStart submits the single read loop.
        mExecutorService = new ThreadPoolExecutor(3, 200, 0L,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(1024), threadFactory,
                new ThreadPoolExecutor.AbortPolicy());
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Preview starts on every resume because onPause stops it.
        startCameraPreview(); // 初始化预览
        Log.e(TAG, "start camera");
    }

    @Override
    protected void onPause() {
        // The preview stops before super.onPause, so no frames arrive while the activity is
        // paused.
        CameraPreviewManagerNew.getInstance().stopPreview();
        super.onPause();
    }

    @Override
    public void showMessage(String message) {
        Preconditions.checkNotNull(message);
        ArmsUtils.snackbarText(message);
    }

    @Override
    public void launchActivity(Intent intent) {
        Preconditions.checkNotNull(intent);
        ArmsUtils.startActivity(intent);
    }

    @Override
    public void killMyself() {
        finish();
    }

    /**
     * onResume 中初始化相机
     */
    private void startCameraPreview() {
        CameraPreviewManagerNew.getInstance().setCameraFacing(1);
        CameraPreviewManagerNew.getInstance().startPreview(this, mAutoTexturePreviewView,
                PREFER_WIDTH, PREFER_HEIGHT, new CameraDataCallback() {
                    @Override
                    public void onGetCameraData(byte[] data, Camera camera, int width, int height) {
                        // Frames are dropped while a match runs (isNext "false") and, in QR mode,
                        // while the presenter's qrCode is "11" after a failed comparison.
                        if (mCollectSuccess) {
                            return;
                        }
                        if ("false".equals(isNext)){
                            return;
                        }
                        if (isQrCode.equals("1")){
                            if ("11".equals(mPresenter.qrCode))
                                return;
                        }
                        faceDetect(data, width, height);
                    }
                });
    }

    /*************************
     * 识别
     *************************/
    private void faceDetect(byte[] data, int width, int height) {
        //采集成功  人脸跟踪等 都会停止计算
        if (mCollectSuccess) {
            return;
        }
        // Type 0 turns liveness off and 1 turns it on; any other value leaves the tracker's last
        // setting in place.
        int type = SingleBaseConfig.getBaseConfig().getType();
        if (type == 0) { // 0:非活体 1:活体
            FaceTrackManager.getInstance().setAliving(false);
        } else if (type == 1) {
            FaceTrackManager.getInstance().setAliving(true);
        }

        // Results arrive through the callback; onTip and the draw callback take no action here.
        FaceTrackManager.getInstance().faceTrack(data, width, height, new FaceDetectCallBack() {
            @Override
            public void onFaceDetectCallback(LivenessModel livenessModel) {
                checkFaceBound(livenessModel);
            }

            @Override
            public void onTip(int code, String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 自定义UI或者交互
                    }
                });
            }

            @Override
            public void onFaceDetectDrawCallback(LivenessModel livenessModel) {
                // 此处可用于绘制扫描线
            }
        });
    }

    private void checkFaceBound(final LivenessModel livenessModel) {
        // Work moves to the UI thread, so checkLiveScore, getFeatures and their UI-thread
        // callbacks run there in order.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //采集成功  人脸框等都不显示
                if (mCollectSuccess) {
                    return;
                }
                if (livenessModel != null && livenessModel.getFaceInfo() != null) {
                    // The four values go, with the preview view and image instance, to
                    // convertPointXY, which changes the array in place.
                    mPointXY[0] = livenessModel.getFaceInfo().centerX;
                    mPointXY[1] = livenessModel.getFaceInfo().centerY;
                    mPointXY[2] = livenessModel.getFaceInfo().width;
                    mPointXY[3] = livenessModel.getFaceInfo().height;
                    FaceOnDrawTexturViewUtil.convertPointXY(mPointXY, mAutoTexturePreviewView,
                            livenessModel.getBdFaceImageInstance(), livenessModel.getFaceInfo().width);
                    checkLiveScore(livenessModel);
                }
            }
        });

    }

    /**
     * 检查活体值,
     *
     * @param livenessModel
     */
    private void checkLiveScore(LivenessModel livenessModel) {
        if (livenessModel == null || livenessModel.getFaceInfo() == null) {
            return;
        }

        // With type 1 a frame is dropped when its RGB liveness score is below the configured one,
        // e.g. 0.6 against 0.8, after its crop instance is freed. Type 0 skips the score, and
        // other types extract nothing.
        int type = SingleBaseConfig.getBaseConfig().getType();
        // 0:非活体 1:活体
        if (type == 0) {
            getFeatures(livenessModel);
        } else if (type == 1) {
            // rgb检测活体值
            if (livenessModel.getRgbLivenessScore() < SingleBaseConfig.getBaseConfig().getRgbLiveScore()) {
                destroyImageInstance(livenessModel.getBdFaceImageInstanceCrop());
                return;
            }
            getFeatures(livenessModel);
        }

    }

    // 定义接口，抽取特征,获取特征
    private void getFeatures(LivenessModel livenessModel) {
        if (livenessModel == null) {
            return;
        }
        // 特征抽取接口 判断处理
        int mode = SingleBaseConfig.getBaseConfig().getActiveModel();
        //生活照
        if (mode == 1) {
            FaceSDKManager.getInstance().onFeatureCheck(livenessModel.getBdFaceImageInstance(),
                    livenessModel.getLandmarks(), BDFaceSDKCommon.FeatureType.BDFACE_FEATURE_TYPE_LIVE_PHOTO,
                    new FaceFeatureCallBack() {
                        @Override
                        public void onFaceFeatureCallBack(final float size, final byte[] feature, final long cost) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mCollectSuccess) {
                                        return;
                                    }
                                    displayCompareResult(size, feature, livenessModel);
                                    Log.e(TAG, String.valueOf(feature.length));
                                }
                            });
                        }

                    });
        } else if (mode == 2) { //证件图
            FaceSDKManager.getInstance().onFeatureCheck(livenessModel.getBdFaceImageInstance(),
                    livenessModel.getLandmarks(), BDFaceSDKCommon.FeatureType.BDFACE_FEATURE_TYPE_ID_PHOTO,
                    new FaceFeatureCallBack() {
                        @Override
                        public void onFaceFeatureCallBack(final float size, final byte[] feature, final long cost) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    displayCompareResult(size, feature, livenessModel);
                                }
                            });
                        }
                    });
        }
    }

    private void displayCompareResult(float size, byte[] feature, LivenessModel livenessModel) {
        if (livenessModel == null) {
            return;
        }
        // A size of 128 marks a successful extraction; other sizes leave mCropBitmap, isFace and
        // mFeatures untouched.
        if (128 == size) { //采集成功
            BDFaceImageInstance cropInstance = livenessModel.getBdFaceImageInstanceCrop();
            AtomicInteger cropScore = new AtomicInteger();
            // Crops the face around the landmarks from the crop instance, passing 2.0f and false;
            // a null result frees the crop instance and stops here.
            BDFaceImageInstance faceCrop = FaceSDKManager.getInstance().getFaceCrop()
                    .cropFaceByLandmark(cropInstance, livenessModel.getLandmarks(), 2.0f, false, cropScore);
            if (faceCrop == null) {
                destroyImageInstance(livenessModel.getBdFaceImageInstanceCrop());
                return;
            }
            Timber.e("mCropBitmap");
            mCropBitmap = BitmapUtils.getInstanceBmp(faceCrop);
            // isFace rises only while isNext is "true", so a face seen during a match is stored
            // but not queued for comparison.
            if (mCropBitmap!=null &&"true".equals(isNext))
            isFace="true";
            // The crop result and the frame's crop instance are both freed after the bitmap is
            // built.
            faceCrop.destory();
            // 采集成功图片是 切图
            destroyImageInstance(livenessModel.getBdFaceImageInstanceCrop());
            for (int i = 0; i < feature.length; ++i) {
                mFeatures[i] = feature[i];
            }
        }

    }

    /**
     * Accepts null and skips it; otherwise frees the instance through the SDK's destory.
     */
    private void destroyImageInstance(BDFaceImageInstance instance) {
        if (instance != null) {
            instance.destory();
        }
    }

    /*************************
     * 比对
     *************************/

    private void match(byte[] feature1, byte[] feature2) {
        // Flags are cleared first, so the frame callback and the read loop stop feeding faces
        // while this comparison and upload run; isNext stays "false" until a failure or setisNext
        // restores it.
        isNext="false";
        isFace="false";
        // The crop is encoded before it is cleared; getBaseImage later returns this string.
        base64_image = bitmapToBase64(mCropBitmap);
        mCropBitmap=null;
        //是否有身份证信息
        if (128 == retP) {
            retP=0;
            // Compares live face (feature1) and card (feature2) as ID-photo features; above 90
            // uploads, e.g. 93.5 passes and 90 fails. A failure reopens frames and card uploads
            // and sets the presenter's qrCode to "11".
            float score = FaceSDKManager.getInstance().getFaceFeature().
                    featureCompare(BDFaceSDKCommon.FeatureType.BDFACE_FEATURE_TYPE_ID_PHOTO, feature1, feature2, true);
            if (score > 90) {
                mPresenter.upPersonInfo();
                Timber.e("成功");
            } else {
                isNext="true";
                isCode="true";
                mPresenter.qrCode="11";
                Timber.e("失敗");
            }
        } else {
            // Without a card feature, isQrCode "0" uploads the face directly; otherwise the
            // presenter's isQrCode is set to "1" first.
            if ("0".equals(isQrCode)){
                mPresenter.upPersonInfo();
                Timber.e("无证检测");
            }else{
                mPresenter.isQrCode="1";
                mPresenter.upPersonInfo();
            }

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 连接串口；读卡循环只启动一次，一直运行到 onDestroy
        try {
            // mRunFlag keeps a later onStart from starting a second loop.
            if (mReadUtil != null && !mRunFlag) {
                if (mMode == 0) {
                    mReadUtil.openPort();
                }

                mRunFlag = true;
                // The loop runs on a pool thread; the Thread object serves only as its Runnable.
                mExecutorService.execute(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (mRunFlag) {
                            // Each pass sleeps 500 ms only while isNext is "true"; otherwise the
                            // body is skipped.
                            if ("true".equals(isNext)) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (mReadMode == 0) {
                                    Log.i(TAG, "循环进行中");
                                    if (mReadUtil.isPort()) {
                                        Log.i(TAG, "port 连接有效");
                                        // The card read here is handled further down, after the
                                        // face check, which uses firstFeature and retP from an
                                        // earlier pass; a new card can be matched only on a later
                                        // pass.
                                        mIdCardInfo = mReadUtil.readCard();
                                        Timber.e(isFace+"-------"+isNext);
                                        if ("true".equals(isFace)&&"true".equals(isNext)) {
                                            if (mCropBitmap!=null){
                                                Timber.e("-----------------------------------------------------");
                                                // Writes the captured face's feature into
                                                // secondFeature. Only a result of 128 is compared:
                                                // otherwise secondFeature still holds an earlier face.
                                                float retF = FaceSDKManager.getInstance().personDetect(mCropBitmap,secondFeature,FaceActivity.this);
                                                Timber.e("b"+retF);
                                                if (retF == 128) {
                                                    // A fixed command goes out on the app's serial port
                                                    // before the comparison.
                                                    byte[] bytes = hexStr2bytes("A55501FB");
                                                    AppLifecyclesImpl.serialPortUtils.sendDataHex(bytes);
                                                    match(secondFeature, firstFeature);
                                                }
                                            }
                                        }

                                        if (mMode == 0) {
                                            mReadUtil.startProtocol();
                                        }
                                        if (null != mIdCardInfo) {
                                            Timber.e(mIdCardInfo.getIdNum());
                                            mNewIdCardInfo = mIdCardInfo;
                                            if (mNewIdCardInfo!=null) {
                                                // The card photo is decoded from the path the reader
                                                // returned, and its feature is written into
                                                // firstFeature; retP keeps the size for match.
                                                idBitmap = BitmapFactory.decodeFile(mNewIdCardInfo.getIdPhoto());
                                                mIdCardInfo = null;
                                                retP = FaceSDKManager.getInstance().personDetect(idBitmap, firstFeature, FaceActivity.this);
                                                Timber.e(retP + "size");
                                                // With a valid card feature and isCode "true",
                                                // isCode turns "false" so upOps is sent once per
                                                // card; exceptions from upOps are caught and
                                                // printed.
                                                if (128 == retP) {
                                                    if ("true".equals(isCode)) {
                                                        Timber.e("isCode-------------"+isCode);
                                                        isCode = "false";
                                                        if (deviceInfoEntity != null)
                                                            try {
                                                                mPresenter.upOps(mNewIdCardInfo.getIdName(), mNewIdCardInfo.getIdNum(), deviceInfoEntity.snSerializable,mNewIdCardInfo);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                    }
                                                } else {
                                                    Timber.e("无证测试");
                                                }
                                                // The card record is dropped here; only firstFeature
                                                // and retP carry it forward.
                                                mNewIdCardInfo = null;
                                            }
                                        }
                                    } else {
                                        Log.i(TAG, "连接无效为空");
                                    }
                                } else if (mReadMode == 1) {
                                    // UID mode posts any non-empty UID to the handler as what 3.
                                    String uid = mReadUtil.idUid();
                                    if (!TextUtils.isEmpty(uid)) {
                                        Message message = mHandler.obtainMessage();
                                        message.what = 3;
                                        message.obj = uid;
                                        mHandler.sendMessage(message);
                                    }
                                } else if (mReadMode == 2) {

                                }
                            }
                        }
                        // 循环结束（onDestroy）后由本线程关闭读卡串口，不与读卡并发
                        mReadUtil.closePort();
                    }
                }));
            }
        } catch (Exception e) {
            Log.e(TAG, "读卡循环启动失败", e);
        }
    }

    @Override
    protected void onDestroy() {
        // 读卡循环在本轮结束后退出并关闭串口
        mRunFlag = false;
        // shutdown takes no new tasks and does not interrupt the loop; the loop ends once it sees
        // mRunFlag false and then closes the port.
        mExecutorService.shutdown();
        super.onDestroy();
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }


    class MyHandler extends Handler {
        WeakReference<Activity> outerClass;

        public MyHandler(Activity activity) {
            outerClass = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what 1 leads to an action: refreshIDcardInfoUI on the handler's thread.
            if (msg.what == 1) { // 身份证
                refreshIDcardInfoUI();
            }
        }
    }

    /**
     * Parses two hex digits per byte, high digit first: "1F" gives 1 << 4 | 15 = 31. An odd last
     * character is ignored. A non-hex digit maps to -1, which gives 0xF0 | low as the high digit
     * or 0xFF as the low one.
     */
    public static byte[] hexStr2bytes(String hexString) {
        int len = (hexString.length() / 2);
        byte[] result = new byte[len];
        char[] hexChars = hexString.toUpperCase().toCharArray();
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            result[i] = (byte) (hexChar2byte(hexChars[pos]) << 4 | hexChar2byte(hexChars[pos + 1]));
        }
        return result;
    }

    /**
     * Maps one hex digit in either case to 0..15; any other character returns -1.
     */
    private static int hexChar2byte(char c) {
        switch (c) {
            case '0':
                return 0x0;
            case '1':
                return 0x1;
            case '2':
                return 0x2;
            case '3':
                return 0x3;
            case '4':
                return 0x4;
            case '5':
                return 0x5;
            case '6':
                return 0x6;
            case '7':
                return 0x7;
            case '8':
                return 0x8;
            case '9':
                return 0x9;
            case 'a':
            case 'A':
                return 0xa;
            case 'b':
            case 'B':
                return 0xb;
            case 'c':
            case 'C':
                return 0xc;
            case 'd':
            case 'D':
                return 0xd;
            case 'e':
            case 'E':
                return 0xe;
            case 'f':
            case 'F':
                return 0xf;
            default:
                return -1;
        }
    }

    /**
     * JPEG at quality 100, then Base64 with DEFAULT flags, which wrap lines; a null bitmap or an
     * IOException returns null.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public boolean useEventBus() {
        return false;
    }
    @Override
    public String getBaseImage() {

        // Null until the first match has run.
        return base64_image;
    }

    @Override
    public String getDevice() {
        return deviceId;
    }
    @Override
    public void setisQrCode(String isQrCode) {
        // "1" turns on the QR handling in the frame callback and in match.
        this.isQrCode=isQrCode;
    }
    @Override
    public void setisNext(String isNext) {
        // Restoring "true" lets camera frames and the read loop resume after a match.
        this.isNext=isNext;
    }

    /**
     * Repeats the read loop's card handling on the handler thread for what 1 messages, but sends
     * askRadnumber instead of upOps.
     */
    private void refreshIDcardInfoUI() {
        if (mNewIdCardInfo != null) {
            idBitmap = BitmapFactory.decodeFile(mNewIdCardInfo.getIdPhoto());
            mIdCardInfo = null;
            retP = FaceSDKManager.getInstance().personDetect(idBitmap, firstFeature, FaceActivity.this);
            Timber.e(retP + "size");
            if (128 == retP) {
                if ("true".equals(isCode)) {
                    isCode = "false";
                    if (deviceInfoEntity != null)
                        try {
                            mPresenter.askRadnumber(mNewIdCardInfo.getIdName(), mNewIdCardInfo.getIdNum(), deviceInfoEntity.snSerializable,mNewIdCardInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                }
            } else {
                Timber.e("无证测试");
            }
            mNewIdCardInfo = null;
        }
    }

    @Override
    public void setisCode(String isCode) {
        // Restoring "true" lets the next valid card send an upload request again.
        this.isCode=isCode;
    }
}
