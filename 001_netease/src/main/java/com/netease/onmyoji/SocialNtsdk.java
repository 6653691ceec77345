/*
 * Shares text, links and images from the game to social apps through the SDK's share manager and
 * passes each share's outcome back to native code. Call initialize once before sharing: it
 * registers this object as the SDK's share listener and records which apps are installed, and
 * hasShareApp reads those records. shareToFriend checks the app, maps it to a channel number,
 * fills a ShareInfo, downscales local images and starts the share. The SDK later calls
 * onShareFinished, which turns the result into native status codes.
 */
package com.netease.onmyoji;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.netease.neox.NativeInterface;
import com.netease.ntunisdk.base.OnShareListener;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;

import java.io.File;

public class SocialNtsdk implements OnShareListener {
    private static final String TAG = "sdk share";
    /**
     * Pixel limits for the longest side: 1280 for the shared image, 150 for image thumbnails and
     * 96 for link thumbnails.
     */
    private static final int THUMB_SIZE = 150;
    private static final int MAX_SHARE_SIZE = 1280;
    private static final int LINK_THUMB_SIZE = 96;

    /**
     * App type codes passed in by the caller. Types 8 and 9 have no channel in getShareType, and
     * hasShareApp returns false for them, so sharing to them does nothing.
     */
    public static final int SOCIAL_YIXIN    = 1;  //易信
    public static final int SOCIAL_SINA_WEIBO       = 2; //新浪微博
    public static final int SOCIAL_WEIXIN   = 3;  //微信
    public static final int SOCIAL_FACEBOOK = 4; //facebook
    public static final int SOCIAL_TWITTER  = 5; //twitter
    public static final int SOCIAL_LINE = 6; //line
    public static final int SOCIAL_WEIBO_ATTENTION = 7;

    public static final int SOCIAL_GARENAFACEBOOK = 8; //facebook
    public static final int SOCIAL_GARENA = 9;
    public static final int SOCIAL_DASHEN = 10;

    public static final int SOCIAL_QUERY_FRIEND_LIST = 100;
    public static final int SOCIAL_QUERY_FRIEND_LIST_IN_GAME = 101;

    /**
     * With this value neither "TH_NA" nor "VN_NA" matches in shareToFriend, so a share needs a
     * positive channel number.
     */
    private String m_package_type = "EN_NA";



    /**
     * Makes initialize run only once, so the listener is registered once and apps are probed once.
     */
    private boolean m_is_init = false;

    /**
     * Install flags set by initialize; all are false before it runs, so hasShareApp reports no
     * app.
     */
    private boolean m_has_yixin  = false;
    private boolean m_has_weibo  = false;
    private boolean m_has_weixin = false;
    private boolean m_has_facebook = false;
    private boolean m_has_twitter = false;
    private boolean m_has_line = false;

    private Activity m_context;

    public SocialNtsdk(Activity context)
    {
        m_context = context;
    }

    public void initialize(){
        if (!m_is_init) {
            // Registers this object, so the SDK's share results arrive in onShareFinished.
            SdkMgr.getInst().setShareListener(this, 1);

            m_has_yixin   = appInstalledOrNot("im.yixin");
            m_has_weixin  = appInstalledOrNot("com.tencent.mm");
            m_has_weibo   = appInstalledOrNot("com.sina.weibo");
            m_has_facebook = appInstalledOrNot("com.facebook.katana")
                    || appInstalledOrNot("com.facebook.lite");
            m_has_twitter =
                    appInstalledOrNot("com.twitter.android");
            m_has_line    =
                    appInstalledOrNot("jp.naver.line.android");

            m_is_init = true;
        }
    }



    /**
     * Returns true only when the package manager finds the package; any exception, not just
     * NameNotFoundException, gives false.
     */
    private boolean appInstalledOrNot(String packagename){
        PackageManager pckManager = m_context.getPackageManager();
        boolean app_installed;
        try{
            pckManager.getPackageInfo(packagename, PackageManager.GET_SIGNATURES);
            app_installed = true;
        }
        catch(PackageManager.NameNotFoundException e){
            app_installed = false;
        }
        catch(Exception e){
            app_installed = false;
        }

        return app_installed;
    }

