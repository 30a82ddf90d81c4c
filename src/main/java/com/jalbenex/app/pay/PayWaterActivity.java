/*
 * Looks up the arrears of one account number with a chosen billing company. The company list comes
 * from mTransData, and the screen title is derived from transType. Spinner callbacks keep mTransId
 * matched to the selected company. doNext checks the input and the login, then queries. onSuccess
 * either reports that there are no arrears or hands the data, the transId and the title to the
 * "payQianfei" screen. onFail offers a retry.
 */
package com.jalbenex.app.pay;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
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
import com.torterio.androidcore.net.NetRequestListener;
import com.torterio.androidcore.util.CommHelper;
import com.torterio.androidcore.util.IntentHelper;

@HALayout(layout = R.layout.pay_water)
public class PayWaterActivity extends BaseTitleActivity implements
		AdapterView.OnItemSelectedListener, NetRequestListener {
	@HABundle(name = "transId")
	@HAInstanceState(name = "transId")
	private String mTransId = "";

	@HABundle(name = "transType")
	@HAInstanceState(name = "transType")
	private String transType = "";

	/**
	 * Each entry supplies "company" as the spinner label and "transId" as the id sent with the
	 * query. The list order must match the spinner positions.
	 */
	@HABundle(name = "transData", type = BundleType.JSONARRAY)
	@HAInstanceState(name = "transData", type = BundleType.JSONARRAY)
	private JSONArray mTransData = new JSONArray();
	@HAFindView(Id = R.id.pay_num)
	private EditText mNum;
	@HASetListener(Id = R.id.pay_danwei, listeners = "setOnItemSelectedListener", listenersClass = AdapterView.OnItemSelectedListener.class)
	private Spinner mCompany;
	@HASetListener(Id = R.id.pay_next, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private TextView mNext;

	/**
	 * Holds the current progress dialog so that a success, a failure or a new query can close it.
	 */
	private Dialog mDialog;

	@Override
	protected void init() {
		super.init();
		// The title comes from transType parsed as an integer. If parsing or the lookup throws,
		// the exception is printed and the title keeps its previous text.
		try {
			mTitle.setText(AppHelper.getTransNameByTransType(Integer
					.parseInt(transType)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		setRightButton(0, View.INVISIBLE);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.spinner);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (int i = 0; i < mTransData.length(); i++)
			adapter.add(mTransData.optJSONObject(i).optString("company"));
		// Replaces any transId passed in with the first company's, so a query made before any
		// selection still names a company.
		mTransId = mTransData.optJSONObject(0).optString("transId");
		mCompany.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.pay_next:
			doNext();
			break;

		default:
			break;
		}
	}

	private void doNext() {
		String number = mNum.getText().toString();
		// Only emptiness is checked here; the content of the account number is left for the server
		// to judge.
		if (CommHelper.checkNull(number)) {
			DialogHelper.showNote(this, "请输入正确的户号！");
		} else if (!GlobalDataHelper.getInstance().containKey("customerId")) {
			String title = "提示";
			String msg = "对不起，使用该功能请先登录！";
			String yes = "登录";
			String no = "取消";

			DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Bundle bundle = new Bundle();
					// "payWater" is the back action passed to the login screen, so it can return
					// here after login.
					bundle.putString("backAction", "payWater");
					IntentHelper.startIntent2Activity(PayWaterActivity.this,
							"main_login", bundle);
				}
			};

			DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};

			DialogHelper.createHintDialog(this, title, msg, yes, no, yesListener,
					noListener);
		} else {
			if (mDialog != null)
				mDialog.dismiss();
			mDialog = DialogHelper.createNetConectingDialog(this, false,
					"正在查询中...");
			// The fourth argument is null and the request asks for page 1 with up to 1000 rows.
			// mTransId is whichever company is selected when the button is pressed.
			NetRequestCenter.community_trans_getUserArrearage(GlobalDataHelper
					.getInstance().getString("customerId"), number, mTransId,
					null, 1, 1000, this);

		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes mTransData directly, which relies on init having added the
		// companies in list order.
		mTransId = mTransData.optJSONObject(position).optString("transId");

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		mTransId = mTransData.optJSONObject(0).optString("transId");

	}

	@Override
	public void onSuccess(String bizName, JSONArray data, int totalRecord) {
		if (bizName.equals("community_trans/getUserArrearage")) {
			if (mDialog != null)
				mDialog.dismiss();

			// A null or empty result ends here with a note, and no navigation happens.
			if (data == null || data.length() == 0) {
				DialogHelper.showNote(this, "暂无欠费信息！");
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("qianfeiData", data.toString());
				bundle.putString("transId", mTransId);
				// The current title text is passed on so that the next screen can show the same
				// category name.
				bundle.putString("title", mTitle.getText().toString());
				IntentHelper.startIntent2Activity(this, "payQianfei", bundle);
			}
		}

	}

	@Override
	public void onFail(String bizName, final String code, final String err) {
		if (bizName.equals("community_trans/getUserArrearage")) {
			if (mDialog != null)
				mDialog.dismiss();
			String title = "提示";
			// Retry calls doNext again, which rereads the account number field, so edits made
			// after the failure are used.
			String msg = "查询失败，是否重试?错误码：" + code + " 错误信息：" + err;
			String yes = "重试";
			String no = "取消";
			DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					doNext();
				}
			};

			DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};

			DialogHelper.createHintDialog(this, title, msg, yes, no, yesListener,
					noListener);
		}
	}
}
