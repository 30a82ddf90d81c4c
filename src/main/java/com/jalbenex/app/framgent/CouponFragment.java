/*
 * Browses coupons with three tabs: tab 0 picks a merchant, tab 1 picks a business circle, and tab
 * 2 picks a price order. requestCouponData combines these filters to load the coupon list. For
 * tabs 0 and 1, requestType loads a chooser list; picking an item stores its id, switches mType to
 * 2 and loads coupons. Tab 2 shows the sort panel instead. mType decides how the shared page
 * callbacks and item taps are handled, and mIsShowData decides which list a successful load shows.
 * Before a coupon opens, the filters are saved under the global "v_tt" key, which init restores
 * once and then clears.
 */
package com.jalbenex.app.framgent;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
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
import com.torterio.androidcore.BaseFragment;
import com.torterio.androidcore.HandlerHelper;
import com.torterio.androidcore.annotation.HFFindView;
import com.torterio.androidcore.annotation.HFLayout;
import com.torterio.androidcore.annotation.HFSetListener;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.net.NetHelper;
import com.torterio.androidcore.util.IntentHelper;

@HFLayout(layout = R.layout.fragment_coupon)
public class CouponFragment extends BaseFragment implements View.OnClickListener,
		BaseListViewPageAdapter.OnPageListViewListener, AdapterView.OnItemClickListener {

	@HFSetListener(Id = R.id.coupon_type_0, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private View mType0;
	@HFSetListener(Id = R.id.coupon_type_1, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private View mType1;
	@HFSetListener(Id = R.id.coupon_type_2, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private View mType2;

	@HFFindView(Id = R.id.left)
	private ImageView mLeft;

	@HFFindView(Id = R.id.title)
	private TextView mTitle;

	@HFFindView(Id = R.id.coupon_type_select_0)
	private ImageView mTypeSelect0;
	@HFFindView(Id = R.id.coupon_type_select_1)
	private ImageView mTypeSelect1;
	@HFFindView(Id = R.id.coupon_type_select_2)
	private ImageView mTypeSelect2;

	@HFFindView(Id = R.id.coupon_type_text_0)
	private TextView mTypeText0;
	@HFFindView(Id = R.id.coupon_type_text_1)
	private TextView mTypeText1;
	@HFFindView(Id = R.id.coupon_type_text_2)
	private TextView mTypeText2;

	/**
	 * The right title button only posts Constance.H_main_deal_user through HandlerHelper; no user
	 * handling happens here.
	 */
	@HFSetListener(Id = R.id.right, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private ImageView mUser;

	/**
	 * The adapter for whichever list loaded last (merchants, circles or coupons). It is replaced
	 * on every request.
	 */
	private CouponSelectAdapter mAdapter;
	/**
	 * Points either at the chooser list inside mShowSelectView or at the coupon list inside
	 * mShowDataView, depending on the last request.
	 */
	private RefreshListView mListView;

	@HFFindView(Id = R.id.coupon_viewflipper)
	private ViewFlipper mFlipper;

	/**
	 * These views are inflated once in init and swapped into mFlipper by the request and callback
	 * methods.
	 */
	private View mProgresss;
	private View mShowDataView;
	private View mShowSelectView;
	/**
	 * 0 means the merchant chooser, 1 the circle chooser, and 2 the coupon list or sort panel.
	 * After a choice it becomes 2, while mSelectedType keeps the highlighted tab.
	 */
	private int mType = 2;
	private int mSelectedType;

	/**
	 * Filters sent with the coupon request. An empty id is what picking an "all" entry sets.
	 * mSortId "1" is price descending and "2" is ascending.
	 */
	private String mMerchantId = "";
	private String mBusinessCircleId = "";
	private String mSortId = "";

	/**
	 * True while the coupon list is loading or shown, and false while a chooser is;
	 * loadFirstPageOk uses it to pick the view.
	 */
	private boolean mIsShowData;

	private View mShowSortView;
	private TextView mSortTitle, mSortUpOrDown;
	private View mSortUpLinde, mSortDownLine;

	private View mNoCoupon;
	private TextView mNoCouponText;

	/**
	 * Stays 0 until the first failed or empty first-page result. A failure while it is 0 only
	 * clears the flipper; later failures show a retry dialog.
	 */
	private int mShowFailDialog = 0;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right:
			HandlerHelper.getInstance().sendMessage(true, 0, Constance.H_main_deal_user);
			break;

		case R.id.coupon_type_0:
			// refreshType has just set mType to the tab index, so requestType receives 0 or 1 here
			// and loads that chooser.
			refreshType(0);

			requestType(mType);
			break;

		case R.id.coupon_type_1:
			refreshType(1);

			requestType(mType);
			break;

		case R.id.coupon_type_2:
			refreshType(2);

			// Tab 2 only shows the sort chooser (and drops a pending chooser list); nothing is
			// requested until an order is picked.
			requestType(mType);
			break;
		case R.id.sort_title:
			// Descending picked: the first row is highlighted, sortId becomes "1", tab 2 shows the
			// label, and coupons reload with the current merchant and circle filters.
			mSortTitle.setText("降序(价格)");
			mSortTitle.setTextColor(getResources().getColor(R.color.comm_orange));
			mSortUpLinde.setBackgroundColor(getResources().getColor(R.color.comm_orange));
			mSortUpOrDown.setText("升序(价格)");
			mSortUpOrDown.setTextColor(getResources().getColor(R.color.comm_dark_gray));
			mSortDownLine.setBackgroundColor(getResources().getColor(R.color.comm_gary_6));
			mSortId = "1";
			mTypeText2.setText(mSortTitle.getText().toString());
			requestCouponData(mMerchantId, mBusinessCircleId, mSortId);
			
			break;

		case R.id.sort_up:
			// Ascending picked: the same steps with the second row highlighted and sortId "2".
			mSortTitle.setText("降序(价格)");
			mSortTitle.setTextColor(getResources().getColor(R.color.comm_dark_gray));
			mSortUpLinde.setBackgroundColor(getResources().getColor(R.color.comm_gary_6));
			mSortUpOrDown.setText("升序(价格)");
			mSortUpOrDown.setTextColor(getResources().getColor(R.color.comm_orange));
			mSortDownLine.setBackgroundColor(getResources().getColor(R.color.comm_orange));
			mSortId = "2";
			mTypeText2.setText(mSortUpOrDown.getText().toString());
			requestCouponData(mMerchantId, mBusinessCircleId, mSortId);
			
			break;
		default:
			break;
		}
	}

	@Override
	public void init() {
		mLeft.setVisibility(View.GONE);
		mTitle.setText("优惠券");
		// Each panel is inflated once here and reused later; the two sort rows get this fragment
		// as their click listener.
		mProgresss = LayoutInflater.from(mActivity).inflate(
				R.layout.progressbar, null);
		mShowSelectView = LayoutInflater.from(mActivity).inflate(
				R.layout.pop_coupon_selecttype, null);
		mShowDataView = LayoutInflater.from(mActivity).inflate(
				R.layout.fragment_coupon_list, null);
		mShowSortView = LayoutInflater.from(mActivity).inflate(R.layout.fragment_coupon_sort, null);
		
		mSortTitle = (TextView)mShowSortView.findViewById(R.id.sort_title);
		mSortUpOrDown = (TextView)mShowSortView.findViewById(R.id.sort_up);
		mSortUpLinde = mShowSortView.findViewById(R.id.sort_title_line);
		mSortDownLine = mShowSortView.findViewById(R.id.sort_up_line);

		/**
		 * 降序在前
		 */
		mSortTitle.setText("降序(价格)");
		mSortUpOrDown.setText("升序(价格)");
		
		mSortTitle.setOnClickListener(this);
		mSortUpOrDown.setOnClickListener(this);
		
		// A filter saved by onItemClick is restored if present. Without one, the screen starts on
		// tab 2 with price descending and loads coupons using the current merchant and circle ids.
		JSONObject v_savedFilter = GlobalDataHelper.getInstance().getJSONObject("v_tt");

		if (v_savedFilter == null) {
			mSortId = "1";
			refreshType(2);
			
			mTypeText2.setText("降序(价格)");

			requestCouponData(mMerchantId, mBusinessCircleId, mSortId);

		} else {
			// sortId defaults to "1". Any value other than "1" or "2" leaves the tab-2 label
			// unchanged.
			mSortId = v_savedFilter.optString("sortId", "1");

			if ("1".equals(mSortId))
				mTypeText2.setText("降序(价格)");
			else if ("2".equals(mSortId))
				mTypeText2.setText("升序(价格)");

			// The saved tab is highlighted, but mType is then forced to 2 because the coupon list
			// is loaded, not a chooser. Example: a saved type 0 with a merchantId highlights tab 0
			// and loads coupons filtered by that merchant.
			refreshType(v_savedFilter.optInt("type", 2));

			mType = 2;

			// The saved ids are restored and sent in the request.
			mMerchantId = v_savedFilter.optString("merchantId");
			mBusinessCircleId = v_savedFilter.optString("businessCircleId");
			requestCouponData(mMerchantId, mBusinessCircleId, mSortId);

			// Clearing the key limits the restore to one use; a later init finds nothing unless
			// onItemClick saves again.
			GlobalDataHelper.getInstance().clear("v_tt");
		}

		// Resets the global display names to the "all" entries.
		GlobalDataHelper.getInstance().put("merchantName", "全部商户");
		GlobalDataHelper.getInstance().put("businessCircleName", "全部商圈");
	}

	/**
	 * Sets both mType and mSelectedType to the tab index and restyles the bar. Code that later
	 * changes mType leaves mSelectedType as the highlighted tab.
	 */
	private void refreshType(int type) {
		mType = type;
		mSelectedType = type;
		AppHelper.refreshType(mTypeText0, mTypeSelect0, mTypeText1,
				mTypeSelect1, mTypeText2, mTypeSelect2, getResources(), type);
	}

	/**
	 * Loads the tab-0 or tab-1 chooser, or shows the sort panel for tab 2. mListView is pointed at
	 * the chooser list before the branch, and pending requests of all three kinds are cancelled by
	 * tag.
	 */
	private void requestType(int type) {
		mIsShowData = false;
		mType = type;
		mFlipper.removeAllViews();
		mFlipper.addView(mProgresss);
		mListView = (RefreshListView) mShowSelectView
				.findViewById(R.id.listview);
		NetHelper.getInstance().requestCancel(
				"community_app/getCouponList");
		NetHelper.getInstance().requestCancel(
				"community_app/getBusinessCircleList");
		NetHelper.getInstance().requestCancel(
				"community_app/getMerchantList");
		if (mType == 2) {
			mFlipper.removeAllViews();
			mFlipper.addView(mShowSortView);
		} else {
			JSONObject v_requestData;
			// Each chooser gets a new adapter built with its own request tag and with mType;
			// mAdapter is assigned inside the branch and used just after it.
			if (mType == 0) {
				v_requestData = new JSONObject();
				v_requestData = NetRequestCenter
						.community_app_getMerchantList("", 1, Constance.PAGE_SIZE);
				mListView.setAdapter(mAdapter = new CouponSelectAdapter(
						mActivity, mListView,
						"community_app/getMerchantList",
						v_requestData, mType));
			} else if (mType == 1) {
				v_requestData = new JSONObject();
				v_requestData = NetRequestCenter
						.community_app_getBusinessCircleList("", "", 1, Constance.PAGE_SIZE);
				mListView.setAdapter(mAdapter = new CouponSelectAdapter(
						mActivity, mListView,
						"community_app/getBusinessCircleList",
						v_requestData, mType));
			}

			mAdapter.setOnPageListViewListener(this);
			mAdapter.requestFirstPage();

			mListView.setOnItemClickListener(this);
		}
	}

	/**
	 * While mShowFailDialog is 0, a failure only clears the flipper and sets the flag. Later
	 * failures pick a message from mType and offer Retry, which reloads the chooser for 0 or 1, or
	 * the coupon list with the current filters for 2.
	 */
	@Override
	public void loadFirstPageFail() {

		mFlipper.removeAllViews();
		if (mShowFailDialog == 0) {
			mShowFailDialog = 1;
		} else {
			String v_title = "";
			if (mType == 0) {
				v_title = "获取商户数据失败！";
			} else if (mType == 1) {
				v_title = "获取商圈数据失败！";
			} else if (mType == 2) {
				v_title = "获取优惠券数据失败！";
			}

			DialogHelper.createHintDialog(mActivity, null, v_title, "重试", "取消",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (mType == 0) {
								requestType(0);
							} else if (mType == 1) {
								requestType(1);
							} else if (mType == 2) {
								requestCouponData(mMerchantId,
										mBusinessCircleId, mSortId);
							}
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		}
	}

	/**
	 * Shows the list the last request filled, chosen by mIsShowData; removeAllViews drops the
	 * progress view.
	 */
	@Override
	public void loadFirstPageOk() {
		mFlipper.removeAllViews();
		if (mIsShowData) {
			mFlipper.addView(mShowDataView);
		} else {
			mFlipper.addView(mShowSelectView);
		}
	}

	@Override
	public void loadFirstPageZero() {
		// The empty-state view is reused after a lazy inflate. Any mType other than 1 or 2 reads
		// as no merchants. An empty result also sets mShowFailDialog, so the next failure shows a
		// dialog.
		mFlipper.removeAllViews();
		
		if (mNoCoupon == null) {
			mNoCoupon = LayoutInflater.from(mActivity).inflate(R.layout.mycoupon_no_coupon, null);
            mNoCouponText = (TextView)mNoCoupon.findViewById(R.id.mycoupon_no_coupon_description);
		}
		mFlipper.addView(mNoCoupon);

		String v_note = "";
		if (mType == 2) {
			v_note = "暂无优惠券！";
		} else if (mType == 1) {
			v_note = "暂无商圈！";
		} else {
			v_note = "暂无商户！";
		}
		mNoCouponText.setText(v_note);
		
		if (mShowFailDialog == 0) {
			mShowFailDialog = 1;
		} 
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Taps count only when the list reports idle. A merchant or circle tap switches mType to 2
		// before loading, so the next tap on the resulting list counts as a coupon tap.
		if (mListView.isIDLE()) {
			JSONObject v_data = (JSONObject) parent.getAdapter()
					.getItem(position);
			if (mType == 0) {
				mType = 2;
				String v_merchantName = v_data.optString("merchantName");
				mTypeText0.setText(v_merchantName);
				// Picking the "all" entry clears that filter, while the row's raw id and name
				// still go into global data.
				if ("全部商户".equals(v_merchantName)) {
					mMerchantId = "";
				} else {
					mMerchantId = v_data.optString("merchantId");
				}

				GlobalDataHelper.getInstance().put("merchantId",
						v_data.optString("merchantId"));
				GlobalDataHelper.getInstance().put("merchantName",
						v_data.optString("merchantName"));
				requestCouponData(mMerchantId, mBusinessCircleId, mSortId);
			} else if (mType == 1) {
				mType = 2;
				String v_businessCircleName = v_data
						.optString("businessCircleName");
				mTypeText1.setText(v_businessCircleName);
				if ("全部商圈".equals(v_businessCircleName)) {
					mBusinessCircleId = "";
				} else {
					mBusinessCircleId = v_data.optString("businessCircleId");
				}

				GlobalDataHelper.getInstance().put("businessCircleId",
						v_data.optString("businessCircleId"));
				GlobalDataHelper.getInstance().put("businessCircleName",
						v_data.optString("businessCircleName"));
				requestCouponData(mMerchantId, mBusinessCircleId, mSortId);
			} else if (mType == 2) {
				// The current filters are saved so the next init can rebuild this list. A failed
				// put is only logged, and the detail screen still opens.
				try {

					JSONObject v_savedFilter = new JSONObject();
					v_savedFilter.put("sortId", mSortId);
					v_savedFilter.put("type", mSelectedType);
					v_savedFilter.put("merchantId", mMerchantId);
					v_savedFilter.put("businessCircleId", mBusinessCircleId);
					GlobalDataHelper.getInstance().put("v_tt", v_savedFilter);
				} catch (Exception e) {
					e.printStackTrace();
				}

				Bundle v_bundle = new Bundle();
				v_bundle.putString("couponId", v_data.optString("couponId"));
				// couponCanGet is true here, unlike on the my-coupons screen.
				v_bundle.putBoolean("couponCanGet", true);
				IntentHelper.startIntent2Activity(mActivity,
						"coupon_detail2", v_bundle);
			}
		}
	}

	/**
	 * Sets the coupon list as the target view, cancels all three pending list requests and shows
	 * progress, then builds the request from the given filters with pageIndex 1. cityName is added
	 * only when a city is stored globally. Example: "", "" and "2" send the values the "all"
	 * entries set, with price ascending.
	 */
	private void requestCouponData(String merchantId, String businessCircleId,
			String sort) {
		mIsShowData = true;
		NetHelper.getInstance().requestCancel(
				"community_app/getCouponList");
		NetHelper.getInstance().requestCancel(
				"community_app/getBusinessCircleList");
		NetHelper.getInstance().requestCancel(
				"community_app/getMerchantList");

		mFlipper.removeAllViews();
		mFlipper.addView(mProgresss);
		mListView = (RefreshListView) mShowDataView.findViewById(R.id.listview);
		JSONObject v_requestData = new JSONObject();
		v_requestData.put("couponId", "");
		v_requestData.put("isShowHomePage", "");
		v_requestData.put("merchantId", merchantId);
		v_requestData.put("businessCircleId", businessCircleId);
		v_requestData.put("priceSort", sort);
		v_requestData.put("pageIndex", 1);
		v_requestData.put("pageSize", Constance.PAGE_SIZE);

		if (GlobalDataHelper.getInstance().containKey("city")) {
			v_requestData.put("cityName",
					GlobalDataHelper.getInstance().getString("city"));
		}
		mListView
				.setAdapter(mAdapter = new CouponSelectAdapter(
						mActivity,
						mListView,
						"community_app/getCouponList",
						v_requestData, mType));
		mAdapter.setOnPageListViewListener(this);
		mAdapter.requestFirstPage();

		mListView.setOnItemClickListener(this);
	}

}
