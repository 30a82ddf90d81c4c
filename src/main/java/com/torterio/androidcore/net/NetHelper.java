/*
 * Sends JSON over HTTP POST, with an encrypted session that is set up on first use, and delivers
 * each result to a listener registered under the request URL. request stores the listener and
 * queues a NetTask on a two-thread pool. The task calls postTrans, which runs initSession once,
 * then adds session headers and calls post; post encrypts the body and decrypts the reply through
 * encoding and decoding. The task maps the reply's code to a message id and posts it through
 * HandlerHelper. handleMessage then looks up the listener by URL, calls it once and removes it.
 * init must run before request or stop, since both use the pool it creates.
 */
package com.torterio.androidcore.net;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.os.StrictMode;

import com.torterio.androidcore.HandlerHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.log.DefalutLogger;
import com.torterio.androidcore.util.ZJEncryptionUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bouncycastle.crypto.params.RSAKeyParameters;

public class NetHelper implements HandlerHelper.HandlerListener {

	/**
	 * Message ids for outcomes that carry a NetData payload; the negative ids below are posted
	 * without one.
	 */
	public static final int HANDLE_NET_OK = 1000000;
	public static final int HANDLE_NET_FAIL = 1000001;
	public static final int HANDLE_SESSION_TIMEOUT = -3;	//session超时
	public static final int HANDLE_OTHER_LOGIN = -4;		//被他人登录
	public static final int HANDLE_NO_LOGIN = -5;			//未登录
	public static final int CONNECT_TIMEOUT = 3000;			//http的请求超时时间
	/**
	 * Created eagerly, so every caller of getInstance shares one session, key, pool and listener
	 * map.
	 */
	private static NetHelper mIntance = new NetHelper();
	private final String DEFUALT_ENCODING = "UTF-8";		//http的默认字符编码
	private final String defaultContentType = "application/json; charset=UTF-8";
	private String mBaseUrl = "";
	private ExecutorService mPool = null;
	private Context mContext;

	private final String NET_TEST_STR = "this is a test";	//用于测试的明文
	private final String NET_INNER_PWD = "<INNER_PASSWORD>";	//tsskey的组合密钥
	/**
	 * Volatile so the unlocked check at the top of initSession sees a session completed on another
	 * pool thread.
	 */
	private volatile boolean mInited = false;						//sessionId和key是否协商成功
	private final String mGETKEY = "ses/getPublicKey";		//获取服务端公钥的URL
	private final String mUPKEY = "ses/uploadSessionKey";	//上送客户端3DES KEY的URL

	private String mSessionId;								//会话id
	/**
	 * 24 random bytes made in initSession; the same key encrypts requests and decrypts replies
	 * once mInited is true.
	 */
	private byte[] m3deskey = null;							//会话key
	private String mTextInfo;
	/**
	 * Cached checksum; null means it is rebuilt on the next getTamperInfo call.
	 */
	private String mTamperInfo = null;
	// 可回调对象的使用
	private Map<String, NetRequestListener> mListeners = null;

	private NetHelper() {
		// Keyed by request URL, so there is at most one pending listener per URL.
		mListeners = Collections.synchronizedMap(new HashMap<String, NetRequestListener>(10));
	}

	public static NetHelper getInstance() {
		return mIntance;
	}

	/**
	 * 使用netHelper的android应用中应该在onDestory中调用本方法
	 */
	public void stop() {
		// Clearing the map first means results that arrive later find no listener in handleMessage
		// and are dropped; after shutdownNow, request does nothing until init runs again.
		mListeners.clear();
		mPool.shutdownNow();
	}

	/**
	 * 完成初始化工作,保存上下文和基础路径,创建线程池并注册消息回调<br>
	 *
	 * @param contex
	 * @param p12FielId
	 *            未使用
	 * @param p12Key
	 *            未使用
	 * @param baseUrl
	 */
	public void init(Context contex, int p12FielId, String p12Key, String baseUrl) {
		mContext = contex;
		// Two worker threads, so at most two requests run at once and the rest wait in the pool's
		// queue.
		mPool = Executors.newFixedThreadPool(2);
		mBaseUrl = baseUrl;
		HandlerHelper.getInstance().addHandleListener(this);
	}

