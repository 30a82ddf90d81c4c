/*
 * Collects a bank card number, an ID number, an ID name and, for some cards, a password, then
 * submits them to add the card. At init a handler message H_getBankBin leads to getBankCardBin,
 * which fetches the list of six-digit card prefixes unless it is already cached globally under
 * "bin". A text watcher compares the first six digits of the typed number with that list and shows
 * the password field only on a match. Touching the password field opens a separate password
 * screen, whose result comes back through onNewIntent. Both network requests report to onSuccess
 * and onFail, which tell them apart by url, and mDialog holds the progress dialog those callbacks
 * dismiss.
 */
package com.jalbenex.app.card;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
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
import com.torterio.androidcore.net.NetRequestListener;
import com.torterio.androidcore.util.CommHelper;
import com.torterio.androidcore.util.IntentHelper;

/**
 * 添加银行卡
 */
@HALayout(layout = R.layout.activity_addcard)
public class AddCardActivity extends BaseTitleActivity implements NetRequestListener, AdapterView.OnItemSelectedListener {

	/**
	 * Screen to return to after a successful add; when empty, doSuccess falls back to
	 * "main_bank_card".
	 */
	@HABundle(name = "backAction")
	@HAInstanceState(name = "backAction")
	private String mBackAction = "";
	
	/**
	 * Passed unchanged as the last request field of addCustomerBankCard.
	 */
	@HABundle(name = "limitBank", type = BundleType.STRING)
	@HAInstanceState(name = "limitBank", type = BundleType.STRING)
	private String limitBank = ""; 

