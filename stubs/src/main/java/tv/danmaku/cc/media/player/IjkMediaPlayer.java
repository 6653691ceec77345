// Stand-in for the video player fork's IjkMediaPlayer (tv.danmaku.cc.media.player, a fork of
// ijkplayer that is not served by any registry). A plain player that decodes nothing: it keeps its
// source, state, vbr and position, and on each start it posts, on the main thread, the first
// frame's texture request to its listener, as the real player does once a frame is decoded; a seek
// posts its completion. Options, volume, speed and display calls change nothing here. Only the
// members the game's CCPlayer calls.
package tv.danmaku.cc.media.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class IjkMediaPlayer implements IMediaPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String dataSource;
    private String vbr;
    private boolean playing;
    private boolean released;
    private long position;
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
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (playing && updateTextureListener != null) {
                    updateTextureListener.onRequestUpdateTexture();
                }
            }
        });
        return 0;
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
