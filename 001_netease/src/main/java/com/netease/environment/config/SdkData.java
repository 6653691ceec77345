/*
 * Static settings for the word review; its single method supplies the rules file's key.
 */
package com.netease.environment.config;

/** Settings of the word review. */
public class SdkData {
    /**
     * Key of the encrypted rules file. None ships with this build, so the rules file can't be
     * read and the review uses the default rules.
     */
    public static String getRC4Key() {
        return null;
    }
}
