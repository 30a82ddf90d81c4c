/*
 * Runs the payment screen for one order, with a ViewFlipper switching between the initial page,
 * child 1 opened by the one-key button, and the result list at child 2. The password field cannot
 * be typed into; tapping it opens the pay_inputpasswd keypad with backAction "pay_pay", and the
 * keypad's reply arrives in onNewIntent and fills the field. doPay checks for a six-digit entry,
 * encodes it with the bank card id and sends the payment request with this activity as listener.
 * onSuccess shows the result page and onFail shows a toast. On the result page, both the left
 * button and back return to main_main.
 */
package com.jalbenex.app.pay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.cgnb.core.security.Encode;

import com.jalbenex.app.AppHelper;
import com.jalbenex.app.BaseTitleActivity;
import com.jalbenex.app.DialogHelper;
import com.jalbenex.app.NetRequestCenter;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.annotation.BundleType;
import com.torterio.androidcore.annotation.HABundle;
import com.torterio.androidcore.annotation.HAFindView;
import com.torterio.androidcore.annotation.HAInstanceState;
import com.torterio.androidcore.annotation.HALayout;
import com.torterio.androidcore.annotation.HASetListener;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.net.NetRequestListener;
import com.torterio.androidcore.util.CommHelper;
import com.torterio.androidcore.util.IntentHelper;

