/*
 * Maps a login type to the small icon and text resource ids shown for it; instances are created
 * through forLoginType.
 */
package com.netease.mpay.oversea.common;

import com.netease.mpay.oversea.MpayAppInstance;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.module.LoginType;

public class LoginBadge {

    public int iconRes;
    public int textRes;

    LoginBadge(int icon, int title) {
        iconRes = icon;
        textRes = title;
    }

    /**
     * Returns null for GUEST and for any type without a case. A null argument throws
     * NullPointerException from the enum switch.
     */
    public static LoginBadge forLoginType(LoginType loginType) {
        LoginBadge loginBadge = null;
        switch (loginType) {
            case GOOGLE:
                // Google uses the Games icon when the games center is enabled and the plain Google
                // icon otherwise; the text is the same in both cases.
                if (MpayAppInstance.getInstance().getAppConfig().isGamesCenterEnabled()) {
                    loginBadge = new LoginBadge(R.drawable.netease_mpay_oversea__ic_google_games_small, R.string.netease_mpay_oversea__google_play);
                } else {
                    loginBadge = new LoginBadge(R.drawable.netease_mpay_oversea__ic_google_small, R.string.netease_mpay_oversea__google_play);
                }
                break;
            case FACEBOOK:
                loginBadge = new LoginBadge(R.drawable.netease_mpay_oversea__ic_facebook_small, R.string.netease_mpay_oversea__facebook);
                break;
            case TWITTER:
                loginBadge = new LoginBadge(R.drawable.netease_mpay_oversea__ic_twitter_small, R.string.netease_mpay_oversea__twitter);
                break;
            case STEAM:
                loginBadge = new LoginBadge(R.drawable.netease_mpay_oversea__ic_steam_small, R.string.netease_mpay_oversea__steam);
                break;
            case DMM:
                loginBadge = new LoginBadge(R.drawable.netease_mpay_oversea__ic_dmm_small, R.string.netease_mpay_oversea__dmm);
                break;
        }
        return loginBadge;
    }
}
