/*
 * Lists community notices for one year and month, fetched page by page through NoticeListAdapter,
 * and opens a notice's detail on tap. The month shown in the year and month text views is also the
 * request filter: mDateTime is built from them and sent with each first-page request. Choosing a
 * different month in the date dialog rebuilds the adapter and requests again. The adapter's
 * first-page callbacks switch between the progress view, the list, an empty note and a retry
 * dialog.
 */
package com.jalbenex.app.community.service;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalbenex.app.BaseListViewPageAdapter;
import com.jalbenex.app.BaseTitleActivity;
import com.jalbenex.app.Constance;
import com.jalbenex.app.DialogHelper;
import com.jalbenex.app.NetRequestCenter;
import com.jalbenex.app.widget.CustomerDatePickerDialog;
import com.jalbenex.app.widget.RefreshListView;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.annotation.HAFindView;
import com.torterio.androidcore.annotation.HAInstanceState;
import com.torterio.androidcore.annotation.HALayout;
import com.torterio.androidcore.annotation.HASetListener;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.net.NetHelper;
import com.torterio.androidcore.util.IntentHelper;

import java.util.Calendar;

@HALayout(layout = R.layout.activity_notice_list)
public class NoticeListActivity extends BaseTitleActivity implements
		AdapterView.OnItemClickListener, BaseListViewPageAdapter.OnPageListViewListener,
		DatePickerDialog.OnDateSetListener {

	@HAFindView(Id = R.id.notice_list_viewflipper)
	private ViewFlipper mFlipper;

	@HAFindView(Id = R.id.notice_list_year)
	private TextView mYear;

	@HAFindView(Id = R.id.notice_list_month)
	private TextView mMonth;

	@HASetListener(Id = R.id.notice_list_date, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private View mDate;

	@HASetListener(Id = R.id.notice_list_list, listeners = "setOnItemClickListener", listenersClass = AdapterView.OnItemClickListener.class)
	private RefreshListView mNoticeList;

	private NoticeListAdapter mNoticeAdapter;

	@HAFindView(Id = R.id.progress)
	private View mProgress;

	/**
	 * Holds the year text followed by the two-digit month, kept across recreation, and compared in
	 * onDateSet to skip refetching the same month.
	 */
	@HAInstanceState(name = "dateTime")
	private String mDateTime;

	private CustomerDatePickerDialog mDialog;

	/**
	 * Captured once, so the picker always opens at this date, not at the month last chosen.
	 */
	private Calendar cal = Calendar.getInstance();

	@Override
	protected void init() {
		super.init();
		setTitle("公告列表");
		setRightButton(0, View.INVISIBLE);

		// Calendar months start at 0, so getMonthText turns them into 1-based text before they are
		// shown.
		setDate(cal.get(Calendar.YEAR), getMonthText(cal.get(Calendar.MONTH)));

		// getDateTime reads back the text views, so it must run after setDate.
		mDateTime = getDateTime();

		onRequestNotice();
	}

	@Override
	public void onBackPressed() {
		NetHelper.getInstance().requestCancel(
				"community_app/getMsg");
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			NetHelper.getInstance().requestCancel(
					"community_app/getMsg");
			finish();
			break;
		// The date area opens the month picker.
		case R.id.notice_list_date:
			initDatePicker();
			break;
		}

	}

	@Override
	public void handleMessage(Message mes, boolean mainThread) {
		// A negative what resets the session flag and takes the same path as a failed first page.
		if (mes.what < 0) {
			NetHelper.getInstance().setInitSession(false);
			loadFirstPageFail();
		}
	}

	/**
	 * Joins the two views' texts, e.g. year text plus "03".
	 */
	private String getDateTime() {
		return mYear.getText().toString() + mMonth.getText().toString();
	}

	private void setDate(int year, String month) {
		mYear.setText(year + "");
		mMonth.setText(month);
	}

	/**
	 * Turns a 0-based Calendar month into 1-based text padded to two digits, e.g. 2 gives "03" and
	 * 11 gives "12".
	 */
	private String getMonthText(int month) {
		String v_ret = "";
		int v_month = month;
		if ((v_month + 1) < 10) {
			v_ret += "0" + (v_month + 1);
		} else {
			v_ret += (v_month + 1);
		}
		return v_ret;
	}

	/**
	 * Each call builds a new adapter for page 1 with PAGE_SIZE rows, filtered by the current
	 * mDateTime. The list stays hidden until a first-page callback. The listener is attached
	 * before requestFirstPage so the result can reach the callbacks below.
	 */
	private void onRequestNotice() {
		mProgress.setVisibility(View.VISIBLE);
		mNoticeList.setVisibility(View.INVISIBLE);
		JSONObject v_requestData = new JSONObject();
		NetHelper.getInstance().requestCancel(
				"community_app/getMsg");
		v_requestData = NetRequestCenter.community_app_getMsg(
				GlobalDataHelper.getInstance().getString("biotopeId"),
				"10000", mDateTime,
				1, Constance.PAGE_SIZE);
		mNoticeAdapter = new NoticeListAdapter(NoticeListActivity.this,
				mNoticeList, "community_app/getMsg",
				v_requestData);
		mNoticeAdapter.notifyDataSetChanged();
		mNoticeList.setAdapter(mNoticeAdapter);
		mNoticeAdapter.setOnPageListViewListener(this);
		mNoticeAdapter.requestFirstPage();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Taps are ignored unless the list reports isIDLE().
		if (this.mNoticeList.isIDLE()) {
			JSONObject v_notice = (JSONObject) parent.getAdapter().getItem(
					position);
			Bundle v_bundle = new Bundle();
			// The notice is passed as a string under the key NoticeDetailActivity reads.
			v_bundle.putString("noticeData", v_notice.toString());
			IntentHelper.startIntent2Activity(NoticeListActivity.this,
					"notice_detail", v_bundle);
		}
	}

	/**
	 * "Retry" calls onRequestNotice, which rebuilds the adapter and starts again from page 1.
	 */
	@Override
	public void loadFirstPageFail() {
		mProgress.setVisibility(View.INVISIBLE);
		mNoticeList.setVisibility(View.INVISIBLE);
		DialogHelper.createHintDialog(this, null, "获取数据失败，请稍后重试！", "重试", "取消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						onRequestNotice();
					}
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

	}

	/**
	 * Only one picker dialog exists at a time: the previous one is dismissed first. After show,
	 * the dialog's DatePicker is searched for and one of its three fields is hidden. onDateSet
	 * ignores dayOfMonth, so only year and month matter.
	 */
	private void initDatePicker() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		mDialog = new CustomerDatePickerDialog(NoticeListActivity.this,
				NoticeListActivity.this, cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

		mDialog.show();

		final DatePicker dp = mDialog.findDatePicker((ViewGroup) mDialog
				.getWindow().getDecorView());
		if (dp != null) {

			ViewGroup v_pickerLayout = (ViewGroup) dp.getChildAt(0);
			// With three children in the picker's first layout, the third is hidden. With two, the
			// first holds the three spinners handled below.
			if (v_pickerLayout.getChildCount() == 3) {
				v_pickerLayout.getChildAt(2).setVisibility(View.GONE);

			} else if (v_pickerLayout.getChildCount() == 2) {

				ViewGroup v_spinners = (ViewGroup) v_pickerLayout.getChildAt(0);

				if (v_spinners.getChildCount() == 3) {
					String v_firstText = "";
					try {
						// If the lookup or a cast fails, v_firstText stays empty and the third
						// spinner is hidden.
						EditText v_et = (EditText) ((ViewGroup) v_spinners
								.getChildAt(0)).getChildAt(0);
						v_firstText = v_et.getText().toString();

					} catch (Throwable e) {
						e.printStackTrace();
					}
					// Which spinner is hidden depends on whether the first spinner's text contains
					// "月": if it does, the second is hidden, otherwise the third.
					if (v_firstText.indexOf("月") >= 0) {

						v_spinners.getChildAt(1).setVisibility(View.GONE);

					} else {
						v_spinners.getChildAt(2).setVisibility(View.GONE);
					}
				}

			}
		}
	}

	@Override
	public void loadFirstPageOk() {
		mProgress.setVisibility(View.INVISIBLE);
		mNoticeList.setVisibility(View.VISIBLE);
	}

	@Override
	public void loadFirstPageZero() {
		mProgress.setVisibility(View.INVISIBLE);
		mNoticeList.setVisibility(View.INVISIBLE);
		DialogHelper.showNote(this, "暂无小区公告");
	}

	/**
	 * cal is not updated here, so the next dialog opens at the original date again.
	 */
	@Override
	public void onDateSet(DatePicker datepicker, int year, int month,
			int dayOfMonth) {
		setDate(year, getMonthText(month));
		String v_DateTime = getDateTime();

		// Choosing another day in the same month gives the same string, and no request is made.
		if (!v_DateTime.equals(mDateTime)) {
			mDateTime = v_DateTime;
			onRequestNotice();
		}
	}

}
