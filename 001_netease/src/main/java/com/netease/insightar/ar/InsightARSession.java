/*
 * Wraps the AREngine native library: the class initializer loads it, each instance sets up native
 * state when constructed, and most public calls forward straight to native methods. The expected
 * order is iarRegister with keys, then iarInit, then per-frame calls such as iarUpdateOnGLThread,
 * then iarStop. iarInit adds the listener and repeats native setup and registration if they are
 * missing. iarStop clears the listeners and releases native state, and its flag reset forces setup
 * again if the session is reused. The protected onAR methods fan engine events out to the listener
 * list, and the private static checks report device availability as AREnginesAvailability integer
 * values.
 */
package com.netease.insightar.ar;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.netease.insightar.callback.OnInsightARCallback;
import com.netease.insightar.commonbase.utils.DeviceUtil;
import com.netease.insightar.commonbase.utils.InsightLog;
import com.netease.insightar.input.IMUInterface;

import dalvik.system.DexClassLoader;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * AR引擎管理类
 */

public class InsightARSession {
    private static final String TAG = "InsightARSession";

    static {
        // Runs once, when the class is loaded; if the library cannot be loaded, class
        // initialization fails and no session can be created.
        System.loadLibrary("AREngine");
    }

    /**
     * Dispatch goes in registration order. The contains checks in iarInit and
     * registerInsightARListener keep duplicates out, and iarStop empties the list.
     */
    private ArrayList<OnInsightARCallback> listARStatusListeners = new ArrayList<>();

    /**
     * Set after initializeNative succeeds and cleared by iarStop. checkNativeSetupAndDo and
     * iarRegister test it to decide whether native setup must run again.
     */
    private boolean hasNativeInited = false;
    /**
     * Set after iarRegisterNative runs and cleared by iarStop, so iarInit registers again after a
     * stop.
     */
    private boolean hasNativeRegisted = false;
    /**
     * Index 0 holds the API key and index 1 the secret from the last iarRegister. The array
     * outlives iarStop so iarInit can replay them; both entries stay null if iarRegister never
     * ran.
     */
    private String[] keySecret = new String[2];

    public InsightARSession() {
        // Both Exception and Error are caught, so construction never throws; on failure
        // hasNativeInited stays false and later setup calls retry initializeNative.
        try {
            initializeNative();
            hasNativeInited = true;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error error) {
            error.printStackTrace();
        }
    }

    /**
     * Returns the native support code unchanged.
     */
    public static int iarSupport(Context context) {
        return iarSupportNative(context);
    }

    private static native int iarSupportNative(Context context);

    // 是否支持AR模式
    public static int iarCheckAvailability(Context context, int type) {
        return iarCheckAvailabilityNative(context, type);
    }

    private static native int iarCheckAvailabilityNative(Context context, int type);

    // 设置默认摄像头
    public static void setDefaultCameraFacingDirection(boolean facing) {
        setDefalutCameraPositionNative(facing);
    }

    private static native void setDefalutCameraPositionNative(boolean facing);

    /**
     * Initializes native state lazily. Unlike the constructor it catches nothing, so a failure
     * here propagates to the caller.
     */
    protected void checkNativeSetupAndDo() {
        if(!hasNativeInited) {
            initializeNative();
            hasNativeInited = true;
        }
    }

    /**
     * 注册
     * @param apiKey 开发者签名字符串
     * @param secretKey 密钥
     */
    public void iarRegister(String apiKey, String secretKey) {
        // Native state must exist before registration, so it is created here first if the
        // constructor failed or iarStop released it.
        if (!hasNativeInited) {
            initializeNative();
            hasNativeInited = true;
        }
        // The keys are stored before the native call so that iarInit can register them again after
        // iarStop resets the flags.
        keySecret[0] = apiKey;
        keySecret[1] = secretKey;
        iarRegisterNative(apiKey, secretKey);
        hasNativeRegisted = true;
    }

    public void iarInit(Context context, String configPath, OnInsightARCallback listener) {
        // Same as the four-argument form with an empty asset path.
        iarInit(context, configPath, "", listener);
    }