	/**
	 * 设置网络请求的业务参数
	 *
	 * @param clientType
	 *            客户端应用代号
	 * @param version
	 *            客户端应用版本
	 * @param clientId
	 *            客户端设备id
	 * @param channelId
	 *            渠道标识
	 */
	public void setParams(String clientType, String version, String clientId, String channelId) {
		// Joins the four values with commas, e.g. A, 1.0, d1 and c2 become "A,1.0,d1,c2"; a null
		// value is written as the text "null".
		mTextInfo = new StringBuilder(String.valueOf(clientType)).append(",").append(version).append(",").append(clientId).append(",")
				.append(channelId).toString();
		// The checksum is derived from this text, so the cached value is stale after this call.
		mTamperInfo = null;
	}

	/**
	 * 获取防篡改特征串<br>
	 * 1. mTamperInfo不为空:返回存储的特征串<br>
	 * 2. 返回特征串,同时保存在mTamperInfo中<br>
	 *
	 * @return 返回防篡改特征串<br>
	 */
	private String getTamperInfo() {
		if (mTamperInfo != null) {
			return mTamperInfo;
		} else {
			// Needs m3deskey and mTextInfo to be set first, so it is meaningful only after
			// initSession and setParams.
			mTamperInfo = ZJEncryptionUtil.getClientChecksum(mContext, ZJEncryptionUtil.hexEncode(m3deskey), mTextInfo);
			return mTamperInfo;
		}
	}

	/**
	 * 获取本次会话sessionid
	 *
	 * @return
	 */
	public String getSessionId() {
		return mSessionId;
	}
	
	public void setInitSession(boolean inited){
		mInited = inited;
	}

	/**
	 * 获取本次会话是否初始化成功
	 *
	 * @return
	 */
	public boolean getInitSession() {
		return mInited;
	}

	/**
	 * 获取本次会话密钥
	 *
	 * @return
	 */
	public byte[] get3DesKey() {
		return m3deskey;
	}

	/**
	 * 如果session初始化成功，则对data加密处理<br>
	 * 如果session没有初始化成功，则原文返回<br>
	 *
	 * @param data
	 *            需要加密的数据<br>
	 * @return 加密后hex字符串
	 */
	public String encoding(String data) {
		if (!mInited)
			return data;
		else {
			try {
				// The 3DES output is hex-encoded so that it can travel as a UTF-8 string body.
				return ZJEncryptionUtil.hexEncode(ZJEncryptionUtil.encryptDESede(m3deskey, data.getBytes(DEFUALT_ENCODING)));
			} catch (Exception e) {
				e.printStackTrace();
				DefalutLogger.getInstance().OnError("加密发送报文异常:" + e.getMessage());
			}
			// On an encryption error the plain text is sent as is.
			return data;
		}
	}

