/*
 * Plays one local video full-screen in a landscape activity and reports the end of playback to
 * native code. onCreate reads the path, scale mode, control mode and asset flag from the launching
 * intent, builds a MediaPlayer and registers for surface events. surfaceCreated then calls Play,
 * which sets the data source and prepares asynchronously, and onPrepared starts playback only if
 * setFitToFillAspectRatio has recorded nonzero video dimensions. Completion, data-source errors,
 * zero video size, the back key or a touch (depending on control mode) and the static tryStopVideo
 * all end through stopVideo, which releases the player, calls the native stop callback and
 * finishes. When enabled, an overlay shows download progress, fed from listener callbacks through
 * a main-thread handler.
 */
package com.netease.onmyoji;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netease.download.downloader.DownloadListener;
import com.netease.neox.NativeInterface;
import com.netease.ntunisdk.base.SdkMgr;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * The activity is its own listener for prepare, completion, size-change and surface events; the
 * player is created in onCreate on the main thread, so its callbacks arrive on the main looper.
 */
public class VideoPlayer extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {

    /**
     * Used on API 19 and later: hides the status and navigation bars and lays content out beneath
     * them, and immersive mode keeps them hidden while the user touches the screen.
     */
    private static final int KITKAT_UI_OPTION = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE;

    /**
     * Used on API 14 to 18, where immersive mode does not exist: hides the status bar and dims the
     * navigation buttons instead of hiding them.
     */
    private static final int OTHER_UI_OPTION = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LOW_PROFILE;

    /**
     * Becomes null after stopVideo; the null checks in stopVideo and surfaceDestroyed rely on
     * this.
     */
    private MediaPlayer mMediaPlayer = null;
    /**
     * Pixel size read from the player in setFitToFillAspectRatio; both stay 0 until then, and
     * onPrepared will not start playback while either is 0.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    private SurfaceView mSurfaceView = null;
    private SurfaceHolder mSurfaceHolder = null;
    private String mVideoPath;

    /**
     * 1 fits the video inside a landscape screen keeping its aspect ratio; any other value
     * stretches the view to the whole screen.
     */
    private int mVideoScaleMode = 0;
    /**
     * 0 makes the back key do nothing, 2 also lets a touch-down stop the video, and any nonzero
     * value lets back stop it.
     */
    private int mVideoControlMode = 0;
    /**
     * True means videoPath names an asset opened through AssetManager; false means a filesystem
     * path.
     */
    private boolean mInAsset = false;

    /**
     * Milliseconds saved in surfaceDestroyed; a positive value makes onPrepared seek there before
     * starting.
     */
    private int mVideoProgress = 0;

    private int mDissmissCnt = 0;

    /**
     * Points at the most recently created instance so tryStopVideo can reach it from static code
     * without keeping a finished activity alive.
     */
    private static WeakReference<VideoPlayer> sRef = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // keep screen on
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Resources are looked up by name at runtime; getIdentifier returns 0 for an unknown name,
        // and setContentView(0) throws Resources.NotFoundException.
        int res_id = getResources().getIdentifier("videoview", "layout", getPackageName());
        // set content view
        setContentView(res_id);

        // get params
        Intent videoIntent = this.getIntent();
        // getStringExtra yields null when the extra is absent; the other three fall back to 0, 0
        // and false.
        mVideoPath = videoIntent.getStringExtra("videoPath");
        mVideoScaleMode = videoIntent.getIntExtra("videoScaleMode", 0);
        mVideoControlMode = videoIntent.getIntExtra("videoControlMode", 0);
        mInAsset = videoIntent.getBooleanExtra("inAsset", false);

        // get surface view
        res_id = getResources().getIdentifier("surfaceView1", "id", getPackageName());
        mSurfaceView = (SurfaceView) this.findViewById(res_id);

        mSurfaceView.setVisibility(View.VISIBLE);

        res_id = getResources().getIdentifier("download_progress_bar", "id", getPackageName());
        mProgressBar = (ProgressBar) findViewById(res_id);
        res_id = getResources().getIdentifier("download_progress_tv", "id", getPackageName());
        mTv = (TextView) findViewById(res_id);
        res_id = getResources().getIdentifier("pb_layout", "id", getPackageName());
        mPbLayout = findViewById(res_id);

        // Created before the first progress message is posted below, and bound to the main looper
        // so every overlay update runs on the UI thread.
        mDlHandler = new DlHandler(this);

