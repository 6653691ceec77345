/*
 * Callback interface with one method, which receives the upload id as a string.
 */
package com.netease.unisdk.dctool;

/**
 * Told the id under which the diagnosis was uploaded (unisdkdctool.OnToolCallback), once per new id.
 */
public interface unisdkdctoolListener {
	void onUploadID(String uploadId);
}
