/*
 * Plain holder built by ProtocolGlobalManager.initGlobalInfo and read by ProtocolDialog.show.
 */
package com.netease.ntunisdk.base.protocol.data;

/** What the agreement dialog shows besides the text: the language and the server's texts. */
public class GlobalInfo {
    /**
     * The value of ProtocolGlobalManager.sLanguage when this was built.
     */
    public String language;
    /** Null when the server sent no complete set: the dialog then uses its string resources. */
    public I18nText i18n;

    @Override
    public String toString() {
        return "GlobalInfo{language=" + language + ", i18n=" + i18n + "}";
    }
}
