/*
 * Defines the region and language choices the game passes to the SDK, with each language carrying
 * its language and region codes.
 */
package com.netease.mpay.oversea;

/**
 * Region and language the game passes to MpayOverseaApi.
 */
public class MpayConfig {

    public enum GameRegion {
        RegionSG, RegionUS, RegionJP
    }

    /**
     * getLanguage() and getRegion() make the language tag, e.g. JA gives "ja-jp"; AUTO stands for
     * the device's own language.
     */
    public enum GameLanguage {
        /**
         * ZH_CN, ZH_HK and ZH_TW share language "ZH" and differ only in region; AUTO has an empty
         * region.
         */
        EN("EN", "US"), JA("JA", "JP"), ZH_CN("ZH", "CN"), ZH_HK("ZH", "HK"), ZH_TW("ZH", "TW"), AUTO("AUTO", "");

        private final String language;
        private final String region;

        GameLanguage(String language, String region) {
            this.language = language;
            this.region = region;
        }

        public String getLanguage() {
            return language;
        }

        public String getRegion() {
            return region;
        }
    }
}
