/*
 * A single shared instance runs face alignment only after checking a stored expiry value, and
 * delegates the work to a FaceAlignmentor built from two files in the app's files directory. init
 * stores the Context and starts a background config copy when the "is_write_completed" flag is
 * unset. It then runs an InitTask with the app key. initDetector creates the native object from
 * the copied files, and isReady reports the same flag. The Context stored by init is read by
 * detectAln, initDetector and isReady, so init has to run before them.
 */
package com.netease.facealndetector;

import android.content.Context;
import android.util.Log;

import com.netease.facealignmentandroid.FaceAlignmentor;

import java.io.File;

public class FaceAlnDetector {
    private static final FaceAlnDetector instance = new FaceAlnDetector();
    Context context;
    private FaceAlignmentor alignmentor;

    private FaceAlnDetector(){
    }

    private void startConfigCopy(final Context context){
        new Thread(new ConfigCopier(this, context)).start();
    }

    public static FaceAlnDetector getDetector(){
        return instance;
    }

    public String detectAln(byte[] image, int width, int height, int format) {
        String result = null;
        // The stored expire_time picks the case. A value of 0 skips the check. A value of -1,
        // which is also the default when the key is absent, returns null, and so does -2. Any
        // other value is treated as an epoch-millisecond deadline: with a value of 1000, detection
        // is refused once currentTimeMillis reaches 1000.
        long expiretime = PreferenceStore.getInstance(context).getLong("expire_time", -1L);
        if (expiretime == 0L) {
            // 0: no expiry check
        } else if (expiretime == -1L) {
            Log.e(FaceAlnDetector.class.getSimpleName(), "key本地校验失败");
            return result;
        } else if (expiretime == -2L) {
            Log.e(FaceAlnDetector.class.getSimpleName(), "key网络校验失败");
            return result;
        } else if (System.currentTimeMillis() >= expiretime) {
            Log.e(FaceAlnDetector.class.getSimpleName(), "app key已过期");
            return result;
        }
        if (alignmentor != null) {
            result = alignmentor.detectAln(image,width,height,format);
        }
        return result;
    }

    public void init(Context context, String appKey){
        this.context = context;
        boolean isWriteCompleted = PreferenceStore.getInstance(this.context).getBoolean("is_write_completed", false);
        if (!isWriteCompleted){
            startConfigCopy(context);
        }

        InitTask initTask = new InitTask(context) ;
        initTask.execute(appKey);
    }

    public void initDetector(int minFaceSize){
        // A size of zero or less falls back to 180, so -5 becomes 180. Any existing native object
        // is destroyed first, so calling this again does not leave the previous handle allocated.
        minFaceSize = minFaceSize > 0 ? minFaceSize : 180;
        if (alignmentor != null) {
            alignmentor.destroy();
        }
        alignmentor = new FaceAlignmentor(context.getFilesDir()+ File.separator +"face_aln_detector_config.xml", context.getFilesDir()+ File.separator +"face_aln_detector_config.model",minFaceSize);
    }

    //if config copy complete return true
    public boolean isReady(){
        return PreferenceStore.getInstance(this.context).getBoolean("is_write_completed", false);
    }

    public void release(){
        if(alignmentor == null){
            Log.e(FaceAlnDetector.class.getSimpleName(), "null detector, init first!");
            return;
        }
        alignmentor.destroy();
        alignmentor = null;
    }

    public void setMaxFaceNum(int num){
        if(alignmentor == null){
            Log.e(FaceAlnDetector.class.getSimpleName(), "null detector, init first!");
            return;
        }
        if (num <= 0){
            Log.e(FaceAlnDetector.class.getSimpleName(), "设置最大人脸数必须大于0");
            return;
        }
        alignmentor.setFaceNum(num);
    }

    public void setMinFaceSize(int size){
        if(alignmentor == null){
            Log.e(FaceAlnDetector.class.getSimpleName(), "null detector, init first!");
            return;
        }
        alignmentor.setFaceSize(size);
    }


}
