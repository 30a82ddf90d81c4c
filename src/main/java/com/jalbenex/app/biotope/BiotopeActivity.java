/*
 * Lets the user pick a residential community in the current city from one of two paged lists, then
 * saves that choice and loads the data the main screen needs for it. Each tab switch or search
 * builds a fresh StartChooseBiotopeAdapter over a request from NetRequestCenter, which reports
 * back through the first-page callbacks; these switch between the progress view, the list and hint
 * dialogs. After a confirmed pick, updateUserBiotope sends up to three requests whose results meet
 * in onSuccess and onFail. The success path goes on only once all three stored arrays are
 * non-null, while failures show at most one retry hint per attempt.
 */
package com.jalbenex.app.biotope;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalbenex.app.AppHelper;
import com.jalbenex.app.BaseListViewPageAdapter;
import com.jalbenex.app.Constance;
import com.jalbenex.app.DialogHelper;
import com.jalbenex.app.NetRequestCenter;
import com.jalbenex.app.widget.RefreshListView;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.BaseActivity;
import com.torterio.androidcore.annotation.BundleType;
import com.torterio.androidcore.annotation.HABundle;
import com.torterio.androidcore.annotation.HAFindView;
import com.torterio.androidcore.annotation.HAInstanceState;
import com.torterio.androidcore.annotation.HALayout;
import com.torterio.androidcore.annotation.HASetListener;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.net.NetHelper;
import com.torterio.androidcore.net.NetRequestListener;
import com.torterio.androidcore.util.CommHelper;
import com.torterio.androidcore.util.IntentHelper;

/**
 * Layout, view lookup and click wiring come from the annotations on the class and fields, and the
 * activity itself is the click, item, paging and network listener.
 */
