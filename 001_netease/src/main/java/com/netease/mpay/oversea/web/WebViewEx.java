/*
 * Sets up a WebView for the SDK's pages and sends everything the page does to one
 * WebViewExListener. Loading events go through a WebViewClient and a WebChromeClient; JavaScript
 * calls go through the Bridge. regist wires all of this at once. It must run before the page loads
 * so the page sees the bridge and the changed user agent. The Bridge holds the Activity, runs each
 * call on its UI thread, and drops calls once the Activity is finishing.
 */
package com.netease.mpay.oversea.web;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web view of the SDK's web screens. regist turns JavaScript on, tells the page about its host
 * in the user agent, and lets the page call the SDK through the window object BRIDGE_NAME; each
 * call reaches the WebViewExListener on the UI thread.
 */
public class WebViewEx extends WebView {
    public static final String BRIDGE_NAME = "NMOJSBridgeNative";

    public WebViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * language: the page's language (null for the device's), added to the user agent.
     */
    public void regist(final Activity activity, Config config, Object language, final WebViewExListener listener) {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Appends to the default user agent, for example "... NeteaseMpayOversea/<version> (g1;
        // landscape; en)" for gameId g1 and language en. A null language drops the last part,
        // giving "(g1; landscape)".
        settings.setUserAgentString(settings.getUserAgentString() + " NeteaseMpayOversea/" + config.version
                + " (" + config.gameId + "; " + (config.landscape ? "landscape" : "portrait")
                + (language == null ? "" : "; " + language) + ")");

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                listener.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                listener.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the web view from loading the URL itself, so the listener
                // handles it; false lets it load.
                return listener.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                listener.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                listener.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // progress runs from 0 to 100.
                listener.onProgress(progress);
            }
        });
        // The page reaches this object as window.NMOJSBridgeNative. It can call only the methods
        // marked @JavascriptInterface.
        addJavascriptInterface(new Bridge(activity, listener), BRIDGE_NAME);
    }

    /** The page's calls arrive on a background thread and are passed on on the UI thread. */
    static class Bridge {
        /**
         * The Activity whose UI thread runs the calls, and whose finishing state decides whether
         * they run at all.
         */
        private final Activity activity;
        private final WebViewExListener listener;

        Bridge(Activity activity, WebViewExListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        /**
         * Once the Activity is finishing, the call is dropped and the listener never hears it.
         * Bridge calls come from a background thread, so runOnUiThread always queues them rather
         * than running them inline.
         */
        private void post(Runnable call) {
            if (!activity.isFinishing()) {
                activity.runOnUiThread(call);
            }
        }

        @JavascriptInterface
        public void closeWindow() {
            post(() -> listener.closeWindow());
        }

        @JavascriptInterface
        public void onUserLogin(final String loginInfo) {
            // loginInfo is passed on exactly as the page sent it, without parsing.
            post(() -> listener.onUserLogin(loginInfo));
        }

        @JavascriptInterface
        public void saveToClipboard(final String text) {
            post(() -> listener.saveToClipboard(text));
        }

        @JavascriptInterface
        public void toast(final String msg) {
            post(() -> listener.toast(msg));
        }

        @JavascriptInterface
        public void alert(final String msg) {
            post(() -> listener.alert(msg));
        }

        @JavascriptInterface
        public void onError(final int errCode, final String errMessage) {
            post(() -> listener.onError(errCode, errMessage));
        }

        @JavascriptInterface
        public void getSDKToken() {
            post(() -> listener.getSDKToken());
        }

        @JavascriptInterface
        public void onReady() {
            post(() -> listener.onReady());
        }
    }
}
