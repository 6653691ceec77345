/*
 * Drives a media player for a native engine, playing live streams through playLive and on-demand
 * URLs through playVOD. Player events go to static native methods keyed by m_handle. initPlayer
 * creates the player lazily on the first play and registers this object as all of its listeners.
 * stop, destroy, onDestroy and a bitrate change release the player and null it, so the next play
 * builds a new one. onRequestUpdateTexture raises m_update_texture, and a render-side caller pulls
 * the frame through updateExternal or through needUpdateExternal then doUpdateExternal. The lock
 * on this object guards m_handle and m_update_texture, which callbacks and render-side calls both
 * touch.
 */
package com.netease.neox;

import android.app.Activity;
import android.util.Log;

import java.util.List;

import tv.danmaku.cc.media.player.IMediaPlayer;
import tv.danmaku.cc.media.player.IjkMediaPlayer;

public class CCPlayer implements IMediaPlayer.onGetVbrListListener, 
		IMediaPlayer.OnErrorListener,
		IMediaPlayer.OnRequestUpdateTexture,
		IMediaPlayer.OnCompletionListener,
		IMediaPlayer.onReportStatics,
		IMediaPlayer.OnSeekCompleteListener,
		IMediaPlayer.onNotifyIsFreeStreamListener{

	/**
	 * Null until initPlayer runs; stop, destroy, onDestroy and setVbr release it and set it back
	 * to null.
	 */
	private IjkMediaPlayer m_player = null;
    private String m_app_key= null;
    private String m_urs = null;
    private int m_game_uid = 0;
    private String m_device_id = null;
    /**
     * Never null, because setExtraInfo maps null to an empty string; passed as is to StartPlay.
     */
    private String m_extra_info = "";
    private int m_width = 0;
    private int m_height = 0;
    /**
     * Empty until setVbr or setVbrList sets it; passed to StartPlay as the requested bitrate.
     */
    private String m_curVbr = "";
    /**
     * Null until the player reports its list; while null, setVbr accepts any non-empty value.
     */
    private List<String> m_vbrList = null;
    private String m_url = null;
    /**
     * Set by onRequestUpdateTexture and cleared whenever texture content is pulled or the flag is
     * consumed.
     */
    private boolean m_update_texture = false;
    private long m_handle = 0; 
    /**
     * Stays true for the life of this object once set, so nativeOnVideoReady is sent at most once
     * per CCPlayer, even across recreated players.
     */
    private boolean m_is_video_ready = false;
    private boolean m_is_free_flow = false;
    private Activity m_context;
    /**
     * Applied when a player is created and by setLoopCount on a live player, so a count set before
     * playback still takes effect.
     */
    private int m_loop_count = 1;
    /**
     * setPlayRate pushes the rate to a player that already exists.
     */
    private float m_play_rate = 1.0f;
    
    public CCPlayer(Activity context){
        m_context = context;
    }

    /**
     * Clears the handle before release so a released player cannot reach native code through this
     * object.
     */
    void destroy(){
        setHandle(0);
        if( m_player != null ) {
            m_player.release();
            m_player = null;
        }
    }

	public int getTextureName(){
		if( m_player != null )
			return m_player.getTextureName();
		return 0;
	}

    public native static void nativeOnError(long handle);
    public native static void nativeOnGetVbrList(long handle, String curVbr, String[] vbrList);
    public native static void nativeOnVideoReady(long handle, int width, int height);
    public native static void nativeOnVideoComplete(long handle);
    public native static void nativeOnReportStat(long handle, String stat);
    public native static void nativeOnSeekComplete(long handle);
    public native static void nativeOnFreeFlow(long handle, boolean isFreeFlow);

    /**
     * Reuses an existing player; every setting below applies only to a newly created one.
     */
    private void initPlayer(){
        if( m_player != null )
            return;

        m_player = new IjkMediaPlayer();

        // dev mode
        m_player.setDevMode(false);
        // mediacodec
        m_player.setMediaCodecEnabled(true);
        // render surface
        m_player.setRenderSurfaceEnabled(true);
        // add callback
        m_player.setOnGetVbrListListener(this);
        m_player.setOnErrorListener(this);
        // This object receives every player callback, so player events flow into the native calls
        // further down.
        m_player.setOnReUpdateTextureListener(this);
        m_player.setOnCompletionListener(this);
        m_player.setOnReportStatics(m_context, this);
        m_player.setOnSeekCompleteListener(this);
        m_player.setNotifyIsFreeStreamListener(this);
        
		// 设置循环播放
        m_player.setLoopLocalFileNumber(m_loop_count);
        
    }

    public void playLive(String url){
    	m_url = url;
    	initPlayer();

    	// If already playing, the call only updates m_url; a different URL is not started.
    	if( m_player.isPlaying() )
    		return ;

        // Without an app key from login, an error is reported and playback never starts.
        if( m_app_key == null || m_app_key.isEmpty() ){
            synchronized (this) {
                if (m_handle != 0) {
                    nativeOnError(m_handle);
                }
            }
            return ;
        }

        // Missing user name and device id are replaced by defaults, so StartPlay always gets
        // non-empty strings.
        String urs = m_urs;
        if( urs == null || urs.isEmpty() )
            urs = "guest@mail.example";

        String deviceId = m_device_id;
        if( deviceId == null || deviceId.isEmpty() )
            deviceId = "whatever";

        // A nonzero return code is reported as an error; there is no retry.
        int code = m_player.StartPlay(m_url,m_app_key,urs,m_game_uid,deviceId,m_curVbr,m_extra_info,m_is_free_flow);
        if(code!=0){
        	synchronized (this){
        	    if (m_handle != 0) {
				    nativeOnError(m_handle);
			    }
        	}
			
        }
    }
    
    public void enableFreeFlow(boolean enable) {
    	m_is_free_flow = enable;
    }
    
    public boolean isFreeFlowEnabled() {
    	return m_is_free_flow;
    }

    public void playVOD(String url){
        m_url = url;
        initPlayer();

        if( m_player.isPlaying() )
            return;

        // On-demand play sets a user-agent option and starts from the URL alone, with no app key
        // check.
        m_player.setAvFormatOption("user-agent", "ccplayersdk");

        int code = m_player.StartPlay(m_url);
        if(code!=0){
            synchronized (this){
                if (m_handle != 0) {
                    nativeOnError(m_handle);
                }
            }
        }
    }
	
	/**
	 * Only the app key and user name are kept; the token is not stored.
	 */
	public void login(String appKey,String userName,String token){
		m_app_key = appKey;
        m_urs = userName;
	}

    public void setUserInfo(int gameUid,String deviceId){
        m_game_uid = gameUid;
        m_device_id = deviceId;
    }
	
	public void setExtraInfo(String extra_info){
		if(extra_info == null){
			m_extra_info = "";
		}else{
			m_extra_info = extra_info;
		}
	}

    /**
     * Detaches every listener before stop and release so no callback reaches this object during
     * teardown; unlike destroy, the handle is kept.
     */
    public void stop(){
        if( m_player != null ){
            m_player.setOnGetVbrListListener(null);
            m_player.setOnErrorListener(null);
            m_player.setOnReUpdateTextureListener(null);
            m_player.setOnCompletionListener(null);
            m_player.setOnReportStatics(m_context, null);
            m_player.setOnSeekCompleteListener(null);
            m_player.setNotifyIsFreeStreamListener(null);
            m_player.stop();
            m_player.release();
            m_player = null;
        }
    }

    public void setVolume(float volume){
        if( m_player != null )
            m_player.setVolume(volume,volume);
    }

    /**
     * With no list yet, any non-empty value is taken; otherwise it must differ from the current
     * one and be in the list. For example, with list [a,b] and current a, setVbr("b") stops,
     * releases and replays, while setVbr("c") is ignored.
     */
    public void setVbr(String vbr){
        if( vbr == null || vbr.isEmpty() )
            return ;

        boolean shouldRestart = false;
        boolean shouldStop = false;

        if( m_vbrList == null ){
            m_curVbr = vbr;
            shouldStop = true;
            if( m_player != null )
                shouldRestart = true;
        } else {
            if( !m_curVbr.equals(vbr) && m_vbrList.contains(vbr) ){
                m_curVbr = vbr;
                shouldStop = true;
                if( m_player != null )
                    shouldRestart = true;
            }
        }

        // 先stop，再用新的Vbr重新播放
        if( shouldStop ){
            if( m_player != null ){
                m_player.stop();
                m_player.release();
                m_player = null;
            }
        }

        // The restart always goes through playLive with the stored URL, and only if a player
        // existed before the change.
        if( shouldRestart ) {
            if( m_url != null && !m_url.isEmpty() )
                playLive(m_url);
        }
    }

    public int getWidth(){
        return m_width;
    }

    public int getHeight(){
        return m_height;
    }

    
	/**
	 * Checks and clears the flag and pulls the texture content in one locked step.
	 */
	public void updateExternal(){
		synchronized (this) {
			if (m_update_texture && m_player != null) {
				m_update_texture =  false;
				m_player.updateTextureContent();
			}
		}
	}

	/**
	 * Consumes the flag without touching the texture; the caller must then call doUpdateExternal,
	 * which updates whenever a player exists.
	 */
	public boolean needUpdateExternal(){
		synchronized (this) {
			if (m_update_texture && m_player !=null) {
				m_update_texture =  false;
				return true;
			}

			return false;
		}
		
	}
	
	public void doUpdateExternal(){
		synchronized (this) {
			if(m_player != null){
				m_player.updateTextureContent();
				m_update_texture =  false;
			}
		}
		
	}

    public void setHandle(long handle){
        synchronized (this) {
            m_handle = handle;
        }
    }

    public long getDuration(){
        if( m_player != null )
            return m_player.getDuration();
        return 0;
    }
    
    public long getCurrentPosition(){
        if( m_player != null )
            return m_player.getCurrentPosition();
        return 0;
    }

	/**
	 * Joins the matrix entries with commas, so [1.0, 0.0] becomes "1.0,0.0"; returns an empty
	 * string when there is no player.
	 */
	public String getTransformMatrixFlipV(){
		String matrix = "";
        if( m_player != null ) {
            float[] textureMatrix = m_player.getTransformMatrixFlipV();
            for (int i=0;i<textureMatrix.length;i++){
                if(matrix.isEmpty()==false){
                    matrix += ",";
                }
                matrix +=Float.toString(textureMatrix[i]);
            }
        }
        return matrix;
    }
    
    /**
     * An IllegalStateException from the player is logged and reported as a native error instead of
     * being thrown; resume and seekTo do the same.
     */
    public void pause(){
    	if( m_player != null ) {
    		try {
    			m_player.pause();
    		} catch (IllegalStateException e) {
    			e.printStackTrace();
    			synchronized (this) {
	                if (m_handle != 0) {
	                    nativeOnError(m_handle);
	                }
    			}
    		}
    	}
    }
    
    public void resume(){
    	if( m_player != null ) {
    		try {
    			m_player.start();
    		} catch( IllegalStateException e ){
    			e.printStackTrace();
    			synchronized (this) {
	                if (m_handle != 0) {
	                    nativeOnError(m_handle);
	                }
    			}
    		}
    	}
    }
    
    public void seekTo(long msec){
    	if( m_player != null ){
    		try {
    			m_player.seekTo(msec);
    		} catch( IllegalStateException e ){
    			e.printStackTrace();
    			synchronized (this) {
	                if (m_handle != 0) {
	                    nativeOnError(m_handle);
	                }
    			}
    		}
    	}
    }
    
    public void setLoopCount(int count){
    	m_loop_count = count;
    	if( m_player != null ){
    		m_player.setLoopLocalFileNumber(m_loop_count);
    	}
    }
    
    public int getLoopCount(){
    	return m_loop_count;
    }
    
    public void setPlayRate(float rate){
    	m_play_rate = rate;
    	if( m_player != null ){
    		m_player.setSpeed(rate);
    	}
    }
    
    public float getPlayRate(){
    	return m_play_rate;
    }

    /**
     * Resumes display and passes 0 to setMuted; onPause pauses display and passes 1.
     */
    public void onResume(){
        if( m_player != null ){
            m_player.resumeVideoDisplay();
            m_player.setMuted( 0 );
        }
    }

    public void onPause(){
        if( m_player != null ){
            m_player.pauseVideoDisplay();
            m_player.setMuted( 1 );
        }
    }

    public void onDestroy(){
        setHandle(0);
        if( m_player != null ) {
            m_player.release();
            m_player = null;
        }
    }

    // implement IMediaPlayer.onGetVbrListListener

    @Override
    public void setVbrList(List<String> vbrList, String curVbr){
        // The list is stored even without a player, but native code is notified only when both a
        // player and a handle exist; the current bitrate comes from the player, not from curVbr.
        m_vbrList = vbrList;
        if( m_player != null ) {
            m_curVbr = m_player.getCurrentPlayVbr();
            synchronized (this) {
                if (m_handle != 0) {
                    // The array is sized to the list so toArray fills it in place.
                    String[] vbrs = new String[vbrList.size()];
                    nativeOnGetVbrList(m_handle, m_curVbr, vbrList.toArray(vbrs));
                }
            }
        }
    }

    // implement IMediaPlayer.OnErrorListener

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {

        Log.e("NeoXCCPlayer", "Error: "+ what + ","+extra);

        synchronized (this) {
            if (m_handle != 0) {
                nativeOnError(m_handle);
            }
        }

        // Returning true tells the player the error has been handled.
        return true;
    }

    // implement IMediaPlayer.OnRequestUpdateTexture

    @Override
    public void onRequestUpdateTexture() {
        // The dimensions are refreshed on every request, but native code receives them only on the
        // first ready notification.
        synchronized (this) {
            if( m_player != null ) {
                m_width = m_player.getVideoWidth();
                m_height = m_player.getVideoHeight();
            }
            
            m_update_texture = true;
            if( !m_is_video_ready && m_player != null && m_handle != 0 ) {
                m_is_video_ready = true;
                nativeOnVideoReady(m_handle,m_width,m_height);
            }
        }
    }
    
    @Override
	public void onCompletion(IMediaPlayer mp) {
		synchronized (this) {
			if (m_player != null && m_handle != 0) {
				// Completion also marks the video ready, which blocks a later nativeOnVideoReady.
				m_is_video_ready = true;
				nativeOnVideoComplete(m_handle);
			}
		}
	}

	@Override
	public void reportHttpStatics(String stat) {
		synchronized (this) {
			if (m_handle != 0) {
				nativeOnReportStat(m_handle,stat);
			}
		}
		
	}


	@Override
	public void onSeekComplete(IMediaPlayer mp) {
		synchronized (this) {
			if (m_player != null && m_handle != 0) {
				nativeOnSeekComplete(m_handle);
			}
		}
		
	}
	
	@Override
	public void notifyIsFreeStream(int is_free_stream) {
		synchronized (this) {
			if (m_player != null && m_handle != 0) {
				// A nonzero value means free flow; native code is notified only when the value
				// changes, and the new value replaces the setting used by the next playLive.
				boolean new_value = (is_free_stream!=0);
				boolean old_value = m_is_free_flow;
				m_is_free_flow = new_value;
				if( old_value != new_value )
					nativeOnFreeFlow(m_handle,new_value);
			}
		}
		
	}
}
