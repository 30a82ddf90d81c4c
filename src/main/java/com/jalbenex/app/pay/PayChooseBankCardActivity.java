/*
 * Loads the customer's bank cards and either forwards a tapped card with the order to "pay_pay"
 * (when jiaofei is true) or has the user enter a password for the card and sends a userSign
 * request, for the single transId or for every entry in batchQianYue. The card query is scheduled
 * through HandlerHelper from init, from a retry, and from onNewIntent when no password comes back,
 * and handleMessage runs it in queryBankCardList. The password is typed on a separate
 * "pay_inputpasswd" screen that comes back through onNewIntent with a "pass" extra, and
 * mGoPasscount keeps that screen from being opened twice. Replies arrive in onSuccess and onFail,
 * routed by request path.
 */
package com.jalbenex.app.pay;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.cgnb.core.security.Encode;

import com.jalbenex.app.BaseTitleActivity;
import com.jalbenex.app.Constance;
import com.jalbenex.app.DialogHelper;
import com.jalbenex.app.NetRequestCenter;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.HandlerHelper;
import com.torterio.androidcore.annotation.BundleType;
import com.torterio.androidcore.annotation.HABundle;
import com.torterio.androidcore.annotation.HAFindView;
import com.torterio.androidcore.annotation.HAInstanceState;
import com.torterio.androidcore.annotation.HALayout;
import com.torterio.androidcore.annotation.HASetListener;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.net.NetRequestListener;
import com.torterio.androidcore.util.CommHelper;
import com.torterio.androidcore.util.IntentHelper;

