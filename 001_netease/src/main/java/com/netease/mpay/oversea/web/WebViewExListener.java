/*
 * The contract between WebViewEx and the screen that hosts it. One implementation receives both
 * the page's bridge calls and the web view's loading events, and must implement every method.
 */
package com.netease.mpay.oversea.web;

import android.graphics.Bitmap;
import android.webkit.WebView;

/**
 * What a WebViewEx reports: the page's own calls through the JS bridge (closeWindow ... onReady,
 * run on the UI thread) and the web view's loading events.
 */
public interface WebViewExListener {
    // JS bridge
    void closeWindow();

    void onUserLogin(String loginInfo);

    void saveToClipboard(String text);

    void toast(String msg);

    void alert(String msg);

    void onError(int errCode, String errMessage);

    void getSDKToken();

    void onReady();

    // loading
    void onReceivedTitle(WebView view, String title);

    void onPageStarted(WebView view, String url, Bitmap favicon);

    void onPageFinished(WebView view, String url);

    /**
     * Return true to handle the URL yourself; false lets the web view load it.
     */
    boolean shouldOverrideUrlLoading(WebView view, String url);

    void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

    /**
     * The page's load progress, from 0 to 100.
     */
    void onProgress(int progress);
}
