/*
 * Shows a front-camera preview, detects faces in each frame, draws a ring over the first tracked
 * face and keeps a cropped bitmap of it. In the background, a loop on a thread pool polls a card
 * reader every 500 ms. It extracts features from the card photo and from the latest face crop,
 * compares them, and asks the injected presenter to upload the result. Camera callbacks on the UI
 * thread and the reader loop share the string flags isNext, isFace, isCode and isQrCode, plus
 * mCropBitmap, the two feature buffers and retP. initData builds the reader and pool, onStart
 * starts the loop once, onResume and onPause start and stop the preview, and onDestroy ends the
 * loop.
 */
package com.rennotec.lyz.virus.mvp.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.TextureView;

import butterknife.BindView;

import com.baidu.idl.main.facesdk.FaceInfo;
import com.baidu.idl.main.facesdk.model.BDFaceImageInstance;
import com.baidu.idl.main.facesdk.model.BDFaceSDKCommon;
import com.byid.android.IDCard;
import com.jess.arms.base.BaseActivity;
import com.jess.arms.di.component.AppComponent;
import com.jess.arms.utils.ArmsUtils;
import com.jess.arms.utils.Preconditions;
import com.orhanobut.hawk.Hawk;
import com.rennotec.lyz.virus.R;
import com.rennotec.lyz.virus.app.AppLifecyclesImpl;
import com.rennotec.lyz.virus.app.utils.BitmapUtils;
import com.rennotec.lyz.virus.app.utils.FaceOnDrawTexturViewUtilId;
import com.rennotec.lyz.virus.app.utils.ReadUtil;
import com.rennotec.lyz.virus.callback.CameraDataCallback;
import com.rennotec.lyz.virus.callback.FaceDetectCallBack;
import com.rennotec.lyz.virus.callback.FaceFeatureCallBack;
import com.rennotec.lyz.virus.cameraid.AutoTexturePreviewViewId;
import com.rennotec.lyz.virus.cameraid.CameraPreviewManagerId;
import com.rennotec.lyz.virus.di.component.DaggerFaceIdComponent;
import com.rennotec.lyz.virus.manager.FaceSDKManager;
import com.rennotec.lyz.virus.mvp.contract.FaceIdContract;
import com.rennotec.lyz.virus.mvp.model.LivenessModel;
import com.rennotec.lyz.virus.mvp.model.SingleBaseConfig;
import com.rennotec.lyz.virus.mvp.model.entity.DeviceInfoEntity;
import com.rennotec.lyz.virus.mvp.presenter.FaceIdPresenter;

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

/**
 * View side of FaceIdContract: the injected mPresenter receives upload requests and pushes state
 * back through the setisNext, setisCode and setisQrCode methods at the end of the class.
 */
public class FaceIdActivity extends BaseActivity<FaceIdPresenter> implements FaceIdContract.View  {


