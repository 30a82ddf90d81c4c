package com.torterio.androidcore.net;

import com.torterio.androidcore.json.JSONArray;

/**
 * Called once per request url, when a success or failure result for that url is delivered. onFail
 * gets "-1" when the request threw.
 */
public interface NetRequestListener {

	/**
	 * 请求成功回调接口
	 * 
	 * @param url
	 *            请求url
	 * @param jsonResult
	 *            返回jsonarray
	 * @param total
	 *            总条数
	 */
	public abstract void onSuccess(String url, JSONArray jsonResult, int total);

	/**
	 * 请求失败回调接口
	 * 
	 * @param url
	 *            请求url
	 * @param code
	 *            返回code，-1：网络连接失败
	 * @param result
	 *            返回msg
	 */
	public abstract void onFail(String url, String code, String result);
}