    /**
     * 初始化
     * @param context 上下文
     * @param configPath 配置文件路径
     * @param listener 回调
     */
    public void iarInit(Context context, String configPath, String assetPath,  OnInsightARCallback listener) {
        InsightLog.i(TAG, "-ar- iarInit configPath:" + configPath + ", " + assetPath);
        // Native setup must come first, because registration and init both act on native state.
        checkNativeSetupAndDo();
        // If not registered, this replays the keys from the last iarRegister, passing nulls if
        // iarRegister never ran.
        if(!hasNativeRegisted) {
            iarRegisterNative(keySecret[0], keySecret[1]);
            hasNativeRegisted = true;
        }
        // A null listener is skipped and a listener already in the list is not added twice. The
        // listener is added before the native init call.
        if(listener != null && !listARStatusListeners.contains(listener)){
            listARStatusListeners.add(listener);
        }
        iarInitWithAssetPathNative(context, configPath, assetPath);
    }

    public void iarReload(String configPath) {
        // Same as the two-argument form with an empty asset path.
        iarReload(configPath, "");
    }

    /**
     * Unlike iarInit, this neither checks native setup nor registers keys; it only forwards the
     * paths.
     */
    public void iarReload(String configPath, String assetPath) {
        InsightLog.i(TAG, "-ar- iarReload:" + configPath + ", " + assetPath);
        iarResetWithAssetPathNative(configPath, assetPath);
    }

    private native void iarRegisterNative(String apiKey, String secretKey);

    private native void iarInitWithAssetPathNative(Context context, String configPath, String assetPath);

    private native void iarResetWithAssetPathNative(String configPath, String assetPath);

    public void switchCamera() {
        InsightLog.i(TAG, "-ar- switchCamera");
        iarSwitchCameraNative();
    }

    /**
     * The texture id array is passed to native code as given; no length is checked here.
     */
    public void setBackgroundTexture(int[] textureId) {
        nativeSetBackgroundTexture(textureId);
    }

    public void onSurfaceAttrChanged(int dispId, int width, int height) {
        onSurfaceAttrChangedNative(dispId, width, height);
    }

    public void useRightCoords() {
        useRightCoordsNative();
    }

    /**
     * 使用外部视频纹理
     */
    public void useExteralVideoTexture() {
        useExteralVideoTextureNative();
    }

    /**
     * Forwards to native code with no thread check; the name ties it to the GL thread.
     */
    public void iarUpdateOnGLThread() {
        iarUpdateOnGLThreadNative();
    }

    /**
     * Hands the cloud result straight to native code.
     */
    public void onRecieveCloudResult(InsightARCloudRequestResult result) {
        onRecieveCloudResultNative(result);
    }

    /**
     * 获取背景视频纹理
     */
    public int[] iarGetBackgroundTexture() {
        // Returns whatever array the native side provides.
        return iarGetVideoTextureNative();
    }


    /**
     * 停止AR引擎
     */
    public void iarStop() {
        // Native stop runs first, then the listener list is cleared, then native state is
        // released. The flag reset makes the next iarRegister or iarInit run initializeNative and
        // registration again, using the stored keys.
        InsightLog.i(TAG, "-ar- iarStop");
        iarStopNative();
        if(listARStatusListeners != null){
            listARStatusListeners.clear();
        }
        releaseNative();
        hasNativeInited = false;
        hasNativeRegisted = false;
    }

    /**
     * Each listener gets the code plus the message InsightARError.getErrorMessage gives for it. A
     * listener must not register or unregister from inside a callback, because the for-each loop
     * over the ArrayList would throw ConcurrentModificationException.
     */
    protected void onARError(int errorCode) {
        for (OnInsightARCallback listener: listARStatusListeners) {
            listener.onARError(errorCode, InsightARError.getErrorMessage(errorCode));
        }
    }

    /**
     * Passes the same request object to every listener in turn.
     */
    protected void onARCloudRequesting(InsightARCloudRequest request) {
        for (OnInsightARCallback listener: listARStatusListeners) {
            listener.onArCloudRequesting(request);
        }
    }

    protected void onARRecognized(String guid, int targetType, boolean isRecognized) {
        // TextUtils.isEmpty is true for both null and "", so events without a guid are dropped
        // before any listener is called.
        if(TextUtils.isEmpty(guid)){
            return;
        }
        for (OnInsightARCallback listener: listARStatusListeners) {
            listener.onArRecognized(guid, targetType, isRecognized);
        }
    }


