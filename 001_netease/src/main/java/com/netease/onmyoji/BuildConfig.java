package com.netease.onmyoji;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
