/*
 * Shared helpers for settings rows stored in encoded form through DBHelper, for session-loss
 * messages from NetHelper, for tab highlighting and opening payment screens, and for display
 * formatting of card numbers, amounts and server times. The two save methods open the database,
 * write each row through savePropertity, then close it, so savePropertity expects an open
 * database. The date helpers all go through parseDay, which keeps only the digits and reads the
 * first eight as yyyyMMdd.
 */
package com.jalbenex.app;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.HandlerHelper;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.db.DBHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.net.NetHelper;
import com.torterio.androidcore.util.IntentHelper;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 应用公共方法
 */
public class AppHelper {

	/**
	 * Used for both encoding and decoding, so stored bytes turn back into the same text.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** 缴费类型 1..7 的名称 */
	private static final String[] TRANS_NAMES = { "水费", "电费", "燃气费", "物业费", "暖气费", "有线电视费", "宽带费" };

	/** 物业费的缴费类型，打开物业缴费界面 */
	private static final int TRANS_TYPE_WUYE = 4;

	/**
	 * Each insertOrUpdateById replaces any row with the same id, so saving again overwrites the
	 * three rows instead of adding duplicates.
	 */
	public static void saveCityData(String city, String communityId, String communityName) {
		DBHelper.getInstance().openDB();
		savePropertity(Constance.D_CITY, city);
		savePropertity(Constance.D_biotopeId, communityId);
		savePropertity(Constance.D_biotopeName, communityName);
		DBHelper.getInstance().closeDB();
	}

	public static void saveLoginData(String phone, String pwd, String loginAccount) {
		DBHelper.getInstance().openDB();
		savePropertity(Constance.D_phone, phone);
		savePropertity(Constance.D_pwd, pwd);
		savePropertity(Constance.D_loginAccount, loginAccount);
		DBHelper.getInstance().closeDB();
	}

	/**
	 * The row is encoded before it is written, so the table holds Base64 text and readers must
	 * call decodePropertity after loading.
	 */
	private static void savePropertity(String id, String value) {
		Propertity v_propertity = new Propertity(id, value);
		encodePropertity(v_propertity);
		DBHelper.getInstance().insertOrUpdateById(v_propertity, id);
	}

	/** 保存前编码value */
	public static void encodePropertity(Propertity p) {
		if (p != null && p.getValue() != null) {
			// NO_WRAP gives one line with no trailing newline, matching the flag used when
			// decoding.
			p.setValue(Base64.encodeToString(p.getValue().getBytes(UTF8), Base64.NO_WRAP));
		}
	}

	/** 读取后解码value */
	public static void decodePropertity(Propertity p) {
		if (p != null && p.getValue() != null) {
			p.setValue(new String(Base64.decode(p.getValue(), Base64.NO_WRAP), UTF8));
		}
	}

	/**
	 * 处理NetHelper的会话消息：-3 会话超时，-4 在别处登录，-5 未登录；重置会话并发送 H_NeeddLogin
	 */
	public static void dealHandler(Activity activity, Message msg) {
		String v_note;
		switch (msg.what) {
		case NetHelper.HANDLE_SESSION_TIMEOUT:
			v_note = "会话已超时，请重试！";
			break;
		case NetHelper.HANDLE_OTHER_LOGIN:
			v_note = "您的账号已在其他地方登录，请重新登录！";
			break;
		case NetHelper.HANDLE_NO_LOGIN:
			v_note = "您还未登录，请先登录！";
			break;
		default:
			return;
		}
		// Marks the session as not initialised so the next request sets one up again; other-login
		// and not-logged-in also clear the customer id, while a timeout keeps it.
		NetHelper.getInstance().setInitSession(false);
		if (msg.what != NetHelper.HANDLE_SESSION_TIMEOUT) {
			GlobalDataHelper.getInstance().clear(Constance.G_customerId);
		}
		DialogHelper.showToast(activity, v_note, Toast.LENGTH_LONG);
		// Only the three session codes get here, since every other code returned in the default
		// branch.
		HandlerHelper.getInstance().sendMessage(true, 0, Constance.H_NeeddLogin);
	}

	public static void refreshType(TextView text0, ImageView select0, TextView text1, ImageView select1,
			Resources res, int type) {
		refreshType(text0, select0, text1, select1, null, null, res, type);
	}

	/**
	 * 选中的类型文字和下划线显示橙色，其他显示灰色
	 */
	public static void refreshType(TextView text0, ImageView select0, TextView text1, ImageView select1,
			TextView text2, ImageView select2, Resources res, int type) {
		// The arrays line up with type: 0 highlights the first pair, 1 the second, 2 the third;
		// the two-tab overload passes nulls, which the loop skips, and a type outside 0..2 leaves
		// every tab gray.
		TextView[] v_texts = { text0, text1, text2 };
		ImageView[] v_selects = { select0, select1, select2 };
		for (int i = 0; i < v_texts.length; i++) {
			// Only the text is checked for null, so each non-null text needs its matching
			// underline view.
			if (v_texts[i] == null)
				continue;
			v_texts[i].setTextColor(res.getColor(i == type ? R.color.comm_orange : R.color.comm_dark_gray));
			v_selects[i].setBackgroundColor(res.getColor(i == type ? R.color.comm_orange : R.color.comm_gary_6));
		}
	}

