/*
 * Lists the communities of the city stored under "city", page by page, through
 * StartChooseBiotopeAdapter, and reloads the list when a search is run. Its loadFirstPage*
 * callbacks switch between the progress view, the list and a hint. Tapping a community asks for
 * confirmation, then stores its id, name and city both globally and through
 * AppHelper.saveCityData. On first choice the flow returns to "start"; on a re-choose it first
 * loads ad and coupon info and stores it, then returns to "main_main".
 */
package com.jalbenex.app.biotope;

import android.content.DialogInterface;
import android.os.Message;
import android.view.View;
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
import com.torterio.androidcore.annotation.HASetTextViewValue;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.net.NetHelper;
import com.torterio.androidcore.net.NetRequestListener;
import com.torterio.androidcore.util.CommHelper;
import com.torterio.androidcore.util.IntentHelper;

@HALayout(layout = R.layout.actvity_startchoosebiotope)
public class StartChooseBiotopeActivity extends BaseActivity implements
		NetRequestListener, BaseListViewPageAdapter.OnPageListViewListener,
		View.OnClickListener, AdapterView.OnItemClickListener {

	@HASetListener(Id = R.id.left, listeners = { "setOnClickListener" }, listenersClass = { View.OnClickListener.class })
	private ImageView mLeft;

	@HAFindView(Id = R.id.progress)
	private View mProgress;

	@HASetListener(Id = R.id.search_button, listeners = { "setOnClickListener" }, listenersClass = { View.OnClickListener.class })
	private ImageView mSearchButton;

	@HAFindView(Id = R.id.search_txt)
	private EditText mSearchTxt;

	@HAFindView(Id = R.id.title)
	@HASetTextViewValue(key = "city")
	private TextView mTitle;

	@HASetListener(Id = R.id.listview, listeners = { "setOnItemClickListener" }, listenersClass = { AdapterView.OnItemClickListener.class })
	private RefreshListView mListView;

	private StartChooseBiotopeAdapter mAdapter;

	@HAFindView(Id = R.id.viewflipper)
	private ViewFlipper mViewFlipper;

	/**
	 * Null until the first search and sent as the keyword in each request. An empty box is sent as
	 * an empty string.
	 */
	private String mSearchText = null;

	private JSONObject mRequestData = new JSONObject();

	/**
	 * Chosen by the previous screen. Decides whether confirming a community loads ad and coupon
	 * info or returns to "start".
	 */
	@HABundle(name = "isReChoose", type = BundleType.BOOLEAN)
	@HAInstanceState(name = "isReChoose", type = BundleType.BOOLEAN)
	private boolean mIsReChoose = false;

	@Override
	protected void init() {
		this.requestData();
	}

	/**
	 * Each call builds a new page-1 request and a new adapter, so earlier pages and results are
	 * dropped. The listener is set before requestFirstPage so first-page callbacks reach this
	 * activity.
	 */
	private void requestData() {
		this.mProgress.setVisibility(View.VISIBLE);
		this.mListView.setVisibility(View.INVISIBLE);
		this.mRequestData = NetRequestCenter
				.community_app_getCommunity(GlobalDataHelper.getInstance()
						.getString("city"), this.mSearchText, 1, Constance.PAGE_SIZE);
		this.mAdapter = new StartChooseBiotopeAdapter(this, this.mListView,
				"community_app/getCommunity", this.mRequestData);
		this.mListView.setAdapter(this.mAdapter);
		this.mAdapter.setOnPageListViewListener(this);
		this.mAdapter.requestFirstPage();
	}

	public void onBackPressed() {
		// Cancels any pending community request before leaving, as the left button does below.
		NetHelper.getInstance().requestCancel("community_app/getCommunity");
		super.onBackPressed();
	}

	public void onClick(View v) {
		if (v.getId() == R.id.left) {
			// 取消当前请求
			NetHelper.getInstance().requestCancel("community_app/getCommunity");
			this.finish();
		} else {
			if (v.getId() == R.id.search_button) {
				this.mSearchText = this.mSearchTxt.getText().toString();
				CommHelper.hideKeyBord(this, this.mSearchTxt);
				this.requestData();
			}
		}
	}

	/**
	 * Retry repeats the whole first-page load; cancel closes the screen.
	 */
	public void loadFirstPageFail() {
		this.mProgress.setVisibility(View.INVISIBLE);
		this.mListView.setVisibility(View.INVISIBLE);
		DialogHelper.createHintDialog(this, null, "获取数据失败，请稍后重试！", "重试",
				"取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						StartChooseBiotopeActivity.this.requestData();
					}
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						StartChooseBiotopeActivity.this.finish();
					}
				});
	}

	public void loadFirstPageOk() {
		this.mProgress.setVisibility(View.INVISIBLE);
		this.mListView.setVisibility(View.VISIBLE);
	}

	public void onItemClick(AdapterView<?> adapterview, View view, int position,
			long l) {
		// Taps are ignored unless the list reports itself idle. The tapped row is read as the
		// community JSON object from the adapter.
		if (this.mListView.isIDLE()) {
			JSONObject v_community = (JSONObject) adapterview.getAdapter().getItem(
					position);
			this.doSelectBiotope(v_community.optString("communityId"),
					v_community.optString("communityName"));
		}
	}

	private void doSelectBiotope(final String communityId,
			final String communityName) {
		// Nothing is stored until the user confirms. Confirming first writes the globals and
		// persistent data, then branches on mIsReChoose.
		DialogHelper.createHintDialog(this, null, "你确定选择 " + communityName + " ?",
				"确定", "取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialoginterface, int i) {
						dialoginterface.dismiss();
						GlobalDataHelper.getInstance().put("biotopeId",
								communityId);
						// The city is taken from the title text, not from the global "city" read
						// in requestData.
						GlobalDataHelper.getInstance().put("city",
								StartChooseBiotopeActivity.this.mTitle
										.getText().toString());
						GlobalDataHelper.getInstance().put("biotopeName",
								communityName);
						AppHelper
								.saveCityData(
										StartChooseBiotopeActivity.this.mTitle
												.getText().toString(),
										communityId, communityName);
						if (StartChooseBiotopeActivity.this.mIsReChoose) {
							// The response comes back to onSuccess or onFail below, which finish
							// or abort this path.
							NetRequestCenter
									.community_app_getAdvInfoAndCouponInfo(
											communityId,
											StartChooseBiotopeActivity.this.mTitle
													.getText().toString(), 20,
											StartChooseBiotopeActivity.this);
						} else {
							IntentHelper.backIntent2Activity(
									StartChooseBiotopeActivity.this, "start",
									null);
						}
					}
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialoginterface, int i) {
						dialoginterface.dismiss();
					}
				});
	}

	@Override
	public void handleMessage(Message msg, boolean mainThread) {
		// A negative message code resets the session flag and shows the retry dialog used for a
		// failed first page.
		if (msg.what < 0) {
			NetHelper.getInstance().setInitSession(false);
			this.loadFirstPageFail();
		}
	}

	/**
	 * No matches: the list stays hidden and only a note is shown, with no retry dialog.
	 */
	public void loadFirstPageZero() {
		this.mProgress.setVisibility(View.INVISIBLE);
		this.mListView.setVisibility(View.INVISIBLE);
		DialogHelper.showNote(this, "没有查询到相关数据！");
	}

	public void onSuccess(String url, JSONArray data, int total) {
		// Only the re-choose request is handled here; community pages go through the adapter. Ad
		// and coupon lists are read from the first returned object before going to the main
		// screen.
		if (url.equals("community_app/getAdvInfoAndCouponInfo")) {
			GlobalDataHelper.getInstance().put("main_ad",
					data.optJSONObject(0).optJSONArray("advList"));
			GlobalDataHelper.getInstance().put("main_adCoupon",
					data.optJSONObject(0).optJSONArray("couponList"));
			IntentHelper.backIntent2Activity(this, "main_main", null);
		}
	}

	public void onFail(String url, String code, String msg) {
		if (url.equals("community_app/getAdvInfoAndCouponInfo")) {
			// On failure "customerId" is cleared and the user stays here. The community choice
			// saved on confirm is kept.
			GlobalDataHelper.getInstance().clear("customerId");
			DialogHelper.showNote(this, "查询失败，请稍后重试！");
		}
	}
}
