/*
 * Lists the signed-in customer's bank cards that can take a coupon, then claims the coupon against
 * the card the user picks. Opening the screen or receiving a new intent fetches the card list.
 * While it loads, mViewFlipper shows a spinner; afterwards it shows either an empty screen with an
 * add-card button or a tappable list. Tapping a card asks for confirmation and then sends the
 * claim. Both requests report back through onSuccess and onFail, which branch on the request path,
 * and getCount records successful claims so back navigation knows where to go.
 */
package com.jalbenex.app.coupon;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbenex.app.BaseProgressActivity;
import com.jalbenex.app.Constance;
import com.jalbenex.app.DialogHelper;
import com.jalbenex.app.NetRequestCenter;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.annotation.BundleType;
import com.torterio.androidcore.annotation.HABundle;
import com.torterio.androidcore.annotation.HAInstanceState;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.net.NetHelper;
import com.torterio.androidcore.net.NetRequestListener;
import com.torterio.androidcore.util.IntentHelper;

public class ChooseBankCardActivity extends BaseProgressActivity implements AdapterView.OnItemClickListener, NetRequestListener {

	/**
	 * Sent with the card-list request and used to pick the empty-screen message; the value "2"
	 * switches that message to the wording for all UnionPay cards.
	 */
	@HABundle(name = "limitBank", type = BundleType.STRING)
	@HAInstanceState(name = "limitBank", type = BundleType.STRING)
	private String limitBank = "";
	@HABundle(name = "couponId", type = BundleType.STRING)
	@HAInstanceState(name = "couponId", type = BundleType.STRING)
	private String couponId = "";
	/** The detail page that opened this screen, returned to after a claim. */
	@HABundle(name = "backAction")
	@HAInstanceState(name = "backAction")
	private String mBackAction = "coupon_detail2";
	/**
	 * Incremented after each successful claim and kept in instance state, so back navigation still
	 * returns to the detail page after the activity is restored.
	 */
	@HAInstanceState(name = "getCount", type = BundleType.INT)
	private int getCount = 0;
	/**
	 * Connecting dialog for the claim request; it is dismissed on claim success or failure, on a
	 * login-required message, and before a new one replaces it.
	 */
	private ProgressDialog mDialog;

	@Override
	protected void init() {
		super.init();
		setRightButton(0, View.GONE);
		setTitle("");
		requestData();
	}

	private void requestData() {
		// The spinner view is inflated once and reused on every reload, such as the retry offered
		// by doFail.
		if (mProgress == null) {
			mProgress = LayoutInflater.from(this).inflate(R.layout.progressbar, null);
		}
		mViewFlipper.removeAllViews();
		mViewFlipper.addView(mProgress);
		// Any pending request on this path is cancelled before a new one is sent, because init,
		// onNewIntent and the retry in doFail can each start a load.
		NetHelper.getInstance().requestCancel("community_app/getCustomerBankCardListEx");
		// The customer id is read from the global cache, and the reply comes back to onSuccess or
		// onFail with this path as the url.
		NetRequestCenter.community_app_getCustomerBankCardListEx(GlobalDataHelper.getInstance().getString("customerId"), limitBank, 1, 1500, this);
	}

	private void noData() {
		View view = LayoutInflater.from(this).inflate(R.layout.choosebankcard_nodata, null);
		String msg = "本券支持青禾金融借记卡专享";
		if ("2".equals(limitBank)) {
			msg = "本券支持全部银行卡(借记卡和信用卡)使用\n限银联卡(卡号62开头)持卡人使用";
		}
		TextView title = (TextView) view.findViewById(R.id.choosebankcard_title);
		title.setText(msg);
		// onClick passes backAction coupon_choose_bankcard to the add-card page so it can come
		// back here, where onNewIntent reloads the list.
		view.findViewById(R.id.choosebankcard_addbankcard).setOnClickListener(this);
		mViewFlipper.removeAllViews();
		mViewFlipper.addView(view);
		setTitle("未绑定银行卡");
	}

