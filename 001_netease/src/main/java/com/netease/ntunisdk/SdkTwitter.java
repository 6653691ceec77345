/*
 * Adapts Twitter Kit to the SdkBase channel interface, covering login, logout and sharing, while
 * payment marks every order with status 3 and the reason "no pay function". init reads APP_KEY and
 * APP_SECRET, initializes Twitter, registers a receiver for composer upload broadcasts and builds
 * the login callback, so login and share depend on a successful init. A successful login stores
 * UIN, a SESSION JSON of OAuth echo headers and, if available, UEMAIL before reporting loginDone.
 * Sharing first turns a network image or an in-memory Bitmap into a local file on a background
 * task, then calls share again with that path, which ends in composeTweet launching the composer.
 * The composer's result comes back as a broadcast that becomes shareFinished.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.OAuthSigning;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.internal.CommonUtils;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkTwitter extends SdkBase {
    private static final String TAG = "SdkTwitter";

    private static final String CHANNEL = "twitter";
    private static final String SDK_VER = "3.0.0";

    /**
     * Built only by a successful performInit; performLogin passes it to checkCallback, so a login
     * after a failed init reaches that null check.
     */
    private Callback<TwitterSession> loginCallback;
    /**
     * Volatile so the double-checked creation in getTwitterAuthClient publishes a fully
     * constructed client to other threads.
     */
    private volatile TwitterAuthClient authClient;
    /**
     * Registered in performInit and unregistered and nulled in exit, so exit does nothing when
     * init failed or exit already ran.
     */
    private SdkTwitter.TwitterShareResultReceiver receiver;
    /**
     * Set on login success for the email request and cleared on login failure.
     */
    private TwitterSession cachedTwtSession;

    private static final String HINT_DOWNLOAD_NET_IMG = "Downloading network image…";
    private static final String HINT_READ_IMG = "Reading image…";

    public SdkTwitter(Context ctx) {
        super(ctx);
    }

    public void init(OnFinishInitListener listener) {
        UniSdkUtils.d(TAG, "twitter init");

        // 0 on success and 1 when key or secret is empty, passed unchanged to the listener.
        int iRet = performInit();

        if (listener != null) listener.finishInit(iRet);
    }

    public void login() {
        UniSdkUtils.d(TAG, "performLogin");

        performLogin();
    }

    public String getLoginSession() {
        if (!hasLogin()) return "not_login";
        return getPropStr("SESSION");
    }

    public String getLoginUid() {
        if (!hasLogin()) return "";
        return getPropStr("UIN");
    }

    public void checkOrder(OrderInfo order) {
        performPay(order);
    }

    public void logout() {
        UniSdkUtils.d(TAG, "logout");
        // Clearing Twitter's active session makes the next composeTweet find no session and
        // authorize again before composing.
        TwitterCore.getInstance().getSessionManager().clearActiveSession();

        resetCommonProp();

        logoutDone(0);
    }

    public void openManager() {
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    public void upLoadUserInfo() {
    }

    public void exit() {
        // receiver is only registered when init succeeded
        if (receiver != null) {
            myCtx.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        UniSdkUtils.d(TAG, "sdkOnActivityResult, req=" + requestCode + ", result=" + resultCode);
        // Both performLogin and composeTweet start authorization on the client from
        // getTwitterAuthClient, so forwarding the result to that same cached client is what
        // completes their callbacks.
        getTwitterAuthClient().onActivityResult(requestCode, resultCode, data);
    }

    private int performInit() {
        int iRet = 0;

        String twitterKey = getPropStr("APP_KEY");
        String twitterSecret = getPropStr("APP_SECRET");

        // Either value empty leaves receiver and loginCallback null and sets no share or logout
        // feature.
        if (TextUtils.isEmpty(twitterKey) || TextUtils.isEmpty(twitterSecret)) {
            UniSdkUtils.w(TAG, "empty twitter-key or empty twitter-secret");
            hasInit = false;
            iRet = 1;
        } else {
            setFeature("FEATURE_HAS_SHARE", true);
            setFeature("FEATURE_HAS_LOGOUT", true);
            TwitterConfig config = new TwitterConfig.Builder(myCtx)
                    .logger(new DefaultLogger(Log.VERBOSE))
                    .twitterAuthConfig(new TwitterAuthConfig(twitterKey, twitterSecret))
                    .debug(true)
                    .build();
            // TwitterCore.getInstance(), used by logout, composeTweet and the login callback,
            // depends on this initialization having run.
            Twitter.initialize(config);

            receiver = new TwitterShareResultReceiver();
            IntentFilter filter = new IntentFilter();
            // These are the composer's upload result actions; the receiver maps the success action
            // to shareFinished(true) and any other to false.
            filter.addAction("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS");
            filter.addAction("com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE");
            myCtx.registerReceiver(receiver, filter);

            loginCallback = new Callback<TwitterSession>() {
                public void success(com.twitter.sdk.android.core.Result<TwitterSession> result) {
                    cachedTwtSession = result.data;
                    UniSdkUtils.d(TAG, "login success, userName=" + cachedTwtSession.getUserName()
                            + ", userId=" + cachedTwtSession.getUserId());

                    // Login state and UIN are set before SESSION and before loginDone, so
                    // listeners see them filled when the callback fires.
                    setLoginStat(1);
                    setUserInfo("UIN", String.valueOf(cachedTwtSession.getUserId()));

                    TwitterAuthConfig authConfig = TwitterCore.getInstance().getAuthConfig();
                    // The echo headers let a server verify the user's credentials with Twitter;
                    // they are converted to JSON and the X-Verify-Credentials-Authorization value
                    // is copied under an extra "Authorization" key.
                    OAuthSigning oauthSigning = new OAuthSigning(authConfig, result.data.getAuthToken());
                    Map<String, String> authHeaders = oauthSigning.getOAuthEchoHeadersForVerifyCredentials();

                    JSONObject object = new JSONObject(authHeaders);
                    try {
                        String aValue = object.getString("X-Verify-Credentials-Authorization");
                        object.put("Authorization", aValue);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    setPropStr("SESSION", object.toString());

                    // loginDone(0) waits for the email request and fires in both outcomes, so a
                    // denied or failed email lookup still completes login; UEMAIL is set on SdkMgr
                    // only on success.
                    getTwitterAuthClient().requestEmail(cachedTwtSession, new Callback<String>() {
                        @Override
                        public void success(com.twitter.sdk.android.core.Result<String> result) {
                            UniSdkUtils.d(TAG, "get email: " + result.data);
                            SdkMgr.getInst().setPropStr("UEMAIL", result.data);
                            loginDone(0);
                        }

                        @Override
                        public void failure(TwitterException exception) {
                            UniSdkUtils.e(TAG, "get email fail: " + exception);
                            loginDone(0);
                        }
                    });
                }

                public void failure(TwitterException exception) {
                    UniSdkUtils.e(TAG, "login failure, exception=" + exception);
                    // Failure clears common properties and the cached session and reports code 10.
                    resetCommonProp();
                    cachedTwtSession = null;
                    loginDone(10);
                }
            };
        }

        return iRet;
    }

    /**
     * Raises the library's log-or-throw error when no login callback exists, which happens when
     * init did not succeed.
     */
    private void checkCallback(Callback callback) {
        if (callback == null) {
            CommonUtils.logOrThrowIllegalStateException("Twitter", "Callback must not be null, did you call setCallback?");
        }
    }

    private void checkActivity(Context c) {
        // Authorization and the composer need a live Activity; a plain Context or a finishing
        // Activity fails this check before myCtx is cast.
        final boolean validActivityContext = c instanceof Activity && !((Activity) c).isFinishing();
        if (!validActivityContext) {
            CommonUtils.logOrThrowIllegalStateException("Twitter", "TwitterLoginButton requires an activity."
            + " Override getActivity to provide the activity for this button.");
        }
    }

    private void performLogin() {
        checkCallback(loginCallback);
        checkActivity(myCtx);

        getTwitterAuthClient().authorize((Activity) myCtx, loginCallback);
    }

    private void performPay(OrderInfo order) {
        // Status 3 with a reason is reported through checkOrderDone, since this channel has no
        // payment.
        order.setOrderErrReason("no pay function");
        order.setOrderStatus(3);

        checkOrderDone(order);
    }

    @Override
    public void share(ShareInfo shareInfo) {
        if (shareInfo == null) {
            UniSdkUtils.e(TAG, "null ShareInfo instance!");
            shareFinished(false);
        } else {
            UniSdkUtils.d(TAG, "share: " + shareInfo.toString());

            String image = shareInfo.getImage();
            String link = shareInfo.getLink();
            String text = shareInfo.getText();
            Bitmap shareBmp = shareInfo.getShareBitmap();

            // Any image starting with "http" (including "https") or "ftp" is downloaded first;
            // with no image but a bitmap the bitmap is saved first; otherwise image is taken as a
            // local path or absent. Both tasks call share again with a local path or "", so the
            // second pass always lands in the last branch.
            if (image != null && (image.startsWith("http") || image.startsWith("ftp"))) {
                new DownloadImageAsyncTask(shareInfo, this).execute();

            } else if (image == null && shareBmp != null) {
                new SaveBmpAsyncTask(shareInfo, this).execute();

            } else {
                composeTweet(text, image, link);
            }
        }
    }

    private void composeTweet(String text, Uri imageUri, String link) {
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();

        // With no active session, authorization runs first and NullSessionCallback retries
        // composeTweet with the same text, image and link.
        if (session == null) {
            UniSdkUtils.w(TAG, "null twitter session");
            checkActivity(myCtx);
            getTwitterAuthClient().authorize((Activity) myCtx, new NullSessionCallback(text, imageUri, link));
        } else {
            ComposerActivity.Builder builder = new ComposerActivity.Builder(myCtx);

            // Text and link are joined with a space: text "Hi" and link "L" give "Hi L", only "Hi"
            // gives "Hi " and only "L" gives "L"; with neither, no text is set on the builder.
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(text)) {
                sb.append(text).append(" ");
            }
            if (!TextUtils.isEmpty(link)) {
                sb.append(link);
            }
            if (sb.length() > 0) {
                builder.text(sb.toString());
            }

            if (imageUri != null) {
                builder.image(imageUri);
            }

            // The composer builder takes the active session, and the activity is started from
            // myCtx.
            Intent intent = builder.session(session).createIntent();
            myCtx.startActivity(intent);
        }
    }

    private void composeTweet(String text, String image, String link) {
        // A null or empty path composes without an image, which is also where a failed download or
        // save ends, since those return "".
        if (!TextUtils.isEmpty(image)) {
            File imageFile = new File(image);
            composeTweet(text, Uri.fromFile(imageFile), link);
        } else {
            composeTweet(text, (Uri) null, link);
        }
    }

    @Override
    public String getSDKVersion() {
        return SDK_VER;
    }

    protected String getUniSDKVersion() {
        // With SDK_VER "3.0.0" this yields "3.0.0(1)".
        return getSDKVersion() + "(1)";
    }

    private TwitterAuthClient getTwitterAuthClient() {
        // The lock is on the class object, shared by all SdkTwitter instances, and the second null
        // check stops two threads that both saw null from creating two clients.
        if (authClient == null) {
            synchronized (SdkTwitter.class) {
                if (authClient == null) {
                    authClient = new TwitterAuthClient();
                }
            }
        }

        return authClient;
    }

    /**
     * Non-static so onReceive can call shareFinished on the owning SdkTwitter.
     */
    public class TwitterShareResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            UniSdkUtils.d(TAG, "TwitterShareResultReceiver-onReceive");

            shareFinished("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS".equals(intent.getAction()));
        }
    }

    /**
     * Writes the ShareInfo's Bitmap to a PNG file off the UI thread behind a cancelable progress
     * dialog, then re-enters share with the file path; the weak reference keeps the task from
     * holding SdkTwitter alive.
     */
    private static class SaveBmpAsyncTask extends AsyncTask<Void, Integer, String> {
        private ProgressDialog progressDialog;
        private WeakReference<SdkTwitter> mRef;
        private ShareInfo shareInfo;
        private File filePath;
        private boolean canceled = false;

        SaveBmpAsyncTask(ShareInfo shareInfo, SdkTwitter inst) {
            this.shareInfo = shareInfo;
            mRef = new WeakReference<>(inst);
            // Both image tasks write the same file name in the app's external files directory, so
            // each share overwrites the previous image.
            filePath = new File(inst.myCtx.getExternalFilesDir(null), "sdk-twitter-download");
        }

        @Override
        protected void onPreExecute() {
            SdkTwitter inst = mRef.get();
            if (inst != null) {
                progressDialog = new ProgressDialog(inst.myCtx);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(HINT_READ_IMG);
                progressDialog.setCanceledOnTouchOutside(false);
                // Cancelling the dialog reports shareFinished(false) at once and sets canceled, so
                // onPostExecute does not share again afterwards.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        canceled = true;
                        cancel(true);
                        inst.shareFinished(false);
                    }
                });
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            String path;
            try {
                Bitmap myBitmap = shareInfo.getShareBitmap();
                FileOutputStream fos = new FileOutputStream(filePath);
                // PNG at quality 100; the ShareInfo's own bitmap is recycled after writing, and
                // the second share pass reads only the path.
                myBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                myBitmap.recycle();
                path = filePath.getPath();
            } catch (IOException e) {
                e.printStackTrace();
                path = "";
            }
            return path;
        }

        @Override
        protected void onPostExecute(String result) {
            SdkTwitter inst = mRef.get();
            if (!canceled && inst != null) {
                // Setting a non-null image keeps the second share call out of the bitmap branch,
                // which requires image to be null, and routes it to composeTweet.
                shareInfo.setImage(result);
                inst.share(shareInfo);
            }
            progressDialog.dismiss();
        }
    }


    /**
     * Downloads the image URL, decodes it to a Bitmap and stores it as PNG in the shared file,
     * then re-enters share with that path the same way the bitmap task does.
     */
    private static class DownloadImageAsyncTask extends AsyncTask<Void, Integer, String> {
        private ProgressDialog progressDialog;
        private WeakReference<SdkTwitter> mRef;
        private ShareInfo shareInfo;
        private File filePath;
        private boolean canceled = false;

        DownloadImageAsyncTask(ShareInfo shareInfo, SdkTwitter inst) {
            this.shareInfo = shareInfo;
            mRef = new WeakReference<>(inst);
            filePath = new File(inst.myCtx.getExternalFilesDir(null), "sdk-twitter-download");
        }

        @Override
        protected void onPreExecute() {
            SdkTwitter inst = mRef.get();
            if (inst != null) {
                progressDialog = new ProgressDialog(inst.myCtx);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(HINT_DOWNLOAD_NET_IMG);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        canceled = true;
                        cancel(true);
                        inst.shareFinished(false);
                    }
                });
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            String path;
            try {
                // A malformed URL, connection error or read error is an IOException and ends in
                // the "" path below.
                URL url = new URL(shareInfo.getImage());
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                Bitmap myBitmap;
                try (InputStream input = connection.getInputStream()) {
                    myBitmap = BitmapFactory.decodeStream(input);
                } finally {
                    // The connection is released after the stream is read, whether decoding
                    // succeeded or not.
                    connection.disconnect();
                }
                // A body that is no image decodes to null; it is shared without one, as on a failure.
                if (myBitmap == null) {
                    throw new IOException("not an image: " + url);
                }
                FileOutputStream fos = new FileOutputStream(filePath);
                myBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                myBitmap.recycle();
                path = filePath.getPath();
            } catch (IOException e) {
                e.printStackTrace();
                path = "";
            }
            return path;
        }

        @Override
        protected void onPostExecute(String result) {
            SdkTwitter inst = mRef.get();
            if (!canceled && inst != null) {
                shareInfo.setImage(result);
                inst.share(shareInfo);
            }
            progressDialog.dismiss();
        }
    }


    /**
     * Resolves a content Uri for a local image file through MediaStore and composes the tweet with
     * it on the UI thread.
     */
    private static class GetFileUriTask extends AsyncTask<Void, Integer, Uri> {
        private String text;
        private String link;
        private File imageFile;
        private WeakReference<SdkTwitter> mRef;

        GetFileUriTask(String text, File imgFile, String link, SdkTwitter inst) {
            this.text = text;
            this.link = link;
            this.imageFile = imgFile;
            mRef = new WeakReference<>(inst);
        }

        @Override
        protected Uri doInBackground(Void... params) {
            SdkTwitter inst = mRef.get();
            Uri uri = null;
            if (inst != null) {
                String filePath = imageFile.getAbsolutePath();
                try {
                    Cursor cursor = inst.myCtx.getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                            new String[]{filePath}, null);

                    // An existing row matching the file path gives a Uri built by appending its id
                    // to the external images base Uri.
                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        Uri baseUri = Uri.parse("content://media/external/images/media");
                        uri = Uri.withAppendedPath(baseUri, "" + id);
                    } else if (imageFile.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, filePath);
                        uri = inst.myCtx.getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception e) {
                    // Any failure leaves uri null, and composeTweet then composes without an
                    // image.
                    UniSdkUtils.w(TAG, "" + e.toString());
                }
            }

            return uri;
        }

        @Override
        protected void onPostExecute(Uri uri) {
            SdkTwitter inst = mRef.get();
            if (inst != null) {
                inst.composeTweet(text, uri, link);
            }
        }
    }


    /**
     * Keeps the compose arguments across authorization so the share can continue once a session
     * exists.
     */
    private class NullSessionCallback extends Callback<TwitterSession> {
        private String mText;
        private String mLink;
        private Uri mImageUri;

        NullSessionCallback(String text, Uri imageUri, String link) {
            this.mText = text;
            this.mLink = link;
            this.mImageUri = imageUri;
        }

        @Override
        public void success(com.twitter.sdk.android.core.Result<TwitterSession> result) {
            UniSdkUtils.d(TAG, "nullSessionCallback-success" + result );
            ((Activity) myCtx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    composeTweet(mText, mImageUri, mLink);
                }
            });
        }

        @Override
        public void failure(TwitterException exception) {
            UniSdkUtils.w(TAG, "nullSessionCallback-failure: " + exception );
            // A failed authorization ends the share as unsuccessful; nothing is composed.
            shareFinished(false);
        }
    }

}
