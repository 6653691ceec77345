package com.netease.ntunisdk.base;

import android.app.Application;
import android.content.Context;

/**
 * Every method here is an empty default, and getters return null, so a subclass overrides only the
 * calls its channel supports; lifecycle hooks come in two overloads.
 */
public abstract class SdkApplication extends SdkBase{

	public SdkApplication(Context pContext) {
		super(pContext);
	}
	
	public void init(OnFinishInitListener pListner){}
	
	public void login(){}
	
	//获取loginSession
	public String getLoginSession(){return null;}
	
	//获取uid
	public String getLoginUid(){return null;}
	
	//验证订单
	public void checkOrder(OrderInfo pOrder){}
	
	//登出
	public void logout(){}
	
	//打开管理页面，如账号管理
	public void openManager(){}
	
	//获取当前渠道
	public String getChannel(){return null;}
	
	//上传用户信息到渠道
	public void upLoadUserInfo(){}

	//handled application life cycle methods to application
	public void handleOnApplicationAttachBaseContext(Context base) {}

	public void handleOnApplicationOnCreate(Context ctx) {}

	//handled Application's life cycle method to applications
	public void handleOnApplicationAttachBaseContext(Context ctx, Application application) {}

	public void handleOnApplicationOnCreate(Context ctx, Application application) {}
}
