/*
 * Hosts every SDK screen in one activity class. The static launch methods put a Screen name into
 * the caller's Intent; onCreate turns that name back into a Screen, applies its theme and builds
 * its ActivityHandler. Each lifecycle callback is then forwarded to that handler. A screen opened
 * from another MpayActivity is started for a result under its Screen's request code, so the parent
 * handler receives the outcome in onActivityResult; any other opener gets no result back.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.netease.mpay.oversea.R;

/**
 * The SDK's own screen host. Each launcher names the handler to build; started from another SDK
 * screen it is started for a result under that screen's request code.
 */
public class MpayActivity extends Activity {
    /**
     * Key for the Screen name; the value must equal a constant's name() for valueOf in onCreate to
     * find it.
     */
    private static final String EXTRA_HANDLER = "handler";

    /**
     * Each constant pairs a request code, which a parent handler can match in onActivityResult,
     * with whether it shows a visible screen; hasScreen picks the theme in onCreate.
     */
    enum Screen {
        GOOGLE_LOGIN(10, false), FACEBOOK_LOGIN(11, false), TWITTER_LOGIN(13, false), DMM_LOGIN(18, false),
        STEAM_LOGIN(14, true), INHERIT_LOGIN(16, true), GUEST_LOGIN(12, false), SELECT_BIND(9, true),
        SELECT_SWITCH(8, true), USER_CENTER(17, true), WEB_VIEW(15, true);

        final int requestCode;
        final boolean hasScreen;

        Screen(int requestCode, boolean hasScreen) {
            this.requestCode = requestCode;
            this.hasScreen = hasScreen;
        }

        /**
         * Builds a fresh handler on each call; WEB_VIEW reaches it through the default branch.
         */
        ActivityHandler create(Activity activity) {
            switch (this) {
                case GOOGLE_LOGIN:
                    return new GoogleLoginHandler(activity);
                case FACEBOOK_LOGIN:
                    return new FacebookLoginHandler(activity);
                case TWITTER_LOGIN:
                    return new TwitterLoginHandler(activity);
                case DMM_LOGIN:
                    return new DmmLoginHandler(activity);
                case STEAM_LOGIN:
                    return new SteamLoginHandler(activity);
                case INHERIT_LOGIN:
                    return new InheritLoginHandler(activity);
                case GUEST_LOGIN:
                    return new LoginHandler(activity);
                case SELECT_BIND:
                    return new SelectBindHandler(activity);
                case SELECT_SWITCH:
                    return new SwitchAccountHandler(activity);
                case USER_CENTER:
                    return new UserCenterHandler(activity);
                default:
                    return new WebHandler(activity);
            }
        }
    }

    private ActivityHandler handler;

    private static void launch(Activity activity, Intent intent, Screen screen) {
        // The caller's Intent is reused, so extras it already holds, such as the TransmissionData
        // under "data", travel with the handler name.
        intent.setClass(activity, MpayActivity.class);
        intent.putExtra(EXTRA_HANDLER, screen.name());
        // Only an MpayActivity opener asks for a result; MpayInterimActivity and the game's
        // activity start the screen without one.
        if (activity instanceof MpayActivity) {
            activity.startActivityForResult(intent, screen.requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    public static void launchGoogleLogin(Activity activity, Intent intent) {
        launch(activity, intent, Screen.GOOGLE_LOGIN);
    }

    public static void launchFacebookLogin(Activity activity, Intent intent) {
        launch(activity, intent, Screen.FACEBOOK_LOGIN);
    }

    public static void launchTwitterLogin(Activity activity, Intent intent) {
        launch(activity, intent, Screen.TWITTER_LOGIN);
    }

    public static void launchDmmLogin(Activity activity, Intent intent) {
        launch(activity, intent, Screen.DMM_LOGIN);
    }

    public static void launchSteamLogin(Activity activity, Intent intent) {
        launch(activity, intent, Screen.STEAM_LOGIN);
    }

    public static void launchInheritLogin(Activity activity, Intent intent) {
        launch(activity, intent, Screen.INHERIT_LOGIN);
    }

    public static void launchGuestLogin(Activity activity, Intent intent) {
        launch(activity, intent, Screen.GUEST_LOGIN);
    }

    public static void launchSelectBind(Activity activity, Intent intent) {
        launch(activity, intent, Screen.SELECT_BIND);
    }

    public static void launchSelectSwitch(Activity activity, Intent intent) {
        launch(activity, intent, Screen.SELECT_SWITCH);
    }

    public static void launchUserCenter(Activity activity, Intent intent) {
        launch(activity, intent, Screen.USER_CENTER);
    }

    public static void launchWebView(Activity activity, Intent intent) {
        launch(activity, intent, Screen.WEB_VIEW);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Screen screen = null;
        try {
            // valueOf throws NullPointerException for a missing extra and IllegalArgumentException
            // for an unknown name; both are caught as RuntimeException.
            screen = Screen.valueOf(getIntent().getStringExtra(EXTRA_HANDLER));
        } catch (RuntimeException e) {
            // no or unknown handler: nothing to run
        }
        // setTheme comes before super.onCreate so the window is built with it; screens without
        // hasScreen keep the theme they are declared with.
        if (screen != null && screen.hasScreen) {
            setTheme(R.style.NeteaseMpay_Normal);
        }
        super.onCreate(savedInstanceState);
        if (screen == null) {
            // Finished only after super.onCreate, since an Activity must call through to it. The
            // handler stays null, and every later callback checks for that.
            finish();
            return;
        }
        handler = screen.create(this);
        handler.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each hook runs after the framework's own step, in the same order for start, stop,
        // destroy and activity results.
        if (handler != null) {
            handler.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (handler != null) {
            handler.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.onDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (handler != null) {
            handler.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // When the handler returns false, or there is no handler, the default back press finishes
        // the screen. That sets RESULT_CANCELED, which a parent reads as ResultState.CANCEL.
        if (handler == null || !handler.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