    // maps a social app type to the share channel id of the SDK
    private int getShareType(int app_type, boolean is_hor_share) {
        // Returns 0 for any type not listed here, such as the Garena types, and shareToFriend then
        // skips the share. Example: SOCIAL_WEIXIN with is_hor_share true gives 102, and with false
        // gives 101.
        if (app_type == SOCIAL_YIXIN) {
            return is_hor_share ? 104 : 103;
        } else if (app_type == SOCIAL_SINA_WEIBO) {
            return 100;
        } else if (app_type == SOCIAL_WEIXIN) {
            return is_hor_share ? 102 : 101;
        } else if (app_type == SOCIAL_FACEBOOK){
            return 108;
        } else if (app_type == SOCIAL_TWITTER){
            return 111;
        } else if (app_type == SOCIAL_LINE){
            return 114;
        } else if (app_type == SOCIAL_WEIBO_ATTENTION){
            return 117;
        } else if (app_type == SOCIAL_DASHEN) {
            return is_hor_share ? 124 : 125;
        } else {
            return 0;
        }
    }

    public boolean hasShareApp(int app_type) {
        // Asks the SDK about "GodLike" and logs it on every call, whatever the app type.
        Log.d("ntshare", "GodLike:"+SdkMgr.getInst().ntHasPlatform("GodLike"));
        if (app_type == SOCIAL_YIXIN) {
            return m_has_yixin;
        }
        else if (app_type == SOCIAL_FACEBOOK)
        {
            return m_has_facebook;
        }
        else if (app_type == SOCIAL_TWITTER)
        {
            return m_has_twitter;
        }
        else if (app_type == SOCIAL_LINE)
        {
            return m_has_line;
        }
        else if (app_type == SOCIAL_WEIXIN)
        {
            return m_has_weixin;
        }
        else if (app_type == SOCIAL_SINA_WEIBO || app_type == SOCIAL_WEIBO_ATTENTION)
        {
            // Sina Weibo and the Weibo attention type both depend on the same Weibo install flag.
            return m_has_weibo;
        } else if (app_type == SOCIAL_DASHEN){
            // Dashen asks the SDK on each call instead of using a flag cached by initialize.
            return SdkMgr.getInst().ntHasPlatform("GodLike");
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns true once the share request is sent, not when it succeeds; the outcome comes later
     * through onShareFinished.
     */
    public boolean shareToFriend(int app_type, String title, String message, String filepath, boolean is_hor_share, String link){
        boolean retval = false;
        if(hasShareApp(app_type)) {
            ShareInfo shareInfo = new ShareInfo();

            int share_type = getShareType(app_type, is_hor_share);

            // TH donot need share type
            if (m_package_type.equals("TH_NA")|| m_package_type.equals("VN_NA") || share_type > 0) {
                shareInfo.setShareChannel(share_type);
                shareInfo.setTitle(title);

                if (app_type == SOCIAL_DASHEN) {
                    // Text-only stays only when both link and filepath are null; the branches
                    // below replace it.
                    shareInfo.setType("TYPE_TEXT_ONLY");
                }

                shareInfo.setText(message);
                // A link wins over filepath, so an image path is ignored when a link is given.
                if (link != null){
                    if ( app_type == SOCIAL_DASHEN ){
                        shareInfo.setType("TYPE_LINK");
                        shareInfo.setDesc(message);
                    }

                    shareInfo.setLink(link);
                    shareInfo.setType("TYPE_LINK");
                    File externarFilesDir = m_context.getExternalFilesDir("netease");
                    // The link thumbnail always comes from img_thumbnail.png in the app's
                    // "netease" external files folder, not from filepath.
                    File first_file = new File(externarFilesDir, "img_thumbnail.png");
                    shareInfo.setShareThumb(getThumbBitmap(first_file.getPath(), LINK_THUMB_SIZE));
                }
                else if (filepath != null)
                {
                    shareInfo.setType("TYPE_IMAGE");
                    if (app_type == SOCIAL_DASHEN) {
                        shareInfo.setType("TYPE_IMAGE");

                        // DASHEN necessary image only
                        shareInfo.setImage(filepath);

                    }else {
                        // Remote http/ftp paths go to the SDK as they are; local files are also
                        // decoded into a share bitmap and a thumbnail.
                        if (filepath.startsWith("http") || filepath.startsWith("ftp")) {
                            shareInfo.setImage(filepath);
                        } else {
                            shareInfo.setShareBitmap(getThumbBitmap(filepath, MAX_SHARE_SIZE));
                            shareInfo.setShareThumb(getThumbBitmap(filepath, THUMB_SIZE));
                            shareInfo.setImage(filepath);
                        }
                    }

                    if ( app_type== SOCIAL_FACEBOOK ){
                        // For Facebook, is_hor_share also decides whether the share dialog is
                        // shown.
                        shareInfo.setShowShareDialog(is_hor_share);
                    }

                    if (app_type == SOCIAL_WEIBO_ATTENTION){
                        // For the Weibo attention type, the title is used as the target user. This
                        // only happens on the image path.
                        shareInfo.setToUser(title);
                        shareInfo.setShowShareDialog(is_hor_share);
                    }
                }

                SdkMgr.getInst().ntShare(shareInfo);

                retval = true;
            }

        }

        return retval;
    }

    public void updateApi(int app_type, String appid) {

    }

    /**
     * Scales down so the longest side is at most 1280 while keeping the aspect ratio, and recycles
     * the input, so the caller must use only the returned bitmap. Example: 2560x1440 gives r=0.5
     * and a 1280x720 result.
     */
    private Bitmap checkShareBitmap(Bitmap org_bmp){
        if ( org_bmp != null ){
            int h = org_bmp.getHeight();
            int w = org_bmp.getWidth();

            float m = Math.max(w, h);
            float r = (float)MAX_SHARE_SIZE/m;

            if (r < 1.0f) {
                int ch = (int)(h*r);
                int cw = (int)(w*r);

                Bitmap tmp = Bitmap.createScaledBitmap(org_bmp, cw, ch, false);
                org_bmp.recycle();
                org_bmp = tmp;
            }
        }

        return org_bmp;
    }

    /**
     * Scales down to a longest side of 150 with filtering, but keeps the input bitmap. Example:
     * 600x300 gives r=0.25 and 150x75.
     */
    private Bitmap getThumbBitmap(Bitmap org_bmp){
        if ( org_bmp != null ) {
            int h = org_bmp.getHeight();
            int w = org_bmp.getWidth();

            float m = Math.max(w, h);
            float r = (float) THUMB_SIZE / m;

            if (r < 1.0f) {
                int ch = (int) (h * r);
                int cw = (int) (w * r);

                org_bmp = Bitmap.createScaledBitmap(org_bmp, cw, ch, true);
            }
        }

        return org_bmp;
    }

    private Bitmap getThumbBitmap(String filepath, int length) {
        if ( filepath == null )
            return null;

        Bitmap retval = null;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // The first pass reads only the image size and allocates no pixels.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filepath, opt);

        int h = opt.outHeight;
        int w = opt.outWidth;
        Log.d(TAG, w+","+h);
        // If the size is unknown, it assumes 2560x1440 so a sample size is still chosen.
        if (w == 0 || h == 0){
            w = 2560;
            h = 1440;
        }

        float m = Math.max(w, h);
        float r = m/length;
        Log.d(TAG, "r="+r);

        if (r > 1.0f){
            // BitmapFactory rounds the sample size down to a power of two, so the result can go
            // over length. Example: 2560 wide with length 150 gives r≈17.07 and a sample of 18,
            // used as 16, which makes a 160x90 bitmap.
            int sampleSize = (int)Math.ceil(r);
            opt = new BitmapFactory.Options();
            opt.inSampleSize = sampleSize;
            opt.inJustDecodeBounds = false;
            retval = BitmapFactory.decodeFile(filepath, opt);
            Log.d(TAG, "retval:"+opt.outWidth+","+opt.outHeight);
        }else{
            // Small images are decoded at full size; an unreadable file gives null here.
            retval = BitmapFactory.decodeFile(filepath);
        }
        Log.d(TAG, "retval:"+retval);

        return retval;
    }

    @Override
    public void onShareFinished(boolean result){
        int networkCode = 0;
        // Success is reported as status 0 and failure as 2; the network code is always 0 and the
        // message is empty.
        int statusCode = result? 0:2;
        NativeInterface.NativeOnShareEnd(networkCode, statusCode, "");
    }
}
