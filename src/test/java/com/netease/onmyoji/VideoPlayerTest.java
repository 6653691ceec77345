/*
 * Tests VideoPlayer as Client.playVideo launches it. open() builds the player from the started
 * intent, gives its MediaPlayer shadow a 1280x720 size and fires the surface's surfaceCreated
 * callbacks. playing() then reports that size and checks that playback has begun. Every media
 * source lasts 3 s, so idling the main looper for 3 s runs a video to its end.
 * NativeInterface.calls, cleared before each test, shows when the player tells the engine the
 * video stopped.
 */
package com.netease.onmyoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.netease.download.downloader.DownloadListener;
import com.netease.neox.NativeInterface;
import com.netease.ntunisdk.base.SdkMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private Client client;

    @Before
    public void start() {
        // calls is static, so it is emptied per test; in the MediaInfo below, 3000 and 0 are the
        // duration and preparation delay in milliseconds.
        NativeInterface.calls.clear();
        // the device's decoder: every video lasts 3 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        client = Robolectric.buildActivity(Client.class).setup().get();
    }

    /** Opens the player as the engine asks and lets the device show the 1280x720 video's surface. */
    private VideoPlayer play(int controlMode) throws Exception {
        File video = new File(client.getFilesDir(), "intro.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // 1024 zero bytes are enough because the duration comes from the media info provider
            // above, not from the file's contents.
            out.write(new byte[1024]);
        }
        return playing(open(video.getPath(), controlMode, false));
    }

    /** The device reports the video's size, and the opened player starts. */
    private VideoPlayer playing(VideoPlayer player) {
        // mMediaPlayer is read by reflection, so renaming that field in VideoPlayer breaks these
        // tests.
        MediaPlayer media = ReflectionHelpers.getField(player, "mMediaPlayer");
        // onVideoSizeChanged is called directly in place of the device's report; once it and the
        // posted work have run, the player must be playing.
        player.onVideoSizeChanged(media, 1280, 720);
        ShadowLooper.idleMainLooper();
        assertTrue(media.isPlaying());
        return player;
    }

    private VideoPlayer open(String path, int controlMode, boolean inAsset) {
        client.playVideo(path, 1, controlMode, inAsset);
        Intent open = shadowOf(client).getNextStartedActivity();
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, open).setup().get();
        MediaPlayer media = ReflectionHelpers.getField(player, "mMediaPlayer");
        // The shadow's size fields are set before surfaceCreated, so getVideoWidth and
        // getVideoHeight return 1280 and 720 to the player.
        ReflectionHelpers.setField(shadowOf(media), "videoWidth", 1280);
        ReflectionHelpers.setField(shadowOf(media), "videoHeight", 720);
        SurfaceView surface = player.findViewById(id(player, "surfaceView1"));
        // Robolectric creates no surface by itself, so surfaceCreated is called on every callback
        // the player added to the holder.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        return player;
    }

    private static int id(VideoPlayer player, String name) {
        // The id is resolved by name through Resources rather than through a generated R constant.
        return player.getResources().getIdentifier(name, "id", player.getPackageName());
    }

    @Test
    public void videoWithProgressPlaysToItsEnd() throws Exception {
        // With SHOW_VIDEO_PROGRESS set to 1, the progress layout is visible and reads 0% at the
        // start.
        SdkMgr.getInst().setPropInt("SHOW_VIDEO_PROGRESS", 1);
        VideoPlayer player = play(0);
        assertEquals(View.VISIBLE, player.findViewById(id(player, "pb_layout")).getVisibility());
        assertEquals("0%", ((TextView) player.findViewById(id(player, "download_progress_tv"))).getText().toString());
        player.onBackPressed(); // swallowed in control mode 0
        assertEquals(List.of(), NativeInterface.calls);

        // Three seconds of idle time reach the 3000 ms duration, so the stop callback is recorded
        // exactly once and the player finishes.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(List.of("NativeOnStopVideoCallBack()"), NativeInterface.calls);
        assertTrue(player.isFinishing());
    }

    @Test
    public void backEndsTheVideoInControlMode1() throws Exception {
        VideoPlayer player = play(1);
        // SHOW_VIDEO_PROGRESS 0: the download engine's progress shows nothing
        ReflectionHelpers.<DownloadListener>getField(SdkMgr.getDLInst(), "mCallback").onProgress(new JSONObject());
        // Idling runs the progress update the listener posted, which leaves the layout invisible.
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, player.findViewById(id(player, "pb_layout")).getVisibility());
        // In control mode 1 back stops the video and reports to the engine at once, unlike mode 0
        // in the first test.
        player.onBackPressed();
        assertEquals(List.of("NativeOnStopVideoCallBack()"), NativeInterface.calls);
        assertTrue(player.isFinishing());
    }

    @Test
    public void assetVideoPlaysToItsEnd() {
        // an asset that the host's AssetManager opens as a descriptor
        VideoPlayer player = playing(open("images/clock_font.png", 1, true));
        // Nothing is recorded until the 3000 ms pass, just as for a file video.
        assertEquals(List.of(), NativeInterface.calls);

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(List.of("NativeOnStopVideoCallBack()"), NativeInterface.calls);
        assertTrue(player.isFinishing());
    }

    @Test
    public void missingVideoEnds() {
        // A path with no file ends the player without playing() being called: the stop callback is
        // recorded and the player finishes straight away.
        VideoPlayer player = open(new File(client.getFilesDir(), "missing.mp4").getPath(), 0, false);
        assertEquals(List.of("NativeOnStopVideoCallBack()"), NativeInterface.calls);
        assertTrue(player.isFinishing());
    }
}
