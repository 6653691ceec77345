/*
 * Static device helpers: screen size and rotation read from the default display, a runtime
 * permission check, and a one-time attempt to load the native AREngine library that reports
 * failure as false instead of throwing.
 */
package com.netease.insightar.commonbase.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DeviceUtil {

    private static final String TAG = "DeviceUtil";

    public static int getScreenHeight(Context context){
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a WindowManager the metrics are never filled, so the returned height is the
        // default held by a freshly created DisplayMetrics.
        if (w != null) {
            w.getDefaultDisplay().getMetrics(dm);
        }
        return dm.heightPixels;
    }

    public static int getScreenWidth(Context context){
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (w != null) {
            w.getDefaultDisplay().getMetrics(dm);
        }
        return dm.widthPixels;
    }

    public static boolean isPermissionGranted(Context context,String permision){
        return ContextCompat.checkSelfPermission(context, permision) == PackageManager.PERMISSION_GRANTED;
    }

    public static int getScreenOrientation(Context context){
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if(w!=null){
            // Returns a Surface.ROTATION_* constant from 0 to 3; 0 is also the fallback when no
            // WindowManager exists, so that case looks the same as the natural orientation.
            return w.getDefaultDisplay().getRotation();
        }
        return 0;
    }

    public static  boolean LoadSharedLibrary() {
        boolean libLoaded = false;
        try {
            System.loadLibrary("AREngine");
            libLoaded = true;
        } catch (Exception | UnsatisfiedLinkError e) {
            libLoaded = false;
        }
        return libLoaded;
    }

}