	private void hasData(JSONArray data) {
		View view = LayoutInflater.from(this).inflate(R.layout.choosebankcard_withdata, null);
		// The title counts the cards returned; for example, three cards give a title saying 3
		// cards can use the coupon.
		String msg = "当前" + data.length() + "张银行卡可使用该券";
		TextView title = (TextView) view.findViewById(R.id.choosebankcard_title);
		title.setText(msg);
		ListView list = (ListView) view.findViewById(R.id.choosebankcard_list);
		list.setAdapter(new ChooseBankCardAdapter(this, data));
		// Tapping a row calls onItemClick, which reads that row's JSON from the adapter.
		list.setOnItemClickListener(this);
		mViewFlipper.removeAllViews();
		mViewFlipper.addView(view);
		setTitle("可绑定银行卡");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.choosebankcard_addbankcard) {
			Bundle bundle = new Bundle();
			bundle.putString("backAction", "coupon_choose_bankcard");
			bundle.putString("limitBank", limitBank);
			IntentHelper.startIntent2Activity(this, "my_add_card", bundle);// 添加银行卡
		} else if (v.getId() == R.id.left) {
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		// With no successful claim this screen just closes; after a claim it returns to the
		// detail screen instead.
		if (getCount <= 0) {
			finish();
		} else {
			IntentHelper.backIntent2Activity(this, mBackAction, null);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The cast requires the adapter to hold one JSONObject per row; only its bcBindId is
		// carried on into the claim.
		JSONObject json = (JSONObject) parent.getAdapter().getItem(position);
		final String bcBindId = json.optString("bcBindId");// 绑定编号
		showAskDialog(bcBindId);
	}

	private void showAskDialog(final String bcBindId) {
		DialogHelper.createHintDialog(this, "提示", "你确定绑定此银行卡？", "确定", "取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				doBinding(bcBindId);
			}
		}, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	private void doBinding(String bcBindId) {
		// An earlier dialog is dismissed before a new one is created, so only one connecting
		// dialog is ever referenced.
		if (mDialog != null) {
			mDialog.dismiss();
		}
		mDialog = DialogHelper.createNetConectingDialog(this, false, "正在绑定银行卡");
		NetHelper.getInstance().requestCancel("community_app/addCustomerCoupon");
		NetRequestCenter.community_app_addCustomerCoupon(GlobalDataHelper.getInstance().getString("customerId"), couponId, bcBindId, this);
	}

	@Override
	public void onSuccess(String url, JSONArray data, int total) {
		if (url.equals("community_app/getCustomerBankCardListEx")) {
			// A null or empty list shows the no-card screen with its add-card button instead of an
			// empty list.
			if (data == null || data.length() == 0) {
				noData();
			} else {
				hasData(data);
			}
		} else if (url.equals("community_app/addCustomerCoupon")) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			DialogHelper.showToast(this, "优惠券领取成功！", Toast.LENGTH_LONG);
			// Returning to the detail page delivers a new intent there; coupon_detail2 then
			// reloads and marks the coupon as obtained.
			IntentHelper.backIntent2Activity(this, mBackAction, null);
			// Counted once for each successful claim, including repeated claims during one visit.
			getCount++;
		}
	}

	@Override
	public void onFail(String url, String code, String msg) {
		if (url.equals("community_app/getCustomerBankCardListEx")) {
			// A failed list load clears the flipper and offers a retry that runs requestData
			// again.
			doFail();
		} else if (url.equals("community_app/addCustomerCoupon")) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			// A failed claim leaves the card list on screen and shows the server's message.
			DialogHelper.showNote(this, msg);
		}
	}

	private void doFail() {
		mViewFlipper.removeAllViews();
		DialogHelper.createHintDialog(this, "提示", "查询银行卡失败，请稍后重试！", "重试", "取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				requestData();
			}
		}, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Any new intent, such as a return from the add-card page, reloads the card list.
		requestData();
	}

	@Override
	public void handleMessage(Message msg, boolean mainThread) {
		super.handleMessage(msg, mainThread);
		// When the base class reports that login is needed, the connecting dialog and the current
		// content are both cleared.
		if (msg.what == Constance.H_NeeddLogin) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			mViewFlipper.removeAllViews();
		}
	}
}