    protected void onARAnchorAdded(InsightARAnchorData arTarget) {
        // Null anchors are dropped; otherwise every listener gets the same instance.
        if(arTarget == null){
            return;
        }
        for (OnInsightARCallback listener: listARStatusListeners) {
            listener.onAnchorAdded(arTarget);
        }
    }

    protected void onARAnchorUpdated(InsightARAnchorData arTarget) {
        // Same null guard as onARAnchorAdded.
        if(arTarget == null){
            return;
        }
        for (OnInsightARCallback listener: listARStatusListeners) {
            listener.onAnchorUpdated(arTarget);
        }
    }

    protected void onARAnchorRemoved(InsightARAnchorData arTarget) {
        // Same null guard as onARAnchorAdded.
        if(arTarget == null){
            return;
        }
        for (OnInsightARCallback listener: listARStatusListeners) {
            listener.onAnchorRemoved(arTarget);
        }

    }

    /**
     * No guard here: the guid and mask rectangle values reach the listeners exactly as given.
     */
    protected void onARMaskUpdated(long guid, int maskPosX, int maskPosY, int maskSizeX, int maskSizeY) {
        for (OnInsightARCallback listener: listARStatusListeners) {
            listener.onArMaskUpdated(guid, maskPosX, maskPosY, maskSizeX, maskSizeY);
        }
    }

    protected void onARUpdate(InsightARResult result) {
        // A null result is skipped. Every listener receives the same instance, so a change made by
        // one listener is seen by the listeners after it.
        if(result == null){
            return;
        }
        for (OnInsightARCallback listener: listARStatusListeners) {
            listener.onTracking(result);
        }
    }

    /**
     * 获取当前AR结果数据
     */
    public InsightARResult getARResult() {
        // Returns the object built by native code; callers that keep it across frames can snapshot
        // it with InsightARResult.copyTo.
        return getARResultNative();
    }

    /**
     * 获取当前AR引擎类型
     */
    public int iarGetCurrentAREngineType(){
        return iarGetCurrentAREngineNative();
    }

    /**
     *获取最新图片帧
     */
    public Image iarGetCurrentVideoImage(){
        return getCurrentVideoImageNative();
    }

    private native Image getCurrentVideoImageNative();

    /**
     * AR锚点命中检测
     */
    public InsightARAnchorData iarGetLastHitTest(float viewX, float viewY) {
        // The view coordinates pass through unchanged and the native side returns the hit anchor.
        return iarGetLastHitTestNative(viewX, viewY);
    }

    /**
     * ar光线参数估计
     * @return
     */
    private native InsightARLightEstimate getLightEstimateNative();

    /**
     * 获取当前AR引擎类型
     * @return 当前引擎类型
     */
    private native int iarGetCurrentAREngineNative();

    private native InsightARAnchorData iarGetLastHitTestNative(float viewX, float viewY);

    private native int[] iarGetVideoTextureNative();

    private native void iarStopNative();

    private native InsightARResult getARResultNative();

    private native void initializeNative();

    private native void nativeSetBackgroundTexture(int[] textureId);

    private native void onSurfaceAttrChangedNative(int dispId, int width, int height);

    private native void useRightCoordsNative();

    private native void useExteralVideoTextureNative();

    private native void iarUpdateOnGLThreadNative();

    private native void onRecieveCloudResultNative(InsightARCloudRequestResult result);

    private static native String getAPKNative();

    private native void releaseNative();

    private native void iarSwitchCameraNative();

    /**
     * Returns the string from getAPKNative unchanged.
     */
    public static String getDecryptKey() {
        return getAPKNative();
    }

    /**
     * Shares the list that iarInit fills. A null listener is ignored and a listener already
     * present is not added again.
     */
    @Deprecated
    public void registerInsightARListener(OnInsightARCallback listener) {
        if(listener == null){
            return;
        }
        if(!listARStatusListeners.contains(listener)) {
            this.listARStatusListeners.add(listener);
        }
    }

    @Deprecated
    public void unregiseterInsightARListener(OnInsightARCallback listener) {
        if(this.listARStatusListeners == null){
            return;
        }
        this.listARStatusListeners.remove(listener);
    }

    /**
     * Returns the native version number unchanged.
     */
    public static int iarGetVersion(){
        return iarGetVersionNative();
    }

    private static native int iarGetVersionNative();

