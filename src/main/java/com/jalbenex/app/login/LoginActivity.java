/*
 * Logs in through a chain of requests whose callbacks are all routed by URL in onSuccess/onFail.
 * First it looks up the login account for the phone; an empty result sends the user to
 * registration. Otherwise the password is encrypted with that account and the login request is
 * sent. After login, the customer fields go into GlobalDataHelper. If the cached community
 * matches, only the support-trans list is fetched; if not, ads and coupons come first. loginOk
 * then persists the login and either finishes or returns to mBackAction.
 */
package com.jalbenex.app.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalbenex.app.AppHelper;
import com.jalbenex.app.BaseTitleActivity;
import com.jalbenex.app.Config;
import com.jalbenex.app.DialogHelper;
import com.jalbenex.app.NetRequestCenter;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.annotation.HABundle;
import com.torterio.androidcore.annotation.HAFindView;
import com.torterio.androidcore.annotation.HAInstanceState;
import com.torterio.androidcore.annotation.HALayout;
import com.torterio.androidcore.annotation.HASetListener;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.net.NetHelper;
import com.torterio.androidcore.net.NetRequestListener;
import com.torterio.androidcore.util.CommHelper;
import com.torterio.androidcore.util.IntentHelper;
import com.torterio.androidcore.util.ZJEncryptionUtil;

/**
 * @ClassName: LoginActivity
 * @Description: 登录界面
 */
@HALayout(layout = R.layout.activity_login)
public class LoginActivity extends BaseTitleActivity implements NetRequestListener {

	/**
	 * Filled from the bundle and instance state; an empty value means loginOk simply finishes
	 * instead of returning to a caller.
	 */
	@HABundle(name = "backAction")
	@HAInstanceState(name = "backAction")
	private String mBackAction = "";

	@HAFindView(Id = R.id.login_tel)
	private EditText mPhone; // 手机号码
	@HAFindView(Id = R.id.login_pwd)
	private EditText mPwd; // 密码

	@HASetListener(Id = R.id.login_login, listeners = {
			"setOnClickListener" }, listenersClass = {
					View.OnClickListener.class })
	private View mLogin; // 登录
	@HASetListener(Id = R.id.login_regist, listeners = {
			"setOnClickListener" }, listenersClass = {
					View.OnClickListener.class })
	private View mRegister; // 注册
	@HASetListener(Id = R.id.login_forget_pwd, listeners = {
			"setOnClickListener" }, listenersClass = {
					View.OnClickListener.class })
	private TextView mForget; // 忘记密码

	public Dialog mDialog;
	/**
	 * Saved with instance state together with mPwdEncodeStr so the account and encrypted password
	 * survive recreation until loginOk persists them.
	 */
	@HAInstanceState(name = "mLoginAccount")
	private String mLoginAccount;
	@HAInstanceState(name = "mPwdEncodeStr")
	private String mPwdEncodeStr;
	/**
	 * Plain password, kept only in memory because it has no instance-state annotation; used once
	 * to build mPwdEncodeStr.
	 */
	private String mPwdStr;

	// 广告位中需要保存的数据
	@HAInstanceState(name = "communityId")
	private String communityId = "";
	/**
	 * These community fields hold the login reply's values until the ad reply or the
	 * matching-community branch copies them into GlobalDataHelper.
	 */
	@HAInstanceState(name = "cityName")
	private String cityName = "";
	@HAInstanceState(name = "communityName")
	private String communityName = "";

	@Override
	protected void init() {
		setTitle("登录");
		setRightButton(0, View.INVISIBLE);
		// Pre-fills the phone cached by an earlier login.
		if (GlobalDataHelper.getInstance().containKey("phone"))
			mPhone.setText(GlobalDataHelper.getInstance().getString("phone"));
	}

