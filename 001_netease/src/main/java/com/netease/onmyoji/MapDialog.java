/*
 * Shows a caller-supplied view in a full-screen, title-less dialog that back and outside touches
 * cannot dismiss, and keeps the system bars hidden. setView installs the view, applies the hide
 * flags and arms a listener, so that whenever the bars reappear or focus returns they are hidden
 * again after three seconds through the shared handler. Back key releases are sent to native code
 * instead. The getters and setBounds read and write the window's position and size through its
 * layout attributes.
 */
package com.netease.onmyoji;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.netease.neox.NativeInterface;

public class MapDialog extends Dialog
{
	/**
	 * API 19+ flags: immersive mode hides both the status and navigation bars while content is
	 * laid out behind them, so the view size stays stable as bars show and hide.
	 */
	@SuppressLint("InlinedApi")
	private static final int KITKAT_UI_OPTION = 
			View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE; // sdk >= 19
	/**
	 * Used on API 14 to 18, where the navigation bar cannot stay hidden, so it is only dimmed with
	 * low profile.
	 */
	@SuppressLint("InlinedApi")
	private static final int OTHER_UI_OPTION = 
			View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_LOW_PROFILE; // sdk 14~18
	private static final int AUTO_HIDE_DELAY_MILLIS = 3000; // 3s
    Handler mHideHandler = new Handler();
	
	/**
	 * The context must be an Activity, since the key listener casts it to post work on that
	 * activity's UI thread.
	 */
	public MapDialog(Context context) 
	{
		super(context, android.R.style.Theme);

        setCancelable(false);
        setCanceledOnTouchOutside(false);
        
        // Step 1. Hide caption
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Step 2. key listeners
        final Activity f_context = (Activity) context;
        this.setOnKeyListener(new DialogInterface.OnKeyListener() {  
			@Override  
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean bKeyProc = false;  
				// Once a press, on the back key's up event (its down goes on to the dialog, which
				// only tracks it). Returning true consumes the up, so back never closes the dialog
				// and is passed to native code on the UI thread.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {  //按返回键  
					f_context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							NativeInterface.NativeOnBackClk();
						}
					});
					bKeyProc = true;  
				}  
				return bKeyProc;  
			}
		});
	}
	
	public void delayedHide(int delayMillis) 
	{
        // Removing the pending runnable first restarts the timer: two calls one second apart hide
        // the bars once, three seconds after the second call.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }
    
    Runnable mHideRunnable = new Runnable() {
        @SuppressLint("NewApi")
		@Override
        public void run() 
        {
        	// Does nothing until setView has stored a view, and nothing below API 14.
        	if(m_view != null && Build.VERSION.SDK_INT >= 14)
        	{
        		if(Build.VERSION.SDK_INT >= 19)
        			 m_view.setSystemUiVisibility(KITKAT_UI_OPTION);
        		else
        			 m_view.setSystemUiVisibility(OTHER_UI_OPTION);
        	}
        }
    };
	
    @SuppressLint("NewApi")
    public  void setView(View view) 
	{
    	m_view = view;
    	// Hide softkey buttons
		if(Build.VERSION.SDK_INT >= 14) 
		{
			if(Build.VERSION.SDK_INT >= 19)
				m_view.setSystemUiVisibility(KITKAT_UI_OPTION);
			else
				m_view.setSystemUiVisibility(OTHER_UI_OPTION);
			// Each time the bars become visible again, for example after a swipe, they are hidden
			// three seconds later.
			m_view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					delayedHide(AUTO_HIDE_DELAY_MILLIS);
				}
			});
		}
			
		setContentView(view);
		Window window = getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.alpha = 1.0f;
		// Dimming is requested but set to zero, so the content behind is not darkened.
		wl.dimAmount = 0.0f;
		// With top-left gravity, the x and y set in setBounds are pixel offsets from the screen's
		// top-left corner.
		wl.gravity = Gravity.TOP | Gravity.LEFT;
		// Touches outside the dialog reach the windows behind it instead of being consumed.
		wl.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		wl.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		wl.verticalMargin  = 0;
		wl.horizontalMargin = 0;
		window.setAttributes(wl);
	}
    
    private View m_view = null;
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	// Regaining focus, for example after another window closes, re-arms the hide timer.
    	if (hasFocus && m_view != null) {
    		delayedHide(AUTO_HIDE_DELAY_MILLIS);
    	}
    }
    
    public int getX() {
    	return getWindow().getAttributes().x;
    }
    
    public int getY() {
    	return getWindow().getAttributes().y;
    }
    
    public int getWidth() {
    	return getWindow().getAttributes().width;
    }
    
    public int getHeight() {
    	return getWindow().getAttributes().height;
    }
    
    /**
     * The attributes are written back with setAttributes, because changing the returned object
     * alone does not move or resize the window.
     */
    public void setBounds(int nX, int nY, int nWidth, int nHeight) {
    	WindowManager.LayoutParams wl = getWindow().getAttributes();
    	wl.x = nX;
    	wl.y = nY;
    	wl.width = nWidth;
    	wl.height = nHeight;
    	getWindow().setAttributes(wl);
    }
}
