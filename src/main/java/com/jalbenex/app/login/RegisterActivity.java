/*
 * Registers a new account by phone number: the user asks for an SMS code, enters the password
 * twice and the code, then submits, and on success the returned customerId and login details are
 * stored globally before returning to a target screen. isRegisterMsg both validates the fields and
 * fills mPhoneStr, mPwdStr and mCodeStr, which onRequestRegister then sends, so validation has to
 * run first. Replies arrive in onSuccess and onFail, routed by request path. A successful code
 * request starts a once-per-second countdown, run through handleMessage, that keeps the code
 * button disabled.
 */
package com.jalbenex.app.login;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jalbenex.app.AppHelper;
import com.jalbenex.app.BaseTitleActivity;
import com.jalbenex.app.Config;
import com.jalbenex.app.Constance;
import com.jalbenex.app.DialogHelper;
import com.jalbenex.app.NetRequestCenter;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.HandlerHelper;
import com.torterio.androidcore.annotation.HABundle;
import com.torterio.androidcore.annotation.HAFindView;
import com.torterio.androidcore.annotation.HAInstanceState;
import com.torterio.androidcore.annotation.HALayout;
import com.torterio.androidcore.annotation.HASetListener;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.net.NetHelper;
import com.torterio.androidcore.net.NetRequestListener;
import com.torterio.androidcore.util.CommHelper;
import com.torterio.androidcore.util.IntentHelper;
import com.torterio.androidcore.util.ZJEncryptionUtil;