	@HAInstanceState(name = "idTypes", type = BundleType.JSONARRAY)
	private JSONArray mTypes;
	@HAFindView(Id = R.id.addbankcard_input)
	private EditText mBankCardInput;
	@HAFindView(Id = R.id.addbankcard_pass)
	private EditText mPass;
	@HAFindView(Id = R.id.addbankcard_IdName)
	private EditText mIdName;
	@HAFindView(Id = R.id.addbankcard_IdNum)
	private EditText mIdNum;
	@HASetListener(Id = R.id.addbankcard_go, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private TextView mCommit;
	/**
	 * ID type code sent with the add request; it stays "1" until onItemSelected replaces it with
	 * the "type" of the chosen mTypes entry.
	 */
	@HAInstanceState(name = "mSelectIdType")
	private String mSelectIdType = "1";
	/**
	 * Set to 1 while the password screen has been launched and reset to 0 in onNewIntent, so the
	 * screen opens once per visit.
	 */
	@HAInstanceState(name = "mGoPasscount", type = BundleType.INT)
	private int mGoPasscount = 0;

	/**
	 * Each new request dismisses any earlier dialog before replacing this reference, so at most
	 * one dialog is tracked.
	 */
	private Dialog mDialog;

	@Override
	protected void init() {
		setTitle("我的银行卡");
		setRightButton(0, View.GONE);
		// handleMessage routes H_getBankBin to getBankCardBin; the retry in onFail posts the same
		// message with 0 instead of 1000.
		HandlerHelper.getInstance().sendMessage(true, 1000, Constance.H_getBankBin);
		mPass.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// The password is typed on another screen, so the soft keyboard is kept away from
				// this field.
				CommHelper.hideKeyBord(AddCardActivity.this, mPass);

				// onTouch runs for every MotionEvent of a gesture (down, move, up); the flag lets
				// only the first of them launch the password screen.
				if (mGoPasscount != 1) {
					mGoPasscount = 1;
					// Old text is cleared so a stale password isn't left if the password screen
					// returns none.
					mPass.setText("");
					Bundle bundle = new Bundle();
					bundle.putString("backAction", "my_add_card");
					IntentHelper.startIntent2Activity(AddCardActivity.this, "pay_inputpasswd", bundle);
				}

				return true; // 消费该事件，不弹出系统键盘
			}
		});
		mBankCardInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String cardNum = s.toString();
				// Below six characters the password field keeps its current visibility; for
				// "6228481234" the prefix compared is "622848".
				if (cardNum.length() >= 6) {
					String bin = cardNum.substring(0, 6);
					// Reads the list that getBankCardBin caches under "bin"; before it arrives, or
					// after its fetch failed, data is absent and no card counts as one of them.
					JSONArray data = GlobalDataHelper.getInstance().getJSONArray("bin");
					boolean isCgnbCard = false;
					for (int i = 0; data != null && i < data.length(); i++) {
						if (bin.equals(data.optJSONObject(i).optString("cardBin"))) {
							isCgnbCard = true;
							break;
						}
					}
					if (isCgnbCard) {
						mPass.setVisibility(View.VISIBLE);
					} else {
						// A hidden field is emptied because doCommit reads the password only while
						// the field is visible and otherwise sends null.
						mPass.setText("");
						mPass.setVisibility(View.INVISIBLE);
					}
				}

			}
		});
	}

	private final void getBankCardBin() {
		JSONArray data = GlobalDataHelper.getInstance().getJSONArray("bin");
		// Fetches only when the cache is missing or empty, so a repeated H_getBankBin after a
		// successful load does nothing.
		if(data==null||data.length()==0){
			if (mDialog != null) {
				mDialog.dismiss();
			}
			mDialog = DialogHelper.createNetConectingDialog(AddCardActivity.this, false, "获取数据中...");
			NetRequestCenter.community_app_getBankCardBin("1", 1, 200, AddCardActivity.this);
		}
	
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.addbankcard_go) {
			doCommit();
		}
	}

	/**
	 * Checks run in order (card number present and at least 16 characters, ID number, ID name,
	 * then a password of 6 or more characters if the field is visible), and the first failure
	 * shows a toast and stops. For example, a 15-digit number gets "请输入正确的银行卡号！". Only the ID
	 * fields are trimmed.
	 */
	private void doCommit() {
		String v_cardNum = mBankCardInput.getText().toString();
		if (CommHelper.checkNull(v_cardNum)) {
			DialogHelper.showToast(AddCardActivity.this, "请输入银行卡号！", 2);
		} else if (v_cardNum.length() < 16) {
			DialogHelper.showToast(AddCardActivity.this, "请输入正确的银行卡号！", 2);
		} 
		else {
			String v_idNum = mIdNum.getText().toString().trim();
			if (CommHelper.checkNull(v_idNum)) {
				DialogHelper.showToast(AddCardActivity.this, "请输入证件号码！", 2);
			} else {
				String v_idName = mIdName.getText().toString().trim();
				if (CommHelper.checkNull(v_idName)) {
					DialogHelper.showToast(AddCardActivity.this, "请输入证件姓名！", 2);
				} else {
					String v_pass = null;
					if(mPass.getVisibility()==View.VISIBLE) {
						String pass=mPass.getText().toString();
						if(pass.length() < 6) {
							DialogHelper.showToast(AddCardActivity.this, "请输入正确的密码！", 2);
							return;
						}
						// The password is encoded together with the card number before sending;
						// v_pass stays null when the field is hidden.
						v_pass = Encode.encodePlainPass(v_cardNum, pass);
					} 
					
					if (mDialog != null) {
						mDialog.dismiss();
					}
					mDialog = DialogHelper.createNetConectingDialog(AddCardActivity.this, false, "正在添加银行卡");
					// The customer id comes from the global cache, and the third field is sent as
					// an empty string.
					NetRequestCenter.community_app_addCustomerBankCard(GlobalDataHelper.getInstance().getString("customerId"), v_cardNum, "", mSelectIdType, v_idNum, v_idName, v_pass, limitBank, this);
				}
			}
		}
	}

	@Override
	public void onSuccess(String url, JSONArray data, int total) {
		if (url.equals("community_app/addCustomerBankCard")) {
			doSuccess();
		} else if (url.equals("community_app/getBankCardBin")) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			// Caching the list here is what lets the text watcher match prefixes; a number already
			// typed isn't rechecked until its next edit.
			GlobalDataHelper.getInstance().put("bin", data);
		}
	}

	@Override
	public void onFail(String url, String code, String msg) {
		if (url.equals("community_app/addCustomerBankCard")) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			DialogHelper.showNote(AddCardActivity.this, msg);
		} else if (url.equals("community_app/getBankCardBin")) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			// Retry posts H_getBankBin again, and getBankCardBin fetches anew because the cache is
			// still empty. Cancel closes the screen.
			DialogHelper.createHintDialog(AddCardActivity.this, "提示", "获取银行卡卡Bin信息失败，是否重试！", "重试", "取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					HandlerHelper.getInstance().sendMessage(true, 0, Constance.H_getBankBin);
				}

			}, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					AddCardActivity.this.finish();
				}

			});
		}

	}

	private void doSuccess() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		DialogHelper.createHintDialog(this, "提示", "添加银行卡成功!", "确定", null, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (CommHelper.checkNull(mBackAction)) {
					IntentHelper.backIntent2Activity(AddCardActivity.this, "main_bank_card", null);
				} else {
					IntentHelper.backIntent2Activity(AddCardActivity.this, mBackAction, null);
				}
			}
		}, null);
	}

	@Override
	public void handleMessage(Message msg, boolean mainThread) {
		super.handleMessage(msg, mainThread);
		// A needs-login message only closes the pending dialog, leaving the form as it is.
		if (msg.what == Constance.H_NeeddLogin && mDialog != null) {
			mDialog.dismiss();
		} else if (msg.what == Constance.H_getBankBin) {
			getBankCardBin();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The list position indexes mTypes directly, so the spinner and mTypes must hold entries
		// in the same order.
		mSelectIdType = this.mTypes.optJSONObject(position).optString("type");
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		mSelectIdType = this.mTypes.optJSONObject(0).optString("type");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The password screen's result arrives here; the flag is reset even when no "pass" extra
		// came back, so the next touch can reopen it.
		String pass = intent.getStringExtra("pass");
		mGoPasscount = 0;
		if (pass != null) {
			mPass.setText(pass);
		}
	}

}
