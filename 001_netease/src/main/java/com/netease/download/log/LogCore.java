/*
 * A Callable<Integer> holding one log string set through init; call does no work and returns null.
 */
package com.netease.download.log;

import com.netease.download.util.LogUtil;
import com.netease.ntunisdk.base.ReplacebyPatch;

import java.util.concurrent.Callable;

/**
 * 日志打印核心类
 * */
public class LogCore implements Callable<Integer>{
	
	private String mInfo;
	
	private void init(String info){
		mInfo = info;
	}
	
	@Override
	public Integer call() throws Exception {
		return null;
	}
	
	private void supportPatch(){
		LogUtil.v("patch", ReplacebyPatch.class.toString());
	}		

}
