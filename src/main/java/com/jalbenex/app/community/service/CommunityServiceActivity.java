/*
 * Loads the yellow-page list of services for the current community and lets the user call an
 * entry's phone number. init builds the screen and starts the request, and NetRequestListener
 * callbacks deliver the result. Success fills the list through CommunityServiceAdapter. A failure,
 * or a negative message in handleMessage, shows a retry dialog that runs the same request again.
 * Every request and cancel uses the same "community_app/getYellowPageList" key, which is also how
 * the callbacks recognise their response.
 */
package com.jalbenex.app.community.service;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalbenex.app.BaseProgressActivity;
import com.jalbenex.app.DialogHelper;
import com.jalbenex.app.NetRequestCenter;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.net.NetHelper;
import com.torterio.androidcore.net.NetRequestListener;

public class CommunityServiceActivity extends BaseProgressActivity implements
		AdapterView.OnItemClickListener, NetRequestListener {

	private ListView mServiceList;
	private View mView;
	private CommunityServiceAdapter mServiceAdapter;

	/**
	 * The layout is inflated by hand rather than by annotation, so the list is found and wired
	 * here before it is added to the base view.
	 */
	@Override
	protected void init() {
		super.init();
		mView = LayoutInflater.from(this).inflate(
				R.layout.activity_community_service, null);
		mServiceList = (ListView) mView
				.findViewById(R.id.community_service_list);
		mServiceList.setOnItemClickListener(this);
		mTitle.setText("社区服务");
		setRightButton(0, View.INVISIBLE);

		// The progress view is added first, so it is the child the flipper shows until
		// stopProgress removes it and the list shows.
		addView(mProgress);
		addView(mView);

		onRequestData();
	}

	/**
	 * Cancels the outstanding request by its key before the normal back handling.
	 */
	@Override
	public void onBackPressed() {
		NetHelper.getInstance().requestCancel(
				"community_app/getYellowPageList");
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			NetHelper.getInstance().requestCancel(
					"community_app/getYellowPageList");
			finish();
			break;
		}
	}

	/**
	 * A negative what counts as a failure: the session flag is reset and the retry dialog is
	 * shown.
	 */
	@Override
	public void handleMessage(Message mes, boolean mainThread) {
		if (mes.what < 0) {
			NetHelper.getInstance().setInitSession(false);
			onRequestCommunityDataFail();
		}
	}

	/**
	 * Cancels any request with the same key first, so a retry does not run two requests at once.
	 * The community id is read from the global cache under "biotopeId".
	 */
	private void onRequestData() {
		mProgress.setVisibility(View.VISIBLE);
		NetHelper.getInstance().requestCancel(
				"community_app/getYellowPageList");
		NetRequestCenter.community_app_getYellowPageList(GlobalDataHelper
				.getInstance().getString("biotopeId"), this);
	}

	/**
	 * "Retry" reruns onRequestData. "Cancel" only dismisses the dialog, leaving the progress view
	 * hidden and no data shown.
	 */
	private void onRequestCommunityDataFail() {
		mProgress.setVisibility(View.INVISIBLE);
		DialogHelper.createHintDialog(this, null, "获取社区服务数据失败！", "重试", "取消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						onRequestData();
					}
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

	}

	/**
	 * stopProgress runs on both paths. A null or empty array shows a note and leaves the list
	 * without an adapter.
	 */
	private void initCommunityData(JSONArray data) {
		stopProgress();
		if (data == null || data.length() == 0) {
			DialogHelper.showNote(this, "暂无社区服务数据！");
			return;
		}
		mServiceAdapter = new CommunityServiceAdapter(this, data);
		mServiceList.setAdapter(mServiceAdapter);
	}

	/**
	 * ACTION_CALL places the call directly instead of opening the dialer, and it needs the
	 * CALL_PHONE permission. The dialog asks the user before that happens.
	 */
	private void callPhone(final String tel, String name) {
		String v_mes = "拨打" + name + "的电话！";
		DialogHelper.createHintDialog(this, null, v_mes, "确定", "取消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(Intent.ACTION_CALL, Uri
								.parse("tel:" + tel));
						startActivity(intent);
					}
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Each item is the JSONObject the adapter holds for that row, and its "phone" and "name"
		// are used as stored.
		JSONObject v_data = (JSONObject) parent.getAdapter()
				.getItem(position);
		String v_tel = v_data.optString("phone");
		String v_name = v_data.optString("name");
		callPhone(v_tel, v_name);
	}

	@Override
	public void onSuccess(String url, JSONArray data, int total) {
		// Responses for any other URL are ignored.
		if (url.equals("community_app/getYellowPageList")) {
			initCommunityData(data);
		}
	}

	@Override
	public void onFail(String url, String code, String msg) {
		if (url.equals("community_app/getYellowPageList")) {
			onRequestCommunityDataFail();

		}
	}

}
