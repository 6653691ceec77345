/*
 * Mutable holder for one share request: the game fills it through the setters, and obj2JsonStr
 * turns it into a JSON string for the log. Text fields, two in-memory bitmaps and a dialog flag
 * are kept exactly as given, with no checks.
 */
package com.netease.ntunisdk.base;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

/** What the game shares: the channel code (108 Facebook, 111 Twitter...), the type ("TYPE_LINK"...) and content. */
public class ShareInfo {
    /**
     * An int code naming the target, 0 until set; no range of values is checked.
     */
    private int shareChannel;
    private String type;
    private String title;
    private String text;
    private String desc;
    private String link;
    private String image;
    private String videoUrl;
    private String toUser;
    /**
     * The bitmaps are stored by reference as passed; obj2JsonStr reports only whether each is set.
     */
    private Bitmap shareBitmap;
    private Bitmap shareThumb;
    private boolean showShareDialog;

    public int getShareChannel() {
        return shareChannel;
    }

    public void setShareChannel(int shareChannel) {
        this.shareChannel = shareChannel;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getToUser() {
        return toUser;
    }

    public void setToUser(String toUser) {
        this.toUser = toUser;
    }

    public Bitmap getShareBitmap() {
        return shareBitmap;
    }

    public void setShareBitmap(Bitmap shareBitmap) {
        this.shareBitmap = shareBitmap;
    }

    public void setShareThumb(Bitmap shareThumb) {
        this.shareThumb = shareThumb;
    }

    public boolean isShowShareDialog() {
        return showShareDialog;
    }

    public void setShowShareDialog(boolean showShareDialog) {
        this.showShareDialog = showShareDialog;
    }

    /** The share as JSON for the log (the bitmaps as present or not). */
    public static String obj2JsonStr(ShareInfo info) {
        // put with a null value drops the key, so unset text fields are absent rather than null.
        // The bitmaps become true or false, so no pixel data enters the log.
        JSONObject json = new JSONObject();
        try {
            json.put("shareChannel", info.shareChannel).put("type", info.type).put("title", info.title)
                    .put("text", info.text).put("desc", info.desc).put("link", info.link)
                    .put("image", info.image).put("videoUrl", info.videoUrl).put("toUser", info.toUser)
                    .put("shareBitmap", info.shareBitmap != null).put("shareThumb", info.shareThumb != null)
                    .put("showShareDialog", info.showShareDialog);
        } catch (JSONException e) {
            // The chain stops at the failing put, so the fields put before it are still returned.
            UniSdkUtils.w("UniSDK ShareInfo", e.getMessage());
        }
        return json.toString();
    }
}