    /**
     * Cache shared by every session. Because the reference is weak, the loader can be collected
     * when nothing else holds it, and the next call then builds a new one.
     */
    private static WeakReference<DexClassLoader> gRefDexClassLoader;

    private static DexClassLoader getDexClassLoader(Context context) {
        // get is called twice because the referent could be cleared between the null check and the
        // return.
        if(gRefDexClassLoader != null && gRefDexClassLoader.get() != null) {
            return gRefDexClassLoader.get();
        }

        // An Intent with only this app's package set lets resolveActivity pick one of the app's
        // activities, whose applicationInfo supplies the APK and native library paths.
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        PackageManager pm= context.getPackageManager();
        ResolveInfo info=pm.resolveActivity(intent, 0);
        // With no matching activity there are no paths to load from; the callers turn the null
        // into Unknown_Error.
        if(info == null){
            InsightLog.i(TAG, "get package name Failed");
            return null;
        }
        String apkPath = info.activityInfo.applicationInfo.sourceDir;
        String optimizedDir = context.getApplicationInfo().dataDir;
        String libsPath = info.activityInfo.applicationInfo.nativeLibraryDir;
        ClassLoader clsLoader = context.getClass().getClassLoader();
        // The loader reads the app's own APK and library directory, with the context's class
        // loader as parent. The checks below then look up classes by name through reflection, so
        // they need no compile-time reference to them.
        DexClassLoader dexClsLoader = new DexClassLoader(apkPath, optimizedDir, libsPath, clsLoader);
        gRefDexClassLoader = new WeakReference<>(dexClsLoader);
        return gRefDexClassLoader.get();
    }

    /**
     * Layout of the returned array: index 0 is the screen orientation, 1 the width and 2 the
     * height, all taken from DeviceUtil.
     */
    private static int[] getDisplayInfo(Context context){
        int[] displayInfo = new int[3];
        displayInfo[0] = DeviceUtil.getScreenOrientation(context);
        displayInfo[1] = DeviceUtil.getScreenWidth(context);
        displayInfo[2] = DeviceUtil.getScreenHeight(context);
        return displayInfo;
    }

    /**
     * Calls ArCoreApk.getInstance().checkAvailability(context) through reflection, then reads the
     * ordinal of the returned enum value, also through reflection.
     */
    private static int checkARCoreAvty(Context context) {
        DexClassLoader classLoader = getDexClassLoader(context);
        if(classLoader == null){
            return AREnginesAvailability.Unknown_Error.getValue();
        }
        try {
            Class<?> arcoreCls = classLoader.loadClass("com.google.ar.core.ArCoreApk");
            Object instance = arcoreCls.getDeclaredMethod("getInstance").invoke(null);
            Method method = arcoreCls.getDeclaredMethod("checkAvailability", Context.class);
            Object arCoreStatus = method.invoke(instance, context);

            Method methodOrdinal = arCoreStatus.getClass().getMethod("ordinal");
            Object ordinalId = methodOrdinal.invoke(arCoreStatus);

            // The object returned by invoke is unboxed to int. Ordinals 1 and 4 both map to
            // AREngine_NotInstalled; for example, ordinal 4 returns
            // AREngine_NotInstalled.getValue(). Any ordinal past 6 falls to the default and
            // returns Unknown_Error.
            int id = (int)ordinalId;
            AREnginesAvailability avty;
            switch (id) {
                case 0:
                    Log.v(TAG,"-ar- checkARCoreAvty:UNKNOWN_ERROR");
                    avty = AREnginesAvailability.Unknown_Error;
                    break;
                case 1:
                    Log.v(TAG,"-ar- checkARCoreAvty:AREngine_NotInstalled(Checking)");
                    avty = AREnginesAvailability.AREngine_NotInstalled;
                    break;
                case 2:
                    Log.v(TAG,"-ar- checkARCoreAvty:Check_Timeout");
                    avty = AREnginesAvailability.Check_Timeout;
                    break;
                case 3:
                    Log.v(TAG,"-ar- checkARCoreAvty:Device_OS_NotSupport");
                    avty = AREnginesAvailability.Device_OS_NotSupport;
                    break;
                case 4:
                    Log.v(TAG,"-ar- checkARCoreAvty:AREngine_NotInstalled");
                    avty = AREnginesAvailability.AREngine_NotInstalled;
                    break;
                case 5:
                    Log.v(TAG,"-ar- checkARCoreAvty:AREngine_Too_Old");
                    avty = AREnginesAvailability.AREngine_Too_Old;
                    break;
                case 6:
                    Log.v(TAG,"-ar- checkARCoreAvty:Available");
                    avty = AREnginesAvailability.Available;
                    break;
                default:
                    Log.v(TAG,"-ar- checkARCoreAvty:Unknown_Error");
                    avty = AREnginesAvailability.Unknown_Error;
                    break;
            }
            return avty.getValue();
        } catch (Exception e) {
            Log.v(TAG,"-ar- checkARCoreAvty Exception:" + e.toString());
            return AREnginesAvailability.JVM_Error.getValue();
        } catch (Error error) {
            Log.v(TAG,"-ar- checkARCoreAvty :Unknown_Error");
            return AREnginesAvailability.Unknown_Error.getValue();
        }
    }

