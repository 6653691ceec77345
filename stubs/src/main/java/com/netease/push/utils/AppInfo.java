// Stand-in for the push SDK's per-app settings (com.netease.push.utils.AppInfo).
package com.netease.push.utils;

public class AppInfo {
    public String mPackageName;
    public boolean mbEnableSound;
    public boolean mbEnableVibrate;

    @Override
    public String toString() {
        return "AppInfo{" + mPackageName + ", sound=" + mbEnableSound + ", vibrate=" + mbEnableVibrate + "}";
    }
}