	/**
	 * 初始会话，协商公密钥，建立本次交易sessionid
	 */
	public boolean initSession() {
		// Double-checked: the fast path skips the lock once a session exists, and the check inside
		// the lock stops two threads from negotiating twice.
		if (mInited)
			return true;
		// The encoding constant serves as the lock object for negotiation.
		synchronized (DEFUALT_ENCODING) {
			if (mInited)
				return true;
			try {
				Map<String, String> v_responseHeader = new HashMap<String, String>();
				// First leg: mInited is still false, so post sends "{}" unencrypted and fills
				// v_responseHeader with the first value of each reply header.
				String v_ret = post(mGETKEY, "{}", null, v_responseHeader);
				JSONObject v_retJson = new JSONObject(v_ret);
				if (v_retJson.optInt("code") != 0)
					return false;
				JSONObject v_data = v_retJson.optJSONArray("data").optJSONObject(0);
				// The session id comes from the reply header, while modulus and exponent come from
				// data[0] of the body.
				String v_sessionId = v_responseHeader.get("sessionid");
				String v_modulus = v_data.optString("modulus");
				String v_public = v_data.optString("public");
				String v_scode = ZJEncryptionUtil.encryptMD5((NET_TEST_STR + NET_INNER_PWD + v_sessionId).getBytes());
				byte[] v_3deskey = ZJEncryptionUtil.getRandomByte(24);

				// 由3DES Key组成交易密钥Key
				String sessionKey = "";
				// 包装成RSA公钥
				try {
					// new BigInteger(String) parses both values as decimal text.
					RSAKeyParameters v_rsaPublicKey = new RSAKeyParameters(true, new BigInteger(v_modulus), new BigInteger(
							v_public));
					sessionKey = ZJEncryptionUtil.hexEncode(ZJEncryptionUtil.RSAEncrypt(ZJEncryptionUtil.hexEncode(v_3deskey),
							v_rsaPublicKey));
				} catch (Throwable e) {
					e.printStackTrace();
					DefalutLogger.getInstance().OnError("数据加密异常：" + e.getMessage());
					return false;
				}

				// Encrypting the known test phrase with the new key lets the server check that it
				// unwrapped the same key.
				String handShakeMsg = ZJEncryptionUtil.hexEncode(ZJEncryptionUtil.encryptDESede(v_3deskey,
						NET_TEST_STR.getBytes()));
				JSONObject v_params = new JSONObject();
				try {
					v_params.put("sessionKey", sessionKey);
					v_params.put("handShakeMsg", handShakeMsg);
				} catch (Exception e) {
					e.printStackTrace();
					DefalutLogger.getInstance().OnError("组建请求报文异常：" + e.getMessage());
					return false;
				}

				Map<String, String> v_header = new HashMap<String, String>();
				v_header.put("sessionid", v_sessionId);
				v_header.put("scode", v_scode);
				// Key and id are stored before the upload, but mInited stays false, so the second
				// post is also sent and read without 3DES.
				m3deskey = v_3deskey;
				mSessionId = v_sessionId;
				v_ret = post(mUPKEY, v_params.toString(), v_header, v_responseHeader);
				JSONObject v_retJson1 = new JSONObject(v_ret);
				if (v_retJson1.optInt("code") != 0)
					return false;
				v_data = v_retJson1.optJSONArray("data").optJSONObject(0);
				String v_handShakeMsg = v_data.optString("handShakeMsg");
				// The server must return the session id encrypted with our key; a match proves
				// both sides hold the same key.
				byte[] decryptMsgData = ZJEncryptionUtil.decryptDESede(m3deskey, ZJEncryptionUtil.hexDecode(v_handShakeMsg));
				String v_tempSessionId = new String(decryptMsgData);
				if (mSessionId.equals(v_tempSessionId)) {
					mInited = true;
					return true;
				} else {
					// On a mismatch all session state is cleared, so the next call negotiates
					// again from scratch.
					mSessionId = null;
					m3deskey = null;
					mTamperInfo = null;
					mInited = false;
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, including a missing data array or a bad hex string, resets state in
				// the same way.
				mSessionId = null;
				m3deskey = null;
				mTamperInfo = null;
				mInited = false;
				return false;
			}
		}

	}

	/**
	 * 加密传输方式
	 *
	 * @param url
	 * @param data
	 * @return
	 */
	public String postTrans(String url, String data) throws Exception {
		// Each transaction first makes sure a session exists; on failure the caller, such as
		// NetTask, gets an exception.
		if (!initSession())
			throw new Exception("SES初始化失败！");
		Map<String, String> v_header = new HashMap<String, String>();
		v_header.put("sessionid", mSessionId);
		// 交易使用的scode需要用交易报文参与计算，所以在交易时还需要特殊处理一次
		String v_code = data + NET_INNER_PWD + mSessionId;
		String v_scode = "";
		try {
			v_scode = ZJEncryptionUtil.encryptMD5(v_code.getBytes(DEFUALT_ENCODING));
		} catch (Exception e) {
			e.printStackTrace();
			DefalutLogger.getInstance().OnError("加密scode异常:" + e.getMessage());
		}
		v_header.put("scode", v_scode);
		v_header.put("passport", getTamperInfo());
		return post(url, data, v_header, null);
	}

	/**
	 * netHelper内部使用的方法，一般不需要在外部使用
	 *
	 * @param url
	 * @param data
	 * @param sendHeader
	 *            发送的header信息
	 * @param responseHeader
	 *            接收服务器传回的header信息
	 * @return
	 * @throws Exception
	 */
	public String post(String url, String data, Map<String, String> sendHeader, Map<String, String> responseHeader)
			throws Exception {
		OutputStream v_os = null;
		InputStream v_is = null;

		try {
			// Relative paths are resolved against mBaseUrl by getUrl.
			HttpURLConnection hconn = (HttpURLConnection) new URL(getUrl(url)).openConnection();
			hconn.setDoInput(true);
			hconn.setRequestMethod("POST");
			hconn.setDoOutput(true);
			hconn.setUseCaches(false);
			hconn.setRequestProperty("Content-Type", defaultContentType);
			hconn.setRequestProperty("invoker", "mobile");
			if (sendHeader != null) {
				Set<String> v_key = sendHeader.keySet();
				for (String k : v_key) {
					hconn.setRequestProperty(k, sendHeader.get(k));
				}
			}
			// Both timeouts are 10 seconds.
			hconn.setConnectTimeout(10000);
			hconn.setReadTimeout(10000);
			v_os = hconn.getOutputStream();

			// 加密发的报文
			byte[] outData = encoding(data).getBytes(DEFUALT_ENCODING);

			v_os.write(outData, 0, outData.length);
			v_os.flush();
			v_os.close();
			// Reading the input stream sends the request and waits for the reply status; an HTTP
			// error status makes it throw.
			v_is = hconn.getInputStream();

			String v_recStr;
			ByteArrayOutputStream v_bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int l;
			// Copies the whole reply into memory in 8 KB chunks until read returns -1.
			while ((l = v_is.read(buf)) > 0) {
				v_bos.write(buf, 0, l);
			}
			v_recStr = new String(v_bos.toByteArray(), DEFUALT_ENCODING);
			if (responseHeader != null) {
				Map<String, List<String>> h = hconn.getHeaderFields();
				responseHeader.clear();
				Set<String> v_key = h.keySet();
				for (String key : v_key) {
					// Only the first value of each header is kept; HttpURLConnection also lists
					// the status line under a null key.
					responseHeader.put(key, h.get(key).get(0));
				}
			}

			// The reply is decrypted only when mInited is true; during negotiation it is returned
			// as received.
			return decoding(v_recStr);
		} finally {
			if (v_os != null) {
				try {
					v_os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (v_is != null) {
				try {
					v_is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * 如果session初始化成功，则解密data处理<br>
	 * 如果session没有初始化成功，则原文返回<br>
	 *
	 * @param data
	 *            需要解密的数据<br>
	 * @return 解密后的明文
	 */
	public String decoding(String data) {
		if (!mInited)
			return data;
		else {
			try {
				return new String(ZJEncryptionUtil.decryptDESede(m3deskey, ZJEncryptionUtil.hexDecode(data)),
						DEFUALT_ENCODING);
			} catch (Exception e) {
				DefalutLogger.getInstance().OnError("解密接收报文异常:" + e.getMessage());
				return data;
			}
		}
	}

	/**
	 * 外部调用发起的网络请求
	 *
	 * @param url
	 *            网络请求url
	 * @param data
	 *            网络请求数据
	 * @param listener
	 *            网络请求完成回调对象
	 */
	public void request(String url, String data, NetRequestListener listener) {
		request(url, data, listener, 0);
	}

	/**
	 * 外部调用发起的网络请求
	 *
	 * @param url
	 *            网络请求url
	 * @param data
	 *            网络请求数据
	 * @param listener
	 *            网络请求完成回调对象
	 * @param saveType
	 * 			  保存方式
	 */
	public void request(String url, String data, NetRequestListener listener, int saveType) {
		if (!mPool.isShutdown()) {
			// A second request to the same URL before the first finishes replaces its listener, so
			// only the newer one is called back, once.
			mListeners.put(url, listener);
			mPool.execute(new NetTask(url, data, saveType));
		}
	}

	/**
	 * 外部调用，请求取消
	 *
	 * @param url
	 *            网络请求url
	 */
	public void requestCancel(String url) {
		// After removal, a pending task finds no listener and its result is dropped.
		if (mListeners.containsKey(url)) {
			synchronized (mListeners) {
				mListeners.remove(url);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void initNet() {
		// Replaces the calling thread's StrictMode policy with one that detects network access,
		// only above API level 9.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectNetwork().build();
			StrictMode.setThreadPolicy(policy);
		}

	}

	private String getUrl(String url) {
		// Anything not starting with "http" is appended to mBaseUrl as is, e.g.
		// "ses/getPublicKey", so the base must end with its own separator.
		if (url.startsWith("http") || url.startsWith("https"))
			return url;
		else
			return mBaseUrl + url;

	}

	@Override
	public void handleMessage(Message msg, boolean mainThread) {
		// Each listener is removed after one callback, whether it succeeded or failed.
		if (msg.what == HANDLE_NET_OK) {
			NetData v_data = (NetData) msg.obj;
			if (mListeners.containsKey(v_data.getUrl())) {
				if (mListeners.get(v_data.getUrl()) != null) {
					mListeners.get(v_data.getUrl()).onSuccess(v_data.getUrl(), v_data.getData(), v_data.getTotal());
				}
				mListeners.remove(v_data.getUrl());
			}
		} else if (msg.what == HANDLE_NET_FAIL) {
			NetData v_data = (NetData) msg.obj;
			if (mListeners.containsKey(v_data.getUrl())) {
				if (mListeners.get(v_data.getUrl()) != null) {
					mListeners.get(v_data.getUrl()).onFail(v_data.getUrl(), v_data.getCode(), v_data.getMsg());
				}
				mListeners.remove(v_data.getUrl());
			}
		}
	}

	private class NetTask implements Runnable {
		private String mUrl;
		private String mData;
		private int mType;


		public NetTask(String url, String data,int saveType) {
			mUrl = url;
			mData = data;
			mType = saveType;
		}

		@Override
		public void run() {
			try {
				// Runs on a pool thread, so the blocking HTTP calls stay off the caller's thread.
				String v_ret = postTrans(mUrl, mData);
				JSONObject v_netData = new JSONObject(v_ret);
				int v_total = v_netData.optInt("total");
				int v_code = v_netData.optInt("code", -1);
				String msg = v_netData.optString("msg");
				// When the listener was cancelled, nothing is posted for a parsed reply.
				if (mListeners.containsKey(mUrl)) {
					// Session-timeout, other-login and not-logged-in codes are posted without a
					// payload, so handleMessage does not call the listener or remove it.
					if (v_code == 1000 || v_code == 30002 || v_code == 1012) {
						// session失效
						HandlerHelper.getInstance().sendMessage(true, 0, HANDLE_SESSION_TIMEOUT);
					} else if (v_code == 30004 || v_code == 25026) {
						HandlerHelper.getInstance().sendMessage(true, 0, HANDLE_OTHER_LOGIN);
					} else if (v_code == 0) {
						HandlerHelper.getInstance().sendMessage(true, 0, HANDLE_NET_OK,
								new NetData(mUrl, v_netData.optJSONArray("data"), v_total, null, null));
					} else if(v_code == 30011){
						// 未登录
						HandlerHelper.getInstance().sendMessage(true, 0, HANDLE_NO_LOGIN);
					}else {
						// Any other non-zero code is sent to the listener as a failure, with the
						// server's msg and code as text.
						HandlerHelper.getInstance().sendMessage(true, 0, HANDLE_NET_FAIL,
								new NetData(mUrl, null, 0, msg, v_netData.optString("code")));

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Network, init or JSON errors are reported with code "-1", even after a cancel;
				// handleMessage then drops it if no listener is left.
				HandlerHelper.getInstance().sendMessage(true, 0, HANDLE_NET_FAIL,
						new NetData(mUrl, null, 0, "网络连接失败，请稍后重试！", "-1"));
			}
		}
	}

	/**
	 * Message payload carrying either the data array and total for success, or msg and code for
	 * failure.
	 */
	public class NetData {
		private String url;
		private JSONArray data;
		private int total;
		private String msg;
		private String code;

		public NetData(String url, JSONArray data, int total, String msg, String code) {
			this.url = url;
			this.data = data;
			this.total = total;
			this.msg = msg;
			this.code = code;
		}

		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}

		public String getMsg() {
			return msg;
		}

		public void setMsg(String msg) {
			this.msg = msg;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public JSONArray getData() {
			return data;
		}

		public void setData(JSONArray data) {
			this.data = data;
		}

		public int getTotal() {
			return total;
		}

		public void setTotal(int total) {
			this.total = total;
		}
	}

}