	/**
	 * 打开缴费项目：物业费打开物业缴费，其他打开户号查询；transData 为本小区同类型的缴费单位
	 */
	public static void onTransItemClick(Activity activity, JSONObject item) {
		String v_transType = item.optString("transType");
		JSONArray v_transData = new JSONArray();
		JSONArray v_trans = GlobalDataHelper.getInstance().getJSONArray(Constance.G_Trans);
		// Only the first entry of the cached G_Trans array is used; its communityTrans list is
		// filtered to entries whose transType string equals the clicked one.
		JSONArray v_all = v_trans == null || v_trans.length() == 0 ? null
				: v_trans.optJSONObject(0).optJSONArray("communityTrans");
		for (int i = 0; v_all != null && i < v_all.length(); i++) {
			if (v_transType.equals(v_all.optJSONObject(i).optString("transType")))
				v_transData.put(v_all.optJSONObject(i));
		}
		// When the cache has no match, the clicked item is sent alone, so the next screen always
		// gets at least one unit.
		if (v_transData.length() == 0)
			v_transData.put(item);
		Bundle v_bundle = new Bundle();
		v_bundle.putString("transData", v_transData.toString());
		// Property fees go to their own screen with only transData; every other type also passes
		// the clicked transId and transType.
		if (item.optInt("transType") == TRANS_TYPE_WUYE) {
			IntentHelper.startIntent2Activity(activity, Constance.A_pay_wuye, v_bundle);
		} else {
			v_bundle.putString("transId", item.optString("transId"));
			v_bundle.putString("transType", v_transType);
			IntentHelper.startIntent2Activity(activity, Constance.A_payWater, v_bundle);
		}
	}

	public static String getTransNameByTransType(int transType) {
		// Types are 1-based: 1 gives the first name and 7 the last, while 0, negatives and 8
		// upward give the fallback name.
		return transType >= 1 && transType <= TRANS_NAMES.length ? TRANS_NAMES[transType - 1] : "其他";
	}

	/** 6222 **** **** 1234 */
	public static String formatBankCardNum(String cardNum) {
		if (cardNum == null || cardNum.length() < 8)
			return cardNum;
		// Keeps the first and last four characters, e.g. "6222000011112345" becomes "6222 ****
		// **** 2345"; inputs under eight characters come back unchanged.
		return cardNum.substring(0, 4) + " **** **** " + cardNum.substring(cardNum.length() - 4);
	}

	/** 元金额保留两位小数 */
	public static String formatYuan2Yuan(String yuan) {
		try {
			// HALF_UP rounding turns "12.345" into "12.35" and "5" into "5.00", and toPlainString
			// avoids exponent form; null or non-numeric input is returned as given.
			return new BigDecimal(yuan.trim()).setScale(2, RoundingMode.HALF_UP).toPlainString();
		} catch (Exception e) {
			return yuan;
		}
	}

	/** yyyyMM -> yyyy年MM月 */
	public static String getYearMonth(String yyyymm) {
		if (yyyymm == null || yyyymm.length() < 6)
			return yyyymm;
		// Characters 0-3 become the year and 4-5 the month; anything past six characters is
		// dropped.
		return yyyymm.substring(0, 4) + "年" + yyyymm.substring(4, 6) + "月";
	}

	/** 有效期至yyyy-MM-dd */
	public static String getYouXiaoQi(String endTime) {
		Date v_date = parseDay(endTime);
		return v_date == null ? "" : "有效期至：" + new SimpleDateFormat("yyyy-MM-dd").format(v_date);
	}

	/** 距过期的天数 */
	public static String getGuoQIShiJian(String endTime) {
		Date v_date = parseDay(endTime);
		if (v_date == null)
			return "";
		Calendar v_today = Calendar.getInstance();
		v_today.set(Calendar.HOUR_OF_DAY, 0);
		v_today.set(Calendar.MINUTE, 0);
		v_today.set(Calendar.SECOND, 0);
		v_today.set(Calendar.MILLISECOND, 0);
		// Both times fall at local midnight, so the difference is whole days; rounding absorbs a
		// daylight-saving hour, e.g. 23 hours counts as 1 day.
		long v_days = Math.round((v_date.getTime() - v_today.getTimeInMillis()) / 86400000.0);
		if (v_days < 0)
			return "已过期";
		return v_days == 0 ? "今天过期" : v_days + "天后过期";
	}

	/** 使用时间yyyy-MM-dd */
	public static String getUsedTime(String usedTime) {
		Date v_date = parseDay(usedTime);
		return v_date == null ? "" : "使用时间：" + new SimpleDateFormat("yyyy-MM-dd").format(v_date);
	}

	/** 时间取前8位数字 yyyyMMdd（服务端为 yyyyMMddHHmmss），无法解析时返回null */
	private static Date parseDay(String time) {
		try {
			// Separators are stripped first, so dashed and compact server times both parse; null
			// input or fewer than eight digits throws and yields null.
			return new SimpleDateFormat("yyyyMMdd").parse(time.replaceAll("\\D", "").substring(0, 8));
		} catch (Exception e) {
			return null;
		}
	}

	/** 全民赋页面地址 */
	public static String getQuanMinFuUrl(String phone, String imei) {
		// Each value is URL-encoded so characters such as & or spaces cannot split the query; null
		// becomes an empty value.
		return Config.SERVER_URL + "quanminfu?phone=" + urlEncode(phone) + "&imei=" + urlEncode(imei);
	}

	private static String urlEncode(String value) {
		try {
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}