@HALayout(layout = R.layout.pay_pay)
public class PayPayActivity extends BaseTitleActivity implements
		NetRequestListener {
	@HAFindView(Id = R.id.pay_order)
	private TextView mPayOrder;
	@HAFindView(Id = R.id.pay_amount)
	private TextView mPayAmount;
	@HAFindView(Id = R.id.pay_bankcard)
	private TextView mPayBankCard;
	/**
	 * The password field has both this click listener and the touch listener set in init; either
	 * one opens the keypad.
	 */
	@HASetListener(Id = R.id.pay_pay_password, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private EditText mPassword;
	@HASetListener(Id = R.id.pay_pay_sure_onekey, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private TextView mOneKeyPay;
	@HASetListener(Id = R.id.pay_pay_sure, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private TextView mPaySure;
	@HAFindView(Id = R.id.pay_viewFlipper)
	private ViewFlipper mPayFlipper;
	@HAFindView(Id = R.id.pay_payed_list)
	private ListView mPayedList;
	@HASetListener(Id = R.id.pay_payed_back, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private TextView mPayedBack;
	// 支付结果界面标示
	@HABundle(name = "payType")
	@HAInstanceState(name = "payType")
	private String payType = "";

	// 订单编号
	@HABundle(name = "orderId")
	@HAInstanceState(name = "orderId")
	private String mOrderId = "";
	// 银行卡id
	@HABundle(name = "bankCardId")
	@HAInstanceState(name = "bankCardId")
	private String mBanckCardId = "";
	// 交易金额
	@HABundle(name = "amount")
	@HAInstanceState(name = "amount")
	private String amount = "";
	/**
	 * mDialog holds the progress dialog for the pending payment so that onSuccess and onFail can
	 * dismiss it.
	 */
	private ProgressDialog mDialog;

	@HABundle(name = "orderData", type = BundleType.JSONARRAY)
	@HAInstanceState(name = "orderData", type = BundleType.JSONARRAY)
	private JSONArray mPayData = new JSONArray();
	// 记录跳转支付密码标志
	@HAInstanceState(name = "mGoPasscount", type = BundleType.INT)
	private int mGoPasscount = 0;

	@Override
	public void onClick(View v) {
		// 1.缴费完成页面屏蔽返回键,点返回到主页
		if (v.getId() == R.id.left
				&& mPayFlipper.getDisplayedChild() == 2) {
			IntentHelper.backIntent2Activity(this, "main_main",
					null);
		} else {
			// For every other case the base handler runs first, then the switch handles this
			// screen's own buttons.
			super.onClick(v);
			switch (v.getId()) {
			case R.id.pay_pay_sure_onekey:
				mPayFlipper.setDisplayedChild(1);
				break;
			case R.id.pay_pay_password:
				
				// 跳转到输入支付密码页面
				if (mGoPasscount != 1) {
					// Setting the flag before launching stops repeated taps from stacking several
					// keypad screens; clearing the field discards the previous entry.
					mGoPasscount = 1;
					mPassword.setText("");
					Bundle bundle = new Bundle();
					bundle.putString("backAction", "pay_pay");
					IntentHelper.startIntent2Activity(this, "pay_inputpasswd", bundle);
				}
				break;
			case R.id.pay_pay_sure:
				// 发起缴费请求
				doPay();
				break;
			case R.id.pay_payed_back:
				IntentHelper.backIntent2Activity(this, "main_main",
						null);
				break;
			}
		}

	}

	private void doPay() {
		String pass = mPassword.getText().toString();
		// Empty input and wrong length get separate notes; only exactly six characters proceed.
		if (CommHelper.checkNull(pass)) {
			DialogHelper.showNote(PayPayActivity.this, "请输入银行卡密码！");
		} else if (pass.length() != 6) {
			DialogHelper.showNote(PayPayActivity.this, "请输入正确的银行卡密码！");
		} else {
			// 密码加密(银行卡id+实际密码)
			String v_pass = Encode.encodePlainPass(mBanckCardId, pass);
			// 进入等待并发起请求
			if (mDialog != null) {
				// Dismissing any earlier dialog before creating a new one keeps a single progress
				// dialog on screen when pay is tapped again.
				mDialog.dismiss();
			}
			mDialog = DialogHelper.createNetConectingDialog(PayPayActivity.this, false,
					"支付中...");
			// The customer id is read from global data at request time; the result comes back
			// through onSuccess or onFail, keyed by url.
			NetRequestCenter.community_trans_payBMJForder(
					GlobalDataHelper.getInstance().getString("customerId"),
					mOrderId, mBanckCardId, v_pass, PayPayActivity.this);
		}
	}

	@Override
	public void handleMessage(Message msg, boolean mainThread) {
		super.handleMessage(msg, mainThread);
	}

	@Override
	protected void init() {
		super.init();
		setTitle("费用缴纳");
		setRightButton(0, View.INVISIBLE);
		mPayOrder.setText(mOrderId);
		mPayAmount.setText("￥" + CommHelper.formatMeoney2Y(amount) + "元");
		mPayBankCard.setText(AppHelper.formatBankCardNum(mBanckCardId));
		// 设置密码输入框
		mPassword.setKeyListener(null);
		mPayedList.setAdapter(new PayQianfeiAdapter(PayPayActivity.this,
				mPayData));
		// payType "payResult" opens the screen straight on the result page.
		if ("payResult".equals(payType)) {
			mPayFlipper.setDisplayedChild(2);
		}
		// 输入密码
		mPassword.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {	
				
				if (mGoPasscount != 1) {
					mGoPasscount = 1;
					mPassword.setText("");
					Bundle bundle = new Bundle();
					bundle.putString("backAction", "pay_pay");
					IntentHelper.startIntent2Activity(PayPayActivity.this, "pay_inputpasswd", bundle);
				}
				// Returning true consumes the touch, so the field is not focused for editing.
				return true;
			}
		});
	}

	// 页面回调
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			String passwd = intent.getStringExtra("pass");
			// 重置跳转录入密码标志，允许再次录入
			mGoPasscount = 0;
			// An empty or missing pass leaves the field empty, since it was cleared when the
			// keypad was launched.
			if (!CommHelper.checkNull(passwd)) {		
				mPassword.setText(passwd);
			} 				
		}
	}

	@Override
	public void onSuccess(String url, JSONArray data, int total) {
		// Only the payment url is handled; callbacks for other requests are ignored here.
		if (url.equals("community_trans/payBMJForder")) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			// UI显示处理
			mPayFlipper.setDisplayedChild(2);
		}
	}

	@Override
	public void onFail(String url, String code, String msg) {
		if (url.equals("community_trans/payBMJForder")) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			// On failure the current page stays shown, so pay can be tapped again.
			DialogHelper.showToast(PayPayActivity.this, "缴费失败，" + msg,
					2);
		}
	}

	@Override
	public void onBackPressed() {
		// 2.判断当前页面是否完成页
		if (mPayFlipper.getDisplayedChild() == 2) {
			IntentHelper.backIntent2Activity(this, "main_main",
					null);
		} else {
			super.onBackPressed();
		}
	}
}
