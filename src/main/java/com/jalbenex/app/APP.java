/*
 * Application start-up: once the base application has initialised, it sets up the shared network
 * helper with the server address and the client parameters, then registers the push handler
 * listener.
 */
package com.jalbenex.app;

import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.BaseApplication;
import com.torterio.androidcore.HandlerHelper;
import com.torterio.androidcore.net.NetHelper;

/**
 * 应用入口：初始化网络模块并启动推送轮询
 */
public class APP extends BaseApplication {

	@Override
	public void onCreate() {
		super.onCreate();
		NetHelper.getInstance().init(this, 0, null, Config.SERVER_URL);
		NetHelper.getInstance().setParams(String.valueOf(Config.PLATFORM_TYPE), getString(R.string.appVersion),
				Config.CLIENT_ID, Config.CHANNEL_NO);
		// 推送轮询
		HandlerHelper.getInstance().addHandleListener(new PushHandleListener());
	}
}
