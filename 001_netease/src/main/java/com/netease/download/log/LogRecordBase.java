/*
 * Holds the fields shared by download log records: task id, type, udid, file type, and the config,
 * download and check-time objects. Setters store values as given, with no checks, so any field may
 * be null. LogRecordDownloadStatus.createInstance fills only the last four and leaves taskid, type
 * and udid null until they are set.
 */
package com.netease.download.log;

import com.netease.download.check.CheckTime;
import com.netease.download.config.ConfigParams;
import com.netease.download.downloader.DownloadParams;
import com.netease.download.util.LogUtil;
import com.netease.ntunisdk.base.ReplacebyPatch;

public class LogRecordBase{
	private String taskid;
	private String type;
	private String udid;
	private String fileType;
	/**
	 * These three objects are kept as references, not copied.
	 */
	private ConfigParams configParams;
	private DownloadParams downloadParams;
	private CheckTime checkTime;
	
	
	
	public String getTaskid() {
		return taskid;
	}
	public void setTaskid(String taskid) {
		this.taskid = taskid;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getUdid() {
		return udid;
	}
	public void setUdid(String udid) {
		this.udid = udid;
	}
	public ConfigParams getConfigParams() {
		return configParams;
	}
	public void setConfigParams(ConfigParams configParams) {
		this.configParams = configParams;
	}
	public DownloadParams getDownloadParams() {
		return downloadParams;
	}
	public void setDownloadParams(DownloadParams downloadParams) {
		this.downloadParams = downloadParams;
	}
	public CheckTime getCheckTime() {
		return checkTime;
	}
	public void setCheckTime(CheckTime checkTime) {
		this.checkTime = checkTime;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	
	private void supportPatch(){
		LogUtil.v("patch", ReplacebyPatch.class.toString());
	}
	
}