@HALayout(layout = R.layout.activity_biotope)
public class BiotopeActivity extends BaseActivity implements View.OnClickListener,
		BaseListViewPageAdapter.OnPageListViewListener, AdapterView.OnItemClickListener, NetRequestListener {
	/**
	 * A new adapter replaces this one on every tab switch, search or retry, and only the newest is
	 * attached to the list.
	 */
	private StartChooseBiotopeAdapter mAdapter;
	@HASetListener(Id = R.id.change_city, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private View mChangeCityButton;
	@HASetListener(Id = R.id.search_button, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private View mSearchBtn;
	@HASetListener(Id = R.id.left, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private View mLeft;
	@HASetListener(Id = R.id.biotope_type_0, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private View mType0;
	@HASetListener(Id = R.id.biotope_type_1, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private View mType1;
	@HASetListener(Id = R.id.listview, listeners = "setOnItemClickListener", listenersClass = AdapterView.OnItemClickListener.class)
	private RefreshListView mListView;
	@HAFindView(Id = R.id.biotope_viewflipper)
	private ViewFlipper mViewFlipper;
	@HAFindView(Id = R.id.title)
	private TextView mTitle;
	@HAFindView(Id = R.id.progress)
	private View mProgress;
	@HAFindView(Id = R.id.search_txt)
	private EditText mSearchTxt;
	@HAFindView(Id = R.id.biotope_type_select_0)
	private ImageView mTypeSelect0;
	@HAFindView(Id = R.id.biotope_type_text_0)
	private TextView mTypeText0;
	@HAFindView(Id = R.id.biotope_type_select_1)
	private ImageView mTypeSelect1;
	@HAFindView(Id = R.id.biotope_type_text_1)
	private TextView mTypeText1;
	/**
	 * Null until the first search; the last search text is reused by both tabs and by retries, so
	 * switching tabs keeps the filter.
	 */
	private String mSearchText = null;
	private JSONObject mRequestData;

	/**
	 * Filled from the launch bundle and restored from saved state; it is shown as the title and
	 * sent with the list, ad and save requests.
	 */
	@HABundle(name = "cityName")
	@HAInstanceState(name = "cityName")
	private String mCityeName = "";

	/**
	 * True selects tab 0, the nearby list, and false selects tab 1; the search button and the
	 * retry dialog read it to repeat the current tab's request.
	 */
	@HAInstanceState(name = "nearCommunity", type = BundleType.BOOLEAN)
	private boolean mIsNearCommunity;
	/**
	 * Each of the three arrays stays null until its response arrives, and updateUserBiotopeOk
	 * treats all three being non-null as a finished save.
	 */
	@HAInstanceState(name = "mAdData", type = BundleType.JSONARRAY)
	private JSONArray mAdData;
	@HAInstanceState(name = "mAdCouponData", type = BundleType.JSONARRAY)
	private JSONArray mAdCouponData;
	@HAInstanceState(name = "mTransData", type = BundleType.JSONARRAY)
	private JSONArray mTransData;
	// 记录选中的小区id和名字
	private String mSelectCommunityId = "";
	private String mSelectCommunityName = "";
	private Dialog mDialog;
	/**
	 * Reset at the start of each save attempt and set once a failure or success hint is shown, so
	 * several callbacks in one attempt raise at most one hint.
	 */
	private boolean mDialogShowing = false;

	@Override
	protected void init() {
		mTitle.setText(mCityeName);
		mIsNearCommunity = true;
		onRequestNearCommunity();
	}

	@Override
	public void onBackPressed() {
		// Pending list requests are cancelled by their URLs before going back, as the left button
		// does before finishing.
		NetHelper.getInstance().requestCancel("community_app/getNearCommunity");
		NetHelper.getInstance().requestCancel(
				"community_app/getCustomerCommunity");
		super.onBackPressed();
	}

	private void showTabLoading(int type) {

		// Marks the tab of the given type, 0 or 1, as selected, then hides the list behind the
		// progress view until a first-page callback decides what to show.
		AppHelper.refreshType(mTypeText0, mTypeSelect0, mTypeText1,
				mTypeSelect1, this.getResources(), type);

		mProgress.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			NetHelper.getInstance().requestCancel(
					"community_app/getNearCommunity");
			NetHelper.getInstance().requestCancel(
					"community_app/getCustomerCommunity");
			finish();
			break;
		case R.id.change_city:
			NetHelper.getInstance().requestCancel(
					"community_app/getNearCommunity");
			NetHelper.getInstance().requestCancel(
					"community_app/getCustomerCommunity");
			// The city chooser gets the current city name and an isInitedApp flag; this activity
			// is not finished here.
			Bundle bundle = new Bundle();
			bundle.putBoolean("isInitedApp", true);
			bundle.putString("currentCityName", mCityeName);
			IntentHelper.startIntent2Activity(this, "choose_city", bundle);
			break;
		case R.id.biotope_type_0:
			mIsNearCommunity = true;
			onRequestNearCommunity();
			break;
		case R.id.biotope_type_1:
			mIsNearCommunity = false;
			onRequestCustomerCommunity();
			break;
		case R.id.search_button:
			// The typed text is stored so this and later requests on either tab filter by it; an
			// empty field gives an empty string rather than null.
			mSearchText = mSearchTxt.getText().toString();
			CommHelper.hideKeyBord(this, mSearchTxt);
			if (mIsNearCommunity)
				onRequestNearCommunity();
			else
				onRequestCustomerCommunity();
			break;
		}
	}

	private void onRequestNearCommunity() {

		showTabLoading(0);
		mRequestData = new JSONObject();
		// Any running request for this URL is cancelled before a new adapter asking for page 1
		// with Constance.PAGE_SIZE items takes over the list.
		NetHelper.getInstance().requestCancel("community_app/getNearCommunity");
		mRequestData = NetRequestCenter.community_app_getNearCommunity(
				GlobalDataHelper.getInstance().getString("customerId"),
				mCityeName, mSearchText, 1, Constance.PAGE_SIZE);
		mAdapter = new StartChooseBiotopeAdapter(this, mListView,
				"community_app/getNearCommunity", mRequestData);

		mListView.setAdapter(mAdapter);
		mAdapter.setOnPageListViewListener(this);
		mAdapter.requestFirstPage();
	}

	private void onRequestCustomerCommunity() {
		showTabLoading(1);

		mRequestData = new JSONObject();

		// The customer tab also sends the device IMEI, which the nearby tab does not.
		String imei = CommHelper.getIMEI(this);
		NetHelper.getInstance().requestCancel(
				"community_app/getCustomerCommunity");

		mRequestData = NetRequestCenter.community_app_getCustomerCommunity(
				GlobalDataHelper.getInstance().getString("customerId"),
				mCityeName, mSearchText, imei, 1, Constance.PAGE_SIZE);

		mAdapter = new StartChooseBiotopeAdapter(BiotopeActivity.this,
				mListView, "community_app/getCustomerCommunity", mRequestData);

		mListView.setAdapter(mAdapter);
		mAdapter.setOnPageListViewListener(this);
		mAdapter.requestFirstPage();
	}

	@Override
	public void loadFirstPageFail() {
		mProgress.setVisibility(View.INVISIBLE);
		mListView.setVisibility(View.INVISIBLE);
		// Retry repeats the request for whichever tab mIsNearCommunity names at the time of the
		// tap.
		DialogHelper.createHintDialog(this, null, "获取数据失败，请稍后重试！", "重试", "取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (mIsNearCommunity)
							onRequestNearCommunity();
						else
							onRequestCustomerCommunity();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
	}

	@Override
	public void loadFirstPageOk() {
		mProgress.setVisibility(View.INVISIBLE);
		mListView.setVisibility(View.VISIBLE);
	}

	@Override
	public void loadFirstPageZero() {
		mProgress.setVisibility(View.INVISIBLE);
		mListView.setVisibility(View.INVISIBLE);
		// An empty first page hides both views and shows a note instead of an empty list.
		DialogHelper.showNote(this, "没有查询到相关数据！");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Taps count only while the list reports idle; otherwise they are ignored.
		if (mListView.isIDLE()) {
			// Each item is read as a JSONObject, and a missing communityId or communityName
			// becomes an empty string through optString.
			JSONObject community = (JSONObject) parent.getAdapter().getItem(position);
			doSelectBiotope(community.optString("communityId"),
					community.optString("communityName"));
		}
	}

	private void doSelectBiotope(final String communityId,
			final String communityName) {
		// The choice is stored into mSelectCommunityId and mSelectCommunityName only after
		// confirming, so cancelling keeps any earlier selection.
		DialogHelper.createHintDialog(this, null, "你确定选择 " + communityName
				+ " ?", "确定", "取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialoginterface, int i) {
				dialoginterface.dismiss();
				mSelectCommunityId = communityId;
				mSelectCommunityName = communityName;
				updateUserBiotope(mSelectCommunityId);
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialoginterface, int i) {
				dialoginterface.dismiss();
			}
		});
	}

	@Override
	public void handleMessage(Message msg, boolean mainThread) {
		// AppHelper.dealHandler sees every message first; on H_NeeddLogin the list area is also
		// hidden.
		AppHelper.dealHandler(this, msg);
		switch (msg.what) {
		// request failed
		case Constance.H_NeeddLogin:
			mProgress.setVisibility(View.INVISIBLE);
			mListView.setVisibility(View.INVISIBLE);
			break;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent to the running activity reruns init, which resets to the nearby tab and
		// reloads it.
		init();
	}

	private void updateUserBiotope(String communityId) {
		// Closes any connecting dialog from an earlier attempt and clears the hint flag, so a
		// retry can show its own result.
		if (mDialog != null)
			mDialog.dismiss();
		mDialogShowing = false;
		mDialog = DialogHelper.createNetConectingDialog(this, false, "正在保存小区");
		// The save request is sent only when a customerId is stored, while the ad and transport
		// requests go out either way.
		if (GlobalDataHelper.getInstance().containKey("customerId"))
			NetRequestCenter
					.community_app_updateCustomerCommunity(GlobalDataHelper
							.getInstance().getString("customerId"),
							communityId, CommHelper.getIMEI(this), this);
		NetRequestCenter.community_app_getAdvInfoAndCouponInfo(communityId,
				mCityeName, 20, this);
		NetRequestCenter.community_trans_clientGetCommunitySupportTrans(
				communityId, GlobalDataHelper.getInstance().getString(
						"customerId"), 1, 20, this);
		// Clearing the arrays keeps data from a previous attempt from counting toward the
		// completeness check in updateUserBiotopeOk.
		mAdData = null;
		mAdCouponData = null;
		mTransData = null;
	}

	private void updateUserBiotopeFail() {
		if (mDialog != null)
			mDialog.dismiss();
		// Only the first failure in an attempt shows a hint, and its Retry repeats the save with
		// the stored community id.
		if (!mDialogShowing) {
			DialogHelper.createHintDialog(this, "提示", "更换小区失败，请稍后重试！", "重试",
					"取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							updateUserBiotope(mSelectCommunityId);
						}

					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}

					});
			mDialogShowing = true;
		}
	}

	private void updateUserBiotopeOk() {
		// Whichever success callback finds all three arrays set gets past here. Example: the save
		// response comes first and returns, the ad lists come next and return because mTransData
		// is null, and the transport response then passes; the save response itself is never
		// required.
		if (mAdData == null || mAdCouponData == null || mTransData == null)
			return;
		if (mDialog != null)
			mDialog.dismiss();
		// The same flag also blocks the success dialog once a failure hint has been shown for this
		// attempt, and is set here so a response arriving after the others cannot show it again.
		if (!mDialogShowing) {
			DialogHelper.createHintDialog(this, "提示", "设置小区成功！", "确定", null,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// On confirmation the selection and city are stored globally and
							// saved, then the main screen receives the ad and coupon lists as JSON
							// strings with loginInOk set to "1".
							GlobalDataHelper.getInstance().put("biotopeId",
									mSelectCommunityId);
							GlobalDataHelper.getInstance().put("biotopeName",
									mSelectCommunityName);
							GlobalDataHelper
									.getInstance()
									.put("city", mCityeName);
							AppHelper.saveCityData(mCityeName,
									mSelectCommunityId, mSelectCommunityName);
							Bundle bundle = new Bundle();
							bundle.putString("main_AD", mAdData.toString());
							bundle.putString("main_COUPON",
									mAdCouponData.toString());
							bundle.putString("loginInOk", "1");
							IntentHelper.backIntent2Activity(
									BiotopeActivity.this, "main_main", bundle);
						}

					}, null);
			mDialogShowing = true;
		}
	}

	@Override
	public void onSuccess(String url, JSONArray data, int total) {
		if (url.equals("community_app/updateCustomerCommunity"))
			updateUserBiotopeOk();
		else if (url.equals("community_app/getAdvInfoAndCouponInfo")) {
			// Both lists are read from the first element of the response array. If that element
			// has no such key, the selection fails.
			mAdData = data.optJSONObject(0).optJSONArray("advList");
			mAdCouponData = data.optJSONObject(0).optJSONArray("couponList");
			if (mAdData == null || mAdCouponData == null)
				updateUserBiotopeFail();
			else
				updateUserBiotopeOk();
		} else if (url.equals("community_trans/clientGetCommunitySupportTrans")) {
			mTransData = data;
			// The transport list is not put in the bundle to the main screen; it is only stored
			// globally under the key trans.
			GlobalDataHelper.getInstance().put("trans", data);
			updateUserBiotopeOk();
		}
	}

	@Override
	public void onFail(String url, String code, String msg) {
		// A failure of any of the three requests ends in the same retry hint.
		if (url.equals("community_app/updateCustomerCommunity"))
			updateUserBiotopeFail();
		else if (url.equals("community_app/getAdvInfoAndCouponInfo"))
			updateUserBiotopeFail();
		else if (url.equals("community_trans/clientGetCommunitySupportTrans")) {
			// Clearing mTransData keeps the completeness check from passing on an older list.
			mTransData = null;
			updateUserBiotopeFail();
		}
	}
}
