/*
 * Download status log record that adds state, percent, speed, network condition and network signal
 * to the shared record fields, all kept as plain strings.
 */
package com.netease.download.log;

import com.netease.download.check.CheckTime;
import com.netease.download.config.ConfigParams;
import com.netease.download.downloader.DownloadParams;
import com.netease.download.util.LogUtil;
import com.netease.ntunisdk.base.ReplacebyPatch;

public class LogRecordDownloadStatus extends LogRecordBase{

	/**
	 * 创建一个状态日志
	 * */

	public static LogRecordDownloadStatus createInstance(ConfigParams configParams, DownloadParams downloadParams,
			CheckTime checkTime, String downloadStatus,String fileType){
		// Fills config, download params, check time, state and file type. Percent, dlspeed and
		// both network fields stay null until their setters run, and taskid, type and udid are not
		// set here.
		LogRecordDownloadStatus logRecordDownloadStatus = new LogRecordDownloadStatus();
		logRecordDownloadStatus.setDownloadParams(downloadParams);
		logRecordDownloadStatus.setConfigParams(configParams);
		logRecordDownloadStatus.setCheckTime(checkTime);
		logRecordDownloadStatus.setState(downloadStatus);
		logRecordDownloadStatus.setFileType(fileType);
		return logRecordDownloadStatus;
	}

	/**
	 * Holds the downloadStatus passed to createInstance, unchanged.
	 */
	private String state;		//任务状态
	/**
	 * Kept as strings, so no range or unit is enforced; any formatting is up to whoever calls the
	 * setter.
	 */
	private String percent;		//任务百分比
	private String dlspeed;		//下载速率

	//当前网络情况
	private String networkConition;
	//网络信号强度
	private String networkSignal;

	public String getNetworkConition() {
		return networkConition;
	}
	public void setNetworkConition(String networkConition) {
		this.networkConition = networkConition;
	}
	public String getNetworkSignal() {
		return networkSignal;
	}
	public void setNetworkSignal(String networkSignal) {
		this.networkSignal = networkSignal;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getPercent() {
		return percent;
	}
	public void setPercent(String percent) {
		this.percent = percent;
	}
	public String getDlspeed() {
		return dlspeed;
	}
	public void setDlspeed(String dlspeed) {
		this.dlspeed = dlspeed;
	}
	
	private void supportPatch(){
		LogUtil.v("patch", ReplacebyPatch.class.toString());
	}	
}