        // The progress overlay is shown only when the property is exactly 1. The first message
        // posts the current progress before any listener event arrives; with another value the
        // listener is null, so no event shows it.
        boolean showProgress = 1 == SdkMgr.getInst().getPropInt("SHOW_VIDEO_PROGRESS", 0);
        if (showProgress) {
            mPbLayout.setVisibility(View.VISIBLE);
            Message msg = Message.obtain();
            msg.what = 0;
            msg.arg1 = DownloadSdkManager.getInstance(this).getDownloadProgress();
            mDlHandler.sendMessage(msg);
        }
        // Each callback ignores the JSON argument and reads the current progress from the download
        // manager, tagging it 0, 1 or 2 for start, progress and finish as DlHandler expects.
        mListener = !showProgress ? null : new DownloadListener() {
            @Override
            public void onStart(JSONObject obj) {
                Message msg = Message.obtain();
                msg.what = 0;
                msg.arg1 = DownloadSdkManager.getInstance(VideoPlayer.this).getDownloadProgress();
                mDlHandler.sendMessage(msg);
            }

            @Override
            public void onProgress(JSONObject obj) {
                Message msg = Message.obtain();
                msg.what = 1;
                msg.arg1 = DownloadSdkManager.getInstance(VideoPlayer.this).getDownloadProgress();
                mDlHandler.sendMessage(msg);
            }

            @Override
            public void onFinish(JSONObject obj) {
                Message msg = Message.obtain();
                msg.what = 2;
                msg.arg1 = DownloadSdkManager.getInstance(VideoPlayer.this).getDownloadProgress();
                mDlHandler.sendMessage(msg);
            }
        };
        // Registered here and again in onRestart, removed in onStop, so progress events reach the
        // handler only while the activity is started.
        DownloadSdkManager.getInstance(this).add(mListener);
        mSurfaceView.setFocusable(true);
        mSurfaceView.requestFocus();
        mSurfaceView.setClickable(true);