    // 判断是否安装华为AR基础，小于android 8.0
    private static int checkHWARAvty(Context context) {
        // API levels below 26 return Device_OS_NotSupport before any class loading is tried.
        if (Build.VERSION.SDK_INT < 26) {
            return AREnginesAvailability.Device_OS_NotSupport.getValue();
        }
        DexClassLoader classLoader = getDexClassLoader(context);
        if(classLoader == null){
            return AREnginesAvailability.Unknown_Error.getValue();
        }
        try {
            Class<?> hwARCls = classLoader.loadClass("com.huawei.hiar.AREnginesApk");
            Method method = hwARCls.getDeclaredMethod("isAREngineApkReady", Context.class);
            // The static method is invoked with a null receiver and its boxed result is unboxed.
            // True maps to Available and false to AREngine_NotInstalled.
            boolean isARReady = (boolean)method.invoke(null, context);
            Log.v(TAG,"-ar- checkHWARAvty:isAREngineApkReady=" + isARReady);
            AREnginesAvailability avty;
            if (isARReady) {
                Log.v(TAG,"-ar- checkHWARAvty:HWAR_NONE_ENGINES_SUPPORTED");
                avty = AREnginesAvailability.Available;
            } else {
                avty = AREnginesAvailability.AREngine_NotInstalled;
            }
            return avty.getValue();
        } catch (Exception e) {
            Log.v(TAG,"-ar- checkHWARAvty Exception:" + e.toString());
        }  catch (Error error) {
            Log.v(TAG,"-ar- checkHWARAvty Error:" + error.toString());
        }
        return AREnginesAvailability.JVM_Error.getValue();
    }

    /**
     * The do-while(false) lets each failed check break out with avty set, so every break path
     * reaches the single return at the end.
     */
    private static int checkInsightAvty(Context context) {
        AREnginesAvailability avty = AREnginesAvailability.Unknown_Error;
        do {
            int currentApiVersion = Build.VERSION.SDK_INT;
            // Build.VERSION_CODES.M is API level 23; lower levels end as Device_OS_NotSupport.
            if (currentApiVersion < Build.VERSION_CODES.M) {
                //目前只有android 6.0以上版本支持inisghtar
                avty = AREnginesAvailability.Device_OS_NotSupport;
                break;
            }
            // The sensor check already returns an availability code. Anything other than Available
            // is returned directly and skips the remaining checks.
            int resultSensor = IMUInterface.CheckSensorAccessible(context);
            if (resultSensor != AREnginesAvailability.Available.getValue()) {
                return resultSensor;
            }
            // The model string is lowercased and compared in full, so one specific device model is
            // rejected whatever its letter case.
            if (Build.MODEL.toLowerCase().equals("meizu s6")) {
                avty = AREnginesAvailability.Device_Camere_Disable;
                break;
            }

            // Both ABIs are joined with a space; for example "arm64-v8a armeabi-v7a" gives
            // Available, while a device reporting only x86 ABIs gives Device_Arch_NotSupport.
            String strABI = Build.CPU_ABI + " " + Build.CPU_ABI2;
            if (strABI.contains("armeabi-v7a") || strABI.contains("arm64-v8a")) {
                avty = AREnginesAvailability.Available;
            } else {
                InsightLog.e(TAG, "The architecture of this device: " + Build.CPU_ABI + " do not support InsightAR");
                avty = AREnginesAvailability.Device_Arch_NotSupport;
            }
        } while(false);
        return avty.getValue();
    }
}
