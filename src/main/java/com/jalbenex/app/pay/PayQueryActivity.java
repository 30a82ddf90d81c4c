/*
 * Lets a logged-in user pick a payment category and an optional date range, fetches their payment
 * history, and opens the result screen with the reshaped rows. The category spinner is filled from
 * mTransData in init, and selection callbacks keep transType in step with it. Each date picker
 * gets an id after it is shown so that onDateSet knows which of mstart and mend to write. doNext
 * checks the range and the login, then sends the request. onSuccess turns the returned rows into
 * display records through formatData, and onFail offers a retry that runs doNext again.
 */
package com.jalbenex.app.pay;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbenex.app.BaseTitleActivity;
import com.jalbenex.app.DialogHelper;
import com.jalbenex.app.NetRequestCenter;
import com.jalbenex.app.widget.CustomerDatePickerDialog;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.annotation.BundleType;
import com.torterio.androidcore.annotation.HABundle;
import com.torterio.androidcore.annotation.HAInstanceState;
import com.torterio.androidcore.annotation.HALayout;
import com.torterio.androidcore.annotation.HASetListener;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.net.NetRequestListener;
import com.torterio.androidcore.util.CommHelper;
import com.torterio.androidcore.util.IntentHelper;

import java.util.Calendar;

@HALayout(layout = R.layout.pay_query)
public class PayQueryActivity extends BaseTitleActivity implements
		DatePickerDialog.OnDateSetListener, AdapterView.OnItemSelectedListener, NetRequestListener {

	/**
	 * Each entry is read for "name", the spinner label, and "transType", the code sent in the
	 * query. The list order must match the spinner order, because positions are used as indexes
	 * into it.
	 */
	@HABundle(name = "transData", type = BundleType.JSONARRAY)
	@HAInstanceState(name = "transData", type = BundleType.JSONARRAY)
	private JSONArray mTransData = new JSONArray();
	@HABundle(name = "transType")
	@HAInstanceState(name = "transType")
	private String transType = "";
	/**
	 * Compact date as year followed by a two-digit month and day. It stays null until the matching
	 * picker is used.
	 */
	@HAInstanceState(name = "mstart")
	private String mstart;
	@HAInstanceState(name = "mend")
	private String mend;

	@HASetListener(Id = R.id.payquery_starttime, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private TextView mStartTime;
	@HASetListener(Id = R.id.payquery_endtime, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private TextView mEndTime;
	@HASetListener(Id = R.id.payquery_next, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private TextView mNext;
	@HASetListener(Id = R.id.payquery_item, listeners = "setOnItemSelectedListener", listenersClass = AdapterView.OnItemSelectedListener.class)
	private Spinner items;

	private CustomerDatePickerDialog mDialogPicker;
	/**
	 * Only read and never updated, so both pickers open at the date this field was created.
	 */
	private Calendar cal = Calendar.getInstance();
	private ProgressDialog mDialog;

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.payquery_starttime: {
			mDialogPicker = new CustomerDatePickerDialog(this, this,
					cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH));
			mDialogPicker.show();
			// The id is set after show(), once the dialog's view tree exists. onDateSet reads it
			// back: 1 means start and 2 means end.
			DatePicker dp = mDialogPicker
					.findDatePicker((ViewGroup) mDialogPicker.getWindow()
							.getDecorView());
			dp.setId(1);
		}

			break;
		case R.id.payquery_endtime: {
			mDialogPicker = new CustomerDatePickerDialog(this, this,
					cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH));
			mDialogPicker.show();
			DatePicker dp = mDialogPicker
					.findDatePicker((ViewGroup) mDialogPicker.getWindow()
							.getDecorView());
			dp.setId(2);
		}

			break;
		case R.id.payquery_next:
			doNext();
			break;

		default:
			break;
		}
	}

	private void doNext() {
		// The order check runs only when both dates are set; an open-ended range is sent as is.
		// Because both strings have fixed width, comparing them as integers follows calendar
		// order, so "20230105" is less than "20230110".
		if (!CommHelper.checkNull(mstart) && !CommHelper.checkNull(mend)) {
			if (Integer.parseInt(mstart) > Integer.parseInt(mend)) {
				DialogHelper.showNote(this, "查询起始时间不能大于结束时间！");
				return;
			}
		}
		// A missing "customerId" global key means no login. The user is offered the login screen,
		// with "pay_query" as the back action.
		if (!GlobalDataHelper.getInstance().containKey("customerId")) {
			String title = "提示";
			String msg = "对不起，使用该功能请先登录！";
			String yes = "登录";
			String no = "取消";
			DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Bundle bundle = new Bundle();
					bundle.putString("backAction", "pay_query");
					IntentHelper.startIntent2Activity(PayQueryActivity.this,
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
			// Closing any earlier progress dialog keeps a retry from stacking a second spinner on
			// top of the first.
			if (mDialog != null)
				mDialog.dismiss();
			mDialog = DialogHelper.createNetConectingDialog(this, false,
					"正在查询中...");
			// Requests page 1 with a page size of 10000, so a single response is expected to carry
			// the whole history.
			NetRequestCenter
					.community_trans_clientGetUserPayHistory(GlobalDataHelper
							.getInstance().getString("customerId"), transType,
							mstart, mend, 1, 10000, this);
		}
	}

	/**
	 * Fills the spinner labels in list order and defaults transType to the first entry's code. A
	 * query sent before any selection event still carries a category.
	 */
	protected void init() {
		super.init();
		setTitle("缴费历史查询");
		setRightButton(0, View.INVISIBLE);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.spinner);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (int i = 0; i < mTransData.length(); i++)
			adapter.add(mTransData.optJSONObject(i).optString("name"));
		transType = mTransData.optJSONObject(0).optString("transType");
		items.setAdapter(adapter);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		if (view.getId() == 1) {
			// The label shows the month as 1-based. monthOfYear from the picker is 0-based, which
			// is why mstart and mend go through getTime with month=true.
			mStartTime.setText(year + "年" + (monthOfYear + 1) + "月" + dayOfMonth
					+ "日");
			mstart = year + getTime(monthOfYear, true)
					+ getTime(dayOfMonth, false);
		} else if (view.getId() == 2) {
			mEndTime.setText(year + "年" + (monthOfYear + 1) + "月" + dayOfMonth
					+ "日");
			mend = year + getTime(monthOfYear, true)
					+ getTime(dayOfMonth, false);
		}

	}

	/**
	 * Pads to two digits and adds 1 first when month is true. For example, getTime(2, true) gives
	 * "03", getTime(7, false) gives "07", and getTime(15, false) gives "15".
	 */
	private String getTime(int num, boolean month) {
		String ret = "";
		if (month) {
			num = 1 + num;
		}
		if (num < 10)
			ret += "0" + num;
		else
			ret += num;
		return ret;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The spinner position indexes mTransData directly, which relies on init having added
		// labels in the same order.
		transType = mTransData.optJSONObject(position).optString("transType");
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		transType = mTransData.optJSONObject(0).optString("transType");
	}

	@Override
	public void onSuccess(String bizName, JSONArray data, int totalRecord) {
		// Responses for other business names are ignored, so the progress dialog stays up for
		// them.
		if (bizName.equals("community_trans/clientGetUserPayHistory")) {
			JSONArray rows = formatData(data);
			if (mDialog != null)
				mDialog.dismiss();
			Bundle bundle=new Bundle();
			// The rows travel as a JSON string under "data", the key the result screen reads.
			bundle.putString("data", rows.toString());
			IntentHelper.startIntent2Activity(this,
					"pay_queryresult", bundle);
		}

	}

	/**
	 * Builds one record per response row with the keys time, name, money, memo and company. name
	 * is the category name from mTransData plus the user number in brackets. A row whose record
	 * throws is printed and skipped, and the rest are still built.
	 */
	private JSONArray formatData(JSONArray data) {
		JSONArray ret = new JSONArray();
		for (int i = 0; i < data.length(); i++) {
			String transType = data.optJSONObject(i).optString("transType");
			String userNumber = data.optJSONObject(i).optString("userNumber");
			String amount = data.optJSONObject(i).optString("amount");
			String payTime = data.optJSONObject(i).optString("payTime");
			String orderInfo = data.optJSONObject(i).optString("orderInfo");
			String company = data.optJSONObject(i).optString("company");
			// orderInfo holds "|"-separated entries of comma-separated fields. The third field of
			// each entry is joined with single spaces into memo. For example, "a,b,c|d,e|x,y,z"
			// gives "c z", because the middle entry has only two fields and is skipped.
			String[] orderInfos = orderInfo.split("\\|");
			String transName = getTransNameByTransType(transType);
			String memo = "";
			for (int j = 0; j < orderInfos.length; j++) {
				if (orderInfos[j] != null) {
					String[] fields = orderInfos[j].split(",");
					if (fields.length > 2) {
						if (!memo.equals(""))
							memo += " ";
						memo += fields[2];
					}
				}
			}
			try {
				ret.put(new JSONObject().put("time", payTime)
						.put("name", transName + "[" + userNumber + "]")
						.put("money", "￥" + CommHelper.formatMeoney2Y(amount))
						.put("memo", memo).put("company", company));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * The first entry with a matching code wins. An unknown code gives "", so the name shows only
	 * the bracketed user number.
	 */
	private String getTransNameByTransType(String transType) {
		for (int i = 0; i < mTransData.length(); i++) {
			if (mTransData.optJSONObject(i).optString("transType")
					.equals(transType)) {
				return mTransData.optJSONObject(i).optString("name");
			}
		}
		return "";
	}

	@Override
	public void onFail(String bizName, final String code, final String err) {
		if (bizName.equals("community_trans/clientGetUserPayHistory")) {
			if (mDialog != null)
				mDialog.dismiss();
			String title = "提示";
			// The server's code and message go into the prompt unchanged. Retry reruns doNext with
			// whatever selections are current at that moment.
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
