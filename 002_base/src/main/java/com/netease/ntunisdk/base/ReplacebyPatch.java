package com.netease.ntunisdk.base;

/** Marker that the download classes name in their supportPatch() methods. */
public class ReplacebyPatch {
}
