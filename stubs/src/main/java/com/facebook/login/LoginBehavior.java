// Stand-in for the Facebook Android SDK 4.x's LoginBehavior (com.facebook.login).
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK,
    WEB_VIEW_ONLY
}
