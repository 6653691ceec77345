/*
 * The game's main Activity. onCreate gives the download engine its context, then starts UniSDK's
 * init, saves the engine's root folder, creates the plug-ins, G37Misc, the user agreement and the
 * share plug-in, in that order. After that it is a hub: every lifecycle call, activity result and
 * permission result goes on to UniSDK, the map, the image pickers and the plug-ins. The engine
 * calls its public methods to open pickers, video and the map, and to start location updates.
 * Fields set in onCreate are read by later callbacks, which Android calls only after onCreate.
 */
package com.netease.onmyoji;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.netease.neox.NativeInterface;
import com.netease.neox.PluginAR;
import com.netease.neox.PluginARToolkit;
import com.netease.neox.PluginBase;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.protocol.ProtocolManager;

/** The main Activity: the one start of the app, which sets its parts going. */
public class Client extends Activity {
    // engine plug-ins: created at start, found by name, handed the Activity's calls (below)
    private final PluginBase[] plugins = {new PluginAR(), new PluginARToolkit()};
    /** Device facts, word review and the GM bridge, for the engine. */
    public G37Misc m_g37Misc;
    /** The user agreement: shown for a user (showProtocol) until accepted. */
    public ProtocolManager m_protocolManager;
    /** The engine's share plug-in: the engine takes it from here, calls initialize(), then shareToFriend(...). */
    public SocialNtsdk socialNtsdk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The only content is a TextView showing the app's name.
        TextView view = new TextView(this);
        view.setText(R.string.app_name);
        setContentView(view);
        // the download engine: DownloadSdkManager.start(json, listener) hands it the game's files
        SdkMgr.getDLInst().setContext(this);
        // UniSDK: the channels from the app's config (assets/ntunisdk.json), then their init
        SdkMgr.init(this);
        // sdkInitListener is a field initializer, run when Client is constructed, so it is already
        // set here though declared below.
        SdkMgr.getInst().ntInit(sdkInitListener);
        // the engine's root folder, under which ImagePicker saves the picked images
        getSharedPreferences("neox_config", Context.MODE_PRIVATE).edit()
                .putString("NeoXRoot", getFilesDir().getAbsolutePath()).apply();
        // Plug-ins get onCreate after UniSDK's init has started but before G37Misc and the
        // agreement exist.
        handOn(plugin -> plugin.onCreate(this, savedInstanceState));
        m_g37Misc = new G37Misc(this);
        // When the app was opened with a data URI, its text is kept for G37Misc.
        if (getIntent().getData() != null) {
            m_g37Misc.m_uri = getIntent().getDataString();
        }
        // the user agreement (COMPACT_URL, else the default asset), at start for the user of this
        // device before any sign-in ("")
        m_protocolManager = new ProtocolManager(this);
        m_protocolManager.init();
        m_protocolManager.showProtocol("", false);
        socialNtsdk = new SocialNtsdk(this);
    }

    /** UniSDK's init is done: code 0 when the main channel is ready. */
    private final OnFinishInitListener sdkInitListener = new OnFinishInitListener() {
        public void finishInit(int code) {
            // The code is only logged; nothing else waits on it.
            Log.i("Client", "UniSDK init done: " + code);
        }
    };

    // ---- game screens the engine asks for: image pick, video, map; permissions and location ----
    private ImagePicker m_imagePicker = null;
    /**
     * Null until createMapView; resume, pause and destroy reach the map only once it exists.
     */
    private MapView m_mapView = null;
    /**
     * Written by m_locationListener and read by getLocation; null until the first fix.
     */
    private Location m_location = null;
    private final LocationListener m_locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            m_location = location;
        }
    };

    /** Camera or gallery, a square crop, two PNGs of these sizes: the result comes through NativeOnPickResult. */
    public boolean pickImage(int smallWidth, int smallHeight, int bigWidth, int bigHeight) {
        // Each call replaces the picker, so only the latest one gets activity results.
        m_imagePicker = new ImagePicker(this);
        return m_imagePicker.execute(smallWidth, smallHeight, bigWidth, bigHeight);
    }

    /** The multi-image picker, up to maxSelectNum images: the paths come through NativeOnPickImagesResult. */
    public void pickImages(int maxSelectNum) {
        // REQUEST_CODE ties the answer to the multi-picker branch in onActivityResult.
        startActivityForResult(new Intent(this, NeoXImagePickerActivity.class).putExtra("max_select_num", maxSelectNum),
                NeoXImagePickerActivity.REQUEST_CODE);
    }

    /** Full-screen video (a file, or an asset when inAsset); its end comes through NativeOnStopVideoCallBack. */
    public void playVideo(String path, int scaleMode, int controlMode, boolean inAsset) {
        startActivity(new Intent(this, VideoPlayer.class).putExtra("videoPath", path)
                .putExtra("videoScaleMode", scaleMode).putExtra("videoControlMode", controlMode)
                .putExtra("inAsset", inAsset));
    }

    /** The map, drawn into the engine's GL; the engine initializes it and drives it. */
    public MapView createMapView() {
        // A second call replaces the kept map; only the new one then gets resume, pause and
        // destroy.
        m_mapView = new MapView_amap(this);
        return m_mapView;
    }

    /** Asked by PermissionManager once ACCESS_FINE_LOCATION is granted. */
    @SuppressWarnings("MissingPermission")
    public void startUpdatingLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // A provider the device lacks is skipped.
            if (locationManager.getAllProviders().contains(provider)) {
                // At most one update per 1000 ms and only after 1 m of movement. Updates arrive on
                // the looper of the thread that called this method.
                locationManager.requestLocationUpdates(provider, 1000, 1, m_locationListener);
            }
        }
    }

    /** The last fix since startUpdatingLocation(), or null. */
    public Location getLocation() {
        // Whichever provider reported last wins; GPS and network fixes aren't compared for
        // accuracy.
        return m_location;
    }

    // ---- end of game screens ----

    @Override
    protected void onResume() {
        super.onResume();
        SdkMgr.getInst().sdkOnResume();
        // m_protocolManager was set in onCreate, which always runs before onResume.
        m_protocolManager.handleOnResume();
        // the player is back in the game: the next push starts a new stack
        NotificationManager.getInstance(getApplicationContext()).clear();
        if (m_mapView != null) {
            m_mapView.on_resume();
        }
        handOn(plugin -> plugin.onResume(this));
    }

    @Override
    protected void onPause() {
        // UniSDK, the map and the plug-ins pause before super.onPause. This is the reverse of
        // onResume, where super comes first.
        SdkMgr.getInst().sdkOnPause();
        if (m_mapView != null) {
            m_mapView.on_pause();
        }
        handOn(plugin -> plugin.onPause(this));
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to UniSDK, the latest single-image picker, the multi-picker branch and
        // all plug-ins, so each must ignore request codes that aren't its own.
        SdkMgr.getInst().sdkOnActivityResult(requestCode, resultCode, data);
        if (m_imagePicker != null) {
            m_imagePicker.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == NeoXImagePickerActivity.REQUEST_CODE) {
            if (resultCode == NeoXImagePickerActivity.RESULT_APPLY) {
                // RESULT_APPLY carries the chosen paths under "apply_image_path". Any other result
                // code, back included, is reported as a cancel with no paths.
                NativeInterface.NativeOnPickImagesResult(ImagePicker.PICK_OK,
                        data.getStringArrayListExtra("apply_image_path").toArray(new String[0]));
            } else {
                NativeInterface.NativeOnPickImagesResult(ImagePicker.PICK_CANCEL, null);
            }
        }
        handOn(plugin -> plugin.onActivityResult(this, requestCode, resultCode, data));
    }

    @Override
    protected void onDestroy() {
        // The plug-ins get no destroy call, because PluginBase has no such hook.
        SdkMgr.getInst().exit();
        if (m_mapView != null) {
            m_mapView.on_destroy();
        }
        super.onDestroy();
    }

    // --- engine plug-ins ---
    private interface PluginCall {
        void to(PluginBase plugin);
    }

    /**
     * Calls each plug-in in array order: PluginAR, then PluginARToolkit.
     */
    private void handOn(PluginCall call) {
        for (PluginBase plugin : plugins) {
            call.to(plugin);
        }
    }

    /** The plug-in the engine asks for by name ("ar", "artoolkit"), or null. */
    public PluginBase getPlugin(String name) {
        for (PluginBase plugin : plugins) {
            // An exact, case-sensitive match; the first plug-in with that name is returned.
            if (plugin.getName().equals(name)) {
                return plugin;
            }
        }
        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        handOn(plugin -> plugin.onSaveInstanceState(this, outState));
    }

    @Override
    protected void onStop() {
        super.onStop();
        handOn(plugin -> plugin.onStop(this));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        handOn(plugin -> plugin.onRestart(this));
    }

    /** A tapped push notification brings Client to the front with the message's extras. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent() calls return this intent instead of the one that started the Activity.
        setIntent(intent);
        handOn(plugin -> plugin.onNewIntent(this, intent));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        handOn(plugin -> plugin.onWindowFocusChanged(this, hasFocus));
    }

    @Override
    public void onBackPressed() {
        // Plug-ins hear the back press first. super then runs the default handling, which finishes
        // the Activity, so a plug-in can't cancel it.
        handOn(plugin -> plugin.onBackPressed(this));
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handOn(plugin -> plugin.onConfigurationChanged(this, newConfig));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionManager's own requests (codes 0 to 1006); the plug-ins' (PluginAR's 10001) go to them alone
        if (requestCode <= PermissionManager.REQUEST_COARSE_LOCATION) {
            PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Every plug-in receives every result, PermissionManager's included.
        handOn(plugin -> plugin.onRequestPermissionsResult(requestCode, permissions, grantResults));
    }
    // --- end engine plug-ins ---
}