@HALayout(layout = R.layout.activity_register)
public class RegisterActivity extends BaseTitleActivity implements
		NetRequestListener {

	@HASetListener(Id = R.id.register_agreement_txt, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private TextView mRegisterTxt;
	@HASetListener(Id = R.id.register_mes_btn, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private Button mMesCodeBtn;

	@HASetListener(Id = R.id.register_register, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private View mRegister;

	@HAFindView(Id = R.id.register_agreement)
	private CheckBox mCheck;

	@HAFindView(Id = R.id.register_mes)
	private EditText mMesCode;

	private Dialog mDialog;

	/**
	 * Comes from the launching bundle and survives state saving; when empty, RegisterSuccess
	 * returns to "main_main" instead.
	 */
	@HABundle(name = "backAction")
	@HAInstanceState(name = "backAction")
	private String mBackAction = "";

	/**
	 * A bundle value only prefills the phone field in init; isRegisterMsg overwrites it with the
	 * typed number, which later serves as phone, nickname, login account and encryption key.
	 */
	@HABundle(name = "phone")
	@HAInstanceState(name = "phone")
	private String mPhoneStr = "";

	/**
	 * Set only in onRequestRegister and stored by saveLoginData in RegisterSuccess; kept in
	 * instance state so it outlives recreation.
	 */
	@HAInstanceState(name = "mPwdEncodeStr")
	private String mPwdEncodeStr;

	private String mPwdStr, mCodeStr;

	@HAFindView(Id = R.id.register_tel)
	private EditText mPhone;

	@HAFindView(Id = R.id.register_pwd)
	private EditText mPwd;

	@HAFindView(Id = R.id.register_pwd_1)
	private EditText mPwd_1;

	@Override
	protected void init() {
		super.init();
		mTitle.setText("注册");
		setRightButton(0, View.INVISIBLE);
		mRegisterTxt.setText(Html.fromHtml("<u>我已阅读并接受本协议</u>"));
		mMesCodeBtn.setText("获取验证码");
		mMesCodeBtn.setEnabled(true);
		// Prefills only when the caller passed a non-empty phone.
		if (!CommHelper.checkNull(mPhoneStr)) {
			mPhone.setText(mPhoneStr);
		}
		mCheck.setChecked(true);
	}

	@Override
	public void onBackPressed() {
		// Cancels both pending requests by path so their replies are not handled after this screen
		// is left.
		NetHelper.getInstance().requestCancel(
				"community_app/getVerifyCode");
		NetHelper.getInstance().requestCancel(
				"community_user/regAndLogin");
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		HandlerHelper.getInstance().addHandleListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			NetHelper.getInstance().requestCancel(
					"community_app/getVerifyCode");
			NetHelper.getInstance().requestCancel(
					"community_user/regAndLogin");
			finish();
			break;
		case R.id.register_mes_btn:
			String phoneNum = mPhone.getText().toString().trim();
			// The pattern accepts exactly eleven digits starting with 1; ten digits, or eleven
			// starting with another digit, are rejected.
			if (CommHelper.checkNull(phoneNum)
					|| !phoneNum.matches("1\\d{10}")) {
				DialogHelper.showToast(RegisterActivity.this, "请输入正确的手机号码！",
						2);
			} else {
				onRequestMsg(phoneNum);
				// Stays disabled until the countdown reaches its last tick or onFail re-enables
				// it.
				v.setEnabled(false);
			}
			break;
		case R.id.register_agreement_txt:
			// 跳转到注册协议
			Bundle bundle_1 = new Bundle();
			bundle_1.putString("type", "register");
			IntentHelper.startIntent2Activity(RegisterActivity.this,"about_agreement", bundle_1);
			break;
		case R.id.register_register:
			CommHelper.hideKeyBord(this, mPhone);
			// Field checks come before the agreement check; the box starts checked from init.
			if (isRegisterMsg()) {
				if (mCheck.isChecked())
					onRequestRegister();
				else
					DialogHelper.showToast(this, "您未接受协议！", 2);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * 获取短信验证码
	 */
	private void onRequestMsg(String phoneNum) {
		// Drops any earlier code request so only the latest reply is handled.
		NetHelper.getInstance().requestCancel(
				"community_app/getVerifyCode");
		NetRequestCenter.verify_dxyzmhq(Config.CLIENT_ID, phoneNum, "1", this);
		mDialog = DialogHelper.createNetConectingDialog(this, false,
				"正在获取短信验证码");
	}

	/**
	 * 注册
	 */
	private void onRequestRegister() {
		// The device IMEI is sent in the request's imei field.
		String imei = CommHelper.getIMEI(this);
		NetHelper.getInstance().requestCancel(
				"community_user/regAndLogin");
		// The validated phone number is the second argument, so this must follow isRegisterMsg,
		// which sets mPhoneStr and mPwdStr.
		mPwdEncodeStr = ZJEncryptionUtil.encrypt(mPwdStr, mPhoneStr);
		NetRequestCenter.community_user_regAndLogin(mPhoneStr, mPwdEncodeStr,
				Config.CLIENT_ID, Config.CHANNEL_NO, getString(R.string.appVersion), mCodeStr,
				imei, this);
		mDialog = DialogHelper.createNetConectingDialog(this, false, "正在注册");
	}

	/**
	 * 注册成功后，保存数据并返回
	 */
	private void RegisterSuccess(JSONArray data) {
		mDialog.dismiss();
		GlobalDataHelper.getInstance().put("customerId",
				data.optJSONObject(0).optString("customerId"));
		GlobalDataHelper.getInstance().put("phone", mPhoneStr);
		GlobalDataHelper.getInstance().put("nickName", mPhoneStr);
		GlobalDataHelper.getInstance().put("loginAccount", mPhoneStr);
		// Re-saves the city values already held in global data alongside the new login.
		AppHelper.saveCityData(GlobalDataHelper.getInstance().getString("city"),
				GlobalDataHelper.getInstance().getString("biotopeId"),
				GlobalDataHelper.getInstance().getString("biotopeName"));
		AppHelper.saveLoginData(mPhoneStr, mPwdEncodeStr, mPhoneStr);
		DialogHelper.showToast(RegisterActivity.this, "注册成功！",
				1);
		JSONArray transes = GlobalDataHelper.getInstance().getJSONArray(
				"trans");
		// When a trans list exists, its first entry gets an empty userUsedTrans array and the list
		// is written back.
		if (transes != null && transes.length() > 0) {
			JSONObject trans = transes.optJSONObject(0);
			trans.put("userUsedTrans", new JSONArray());
			GlobalDataHelper.getInstance().put("trans", transes);
		}
		Bundle bundle = new Bundle();
		bundle.putString("loginInOk", "1");
		// The target screen receives "loginInOk" = "1" either way.
		if (CommHelper.checkNull(mBackAction))
			IntentHelper.backIntent2Activity(this, "main_main", bundle);
		else
			IntentHelper.backIntent2Activity(this, mBackAction, bundle);
	}

	@Override
	public void handleMessage(Message msg, boolean isUiThread) {
		super.handleMessage(msg, isUiThread);
		if (msg.what == Constance.Mes_show) {
			// arg1 carries the seconds left. Each tick except the one carrying 1 shows "重新获取(n)"
			// and schedules n−1 after 1000 ms; starting from 60, the labels run 60 down to 2, and
			// the tick carrying 1 restores the button about 59 seconds later.
			if (msg.arg1 - 1 == 0) {
				mMesCodeBtn.setText("获取验证码");
				mMesCodeBtn.setEnabled(true);
			} else {
				mMesCodeBtn.setText("重新获取(" + msg.arg1 + ")");
				mMesCodeBtn.setEnabled(false);
				mMesCodeBtn.setTextSize(14);
				HandlerHelper.getInstance().sendMessage(true,
						1000,
						Constance.Mes_show, msg.arg1 - 1, 0);
			}
		} else if (msg.what < 0) {
			if (mDialog != null)
				mDialog.dismiss();
			DialogHelper.showNote(this, "操作失败，请重试！");
			NetHelper.getInstance().setInitSession(false);
		}
	}

	/**
	 * 注册输入信息格式判断
	 */
	private boolean isRegisterMsg() {
		boolean isPass = true;
		mPhoneStr = mPhone.getText().toString().trim();
		if (CommHelper.checkNull(mPhoneStr)
				|| !mPhoneStr.matches("1\\d{10}")) {
			DialogHelper.showToast(RegisterActivity.this, "请输入正确的手机号码！",
					2);
			return false;
		}

		// The first password must be 6–16 ASCII letters or digits; the second only has to equal
		// it, which implies the same pattern.
		String pwdStr_0 = mPwd.getText().toString();
		if (CommHelper.checkNull(pwdStr_0)
				|| !pwdStr_0.matches("[0-9A-Za-z]{6,16}")) {
			DialogHelper.showToast(RegisterActivity.this, "请输入正确的密码(6-16位数字字母)！",
					2);
			return false;
		}
		mPwdStr = mPwd_1.getText().toString();
		if (!mPwdStr.equals(pwdStr_0)) {
			DialogHelper.showToast(RegisterActivity.this, "两次输入密码不一致！",
					2);
			return false;
		}

		// The code is only required to be non-empty; its format is not checked.
		mCodeStr = mMesCode.getText().toString().trim();
		if (CommHelper.checkNull(mCodeStr)) {
			DialogHelper.showToast(RegisterActivity.this, "请输入验证码！",
					2);
			isPass = false;
		}
		return isPass;
	}

	@Override
	public void onSuccess(String url, JSONArray data, int total) {
		if (url.equals("community_user/regAndLogin")) {
			RegisterSuccess(data);
		} else if (url.equals("community_app/getVerifyCode")) {
			mDialog.dismiss();
			DialogHelper.showToast(RegisterActivity.this,
					"已向" + mPhone.getText().toString().trim()
							+ "发送短信验证码，请注意查收！", 3);
			// Starts the countdown at 60, one second from now.
			HandlerHelper.getInstance().sendMessage(true,
					1000,
					Constance.Mes_show, 60, 0);
		}
	}

	@Override
	public void onFail(String url, String code, String message) {
		if (url.equals("community_user/regAndLogin")
				|| url.equals("community_app/getVerifyCode")) {
			if (mDialog != null)
				mDialog.dismiss();
			// Re-enables the code button even when the register request failed; a countdown still
			// running disables it again at its next tick.
			findViewById(R.id.register_mes_btn).setEnabled(true);
			DialogHelper.showNote(this, message);
		}
	}

}
