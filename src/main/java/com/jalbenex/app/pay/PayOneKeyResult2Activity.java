/*
 * Lists the bills passed in as "data" and lets the user either sign them up for no-card-PIN
 * payment in one batch or pay them. isQianYue selects the mode: init sets it true once the list
 * has been laid out, and onNewIntent clears it, relabels the go button and hides the signing
 * option. In signing mode, the go button with the box checked sends transId and userNumber pairs
 * to "payOneKeyPayProtocol". In payment mode, a checked box pays all orders directly through
 * payBMJForder, whose results arrive in onSuccess and onFail. With the box unchecked, payByPin
 * sends totals and item lines to bank-card selection instead.
 */
package com.jalbenex.app.pay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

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
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.net.NetRequestListener;
import com.torterio.androidcore.util.CommHelper;
import com.torterio.androidcore.util.IntentHelper;

/**
 * 
 * 一键缴费-缴费结果-去签约 页面
 * 
 */
@HALayout(layout = R.layout.pay_onekeypay_result2)
public class PayOneKeyResult2Activity extends BaseTitleActivity implements
		NetRequestListener {

	@HAFindView(Id = R.id.pay_onekeypayresult_list)
	private ListView mList;

	@HAFindView(Id = R.id.pay_onekeypayresult_switch)
	private CheckBox mCheck;
	@HASetListener(Id = R.id.pay_onekeypayresult_go, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private TextView mGo;
	@HASetListener(Id = R.id.pay_onekeypayresult_switchtitle, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private TextView mCheckTitel;
	@HAFindView(Id = R.id.pay_onekeypayresult_switchcontext)
	private View mCheckContext;

	/**
	 * Each row object is read for orderId, amount, orderInfo, company, userNumber, transType and
	 * transId.
	 */
	@HABundle(name = "data", type = BundleType.JSONARRAY)
	@HAInstanceState(name = "data", type = BundleType.JSONARRAY)
	private JSONArray mData = new JSONArray();

	private ProgressDialog mDialog;

	/**
	 * False until init lays out the list; true means signing mode, false means payment mode.
	 */
	private boolean isQianYue;

	@Override
	public void onClick(View v) {
		// The title-bar back button closes this screen in signing mode but returns to the main
		// page in payment mode.
		if (v.getId() == R.id.left) {
			if (isQianYue) {
				finish();
			} else {
				IntentHelper.backIntent2Activity(this, "main_main", null);
			}
		} else if (v.getId() == R.id.pay_onekeypayresult_go) {
			if (mCheck.isChecked()) {
				doNext();
			} else {
				payByPin();
			}
		} else if (v.getId() == R.id.pay_onekeypayresult_switchtitle) {
			mCheck.setChecked(!mCheck.isChecked());
		}
	}

	/**
	 * Sums every row's integer amount, joins the orderIds with commas and expands each row's
	 * orderInfo into display lines.
	 */
	private void payByPin() {
		String orders = "";
		int amount = 0;
		JSONArray payData = new JSONArray();
		for (int i = 0; i < mData.length(); i++) {
			JSONObject data = mData.optJSONObject(i);
			amount += data.optInt("amount");
			orders += data.optString("orderId") + ",";

			String orderInfo = data.optString("orderInfo");
			String company = data.optString("company");
			// orderInfo holds entries separated by "|", each split on commas into a period and a
			// money value; an orderInfo of "X,10|Y" yields one line, because "Y" has only one
			// part.
			String[] orderInfoStrs = orderInfo.split("\\|");
			String userNumber = data.optString("userNumber");
			int transType = data.optInt("transType");
			for (String str : orderInfoStrs) {
				String[] items = str.split(",");
				if (items != null) {
					if (items.length >= 2) {
						payData.put(new JSONObject().put("time",
								AppHelper.getYearMonth(items[0])).put(
								"name",
								AppHelper.getTransNameByTransType(transType)
										+ "[" + userNumber + "]").put("money",
								AppHelper.formatYuan2Yuan(items[1])).put(
								"company", company));
					}
				}
			}
		}

		// Drops the trailing comma, so "A,B," becomes "A,B"; this step expects at least one row.
		orders = orders.substring(0, orders.length() - 1);

		Bundle data = new Bundle();

		data.putString("orderId", orders);
		// The total is the integer sum sent as a string, e.g. amounts 100 and 250 give "350".
		data.putString("amount", amount + "");
		data.putString("orderData", payData.toString());
		data.putBoolean("jiaofei", true);
		IntentHelper.startIntent2Activity(this, "pay_choosebankcard", data);
	}

	private void doNext() {
		// Signing mode starts the agreement screen with a JSON array of transId and userNumber
		// pairs, one per row.
		if (isQianYue) {
			JSONArray batchQianYue = new JSONArray();
			for (int i = 0; i < mData.length(); i++) {
				JSONObject data = mData.optJSONObject(i);
				batchQianYue.put(new JSONObject().put("transId",
						data.optString("transId")).put("userNumber",
						data.optString("userNumber")));
			}

			Bundle b = new Bundle();
			b.putString("batchQianYue", batchQianYue.toString());
			IntentHelper.startIntent2Activity(this, "payOneKeyPayProtocol", b);
		} else {
			String orders = "";
			for (int i = 0; i < mData.length(); i++) {
				JSONObject data = mData.optJSONObject(i);
				orders += data.optString("orderId") + ",";
			}
			orders = orders.substring(0, orders.length() - 1);
			// Any earlier dialog is dismissed before it is replaced, so only one progress dialog
			// is shown at a time.
			if (mDialog != null) {
				mDialog.dismiss();
			}
			mDialog = DialogHelper
					.createNetConectingDialog(this, false, "正在进行免卡密支付...");
			// The customer id comes from the global cache; the reply is handled by onSuccess or
			// onFail on this activity.
			NetRequestCenter.community_trans_payBMJForder(GlobalDataHelper
					.getInstance().getString("customerId"), orders, null, null,
					this);
		}

	}

	@Override
	protected void init() {
		super.init();

		setTitle("一键缴费");
		setRightButton(0, View.INVISIBLE);

		mList.setAdapter(new PayOneKeyResultAdapter(this, mData));
		// isQianYue is set only if the layout call does not throw; after an exception the screen
		// stays in payment mode.
		try {
			CommHelper.requestLayoutListView(mList);
			this.isQianYue = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSuccess(String url, JSONArray data, int total) {
		// Only the payBMJForder reply is handled: the dialog closes, a success toast shows and the
		// app returns to the main page.
		if (url.equals("community_trans/payBMJForder")) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			DialogHelper.showToast(this, "缴费成功！", 1);
			IntentHelper.backIntent2Activity(this, "main_main", null);
		}
	}

	@Override
	public void onFail(String url, String code, String msg) {
		if (url.equals("community_trans/payBMJForder")) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			// On failure the user stays on this screen and sees the message from the server.
			DialogHelper.showToast(this, msg, 2);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Switches to payment mode; mCheck keeps its state and still chooses between direct
		// payment and payByPin.
		this.isQianYue = false;
		mGo.setText("一键缴费");
		mCheckContext.setVisibility(View.INVISIBLE);
	}
}
