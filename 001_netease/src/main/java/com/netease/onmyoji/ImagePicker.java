/*
 * Lets the user take a photo with the camera or choose one from the gallery, has the Crop library
 * cut it to a square, then saves two PNGs: centred cuts at the small and big target aspect ratios,
 * scaled to those exact sizes. The outcome goes to native code through
 * NativeInterface.NativeOnPickResult. execute stores the target sizes and shows the choice dialog.
 * The hosting activity must forward its activity results to onActivityResult, which moves the flow
 * from capture or pick to crop and then to saving. File paths are passed only with PICK_OK; every
 * other report passes nulls.
 */
package com.netease.onmyoji;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.netease.neox.NativeInterface;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;

class ImagePicker {

    /**
     * Status codes sent to the native side as the first argument of NativeOnPickResult.
     */
    static final int PICK_OK = 0;
    static final int PICK_FAIL = 1;
    static final int PICK_CANCEL = 2;
    static final int PICK_RESCALE_FAIL = 3;
    static final int PICK_SAVE_FAIL = 4;

    private Activity m_activity;
    private String m_pick_root;
    /**
     * Target sizes in pixels, set by execute and read when a crop result arrives. They must be set
     * before that, and all four must be non-zero because each is used as a divisor in the centring
     * arithmetic.
     */
    private int m_small_w, m_small_h, m_big_w, m_big_h;
    /**
     * Request code for the camera intent, taken from this instance's hash. onActivityResult
     * compares against it before checking the Crop library's REQUEST_PICK and REQUEST_CROP codes.
     */
    private int REQUEST_CAPTURE;
    /**
     * The camera writes the full-size photo here. The name is fixed, so each attempt reuses and
     * overwrites the same file.
     */
    private File m_captureFile;
    /**
     * Crop output for both the camera and gallery paths, kept in the app cache dir.
     */
    private File m_cropFile;

