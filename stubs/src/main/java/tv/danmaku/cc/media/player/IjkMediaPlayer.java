// Stand-in for the video player fork's IjkMediaPlayer (tv.danmaku.cc.media.player, a fork of
// ijkplayer that is not served by any registry). A plain player that decodes nothing: it keeps its
// source, state, vbr and position, and on each start it posts, on the main thread, the first
// frame's texture request to its listener, as the real player does once a frame is decoded; a
// source it can't open (a local file that isn't there, an http(s) address that doesn't answer)
// posts an error to its error listener instead. A seek posts its completion. Sizes and duration
// stay 0 (unknown). Options, volume, speed and display calls change nothing here. Only the members
// the game's CCPlayer calls.
package tv.danmaku.cc.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * StartPlay records the url and marks the player playing, then checks the source. An http or https
 * address gets a connection attempt with a five-second connect timeout on a new thread. Any other
 * scheme counts as opened, and a plain path or file url must name an existing file. The result is
 * posted to the main thread, where the texture request fires only if playback was not paused,
 * stopped or released in the meantime. start, pause and seekTo throw IllegalStateException before
 * any accepted StartPlay or after release.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String dataSource;
    private String vbr;
    private boolean playing;
    private boolean released;
    private long position;
    private OnErrorListener errorListener;
    private OnRequestUpdateTexture updateTextureListener;
    private OnSeekCompleteListener seekCompleteListener;

    public void setDevMode(boolean enable) {
    }

    public void setMediaCodecEnabled(boolean enable) {
    }

    public void setRenderSurfaceEnabled(boolean enable) {
    }

    public void setOnGetVbrListListener(onGetVbrListListener listener) {
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnReUpdateTextureListener(OnRequestUpdateTexture listener) {
        updateTextureListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
    }

    public void setOnReportStatics(Context context, onReportStatics listener) {
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    public void setNotifyIsFreeStreamListener(onNotifyIsFreeStreamListener listener) {
    }

    public void setLoopLocalFileNumber(int number) {
    }

    public void setAvFormatOption(String name, String value) {
    }

    /** Live stream: 0 when started, -1 for no url or a released player. */
    public int StartPlay(String url, String appKey, String user, int gameUid, String deviceId, String vbr,
            String extraInfo, boolean freeFlow) {
        this.vbr = vbr;
        return StartPlay(url);
    }

    /** On-demand video: 0 when started, -1 for no url or a released player. */
    public int StartPlay(String url) {
        if (released || url == null || url.isEmpty()) {
            return -1;
        }
        dataSource = url;
        position = 0;
        playing = true;
        final Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    open(answers(uri));
                }
            }).start();
        } else {
            open(scheme != null && !"file".equals(scheme) || new File(scheme == null ? url : uri.getPath()).isFile());
        }
        return 0;
    }

    /** Posts the first frame's texture request, or the error of a source that can't be opened. */
    private void open(final boolean opened) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!opened) {
                    playing = false;
                    if (errorListener != null) {
                        errorListener.onError(IjkMediaPlayer.this, MediaPlayer.MEDIA_ERROR_IO, 0);
                    }
                } else if (playing && updateTextureListener != null) {
                    updateTextureListener.onRequestUpdateTexture();
                }
            }
        });
    }

    private static boolean answers(Uri uri) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(5000);
            connection.connect();
            connection.disconnect();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public void start() {
        checkNotReleased();
        playing = true;
    }

    public void pause() {
        checkNotReleased();
        playing = false;
    }

    public void stop() {
        playing = false;
    }

    public void release() {
        playing = false;
        released = true;
    }

    public void seekTo(long msec) {
        checkNotReleased();
        position = msec;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (seekCompleteListener != null) {
                    seekCompleteListener.onSeekComplete(IjkMediaPlayer.this);
                }
            }
        });
    }

    private void checkNotReleased() {
        if (released || dataSource == null) {
            throw new IllegalStateException("no source playing");
        }
    }

    public long getCurrentPosition() {
        return position;
    }

    /** Nothing is decoded, so the length is not known. */
    public long getDuration() {
        return 0;
    }

    public int getVideoWidth() {
        return 0;
    }

    public int getVideoHeight() {
        return 0;
    }

    public int getTextureName() {
        return 0;
    }

    public void updateTextureContent() {
    }

    public float[] getTransformMatrixFlipV() {
        return new float[] {1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1};
    }

    public String getCurrentPlayVbr() {
        return vbr;
    }

    public void setVolume(float left, float right) {
    }

    public void setSpeed(float rate) {
    }

    public void setMuted(int mute) {
    }

    public void pauseVideoDisplay() {
    }

    public void resumeVideoDisplay() {
    }
}
