/*
 * Shows the outcome of a one-key payment from "payData", splitting the selected rows into signed
 * bills (first list) and unsigned bills (second list). getPayedData and getNoPayedData both keep
 * rows whose "s" is 1, filter on isSign 1 or 0, and set a display "name" on each kept row. The go
 * button sends the unsigned rows as "data" to "pay_onekeypayresult2". When there are none, the
 * note, the second list and both buttons are hidden, and onBackPressed relies on that to pick
 * where back goes. If laying out a list throws, init posts H_REFRESH_LISTVIEW so handleMessage can
 * retry.
 */
package com.jalbenex.app.pay;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbenex.app.AppHelper;
import com.jalbenex.app.BaseTitleActivity;
import com.jalbenex.app.Constance;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.HandlerHelper;
import com.torterio.androidcore.annotation.BundleType;
import com.torterio.androidcore.annotation.HABundle;
import com.torterio.androidcore.annotation.HAFindView;
import com.torterio.androidcore.annotation.HAInstanceState;
import com.torterio.androidcore.annotation.HALayout;
import com.torterio.androidcore.annotation.HASetListener;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.util.CommHelper;
import com.torterio.androidcore.util.IntentHelper;

/**
 * 
 * 一键缴费-缴费结果页面
 * 
 */
@HALayout(layout = R.layout.pay_onekeypay_result)
public class PayOneKeyResultActivity extends BaseTitleActivity {

	@HASetListener(Id = R.id.pay_onekeypayresult_go, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private TextView mGo;

	@HASetListener(Id = R.id.pay_onekeypayresult_switch_title, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private TextView mCheckTitle;

	@HASetListener(Id = R.id.pay_onekeypayresult_back, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private TextView mBack;

	@HAFindView(Id = R.id.pay_onekeypayresult_list)
	private ListView mList1;

	@HAFindView(Id = R.id.pay_onekeypayresult_list2)
	private ListView mList2;

	@HAFindView(Id = R.id.pay_onekeypayresult_switch)
	private CheckBox mCheckBox;

	@HAFindView(Id = R.id.pay_onekeypayresult_note)
	private TextView mNote;

	@HAFindView(Id = R.id.pay_onekeypayresult_switchcontext)
	private View mQianYue;
	
	/**
	 * Rows are read for s, isSign, transType and userNumber; a selected row whose isSign is
	 * neither 0 nor 1 appears in neither list.
	 */
	@HABundle(name="payData",type=BundleType.JSONARRAY)
	@HAInstanceState(name="payData",type=BundleType.JSONARRAY)
	private JSONArray mPayData = new JSONArray();
	
	private ProgressDialog mDialog;

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.pay_onekeypayresult_back
				|| v.getId() == R.id.left) { // 回到首页
			IntentHelper.backIntent2Activity(this, "main_main", null);
		} else if (v.getId() == R.id.pay_onekeypayresult_go) { // 一键缴费
			gotoQianYue();
		} else if (v.getId() == R.id.pay_onekeypayresult_switch_title) { // 选择签约
			mCheckBox.setChecked(!mCheckBox.isChecked());
		}

	}

	/**
	 * The unsigned rows are recomputed from mPayData here rather than read back from the second
	 * list's adapter.
	 */
	private void gotoQianYue() {
		JSONArray data = getNoPayedData();
		Bundle bundle = new Bundle();
		bundle.putString("data", data.toString());
		IntentHelper.startIntent2Activity(this, "pay_onekeypayresult2",
				bundle);
	}

	/**
	 * Handles the refresh message posted by init after a failed layout call; it lays out both
	 * lists again and only logs a second failure.
	 */
	@Override
	public void handleMessage(Message msg, boolean mainThread) {
		super.handleMessage(msg, mainThread);
		if (msg.what == Constance.H_REFRESH_LISTVIEW) {
			try {
				CommHelper.requestLayoutListView(mList1);
				CommHelper.requestLayoutListView(mList2);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void init() {
		super.init();

		setTitle("一键缴费");
		setRightButton(0, View.INVISIBLE);

		mList1.setAdapter(new PayOneKeyResultAdapter(this, getPayedData()));
		try {
			CommHelper.requestLayoutListView(mList1);
		} catch (Throwable e) {
			HandlerHelper.getInstance().sendMessage(true, 1000, Constance.H_REFRESH_LISTVIEW);
			e.printStackTrace();
		}

		// The signing option is hidden on this screen from the start.
		mQianYue.setVisibility(View.INVISIBLE);
		JSONArray data = getNoPayedData();
		// With no unsigned rows, nothing is left to act on; hiding mBack with GONE also tells
		// onBackPressed to go to the main page.
		if (data.length() == 0) {
			mNote.setVisibility(View.GONE);
			mList2.setVisibility(View.GONE);
			mGo.setVisibility(View.GONE);
			mBack.setVisibility(View.GONE);
		} else {
			mList2.setAdapter(new PayOneKeyResultAdapter(this, data));
			try {
				CommHelper.requestLayoutListView(mList2);
			} catch (Throwable e) {
				HandlerHelper.getInstance().sendMessage(true, 1000, Constance.H_REFRESH_LISTVIEW);
				e.printStackTrace();
			}
		}
	}
	
	private JSONArray getPayedData(){
		JSONArray ret = new JSONArray();
		for(int i=0;i<mPayData.length();i++){
			JSONObject data = mPayData.optJSONObject(i);
			if(data.optInt("s")==1){
				if(data.optInt("isSign")==1){
					// The name is the transaction name followed by the user number in brackets,
					// e.g. user number 1001 gives "<name>[1001]"; it is written into the row
					// object itself.
					data.put("name", AppHelper.getTransNameByTransType(data.optInt("transType"))+"["+data.optString("userNumber")+"]");
					ret.put(data);
				}
			}
		}
		return ret;
	}
	
	private JSONArray getNoPayedData(){
		JSONArray ret = new JSONArray();
		for(int i=0;i<mPayData.length();i++){
			JSONObject data = mPayData.optJSONObject(i);
			if(data.optInt("s")==1){
				if(data.optInt("isSign")==0){
					data.put("name", AppHelper.getTransNameByTransType(data.optInt("transType"))+"["+data.optString("userNumber")+"]");
					ret.put(data);
				}
			}
		}
		return ret;
	}
	
	public void onBackPressed() {
		// mBack is GONE only when init found no unsigned rows; back then goes to the main page,
		// otherwise this screen just closes.
		if (mBack.getVisibility() == View.GONE) {
			IntentHelper.backIntent2Activity(this, "main_main", null);
		} else {
			finish();
		}

	}
}