@HALayout(layout = R.layout.pay_choosebankcard)
public class PayChooseBankCardActivity extends BaseTitleActivity implements
		AdapterView.OnItemClickListener, NetRequestListener, View.OnFocusChangeListener {

	/**
	 * Chooses the branch taken in onItemClick.
	 */
	@HABundle(name = "jiaofei", type = BundleType.BOOLEAN)
	private boolean jiaofei;

	@HABundle(name = "orderId")
	private String orderId;
	@HABundle(name = "amount")
	private String amount = "";
	@HABundle(name = "orderData", type = BundleType.JSONARRAY)
	private JSONArray mPayData = new JSONArray();
	private ProgressDialog mDialog;

	@HASetListener(Id = R.id.choosebankcard_addbankCard, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private View addBankCard;

	@HAFindView(Id = R.id.choosebankcard_inputpass_context)
	private View mInputPassContext;

	@HASetListener(Id = R.id.bankcardlist, listeners = "setOnItemClickListener", listenersClass = AdapterView.OnItemClickListener.class)
	private ListView mList;

	@HABundle(name = "userNumber")
	private String userNumber = "";
	@HABundle(name = "transId")
	private String transId = "";
	/**
	 * Each entry supplies a transId and userNumber; when null or empty, the single transId and
	 * userNumber from the bundle are used instead.
	 */
	@HABundle(name = "batchQianYue", type = BundleType.JSONARRAY)
	@HAInstanceState(name = "batchQianYue", type = BundleType.JSONARRAY)
	private JSONArray batchQianYue = new JSONArray();
	/**
	 * bankCardNo of the tapped card; it encodes the password, names the card in userSign and is
	 * passed to "payOk".
	 */
	@HAInstanceState(name = "mSelectBankNum")
	private String mSelectBankNum;

	@HASetListener(Id = R.id.choosebancard_pass, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private EditText mPass;
	@HASetListener(Id = R.id.choosebancard_passOk, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private TextView mPassOk;
	/**
	 * 1 while the password screen has been launched and not yet returned; onNewIntent resets it to
	 * 0.
	 */
	@HAInstanceState(name = "mGoPasscount", type = BundleType.INT)
	private int mGoPasscount = 0;

	@HAFindView(Id = R.id.note)
	private TextView note;

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.choosebankcard_addbankCard) {
			Bundle bundle = new Bundle();
			bundle.putString("backAction", "pay_choosebankcard");
			IntentHelper.startIntent2Activity(this, "my_add_card", bundle);
		} else if (v.getId() == R.id.choosebancard_passOk) {
			doBand();
		} else if (v.getId() == R.id.choosebancard_pass) {
			// Blocks a second launch while one is pending.
			if (mGoPasscount != 1) {
				mGoPasscount = 1;
				// Cleared so the field only holds what onNewIntent brings back.
				mPass.setText("");
				Bundle bundle = new Bundle();
				bundle.putString("backAction", "pay_choosebankcard");
				IntentHelper.startIntent2Activity(this, "pay_inputpasswd",
						bundle);
			}
		}
	}

	private void doBand() {
		String pass = mPass.getText().toString();
		// Only the length is checked; anything shorter than 6 characters is rejected.
		if (pass.length() < 6) {
			DialogHelper.showToast(this, "请输入正确的密码！", 3);
		} else {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			mDialog = DialogHelper.createNetConectingDialog(this, false,
					"正在进行免卡密支付签约...");
			// The password is encoded together with the selected card number, so a card must have
			// been tapped first, which also reveals this input area.
			String encodedPass = Encode.encodePlainPass(mSelectBankNum, pass);
			if (batchQianYue == null || batchQianYue.length() == 0) {
				NetRequestCenter
						.community_trans_userSign(GlobalDataHelper
								.getInstance().getString(
										"customerId"), transId,
								mSelectBankNum, encodedPass, userNumber, "1",
								this);
			} else {
				String transs = "";
				String userNumbers = "";
				// Builds two comma-joined lists in the same order, with no trailing comma; entries
				// with transIds "a","b" and userNumbers "x","y" give "a,b" and "x,y".
				for (int i = 0; i < batchQianYue.length(); i++) {
					JSONObject json = batchQianYue.optJSONObject(i);
					if (i < batchQianYue.length() - 1) {
						transs = transs + json.optString("transId") + ",";
						userNumbers = userNumbers + json.optString("userNumber")
								+ ",";
					} else {
						transs = transs + json.optString("transId");
						userNumbers = userNumbers + json.optString("userNumber");
					}
				}
				NetRequestCenter.community_trans_userSign(GlobalDataHelper
						.getInstance().getString("customerId"),
						transs, mSelectBankNum, encodedPass, userNumbers, "1",
						this);
			}
		}

	}

	@Override
	protected void init() {
		super.init();
		setRightButton(0, View.INVISIBLE);
		setTitle("选择银行卡");
		// Touching the field hides the keyboard and returns true, consuming the event so nothing
		// is typed here; it opens the password screen instead.
		mPass.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				CommHelper.hideKeyBord(PayChooseBankCardActivity.this, mPass);
				if (mGoPasscount != 1) {
					mGoPasscount = 1;
					mPass.setText("");
					Bundle bundle = new Bundle();
					bundle.putString("backAction", "pay_choosebankcard");
					IntentHelper.startIntent2Activity(
							PayChooseBankCardActivity.this,
							"pay_inputpasswd", bundle);
				}
				return true;
			}
		});

		// The first card query runs 500 ms later through the handler rather than directly.
		HandlerHelper.getInstance()
				.sendMessage(true, 500, Constance.H_queryUserBankCard);
	}

	@Override
	public void handleMessage(Message msg, boolean isUiThread) {
		super.handleMessage(msg, isUiThread);
		if (msg.what == Constance.H_queryUserBankCard) {
			queryBankCardList();
		} else if (msg.what == 25) {
			DialogHelper
					.createHintDialog(PayChooseBankCardActivity.this, "提示",
							"部分业务开启免开密支付失败,请查询！", "确定", null,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									IntentHelper.backIntent2Activity(
											PayChooseBankCardActivity.this,
											"main_main", null);
								}
							}, null);

		} else if (msg.what == 26) {
			IntentHelper.backIntent2Activity(PayChooseBankCardActivity.this,
					"pay_onekeypayresult2", null);
		}
	}

	private void queryBankCardList() {
		// Closes any earlier dialog so mDialog only ever references the current one.
		if (mDialog != null)
			mDialog.dismiss();
		mDialog = DialogHelper
				.createNetConectingDialog(this, false, "正在查询...");
		NetRequestCenter.community_app_getCustomerBankCardListEx(
				GlobalDataHelper.getInstance().getString(
						"customerId"), null, 1, 1500, this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int position,
			long arg3) {
		if (jiaofei) {
			Bundle bundle = new Bundle();
			bundle.putString("orderId", orderId);
			bundle.putString("amount", amount);
			// The adapter item is a JSONObject; its bankCardNo goes out as "bankCardId" and the
			// order array is passed as a string.
			JSONObject json = (JSONObject) parent.getAdapter().getItem(position);
			bundle.putString("bankCardId", json.optString("bankCardNo"));
			bundle.putString("orderData", mPayData.toString());
			IntentHelper.startIntent2Activity(this, "pay_pay", bundle);
		} else {
			((PayChooseBankCardAdapter) parent.getAdapter())
					.setSelectId(position);
			JSONObject json = (JSONObject) parent.getAdapter().getItem(
					position);
			mSelectBankNum = json.optString("bankCardNo");
			mInputPassContext.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String pass = intent.getStringExtra("pass");
		mGoPasscount = 0;
		// A returned password fills the field for doBand; no password reloads the cards after 100
		// ms.
		if (pass != null) {
			mPass.setText(pass);
		} else {
			HandlerHelper.getInstance().sendMessage(true, 100,
					Constance.H_queryUserBankCard);
		}
	}

	@Override
	public void onSuccess(String flag, JSONArray data, int total) {
		if (flag.equals("community_app/getCustomerBankCardListEx")) {
			if (mDialog != null)
				mDialog.dismiss();
			// A null or empty list hides the ListView and asks the user to add a card.
			if (data == null || data.length() == 0) {
				mList.setVisibility(View.GONE);
				note.setText("没有银行卡，请添加！");
			} else {
				note.setText("选择银行卡");
				mList.setVisibility(View.VISIBLE);
				mList.setAdapter(new PayChooseBankCardAdapter(this, data));
				CommHelper.requestLayoutListView(mList);
			}
		} else if (flag.equals("community_trans/userSign")) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			// A single signing goes on to "payOk" with the card; a batch signing returns to
			// "pay_onekeypayresult2".
			if (batchQianYue == null || batchQianYue.length() == 0) {
				Bundle bundle = new Bundle();
				bundle.putString("bankcard", mSelectBankNum);
				IntentHelper.startIntent2Activity(this, "payOk", bundle);
			} else {
				IntentHelper.backIntent2Activity(this,
						"pay_onekeypayresult2", null);
			}

		}
	}

	@Override
	public void onFail(String flag, String code, String message) {
		if (flag.equals("community_app/getCustomerBankCardListEx")) {
			if (mDialog != null)
				mDialog.dismiss();
			// The error code and message are shown; "重试" re-sends the query message after 10 ms.
			DialogHelper.createHintDialog(this, "提示", "查询失败，是否重试？错误码："
					+ code + " 错误信息：" + message, "重试", "取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							HandlerHelper.getInstance().sendMessage(true, 10,
									Constance.H_queryUserBankCard);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		} else if (flag.equals("community_trans/userSign")) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			// A single failure only shows a toast and leaves the screen open for another try; a
			// batch failure shows a dialog that returns to "main_main".
			if (batchQianYue == null || batchQianYue.length() == 0) {
				DialogHelper.showToast(this, "开通失败，" + message,
						2);
			} else {
				DialogHelper.createHintDialog(this, "提示", "开通失败，" + message,
						"确定", null, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								IntentHelper.backIntent2Activity(
										PayChooseBankCardActivity.this,
										"main_main", null);
							}
						}, null);
			}
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}

}