    /**
     * Looks up a resource id by name and type in the activity's own package at runtime. Returns 0
     * when no such resource exists.
     */
    private static int getResId(Activity activity, String type, String name){
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    public ImagePicker(Activity activity) {
        m_activity = activity;
        // Picked images are saved under the NeoXRoot preference, which Client sets when it
        // starts.
        m_pick_root =  activity.getSharedPreferences("neox_config",
                Context.MODE_PRIVATE).getString("NeoXRoot", null) + "/res/picked_img";

        // Creating the output folder and cache dir up front lets the later FileOutputStream and
        // crop output be opened without a missing parent directory.
        File pickrootdir = new File(m_pick_root);
        if (!pickrootdir.exists()) {
            pickrootdir.mkdirs();
        }
        if (!m_activity.getCacheDir().exists()) {
            m_activity.getCacheDir().mkdirs();
        }


        REQUEST_CAPTURE = Math.abs(hashCode());

        m_captureFile = new File(pickrootdir, "neox_capture.jpg");
        m_cropFile = new File(m_activity.getCacheDir(), "cropped");
    }


    /**
     * Starts the camera once the CAMERA permission is held. When PermissionManager.request returns
     * true, the block below launches it at once. Otherwise the callback launches it if the user
     * accepts, or reports PICK_FAIL on refusal.
     */
    private void delayOpenCamera(){
    	
        boolean reqResult = PermissionManager.request(m_activity, new PermissionManager.WhenClick() {
            @Override
            public void onClick(boolean accept) {
                if(accept){
                do
                	{
                	  
                	  Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    ContentValues values = new ContentValues(1);
                    
                    Log.i("ImagePicker::delayOpenCamera", " reqResult m_captureFile.getAbsolutePath():" + m_captureFile.getAbsolutePath());
                    
                    // The new media store row carries the capture file's path. The camera
                    // therefore writes into m_captureFile, whose existence onActivityResult checks
                    // later.
                    values.put(MediaStore.Images.ImageColumns.DATA,m_captureFile.getAbsolutePath());  
                    
                    //Try to delete previous captures we made
                    try { 
                            // Removes any earlier media store row with the same DATA path before
                            // inserting a fresh one. Failures are only logged, and the capture
                            // still goes ahead.
                            String where = String.format("%s = ?", MediaStore.Images.ImageColumns.DATA);
                            String[] selectionArgs = new String[]{
                                m_captureFile.getAbsolutePath()
                            };
                            m_activity.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, selectionArgs);
                            
                            
                    } catch (Exception ex) {
                        	Log.i("ImagePicker::delayOpenCamera", " exception: " + ex);
                    }
                    
                    // insert returns the content URI that is handed to the camera as EXTRA_OUTPUT.
                    // The camera's answer comes back in onActivityResult under REQUEST_CAPTURE.
                    Uri uri = m_activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    Log.i("ImagePicker::delayOpenCamera", "uri:" + uri);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    
                	  m_activity.startActivityForResult(intent, REQUEST_CAPTURE);
                	  return;
                	}while(false);
                	
                	
                } else {
                    NativeInterface.NativeOnPickResult(PICK_FAIL, null, null);
                }
            }
        }, android.Manifest.permission.CAMERA);
        
        // if request is true, run code here
        if (reqResult) {
	
        	  // Same launch sequence as in the permission callback, run directly when the
        	  // permission is already granted.
        	  Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
          ContentValues values = new ContentValues(1);
          
          Log.i("ImagePicker::delayOpenCamera", " reqResult m_captureFile.getAbsolutePath():" + m_captureFile.getAbsolutePath());
          
          values.put(MediaStore.Images.ImageColumns.DATA,m_captureFile.getAbsolutePath());  
          
          //Try to delete previous captures we made
          try 
          { 
	            	String where = String.format("%s = ?", MediaStore.Images.ImageColumns.DATA);
	            	String[] selectionArgs = new String[]{
	                    m_captureFile.getAbsolutePath()
	                };
	            	
	            	m_activity.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, selectionArgs);
	               
          } 
          catch (Exception ex) 
          {
                  Log.i("ImagePicker::delayOpenCamera", " exception: " + ex);
          }
          
          Uri uri = m_activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
          Log.i("ImagePicker::delayOpenCamera", "uri:" + uri );
          intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
          
          
        	  m_activity.startActivityForResult(intent, REQUEST_CAPTURE);
        	  
        }  
    }

    /**
     * Records the four target sizes and shows a dialog that cannot be dismissed without a choice,
     * offering camera, gallery or cancel. It always returns true; the real result arrives later
     * through NativeOnPickResult.
     */
    public boolean execute(int small_w, int small_h, int big_w, int big_h) {
        m_small_w = small_w;
        m_small_h = small_h;
        m_big_w = big_w;
        m_big_h = big_h;

        final AlertDialog.Builder builder = new AlertDialog.Builder(m_activity)
                .setTitle(getResId(m_activity, "string", "neox_pick_image"))
                .setIcon(getResId(m_activity, "drawable", "ic_launcher"))
                .setCancelable(false)
                .setPositiveButton(getResId(m_activity, "string", "neox_pick_from_camera"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    // The camera is opened 100 ms after the click, from a Handler on the clicking
                    // thread's looper, rather than inside the dialog callback itself.
                    Handler mHideHandler = new Handler();
                    Runnable mHideRunnable = new Runnable() {
                        @Override
                        public void run() {
                            delayOpenCamera();
                        }
                    };
                    mHideHandler.postDelayed(mHideRunnable,100);
                    }

                }).setNegativeButton(getResId(m_activity, "string", "neox_pick_from_library"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Starts the gallery picker, whose result returns under Crop.REQUEST_PICK.
                        Crop.pickImage(m_activity);
                        
                    }
                }).setNeutralButton(getResId(m_activity, "string", "neox_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NativeInterface.NativeOnPickResult(PICK_CANCEL, null, null);
                    }
                });

        // Old crop and capture files are deleted before the dialog appears. As a result, the
        // exists check after a capture only sees a file written during this attempt.
        m_activity.runOnUiThread(new Runnable() {
        
            @Override
            public void run() {
                if (m_cropFile.exists()) {
                    m_cropFile.delete();
                }
                if (m_captureFile.exists()) {
                    m_captureFile.delete();
                }

                builder.create().show();
            }
        });

        return true;
    }

    /**
     * Dispatches on request code. Capture and pick results start a square crop into m_cropFile,
     * and the crop result produces the two saved images. Other request codes fall through with no
     * report; the do-while(false) only scopes the early returns.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        do {
           Log.i("ImagePicker::onActivityResult", " requestCode:" + requestCode+ " resultCode:" + resultCode);
        
            if (requestCode == REQUEST_CAPTURE) {
            	
                if (resultCode == Activity.RESULT_OK) 
                {
                	// A RESULT_OK from the camera counts only if the photo file was actually
                	// written; otherwise PICK_FAIL is reported.
                	if(m_captureFile.exists())
                	{
                		Log.i("ImagePicker::onActivityResult", " m_captureFile.exists");
                		new Crop(Uri.fromFile(m_captureFile)).output(Uri.fromFile(m_cropFile)).asSquare().start(m_activity);
                    }
                    else
                    {
                        NativeInterface.NativeOnPickResult(PICK_FAIL, null, null);
                    }
                }
                else if (resultCode == Activity.RESULT_CANCELED)
                {
                		NativeInterface.NativeOnPickResult(PICK_CANCEL, null, null);
                }
                else 
                {
                		NativeInterface.NativeOnPickResult(PICK_FAIL, null, null);
                }
                	
                return;
            }
            
            if (requestCode == Crop.REQUEST_PICK) {
                if (resultCode == Activity.RESULT_OK) 
                {
                    // The chosen image's URI is cropped into the same m_cropFile used for camera
                    // captures.
                    new Crop(data.getData()).output(Uri.fromFile(m_cropFile)).asSquare().start(m_activity);
                }
                else if (resultCode == Activity.RESULT_CANCELED)
                {
                		NativeInterface.NativeOnPickResult(PICK_CANCEL, null, null);
                }
                else 
                {
                		NativeInterface.NativeOnPickResult(PICK_FAIL, null, null);
                }
                	
                return;
            }

            if (requestCode == Crop.REQUEST_CROP) 
            {
                if (resultCode == Activity.RESULT_OK) 
                {
                    Uri result = Crop.getOutput(data);
                    FileOutputStream fos = null;
                    try {
                        // Decodes the square crop. The hex form of the bitmap's hash gives both
                        // output files a shared name prefix.
                        Bitmap source = MediaStore.Images.Media.getBitmap(m_activity.getContentResolver(), result);
                        String tmpname = Integer.toHexString(source.hashCode());
                        File small = new File(m_pick_root, tmpname + "_small.png");
                        File big = new File(m_pick_root, tmpname + "_big.png");
                        int w = source.getWidth();
                        int h = source.getHeight();
                        Bitmap pixel;
                        int pw, ph;
                        // Chooses the largest centred rectangle with the small aspect ratio,
                        // comparing the two ratios by cross-multiplying in integers. For a 300x300
                        // source and a 100x50 target, 50*300 < 100*300, so pw=300 and
                        // ph=50*300/100=150. The cut starts at y=(300-150)/2=75 and is then scaled
                        // to 100x50.
                        if (m_small_h * w < m_small_w * h) {
                            pw = w;
                            ph = m_small_h * w / m_small_w;
                        }
                        else {
                            ph = h;
                            pw = m_small_w * h / m_small_h;
                        }
                        pixel = Bitmap.createBitmap(source, (w - pw) / 2, (h - ph) / 2, pw, ph);
                        pixel = Bitmap.createScaledBitmap(pixel, m_small_w, m_small_h, true);
                        // This stream is closed here so the variable can be reused for the big
                        // file. The finally block closes whichever stream was opened last.
                        fos = new FileOutputStream(small);
                        pixel.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.close();

                        // Same centring rule with the big ratio. For a 300x300 source and a
                        // 200x400 target, 400*300 is not below 200*300, so ph=300 and
                        // pw=200*300/400=150, cut at x=75.
                        if (m_big_h * w < m_big_w * h) {
                            pw = w;
                            ph = m_big_h * w / m_big_w;
                        }
                        else {
                            ph = h;
                            pw = m_big_w * h / m_big_h;
                        }
                        pixel = Bitmap.createBitmap(source, (w - pw) / 2, (h - ph) / 2, pw, ph);
                        pixel = Bitmap.createScaledBitmap(pixel, m_big_w, m_big_h, true);
                        fos = new FileOutputStream(big);
                        pixel.compress(Bitmap.CompressFormat.PNG, 100, fos);

                        // Both paths are reported together, and only after both PNGs have been
                        // written.
                        NativeInterface.NativeOnPickResult(PICK_OK, small.getAbsolutePath(), big.getAbsolutePath());
                    } catch (Exception e) {
                    Log.i("ImagePicker::onActivityResult", " exception:" + e);
                        NativeInterface.NativeOnPickResult(PICK_SAVE_FAIL, null, null);
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                else if (resultCode == Activity.RESULT_CANCELED)
                	{
                		NativeInterface.NativeOnPickResult(PICK_CANCEL, null, null);
                	}
                	else 
                	{
                		// A crop result that is neither OK nor cancelled is reported as
                		// PICK_SAVE_FAIL, whereas capture and pick report PICK_FAIL for the same
                		// case.
                		NativeInterface.NativeOnPickResult(PICK_SAVE_FAIL, null, null);
                	}
                	return;
            }
            
        } while (false);
    }
}