    private Context mContext;
    @BindView(R.id.texture_view_draw)
    TextureView mDrawDetectFaceView;
    /**
     * 单目RGB+NIR视频流
     */
    @BindView(R.id.auto_rgb_preview_view)
    AutoTexturePreviewViewId mPreviewView;
    /**
     * Preview size is read from the config once, when the activity is constructed; onDetectCheck
     * later receives the frame's height before its width.
     */
    private final int mWidth = SingleBaseConfig.getBaseConfig().getRgbAndNirWidth();
    // 高
    private final int mHeight = SingleBaseConfig.getBaseConfig().getRgbAndNirHeight();
    private int mLiveType;
    private Paint paint;
    private Paint paintBg;
    private RectF rectF;
    private RectF rectFS;
    private MyHandler mHandler;
    private final int PICK_PHOTO_FIRST = 100;
    /**
     * Latest face crop, written on the UI thread and read and cleared by the reader loop in match;
     * volatile so the loop sees each new crop.
     */
    private volatile Bitmap mCropBitmap;
    private final int PICK_VIDEO_FIRST = 101;
    /**
     * firstFeature holds features from the ID card photo and secondFeature those from the live
     * crop; both buffers are reused, so they keep the previous round's values until overwritten.
     */
    private byte[] firstFeature = new byte[512];
    private byte[] secondFeature = new byte[512];
    private ReadUtil mReadUtil;
    private long endCompareTime;
    /**
     * showFrame compares this with the ID threshold to choose the ring colour; it starts at 0.
     */
    float score = 0;
    private float mRgbLiveScore;
    boolean isDevelopment = false;
    private IDCard mIdCardInfo;
    private IDCard mNewIdCardInfo;
    /**
     * Becomes "true" once a crop exists while isNext is "true"; match sets it back to "false".
     */
    private volatile String isFace = "false";
    private float rgbLivenessScore = 0;
    private boolean mCollectSuccess = false;
    /**
     * Gate for the whole pipeline: while it is "false", face callbacks and the reader loop do no
     * work; match sets it, and a failed comparison or setisNext reopens it.
     */
    private volatile String isNext = "true";
    private ExecutorService mExecutorService;
    /**
     * Result of personDetect on the card photo; match compares faces only when it equals 128, then
     * resets it to 0, so each card read is used for one comparison.
     */
    private float retP;
    private String base64_image;//人证对比转码成图片
    private int mReadMode = 0;//0 人证函数接口  1 二维码函数接口
    private volatile boolean mRunFlag = false;//标记循环状态：onStart 启动读卡循环时置 true，onDestroy 置 false
    private String deviceId;
    private int mMode = 0;//0 自动  1 手动
    private Bitmap idBitmap = null;
    private DeviceInfoEntity deviceInfoEntity = new DeviceInfoEntity();
    private String isQrCode = "0";//是否有二维码检测 0 无  1 有
    private String isCode = "true";//解决重复调用问题

    /**
     * Builds the Dagger component from the app component and this view, which injects mPresenter.
     */
    @Override
    public void setupActivityComponent(AppComponent appComponent) {
        DaggerFaceIdComponent
                .builder()
                .appComponent(appComponent)
                .view(this)
                .build()
                .inject(this);
    }

    @Override
    public int initView(Bundle savedInstanceState) {
        return R.layout.activity_face_id;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Hawk.get falls back to null, and the next line dereferences the result, so a
        // DeviceInfoEntity must already be stored under "createInfo".
        deviceInfoEntity = Hawk.get("createInfo",null);
        deviceId = deviceInfoEntity.deviceId;
        // Must run here, before onStart: it creates mReadUtil and mExecutorService, which onStart
        // and onDestroy use.
        initView();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The preview runs only while the activity is resumed; onPause stops it again.
        startCameraPreview();
    }

    @Override
    protected void onPause() {
        CameraPreviewManagerId.getInstance().stopPreview();
        super.onPause();
    }

    private void startCameraPreview() {
        CameraPreviewManagerId.getInstance().setCameraFacing(1);
        CameraPreviewManagerId.getInstance().startPreview(this, mPreviewView,
                mWidth, mHeight, new CameraDataCallback() {
                    @Override
                    public void onGetCameraData(byte[] data, Camera camera, int width, int height) {
                        // Each preview frame goes to the SDK with height and width in swapped
                        // order; results come back through the three callbacks below.
                        FaceSDKManager.getInstance().onDetectCheck(data, null, null,
                                height, width, mLiveType, new FaceDetectCallBack() {
                                    @Override
                                    public void onFaceDetectCallback(LivenessModel livenessModel) {
                                        // Only the first tracked face is used.
                                        FaceInfo faceInfo = livenessModel.getTrackFaceInfo()[0];
                                        float w = faceInfo.width;
                                        float h = faceInfo.height;
                                        Timber.e("w+h:" + w + "====" + h);
                                        // A frame is rejected only when both sides are under 120;
                                        // a 100x130 face still passes.
                                        if (w < 120 && h < 120) {//不在控制范围
                                            return;
                                        }
                                        // While a comparison or upload is pending, new frames must
                                        // not replace the crop.
                                        if ("false".equals(isNext)) {
                                            return;
                                        }
                                        // In QR mode, a presenter qrCode of "11" (set by a failed
                                        // match) makes every frame skip cropping.
                                        if (isQrCode.equals("1") && "11".equals(mPresenter.qrCode)) {
                                            return;
                                        }
                                        checkCloseDebugResult(livenessModel);
                                    }

                                    @Override
                                    public void onFaceDetectDrawCallback(LivenessModel livenessModel) {
                                        FaceInfo faceInfo = livenessModel.getTrackFaceInfo()[0];
                                        float w = faceInfo.width;
                                        float h = faceInfo.height;
                                        Timber.e("w+h:" + w + "====" + h);
                                        // Small faces clear the overlay instead of drawing a ring.
                                        if (w < 120 && h < 120) {//不在控制范围
                                            showFrame(null);
                                        } else {
                                            showFrame(livenessModel);
                                        }
                                    }

                                    @Override
                                    public void onTip(int code, String msg) {
                                    }
                                });

                    }
                });

    }


