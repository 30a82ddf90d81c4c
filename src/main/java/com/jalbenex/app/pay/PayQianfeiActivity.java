/*
 * Shows the payment records passed in by the caller, either as a list of outstanding items or as
 * an empty page, and lets the user pay or turn free-card-password payment on or off. init rebuilds
 * the screen from mPayData through initListView, which sets misSign, signId and mIsJiaoFei. doNext
 * then picks one of eight branches from misSign, mIsJiaoFei and the checkbox. Two of those
 * branches call the network with this activity as listener, after setting status so that onSuccess
 * and onFail know what to do; the others open other screens by name or show a note. onNewIntent
 * writes a returned sign state into every record and runs init again.
 */
package com.jalbenex.app.pay;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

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
 * 欠费缴费
 **/
@HALayout(layout = R.layout.pay_qianfei)
public class PayQianfeiActivity extends BaseTitleActivity implements
		NetRequestListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Shows the rows built in mListData; its adapter is set only when the first record carries a
	 * non-empty orderId.
	 */
	@HAFindView(Id = R.id.pay_list)
	private ListView mList;

	/**
	 * Its text is set by initListView, showNoQianFei and onCheckedChanged, so it tracks both the
	 * page shown and the checkbox; a tap runs doNext.
	 */
	@HASetListener(Id = R.id.pay_createbill, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private TextView mNext;
	/**
	 * Tapping this title flips mCheck, which fires onCheckedChanged exactly as a tap on the box
	 * itself would.
	 */
	@HASetListener(Id = R.id.pay_swith_title, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private TextView mPaySwitch;

	@HABundle(name = "title")
	@HAInstanceState(name = "title")
	private String mTitle = "";

	/**
	 * Only index 0 is read for order, card, amount and account; onNewIntent edits every record in
	 * place.
	 */
	@HABundle(name = "qianfeiData", type = BundleType.JSONARRAY)
	@HAInstanceState(name = "qianfeiData", type = BundleType.JSONARRAY)
	private JSONArray mPayData = new JSONArray();
	/**
	 * Display rows; init resets it to an empty array and initListView fills it, and its string
	 * form is sent as "orderData" to the next screens.
	 */
	@HAInstanceState(name = "mListData", type = BundleType.JSONARRAY)
	private JSONArray mListData;
	/**
	 * Passed unchanged to each screen that doNext opens.
	 */
	@HABundle(name = "transId")
	@HAInstanceState(name = "transId")
	private String transId = "";
	@HABundle(name = "misSign")
	@HAInstanceState(name = "misSign")
	private String misSign = "";
	/**
	 * Taken from the first record and sent with every removeUserSign request, retries included.
	 */
	@HAInstanceState(name = "signId")
	private String signId;

	/**
	 * Only one progress dialog is kept; an older one is dismissed before a new one is made, so it
	 * cannot stay on screen.
	 */
	private ProgressDialog mDialog; // 网络访问对话框

	private int status; // 当前操作状态，2-免卡密支付 3-关闭免卡密支付，决定网络回调的处理方式
	/**
	 * True only when the first record has a non-empty orderId; it chooses between the paying and
	 * the signing branches and the button text.
	 */
	@HAInstanceState(name = "mIsJiaoFei", type = BundleType.BOOLEAN)
	private boolean mIsJiaoFei;

	/**
	 * Child 0 is the empty page, child 1 the list page.
	 */
	@HAFindView(Id = R.id.pay_qianfeiViewflipper)
	private ViewFlipper mFilpper;
	/**
	 * Reset to unchecked on every init; checked means the user wants to change the current sign
	 * state.
	 */
	@HAFindView(Id = R.id.pay_swith)
	private CheckBox mCheck;

	/**
	 * 点击事件
	 * */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.pay_createbill) {
			doNext();
		} else if (v.getId() == R.id.pay_swith_title) {
			// setChecked triggers onCheckedChanged, so the button text updates as well.
			mCheck.setChecked(!mCheck.isChecked());
		}
	}

	/**
	 * 下一步,有欠费和无欠费,免密支付和不是免密支付
	 */
	private void doNext() {
		// The box is read once, so all branches below act on the same value.
		boolean checked = mCheck.isChecked();
		// misSign "1" means free-card-password payment is already signed; initListView overwrites
		// the bundle value with the first record's isSign.
		if ("1".equals(misSign)) {
			if (mIsJiaoFei) {
				// mIsJiaoFei is true here, so initListView found a first record and index 0
				// exists.
				if (checked) { // 取消免密支付，跳转到解约页面
					Bundle bundle = new Bundle();
					bundle.putString("transType", mTitle);
					bundle.putString("transId", transId);
					bundle.putString("bankcard", mPayData.optJSONObject(0)
							.optString("bankcard"));
					bundle.putString("userNumber", mPayData.optJSONObject(0)
							.optString("userNumber"));
					IntentHelper.startIntent2Activity(this, "pay_jieyue",
							bundle);
				} else { // 有欠费记录，并且是免密支付，免密支付请求接口
					// Set before the request so that onSuccess opens the result page when the pay
					// call returns.
					status = 2;
					if (mDialog != null)
						mDialog.dismiss();
					mDialog = DialogHelper.createNetConectingDialog(this, false,
							"正在进行免卡密支付...");
					NetRequestCenter.community_trans_payBMJForder(
							GlobalDataHelper.getInstance().getString(
									"customerId"),
							mPayData.optJSONObject(0).optString("orderId"),
							null, null, this);

				}
			} else {
				if (checked) { // 无欠费记录,是免密支付
					DialogHelper.createHintDialog(this, "提示",
							"您确定要关闭免卡密支付？", "确定", "取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// Status is set only after the user confirms; cancelling
									// leaves it as it was.
									status = 3;
									if (mDialog != null)
										mDialog.dismiss();
									mDialog = DialogHelper
											.createNetConectingDialog(
													PayQianfeiActivity.this,
													false, "正在关闭免卡密支付...");
									NetRequestCenter
											.community_trans_removeUserSign(
													GlobalDataHelper
															.getInstance()
															.getString(
																	"customerId"),
													signId, PayQianfeiActivity.this);
								}

							}, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}

							});
				} else {
					// 无欠费记录，是免密支付，未选择关闭免密支付
					status = 4;
					// Only a note is shown; no request is sent and the page stays open.
					DialogHelper.showNote(this, "您未选择关闭免卡密支付！");
				}
			}

		} else {
			if (mIsJiaoFei) {
				if (checked) {
					status = 5;

					Bundle bundle = new Bundle();
					bundle.putString("transId", transId);
					bundle.putString("orderId", mPayData.optJSONObject(0)
							.optString("orderId"));
					bundle.putString("bankcard", mPayData.optJSONObject(0)
							.optString("bankcard"));
					bundle.putString("amount", mPayData.optJSONObject(0)
							.optString("amount"));
					bundle.putString("userNumber", mPayData.optJSONObject(0)
							.optString("userNumber"));
					bundle.putString("transType", mTitle);
					// init always creates mListData, so toString is never called on null here.
					bundle.putString("orderData", mListData.toString());
					IntentHelper.startIntent2Activity(this,
							"payOneKeyPayProtocol", bundle);
				} else {
					status = 6;

					Bundle bundle = new Bundle();
					bundle.putString("transId", transId);
					bundle.putString("orderId", mPayData.optJSONObject(0)
							.optString("orderId"));
					bundle.putString("bankcard", mPayData.optJSONObject(0)
							.optString("bankcard"));
					bundle.putString("amount", mPayData.optJSONObject(0)
							.optString("amount"));
                    bundle.putString("orderData", mListData.toString());
					bundle.putString("userNumber", mPayData.optJSONObject(0)
							.optString("userNumber"));
					// Marks the call to the card screen as a payment, unlike the sign-only
					// branches.
					bundle.putBoolean("jiaofei", true);
					bundle.putString("transType", mTitle);
					IntentHelper.startIntent2Activity(this, "pay_choosebankcard",
							bundle);
				}
			} else {
				if (checked) {
					// No arrears and not signed: only signing is offered, with the account but
					// no order.
					status = 7;

					Bundle bundle = new Bundle();
					bundle.putString("transId", transId);
					bundle.putString("userNumber", mPayData.optJSONObject(0)
							.optString("userNumber"));
					IntentHelper.startIntent2Activity(this,
							"payOneKeyPayProtocol", bundle);
				} else {
					// 无欠费记录，并且不是免密支付，未开启免密支付
					status = 8;

					DialogHelper.showNote(this, "您未选择开启免卡密支付！");
				}

			}
		}
	}

	/**
	 * 初始化
	 */
	@Override
	protected void init() {
		super.init();
		setTitle(mTitle);
		// Cleared on each run, so rows from before onNewIntent never carry over when the new data
		// has no order.
		mListData = new JSONArray();
		setRightButton(0, View.INVISIBLE);
		// initListView runs after this reset, so the button text it sets wins over any text that
		// the listener sets.
		mCheck.setChecked(false);
		mCheck.setOnCheckedChangeListener(this);
		initListView();
	}

	/**
	 * 初始化列表数据
	 */
	private void initListView() {
		// With no records, misSign and signId keep the values from the bundle or the saved state.
		if (mPayData.length() == 0) {
			showNoQianFei();
		} else {
			// Sign state and signId are taken from the first record only, with or without
			// arrears; the remove-sign request later uses this signId.
			misSign = mPayData.optJSONObject(0).optString("isSign");
			signId = mPayData.optJSONObject(0).optString("signId");
			if ("1".equals(misSign)) {
				mPaySwitch.setText("关闭免卡密支付");
			} else {
				mPaySwitch.setText("开启免卡密支付");
			}
			String orderId = mPayData.optJSONObject(0).optString("orderId");
			// An empty orderId leads to the same empty page as an empty list.
			if (!CommHelper.checkNull(orderId)) {
				String orderInfo = mPayData.optJSONObject(0)
						.optString("orderInfo");
				String company = mPayData.optJSONObject(0)
						.optString("company");
				// Each '|'-separated entry is "month,amount" and extra fields are ignored; for
				// example "A,B|C" gives one row from A and B, and C is skipped because it has
				// fewer than two fields.
				String[] orderInfoStrs = orderInfo.split("\\|");
				mListData = new JSONArray();
				String userNumber = mPayData.optJSONObject(0).optString(
						"userNumber");
				// The name is the title plus the account in brackets: title "X" with userNumber
				// "123" gives "X[123]".
				for (String s : orderInfoStrs) {
					String[] items = s.split(",");
					if (items != null && items.length >= 2)
						mListData.put(new JSONObject()
								.put("time", AppHelper.getYearMonth(items[0]))
								.put("name",
										new StringBuilder(String.valueOf(mTitle)).append("[")
												.append(userNumber).append("]")
												.toString())
								.put("money",
										AppHelper.formatYuan2Yuan(items[1]))
								.put("company", company));
				}

				// A new adapter is made on each init, so the list always shows the current
				// mListData.
				mList.setAdapter(new PayQianfeiAdapter(this, mListData));

				mFilpper.setDisplayedChild(1);
				mNext.setText("确认缴费");
				mIsJiaoFei = true;
			} else {
				showNoQianFei();
			}
		}
	}

	/**
	 * 显示无欠费页面
	 */
	private void showNoQianFei() {
		mFilpper.setDisplayedChild(0);
		mNext.setText("下一步");
		mIsJiaoFei = false;
	}


	@Override
	public void onSuccess(String url, JSONArray data, int total) {
		// Results are told apart by the request path, and then by the status set when the request
		// was made.
		if (url.equals("community_trans/removeUserSign")) {
			if (mDialog != null)
				mDialog.dismiss();
			if (status == 1) {
				Bundle bundle = new Bundle();
				bundle.putString("orderId", mPayData.optJSONObject(0)
						.optString("orderId"));
				bundle.putString("bankcard", mPayData.optJSONObject(0)
						.optString("bankcard"));
				bundle.putString("amount", mPayData.optJSONObject(0)
						.optString("amount"));
				bundle.putString("orderData", mListData.toString());
			} else if (status == 3) {
				// Closing the sign succeeded, so the screen closes.
				DialogHelper.showToast(this, "关闭免卡密支付成功！", Toast.LENGTH_LONG);
				finish();
			}
		} else if (url.equals("community_trans/payBMJForder")) {
			// Only status 2 leads to the result page; the progress dialog closes first.
			if (mDialog != null)
				mDialog.dismiss();
			if (status == 2) { // 支付成功
				Bundle bundle = new Bundle();
				bundle.putString("amount", mPayData.optJSONObject(0).optString(
						"amount"));
				bundle.putString("orderId", mPayData.optJSONObject(0)
						.optString("orderId"));
				bundle.putString("bankCardId", mPayData.optJSONObject(0)
						.optString("bankcard"));
				bundle.putString("orderData", mListData.toString());
				bundle.putString("payType", "payResult");
				IntentHelper.startIntent2Activity(this, "pay_pay", bundle);
			}
		}
	}

	/**
	 * 访问服务器失败处理
	 */
	@Override
	public void onFail(String url, String code, String msg) {
		// On failure the user can retry; the retry does not touch status, so it stays 3 and a
		// later success still closes the screen.
		if (url.equals("community_trans/removeUserSign")) {
			if (mDialog != null)
				mDialog.dismiss();
			DialogHelper.createHintDialog(this, "提示", "关闭免卡密支付失败，是否重试？",
					"重试", "取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The earlier progress dialog was already dismissed above, so only
							// this one is open.
							mDialog = DialogHelper.createNetConectingDialog(
									PayQianfeiActivity.this, false,
									"正在正在关闭免卡密支付...");
							NetRequestCenter
									.community_trans_removeUserSign(
											GlobalDataHelper.getInstance()
													.getString("customerId"),
											signId, PayQianfeiActivity.this);
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Cancelling dismisses the progress dialog as well, so no dialog is
							// left on screen.
							if (mDialog != null)
								mDialog.dismiss();
						}

					});
		} else if (url.equals("community_trans/payBMJForder")) {
			if (mDialog != null)
				mDialog.dismiss();
			// A failed payment shows the server's message and leaves the page as it is.
			DialogHelper.showNote(this, msg);
		}
	}

	/**
	 * 刷新数据
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// signOk is returned when signing ("1") or cancelling ("0") completes; it replaces isSign
		// on every record, and bankcard only when non-empty.
		String signOk = intent.getStringExtra("signOk");
		String bankcard = intent.getStringExtra("bankcard");
		// A null signOk leaves the records untouched, but init below still resets the checkbox and
		// the page.
		if (signOk != null && mPayData != null) {
			for (int i = 0; i < mPayData.length(); i++) {
				mPayData.optJSONObject(i).put("isSign", signOk);
				if (!CommHelper.checkNull(bankcard))
					mPayData.optJSONObject(i).put("bankcard", bankcard);
			}
		}
		// init rebuilds the rows, the sign text and the page from the updated records.
		init();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The button text follows the switch: checked shows the sign action, unchecked goes back
		// to paying, or to the next step when there is nothing to pay.
		if (isChecked) {
			if ("1".equals(misSign)) {
				mNext.setText("关闭免卡密支付");
			} else {
				mNext.setText("开启免卡密支付");
			}
		} else {
			// With the box unchecked, the text goes back to what initListView or showNoQianFei set
			// for the current page.
			mNext.setText(mIsJiaoFei ? "确认缴费" : "下一步");
		}
	}

}