        mSurfaceHolder = mSurfaceView.getHolder();
        // A failure here is only logged; setup continues and the surface callback is still
        // registered.
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("NeoX:MediaPlayer", "media setting error");
        }

        Log.i("NeoX:MediaPlayer", "media setting end");
        // Registering the callback is what starts playback: surfaceCreated calls Play once the
        // surface exists.
        mSurfaceHolder.addCallback(this);
        // This surface type only matters on old platforms; newer ones set it automatically.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Stays landscape but follows the sensor between the two landscape orientations.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // Returns true for every event, so the surface consumes all touches; only a touch-down in
        // control mode 2 stops the video.
        mSurfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event != null) {
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        if (mVideoControlMode == 2) {
                            Log.d("NeoX:MediaPlayer", "touch");
                            stopVideo();
                        }
                    } else if (action == MotionEvent.ACTION_UP) {
                        // tap counter; reaching the threshold triggers nothing
                        if (mDissmissCnt++ == 15) {
                        }
                    }
                }
                return true;
            }
        });

        // The same flags are reapplied in onWindowFocusChanged, since the system can clear them
        // while the window loses focus.
        if (Build.VERSION.SDK_INT >= 14) {
            if (Build.VERSION.SDK_INT >= 19) {
                mSurfaceView.setSystemUiVisibility(KITKAT_UI_OPTION);
            } else {
                mSurfaceView.setSystemUiVisibility(OTHER_UI_OPTION);
            }
        }
        // Assigned last, so tryStopVideo only ever reaches an activity that finished onCreate.
        sRef = new WeakReference<>(this);
    }

    /**
     * Does nothing when no instance was created or it has been collected; otherwise ends playback
     * exactly as stopVideo does, including the native callback.
     */
    static void tryStopVideo() {
        if (null != sRef) {
            VideoPlayer instance = sRef.get();
            if (null != instance) {
                instance.stopVideo();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && Build.VERSION.SDK_INT >= 14) {
            if (Build.VERSION.SDK_INT >= 19) {
                mSurfaceView.setSystemUiVisibility(KITKAT_UI_OPTION);
            } else {
                mSurfaceView.setSystemUiVisibility(OTHER_UI_OPTION);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the add in onRestart; mListener is null when the progress overlay is
        // disabled.
        DownloadSdkManager.getInstance(this).remove(mListener);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        DownloadSdkManager.getInstance(this).add(mListener);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
        Log.i("NeoX:MediaPlayer", "surface changed");
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        Log.i("NeoX:MediaPlayer", "surface creaed start!");
        // Play resets the player and attaches the holder again before preparing, so a surface
        // recreated after surfaceDestroyed restarts preparation from scratch.
        mMediaPlayer.setDisplay(mSurfaceHolder);
        Play(mVideoPath);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        Log.i("NeoX:MediaPlayer", "surface destroyed");
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
            // Saved before the display is detached; when the surface returns, Play prepares anew
            // and onPrepared seeks here, e.g. a surface lost at 12340 ms resumes with
            // seekTo(12340).
            mVideoProgress = mMediaPlayer.getCurrentPosition();
            mMediaPlayer.pause();
            mMediaPlayer.setDisplay(null);
        }

    }

    /**
     * Called by the player when the video size becomes known or changes; it records the dimensions
     * onPrepared checks and sizes the view.
     */
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        setFitToFillAspectRatio(mp, width, height);
    }

    /**
     * Control mode 0 swallows the back key, so the video can only end by completion or stopVideo.
     * Otherwise back ends it as stopVideo does, so the engine hears of the end.
     */
    public void onBackPressed() {
        if (mVideoControlMode != 0) {
            stopVideo();
        }
    }

    /**
     * The player is released and nulled before the native callback, so repeated calls skip the
     * player, but each call still runs the callback and finish; overridePendingTransition(0, 0)
     * removes the exit animation.
     */
    public void stopVideo() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        Log.i("NeoX:MediaPlayer ", "play video stop");
        NativeInterface.NativeOnStopVideoCallBack();
        finish();
        overridePendingTransition(0, 0);
    }

    public void onPrepared(final MediaPlayer mp) {
        // Playback starts only when both dimensions are known; otherwise only a log line is
        // written.
        if((mVideoWidth != 0) && (mVideoHeight != 0))
        {
            Log.i("NeoX:MediaPlayer", "video width : " + mVideoWidth + " height : " + mVideoHeight);

            if (mVideoProgress > 0) {
                // resume from the position saved when the surface was destroyed
                if (mMediaPlayer != null) {
                    // Starting is deferred to seek completion so playback begins at the saved
                    // position; the listener stays set for any later seek.
                    mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                        @Override
                        public void onSeekComplete(final MediaPlayer mp) {
                            Log.d("NeoX:MediaPlayer", "onSeekComplete: " + mp.getCurrentPosition() + "/" + mp.getDuration());
                            mp.start();
                        }
                    });
                    mMediaPlayer.seekTo(mVideoProgress);
                    Log.d("NeoX:MediaPlayer", "seekto " + mVideoProgress);
                }
            }
            else {
                mp.start();
            }
            mMediaPlayer.setDisplay(mSurfaceHolder);

        }
        else
        {
            Log.i("NeoX:MediaPlayer", "video is invaild , width : " + mVideoWidth + " height : " + mVideoHeight);
        }
    }

    public void onCompletion(MediaPlayer mp) {

        Log.d("NeoX:MediaPlayer", "completion");
        stopVideo();
    }

    /**
     * Always returns true; failures are handled by calling stopVideo instead of through the
     * result.
     */
    private boolean Play(String inVideoPath) {

        mSurfaceView.setVisibility(View.VISIBLE);

        // reset returns the player to the Idle state, the only state in which setDataSource may be
        // called, which matters when a recreated surface calls Play again.
        mMediaPlayer.reset();

        // video player only support local play
        if(mInAsset) {
            // The offset and length locate the asset inside the package file; an asset stored
            // compressed cannot be opened this way and throws an IOException, which ends the
            // video.
            try (AssetFileDescriptor afd =  getAssets().openFd(inVideoPath)) {
                mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                mMediaPlayer.setDisplay(mSurfaceHolder);
                mMediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                Log.i("NeoX:MediaPlayer ", "play video in asset error");
                stopVideo();
            }
        }
        else {
            // The stream is closed once the block ends, also on an error; setDataSource by then
            // holds its own reference to the descriptor.
            try (FileInputStream fileStream = new FileInputStream(new File(inVideoPath))) {
                FileDescriptor descriptor = fileStream.getFD();

                mMediaPlayer.setDataSource(descriptor);
                mMediaPlayer.setDisplay(mSurfaceHolder);
                mMediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("NeoX:MediaPlayer ", "play video error");
                stopVideo();
            }
        }
        return true;
    }

    /**
     * Mode 1 example: screen 2400x1080 (2.22) with video 1920x1080 (1.78) matches height, giving
     * 1920x1080; screen 1920x1080 (1.78) with video 2560x1080 (2.37) matches width, giving
     * 1920x810.
     */
    private void setFitToFillAspectRatio(MediaPlayer mp, int inBufferWidth, int inBufferHeight) {

        Log.d("NeoX:MediaPlayer", "setFitToFillAspectRatio: " + mp + "/" + inBufferWidth + "/" + inBufferHeight);
        if (mp != null) {
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            if((mVideoWidth != 0) && (mVideoHeight != 0)) {
                Point p = new Point();
                Display display = getWindowManager().getDefaultDisplay();
                if (Build.VERSION.SDK_INT >= 19) {
                    // getRealSize includes the areas behind the system bars, matching the
                    // immersive layout; the older fallback reports the size without window
                    // decorations.
                    display.getRealSize(p);
                }
                else {
                    DisplayMetrics dm = new DisplayMetrics();
                    display.getMetrics(dm);
                    p.x = dm.widthPixels;
                    p.y = dm.heightPixels;
                }
                Integer screenWidth = p.x;
                Integer screenHeight = p.y;
                ViewGroup.LayoutParams videoViewParams = mSurfaceView.getLayoutParams();

                float videoProportion = (float) mVideoWidth / (float) mVideoHeight;
                float screenProportion = (float) screenWidth / (float) screenHeight;
                if (mVideoScaleMode == 1) {
                    // On a portrait or square screen mode 1 fills the whole screen, just as the
                    // other modes do.
                    if (screenWidth > screenHeight) {
                        if (screenProportion > videoProportion) {
                            //match height
                            videoViewParams.height = screenHeight;
                            videoViewParams.width = (int) (((float) screenHeight / (float) mVideoHeight) * mVideoWidth);
                        } else {
                            // match width
                            videoViewParams.width = screenWidth;
                            videoViewParams.height = (int) (((float) screenWidth / (float) mVideoWidth) * mVideoHeight);
                        }
                    } else {
                        // equal screen
                        videoViewParams.width = screenWidth;
                        videoViewParams.height = screenHeight;
                    }
                } else {
                    // full screen
                    videoViewParams.width = screenWidth;
                    videoViewParams.height = screenHeight;
                }
                Log.i("NeoX:MediaPlayer", "screen width : " + screenWidth + " height : " + screenHeight);
                Log.i("NeoX:MediaPlayer", "video play width : " + videoViewParams.width + " height : " + videoViewParams.height);
                mSurfaceView.setLayoutParams(videoViewParams);
            } else {
                Log.d("NeoX:MediaPlayer", "setFitToFillAspectRatio: 0 wh");
                // A video that reports zero width or height is treated as unplayable and ends
                // immediately.
                stopVideo();
            }
        }
    }

    /**
     * Assigned in onCreate; mListener remains null when the overlay is disabled.
     */
    private DownloadListener mListener;
    private DlHandler mDlHandler;
    private ProgressBar mProgressBar;
    private TextView mTv;
    private View mPbLayout;

    /**
     * Static, holding the activity only weakly, so queued messages do not keep a finished activity
     * alive; messages arriving after it is collected are dropped.
     */
    static class DlHandler extends Handler {
        WeakReference<VideoPlayer> mRef;
        DlHandler(VideoPlayer instance) {
            super(Looper.getMainLooper());
            mRef = new WeakReference<>(instance);
        }

        @Override
        public void handleMessage(final Message msg) {
            Log.d("DlHandler", "handleMessage:" + msg);
            VideoPlayer instance = mRef.get();
            if (null != instance) {
                switch (msg.what) {
                    // Codes 0 and 1, start and progress, both show the overlay and display the
                    // value, e.g. arg1 42 shows 42%.
                    case 0: {
                        instance.mPbLayout.setVisibility(View.VISIBLE);
                        instance.mProgressBar.setProgress(msg.arg1);
                        instance.mTv.setText(msg.arg1 + "%");
                    }
                    break;
                    case 1: {
                        instance.mPbLayout.setVisibility(View.VISIBLE);
                        instance.mProgressBar.setProgress(msg.arg1);
                        instance.mTv.setText(msg.arg1 + "%");
                    }
                    break;
                    case 2: {
                        instance.mProgressBar.setProgress(msg.arg1);
                        instance.mTv.setText(msg.arg1 + "%");
                        // Only an exact 100 queues code 3; a finish below 100 leaves the overlay
                        // visible showing that value.
                        if (100 == msg.arg1) {
                            instance.mDlHandler.sendEmptyMessage(3);
                        }
                    }
                    break;
                    // Code 3 hides the overlay and resets it to 0%, so a later start event shows
                    // it from zero again.
                    case 3: {
                        instance.mPbLayout.setVisibility(View.INVISIBLE);
                        instance.mProgressBar.setProgress(0);
                        instance.mTv.setText("0%");
                    }
                    break;
                    default:
                        break;
                }
            }
        };
    }
}