    /**
     * Turns the SDK image into a bitmap on the UI thread. The inner runOnUiThread runs at once,
     * because Activity.runOnUiThread executes immediately when already on the UI thread.
     */
    private void checkCloseDebugResult(LivenessModel livenessModel) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (livenessModel == null) {
                    Timber.e("model----0");

                } else {
                    //提取一张图片进行特征提取
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 获取BDFaceImageInstance
                            BDFaceImageInstance bdFaceImageInstance =
                                    livenessModel.getBdFaceImageInstance();

                            // With no image instance, mCropBitmap keeps the previous crop, and the
                            // check below can still raise isFace from it.
                            if (bdFaceImageInstance != null) {
                                //抠取人脸区域
                                Timber.e("mCropBitmap-------------");
                                mCropBitmap = BitmapUtils.getInstanceBmp(bdFaceImageInstance);


                            }
                            Timber.e("mCropBitmap");
                            if (mCropBitmap != null) {
                                // isFace is raised only while isNext is "true", so a crop arriving
                                // during a pending match does not re-arm the loop.
                                if ("true".equals(isNext)) {
                                    isFace = "true";
                                }
                            }

                        }
                    });

                }
            }
        });
    }

    /**
     * Picks the feature type from getActiveModel: 1 uses the live-photo type and 2 the ID-photo
     * type; any other value does nothing. Each result is handed to displayCompareResult on the UI
     * thread.
     */
    private void getFeatures(final LivenessModel livenessModel) {
        if (livenessModel == null) {
            return;
        }
        int type = SingleBaseConfig.getBaseConfig().getActiveModel();
        if (type == 1) {
            FaceSDKManager.getInstance().onFeatureCheck(livenessModel.getBdFaceImageInstance(),
                    livenessModel.getLandmarks(), BDFaceSDKCommon.FeatureType.BDFACE_FEATURE_TYPE_LIVE_PHOTO,
                    new FaceFeatureCallBack() {
                        @Override
                        public void onFaceFeatureCallBack(final float ret, final byte[] feature, final long searchTime) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only the type 1 path drops results once mCollectSuccess is
                                    // true.
                                    if (mCollectSuccess) {
                                        return;
                                    }
                                    displayCompareResult(ret, feature, livenessModel);
                                    Log.e(TAG, String.valueOf(feature.length));
                                }
                            });
                        }
                    });
        } else if (type == 2) {
            FaceSDKManager.getInstance().onFeatureCheck(livenessModel.getBdFaceImageInstance(),
                    livenessModel.getLandmarks(), BDFaceSDKCommon.FeatureType.BDFACE_FEATURE_TYPE_ID_PHOTO,
                    new FaceFeatureCallBack() {
                        @Override
                        public void onFaceFeatureCallBack(final float ret, final byte[] feature, final long searchTime) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    displayCompareResult(ret, feature, livenessModel);
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Only a result of 128 goes on. The face is cut from the crop instance by its landmarks,
     * turned into mCropBitmap, and both native instances are released.
     */
    private void displayCompareResult(float ret, byte[] feature, LivenessModel livenessModel) {
        if (livenessModel == null) {
            return;
        }
        if (ret == 128) {
            BDFaceImageInstance bdFaceImageInstanceCrop =
                    livenessModel.getBdFaceImageInstanceCrop();

            AtomicInteger cropScore = new AtomicInteger();

            BDFaceImageInstance cropInstance = FaceSDKManager.getInstance().getFaceCrop().cropFaceByLandmark(
                    bdFaceImageInstanceCrop, livenessModel.getLandmarks(), 2.0f, false, cropScore);


            // Even when cropping fails, the source crop instance is still released before
            // returning.
            if (cropInstance == null) {
                Timber.e("cropInstance");
                destroyImageInstance(livenessModel.getBdFaceImageInstanceCrop());
                return;
            }
            //获取抠取后的抠图
            Timber.e("mCropBitmap");
            mCropBitmap = BitmapUtils.getInstanceBmp(cropInstance);




            if (mCropBitmap != null) {
                if ("true".equals(isNext)) {
                    isFace = "true";
                }
            }
            // 销毁
            cropInstance.destory();

            destroyImageInstance(livenessModel.getBdFaceImageInstanceCrop());
        }
    }

    /**
     * Runs on the reader loop thread with the live-face features first and the card features
     * second. It closes both gates before doing anything else.
     */
    private void match(byte[] feature1, byte[] feature2) {
        isNext = "false";
        isFace = "false";//恢复默认状态
        //基础转码
        base64_image = bitmapToBase64(mCropBitmap);
        mCropBitmap = null;



        // Reset to 0 at once, so a later face with no new card read falls into the no-card branch.
        if (128 == retP) {
            retP = 0;
            float ret = FaceSDKManager.getInstance().getFaceFeature().featureCompare(BDFaceSDKCommon.FeatureType.BDFACE_FEATURE_TYPE_ID_PHOTO,
                    feature1, feature2, true);

            //进行上传并且返回
            if (ret > 90) {
               mPresenter.upPersonInfo();

                Timber.e("成功");
            } else {
                // Failure reopens both gates and sets the presenter's qrCode to "11", which the
                // detect callback checks when isQrCode is "1".
                isNext = "true";
                isCode = "true";
                mPresenter.qrCode = "11";
                Timber.e("失敗");
            }

        } else {//无证检测
            //进行上传
            if ("0".equals(isQrCode)) {
                mPresenter.upPersonInfo();
                Timber.e("无证检测");
            } else {//上传二维码+无证检测
                mPresenter.isQrCode = "1";
                mPresenter.upPersonInfo();
            }

        }

    }
   //声明读卡循环线程
    private Thread mThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (mRunFlag) {
                if ("true".equals(isNext)) {//可进行下一步验证
                    try {
                        // Sets the 500 ms pace between card polls.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (mReadMode == 0) {//证件
                        Log.i(TAG, "循环进行中");

                        // If the port is not valid, this pass only logs and the loop tries again
                        // next time.
                        if (mReadUtil.isPort()) {
                            Log.i(TAG, "port 连接有效");
                            //获取身份证信息
                            mIdCardInfo = mReadUtil.readCard();

                            Timber.e(isFace+"-------"+isNext);
                            // mCropBitmap is checked here because match clears it after each
                            // comparison.
                            if ("true".equals(isFace) && "true".equals(isNext) && mCropBitmap != null) {//开始对比

                                Timber.e("-----------------------------------------------------");
                                // Writes the live crop's features into secondFeature.
                                float retF = FaceSDKManager.getInstance().personDetect(mCropBitmap, secondFeature,FaceIdActivity.this);
                                Timber.e("b" + retF);
                                // 人脸特征提取失败时不比对：secondFeature 里还是上一张人脸的特征
                                if (retF == 128) {
                                    // These four bytes go out on the app-wide serial port just
                                    // before match runs, whatever its result.
                                    byte[] bytes = hexStr2bytes("A55501FB");
                                    AppLifecyclesImpl.serialPortUtils.sendDataHex(bytes);

                                    //与身份证库对比
                                    match(secondFeature, firstFeature);
                                }
                            }

                            // In automatic mode, each pass asks the reader to start the next read;
                            // in manual mode it does not.
                            if (mMode == 0) {
                                // socket 主动读卡
                                mReadUtil.startProtocol();
                            }

                            if (mIdCardInfo != null) {
                                Timber.e(mIdCardInfo.getIdNum());
                                // mIdCardInfo is cleared below, so the same read is not processed
                                // twice.
                                mNewIdCardInfo = mIdCardInfo;
                                if (mNewIdCardInfo != null) {

                                    // BitmapFactory.decodeFile returns null if the photo path
                                    // cannot be decoded.
                                    idBitmap = BitmapFactory.decodeFile(mNewIdCardInfo.getIdPhoto());

                                    mIdCardInfo = null;
                                    // Overwrites firstFeature with the card photo's features; retP
                                    // is kept for the next call to match.
                                    retP = FaceSDKManager.getInstance().personDetect(idBitmap, firstFeature,FaceIdActivity.this);
                                    Timber.e(retP + "size");

                                    if (retP == 128) {
                                        // isCode lets upOps run once per card until a failed match
                                        // or setisCode sets it back to "true".
                                        if ("true".equals(isCode)) {
                                            Timber.e("isCode-------------" + isCode);
                                            isCode = "false";
                                            if (deviceInfoEntity != null) {
                                                // Any exception from upOps is only logged, so the
                                                // loop keeps running.
                                                try {
                                                    mPresenter.upOps(mNewIdCardInfo.getIdName(), mNewIdCardInfo.getIdNum(),
                                                            deviceInfoEntity.snSerializable, mNewIdCardInfo);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    } else {//无证测试
                                        Timber.e("无证测试");
                                    }

                                    mNewIdCardInfo = null;

                                }
                            }
                        } else {
                            Log.i(TAG, "连接无效为空");
                        }
                    } else if (mReadMode == 1) {//二维码读取

                        // In QR mode, a non-empty uid is posted to mHandler with what = 3 and the
                        // uid as obj.
                        String uid = mReadUtil.idUid();
                        if (!TextUtils.isEmpty(uid)) {
                            Message message = mHandler.obtainMessage();
                            message.what = 3;
                            message.obj = uid;
                            mHandler.sendMessage(message);
                        }
                    }
                }

            }
            // 循环结束（onDestroy）后由本线程关闭读卡串口，不与读卡并发
            mReadUtil.closePort();
        }
    });


    @Override
    protected void onStart() {
        super.onStart();
        try {

            // 读卡循环只启动一次，一直运行到 onDestroy
            if (mReadUtil != null && !mRunFlag) {
                // The port is opened here only in automatic mode.
                if (mMode == 0) {
                    mReadUtil.openPort();
                }
                mRunFlag = true;
                // mThread is used only as a Runnable here: the pool runs its run method and the
                // Thread object itself is not started.
                mExecutorService.execute(mThread);

            }
        } catch (Exception e) {
            Log.e(TAG, "读卡循环启动失败", e);
        }
    }

    @Override
    protected void onDestroy() {
        // 读卡循环在本轮结束后退出并关闭串口
        mRunFlag = false;
        // shutdown accepts no new tasks but does not interrupt the running loop, so a pending 500
        // ms sleep finishes before the loop sees mRunFlag and exits.
        mExecutorService.shutdown();
        super.onDestroy();
    }

    /**
     * 十六进制字符串转 byte[]
     */
    public static byte[] hexStr2bytes(String hexStr) {
        int byteLen = hexStr.length() / 2; // 每两个字符描述一个字节
        byte[] ret = new byte[byteLen];
        char[] strChar = hexStr.toUpperCase().toCharArray();
        for (int i = 0; i < byteLen; i++) {
            int h = hexChar2byte(strChar[i * 2]);
            int l = hexChar2byte(strChar[i * 2 + 1]);
            ret[i] = (byte) (h << 4 | l);
        }
        return ret;
    }
    /**
     * 作 用：char转为byte
     * 参 数: c char
     */
    private static int hexChar2byte(char c) {
        switch (c) {
            case '0':
                return 0;
            case '1':
                return 1;
            case '2':
                return 2;
            case '3':
                return 3;
            case '4':
                return 4;
            case '5':
                return 5;
            case '6':
                return 6;
            case '7':
                return 7;
            case '8':
                return 8;
            case '9':
                return 9;
            case 'a':
                return 10;
            case 'b':
                return 11;
            case 'c':
                return 12;
            case 'd':
                return 13;
            case 'e':
                return 14;
            case 'f':
                return 15;
            case 'A':
                return 10;
            case 'B':
                return 11;
            case 'C':
                return 12;
            case 'D':
                return 13;
            case 'E':
                return 14;
            case 'F':
                return 15;
            default:
                return -1;
        }
    }
    /**
     * Returns null for a null bitmap. Otherwise it compresses to JPEG at quality 100 and encodes
     * with Base64.DEFAULT, which inserts line breaks into the output.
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

    /**
     * Null-tolerant wrapper around the SDK's destory call.
     */
    private void destroyImageInstance(BDFaceImageInstance instance) {
        if (instance != null) {
            instance.destory();
        }
    }

    /**
     * Created on the UI thread in initView, so its messages are handled there; it holds the
     * activity only through a WeakReference.
     */
    class MyHandler extends Handler {
        WeakReference<Activity> outerClass;

        public MyHandler(Activity activity) {
            outerClass = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // The loop posts the QR uid here as a String in msg.obj.
                case 3: {//二维码

                    break;
                }

            }

        }
    }
    /**
     * Redraws the overlay on the UI thread: it clears the canvas and, when a face is present,
     * draws a wide translucent ring under a thinner solid one.
     */
    private void showFrame(final LivenessModel model) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Canvas canvas = mDrawDetectFaceView.lockCanvas();
                // No canvas is available, so nothing is drawn this time.
                if (canvas == null) {
                    mDrawDetectFaceView.unlockCanvasAndPost(canvas);
                    return;
                }
                if(model == null){
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    mDrawDetectFaceView.unlockCanvasAndPost(canvas);
                    return;
                }

                FaceInfo[] faceInfos = model.getTrackFaceInfo();
                if (faceInfos == null || faceInfos.length == 0) {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    mDrawDetectFaceView.unlockCanvasAndPost(canvas);
                    return;
                }
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                FaceInfo faceInfo = faceInfos[0];
                // Maps the face rectangle from image coordinates into the preview view's
                // coordinates.
                rectF.set(FaceOnDrawTexturViewUtilId.getFaceRectTwo(faceInfo));
                FaceOnDrawTexturViewUtilId.mapFromOriginalRect(rectF,
                        mPreviewView, model.getBdFaceImageInstance());

                // The ring stays white until the score reaches the ID threshold (and, outside type
                // 1, the RGB liveness score too). Once they are met, it turns blue until a crop
                // exists (isFace "true"), then white again.
                if (SingleBaseConfig.getBaseConfig().getType() == 1) {
                    if (score < SingleBaseConfig.getBaseConfig().getIdThreshold()) {
                        paint.setColor(Color.parseColor("#FFFFFF"));
                        paintBg.setColor(Color.parseColor("#FFFFFF"));
                    } else {
                        if (isFace.equals("true")) {
                            paint.setColor(Color.parseColor("#FFFFFF"));
                            paintBg.setColor(Color.parseColor("#FFFFFF"));
                        } else {
                            paint.setColor(Color.parseColor("#00baf2"));
                            paintBg.setColor(Color.parseColor("#00baf2"));
                        }
                    }
                } else {
                    if (score < SingleBaseConfig.getBaseConfig().getIdThreshold() || (rgbLivenessScore < SingleBaseConfig.getBaseConfig().getRgbLiveScore())) {
                        paint.setColor(Color.parseColor("#FFFFFF"));
                        paintBg.setColor(Color.parseColor("#FFFFFF"));
                    } else {
                        if (isFace.equals("true")) {
                            paint.setColor(Color.parseColor("#FFFFFF"));
                            paintBg.setColor(Color.parseColor("#FFFFFF"));
                        } else {
                            paint.setColor(Color.parseColor("#00baf2"));
                            paintBg.setColor(Color.parseColor("#00baf2"));
                        }

                    }
                }


                paint.setStyle(Paint.Style.STROKE);
                paintBg.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(8);
                paint.setAntiAlias(true);

                paintBg.setStrokeWidth(13);
                // setAlpha must follow setColor, because setColor with an opaque colour resets
                // alpha to full; so the order is kept on every frame.
                paintBg.setAlpha(90);
                paintBg.setAntiAlias(true);

                // The radius comes from the face's longer side: a face wider than it is tall uses
                // half of rectF's width.
                if (faceInfo.width > faceInfo.height) {

                    // Without revert, x is mirrored: with a preview width of 800 and centerX of
                    // 200, the ring is drawn at x = 600. The background ring's radius is 8
                    // smaller.
                    if (!SingleBaseConfig.getBaseConfig().getRgbRevert()) {
                        canvas.drawCircle(mPreviewView.getWidth()
                                        - rectF.centerX(),rectF.centerY(),
                                rectF.width() / 2 - 8, paintBg);

                        canvas.drawCircle(mPreviewView.getWidth()-rectF.centerX(),rectF.centerY(),
                                rectF.width() / 2, paint);

                    } else {
                        canvas.drawCircle(rectF.centerX(),rectF.centerY(),
                                rectF.width() / 2 - 8, paintBg);

                        canvas.drawCircle(rectF.centerX(),rectF.centerY(),
                                rectF.width() / 2, paint);
                    }
                } else {


                    if (!SingleBaseConfig.getBaseConfig().getRgbRevert()) {
                        canvas.drawCircle(mPreviewView.getWidth()-rectF.centerX(),rectF.centerY(),
                                rectF.height() / 2 - 8, paintBg);
                        canvas.drawCircle(mPreviewView.getWidth()-rectF.centerX(),rectF.centerY(),
                                rectF.height() / 2, paint);

                    } else {
                        canvas.drawCircle(rectF.centerX(),rectF.centerY(),
                                rectF.height() / 2 - 8, paintBg);

                        canvas.drawCircle(rectF.centerX(),rectF.centerY(),
                                rectF.height() / 2, paint);
                    }
                }
                mDrawDetectFaceView.unlockCanvasAndPost(canvas);
            }
        });
    }

    @Override
    public void showLoading() {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void showMessage(String message) {
        // checkNotNull throws on a null message before the snackbar is shown.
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
     * Sets up drawing objects and thresholds, the UI-thread handler, the card reader in the
     * current mMode, and the pool that runs the reader loop.
     */
    private void initView(){

        paint = new Paint();
        rectF = new RectF();
        paintBg = new Paint();
        // A non-opaque overlay lets the camera preview underneath show through.
        mDrawDetectFaceView.setOpaque(false);
        mDrawDetectFaceView.setKeepScreenOn(true);

        // 识别后的阈值设置
        mLiveType = SingleBaseConfig.getBaseConfig().getType();
        mRgbLiveScore = SingleBaseConfig.getBaseConfig().getRgbLiveScore();
        mHandler = new MyHandler(this);

        mReadUtil = new ReadUtil(this,mMode);
        //创建一个线程池
        ThreadFactory threadFactory = Executors.defaultThreadFactory();
        // Past the 3 core threads, new threads start only once the 1024-slot queue is full. When
        // the queue and all 200 threads are taken, execute throws RejectedExecutionException,
        // which onStart catches and logs.
        mExecutorService = new ThreadPoolExecutor(3,200, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(1024), threadFactory,
                new ThreadPoolExecutor.AbortPolicy());
    }

    @Override
    public String getBaseImage() {
        // Base64 of the crop most recently passed to match; null before the first match or when
        // the crop was null.
        return base64_image;
    }

    @Override
    public String getDevice() {
        return deviceId;
    }

    @Override
    public void setisQrCode(String qr) {
        isQrCode = qr;
    }

    @Override
    public void setisNext(String isN) {
        // "true" re-arms both the detect callback and the reader loop.
        isNext = isN;
    }

    @Override
    public void setisCode(String code) {
        isCode = code;
    }


}
