/*
 * Shows the no-card-PIN payment agreement and forwards the payment details it holds to bank-card
 * selection once the user accepts. Fields annotated with HABundle and HAInstanceState carry those
 * details under the key names given in the annotations. onClick sends title taps to the agreement
 * checkbox and the next button to doNext. doNext starts "pay_choosebankcard" only when the box is
 * checked, copying all nine fields into the new Bundle under the same keys.
 */
package com.jalbenex.app.pay;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalbenex.app.BaseTitleActivity;
import com.jalbenex.app.DialogHelper;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.annotation.BundleType;
import com.torterio.androidcore.annotation.HABundle;
import com.torterio.androidcore.annotation.HAFindView;
import com.torterio.androidcore.annotation.HAInstanceState;
import com.torterio.androidcore.annotation.HALayout;
import com.torterio.androidcore.annotation.HASetListener;
import com.torterio.androidcore.util.IntentHelper;

@HALayout(layout = R.layout.pay_protocol)
public class PayOneKeyProtocolActivity extends BaseTitleActivity {
	/**
	 * The label is clickable so that tapping the text toggles the agreement, as tapping the
	 * checkbox does.
	 */
	@HASetListener(Id = R.id.pay_swith_title, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private TextView mCheckTitle;

	@HASetListener(Id = R.id.pay_next, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private TextView mNext;

	@HAFindView(Id = R.id.pay_swith)
	private CheckBox mAgreement;

	@HAFindView(Id = R.id.protocol_context)
	private TextView mProtocolContext;

	@HABundle(name = "transId")
	@HAInstanceState(name = "transId")
	private String transId;

	@HABundle(name = "orderId")
	@HAInstanceState(name = "orderId")
	private String orderId;

	@HABundle(name = "bankcard")
	@HAInstanceState(name = "bankcard")
	private String bankcard;

	/**
	 * amount, orderData and userNumber default to empty strings, while transId, orderId, bankcard
	 * and transType have no default and are passed on as they are.
	 */
	@HABundle(name = "amount")
	@HAInstanceState(name = "amount")
	private String amount = "";

	@HABundle(name = "orderData")
	@HAInstanceState(name = "orderData")
	private String orderData = "";

	@HABundle(name = "userNumber")
	@HAInstanceState(name = "userNumber")
	private String userNumber = "";

	@HABundle(name = "jiaofei", type = BundleType.BOOLEAN)
	@HAInstanceState(name = "jiaofei", type = BundleType.BOOLEAN)
	private boolean jiaofei;
	
	//转账转账类型
	@HABundle(name="transType")
	@HAInstanceState(name="transType")
	private String transType;
	
	//批量签约数据
	@HABundle(name="batchQianYue")
	@HAInstanceState(name="batchQianYue")
	private String batchQianYue="[]";
	/**
	 * super.onClick runs first so the base title bar can handle its own buttons before this class
	 * checks its two ids.
	 */
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.pay_next) {
			doNext();
		} else if (v.getId() == R.id.pay_swith_title) {
			mAgreement.setChecked(!mAgreement.isChecked());
		}
	}

	private void doNext() {
		// Without acceptance only a note dialog is shown and no screen is started.
		if (!mAgreement.isChecked()) {
			DialogHelper.showNote(this, "您未接受该协议！");
		} else {

			// Keys match the annotation names, so the next screen reads the same keys this screen
			// was given.
			Bundle data = new Bundle();
			data.putString("transId", transId);
			data.putString("orderId", orderId);
			data.putString("bankcard", bankcard);
			data.putString("amount", amount);
			data.putString("orderData", orderData);
			data.putString("userNumber", userNumber);
			data.putBoolean("jiaofei", jiaofei);
			data.putString("transType", transType);
			data.putString("batchQianYue", batchQianYue);
			IntentHelper.startIntent2Activity(this, "pay_choosebankcard", data);
		}

	}

	@Override
	protected void init() {
		super.init();

		setTitle("免卡密缴费协议");
		// The right-hand title-bar button is hidden on this screen.
		setRightButton(0, View.INVISIBLE);

	}
}