	@Override
	public void onBackPressed() {
		NetHelper.getInstance().requestCancel("community_user/getLoginAccount");
		NetHelper.getInstance().requestCancel("community_user/login");
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the password on every resume, including returns from the register or
		// find-password screens.
		mPwd.setText("");
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.left:
			NetHelper.getInstance()
					.requestCancel("community_user/getLoginAccount");
			NetHelper.getInstance().requestCancel("community_user/login");
			finish();
			break;
		case R.id.login_forget_pwd:
			IntentHelper.startIntent2Activity(this, "login_findPwd");
			break;
		case R.id.login_regist:
			Bundle bundle = new Bundle();
			bundle.putString("backAction", mBackAction);
			// The untrimmed phone text is passed to registration.
			bundle.putString("phone", mPhone.getText().toString());
			IntentHelper.startIntent2Activity(this, "login_register", bundle);
			break;
		case R.id.login_login:
			String tel = mPhone.getText().toString().trim();
			if (CommHelper.checkNull(tel) || !tel.matches("1\\d{10}")) {
				DialogHelper.showToast(this, "请输入正确的手机号码！", 2);
				break;
			}
			mPwdStr = mPwd.getText().toString().trim();
			if (CommHelper.checkNull(mPwdStr)
					|| !mPwdStr.matches("[0-9A-Za-z]{6,16}")) {
				DialogHelper.showToast(this, "请输入密码！", 2);
				break;
			}
			CommHelper.hideKeyBord(this, mPhone);
			// Login needs the account lookup first; the actual login request is sent from
			// onRequestLogin.
			getLoginAccount(tel);
			break;
		}
	}

	// 获取登录帐号
	private void getLoginAccount(String phone) {
		NetHelper.getInstance().requestCancel("community_user/getLoginAccount");
		NetRequestCenter.community_user_getLoginAccount(Config.CLIENT_ID, phone, this);
		mDialog = DialogHelper.createNetConectingDialog(this, false, "正在登录");
	}

	// 获取到登录帐号进行登录
	private void onRequestLogin(JSONArray data) {
		// Closes the lookup dialog; a new one is created below for the login request.
		mDialog.dismiss();
		// No record means the phone has no account. Registration gets the phone, plus backAction
		// when one is set.
		if (data == null || data.length() == 0) {
			DialogHelper.showToast(this, "此用户还未注册！", 2);
			if (CommHelper.checkNull(mBackAction)) {
				Bundle bundle = new Bundle();
				bundle.putString("phone", mPhone.getText().toString());
				IntentHelper.startIntent2Activity(this, "login_register",
						bundle);
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("backAction", mBackAction);
				bundle.putString("phone", mPhone.getText().toString());
				IntentHelper.startIntent2Activity(this, "login_register",
						bundle);
			}
		} else {
			// Only the first record is read; the account is cached globally and passed as the
			// second argument when encrypting the password.
			mLoginAccount = data.optJSONObject(0).optString("loginAccount");
			GlobalDataHelper.getInstance().put("loginAccount", mLoginAccount);
			NetHelper.getInstance().requestCancel("community_user/login");
			mPwdEncodeStr = ZJEncryptionUtil.encrypt(mPwdStr, mLoginAccount);
			NetRequestCenter.community_user_login(mLoginAccount,
					mPwdEncodeStr, Config.CLIENT_ID, this);
			mDialog = DialogHelper.createNetConectingDialog(this, false, "正在登录");
		}
	}

	// 登录成功以后，取出必要数据存到获取数据文件中，并且请求广告位数据
	private void onLoginSuccess(JSONArray data) {
		// Every field is read from the first record of the login reply.
		GlobalDataHelper.getInstance().put("customerId",
				data.optJSONObject(0).optString("customerId"));
		GlobalDataHelper.getInstance().put("phone",
				data.optJSONObject(0).optString("phone"));
		GlobalDataHelper.getInstance().put("nickName",
				data.optJSONObject(0).optString("nickName"));
		communityId = data.optJSONObject(0).optString("communityId");
		cityName = data.optJSONObject(0).optString("cityName");
		communityName = data.optJSONObject(0).optString("communityName");

		// 判断communityId和cityName是否为空，如果为空的话直接提示重新选择小区
		if (CommHelper.checkNull(communityId)
				|| CommHelper.checkNull(cityName)) {
			// With no community or city, the login is saved anyway and the ad and trans requests
			// are skipped. The hint's button opens choose_city with isReChoose true, and
			// mBackAction is not used on this path.
			mDialog.dismiss();
			// 保存小区数据
			AppHelper.saveCityData(cityName, communityId, communityName);
			// 将登录后获得的数据保存起来
			AppHelper.saveLoginData(
					GlobalDataHelper.getInstance().getString("phone"),
					mPwdEncodeStr, mLoginAccount);
			DialogHelper.createHintDialog(LoginActivity.this, "提示",
					"登录成功，您选择的小区已停用，请重新选择！", "确定", null,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							Bundle bundle = new Bundle();
							bundle.putBoolean("isInitedApp", false);
							bundle.putBoolean("isReChoose", true);
							IntentHelper.startIntent2Activity(
									LoginActivity.this, "choose_city",
									bundle);
						}
					}, null);
			return;
		}

		// 判断广告位的小区ID和登录之后的小区ID是否一致，如果一致的话只用重新请求地推，如果不一致则需要重新请求小区广告位和地推
		if (GlobalDataHelper.getInstance()
				.getString("biotopeId").equals(communityId)) {
			// Same community as the cached one, so cached ads stay valid and only the
			// support-trans list is requested, page 1 with 20 items.
			GlobalDataHelper.getInstance().put("biotopeId",
					communityId);
			GlobalDataHelper.getInstance().put("city", cityName);
			GlobalDataHelper.getInstance().put("biotopeName",
					communityName);

			NetRequestCenter.community_trans_clientGetCommunitySupportTrans(
					GlobalDataHelper.getInstance()
							.getString("biotopeId"),
					GlobalDataHelper.getInstance().getString("customerId"), 1,
					20, LoginActivity.this);
		} else {
			// Different community: ads and coupons are fetched first, and their success branch
			// stores the community fields and then requests trans.
			NetRequestCenter.community_app_getAdvInfoAndCouponInfo(communityId,
					cityName, 20, LoginActivity.this);
		}
	}

	/**
	 * Final step, reached only after the trans reply. It persists the city data now held in
	 * GlobalDataHelper and the account with the encrypted password.
	 */
	private void loginOk(String msg) {
		mDialog.dismiss();
		// 保存小区数据
		AppHelper.saveCityData(
				GlobalDataHelper.getInstance().getString("city"),
				GlobalDataHelper.getInstance().getString("biotopeId"),
				GlobalDataHelper.getInstance()
						.getString("biotopeName"));

		// 将登录后获得的数据保存起来
		AppHelper.saveLoginData(
				GlobalDataHelper.getInstance().getString("phone"),
				mPwdEncodeStr, mLoginAccount);

		if (msg == null)
			DialogHelper.showToast(this, "登录成功！", 1);
		else
			DialogHelper.showToast(this, msg, 1);
		// Returns to the caller's action with loginInOk set to "1" when one was given.
		if (CommHelper.checkNull(mBackAction)) {
			finish();
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("loginInOk", "1");
			IntentHelper.backIntent2Activity(this, mBackAction, bundle);
		}
	}

	private void onRequestLoginFail(String mes) {
		mDialog.dismiss();
		DialogHelper.showNote(this, mes);
	}

	@Override
	public void onSuccess(String url, JSONArray data, int total) {
		if (url.equals("community_user/getLoginAccount")) {
			onRequestLogin(data);
		} else if (url.equals("community_user/login")) {
			onLoginSuccess(data);
		} else if (url.equals("community_app/getAdvInfoAndCouponInfo")) {
			// Stores the ad and coupon arrays from the first record before switching the cached
			// community to the login's one.
			GlobalDataHelper.getInstance().put("main_ad",
					data.optJSONObject(0).optJSONArray("advList"));
			GlobalDataHelper.getInstance().put("main_adCoupon",
					data.optJSONObject(0).optJSONArray("couponList"));

			GlobalDataHelper.getInstance().put("biotopeId",
					communityId);
			GlobalDataHelper.getInstance().put("city", cityName);
			GlobalDataHelper.getInstance().put("biotopeName",
					communityName);

			// 然后直接请求地推项目
			NetRequestCenter.community_trans_clientGetCommunitySupportTrans(
					GlobalDataHelper.getInstance()
							.getString("biotopeId"),
					GlobalDataHelper.getInstance().getString("customerId"), 1,
					20, LoginActivity.this);
		} else if (url.equals(
				"community_trans/clientGetCommunitySupportTrans")) {
			// The trans array is stored as received; loginOk(null) then shows the default success
			// toast.
			GlobalDataHelper.getInstance().put("trans", data);
			loginOk(null);
		}
	}

	@Override
	public void onFail(String url, String code, String msg) {
		if (url.equals("community_user/getLoginAccount")
				|| url.equals("community_user/login")) {
			onRequestLoginFail(msg);
		} else if (url.equals("community_app/getAdvInfoAndCouponInfo")
				|| url.equals(
						"community_trans/clientGetCommunitySupportTrans")) {
			// A failure after login removes the customerId written by onLoginSuccess before
			// reporting; phone and nickName stay cached.
			GlobalDataHelper.getInstance().clear("customerId");
			onRequestLoginFail("登录失败，请稍后重试！");
		}
	}

	@Override
	public void handleMessage(Message msg, boolean mainThread) {
		// Same generic failure handling as other screens: close any dialog, show a note and reset
		// the session flag.
		if (msg.what < 0) {
			if (mDialog != null)
				mDialog.dismiss();
			DialogHelper.showNote(this, "操作失败，请重试！");
			NetHelper.getInstance().setInitSession(false);
		}
	}
}
