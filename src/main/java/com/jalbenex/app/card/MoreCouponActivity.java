/*
 * Shows the coupons linked to the bank-card binding bcBindId in a paged list. requestData rebuilds
 * the ViewFlipper with a progress view and a hidden list, cancels any pending coupon request and
 * builds a new MoreCouponAdapter that asks for page 1. The adapter reports back through
 * loadFirstPageOk, loadFirstPageZero or loadFirstPageFail, which show the list, show a no-data
 * note or offer a retry. Tapping an item opens the coupon detail screen, and onNewIntent reloads
 * from scratch.
 */
package com.jalbenex.app.card;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.jalbenex.app.BaseListViewPageAdapter;
import com.jalbenex.app.BaseProgressActivity;
import com.jalbenex.app.Constance;
import com.jalbenex.app.DialogHelper;
import com.jalbenex.app.NetRequestCenter;
import com.jalbenex.app.widget.RefreshListView;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.annotation.BundleType;
import com.torterio.androidcore.annotation.HABundle;
import com.torterio.androidcore.annotation.HAInstanceState;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.net.NetHelper;
import com.torterio.androidcore.util.IntentHelper;

/**
 * 更多优惠券
 */
public class MoreCouponActivity extends BaseProgressActivity implements BaseListViewPageAdapter.OnPageListViewListener, AdapterView.OnItemClickListener {

	private RefreshListView mList;
	private MoreCouponAdapter mAdapter;
	@HABundle(name = "bcBindId", type = BundleType.STRING)
	@HAInstanceState(name = "bcBindId", type = BundleType.STRING)
	private String bcBindId = "";
	@Override
	protected void init() {
		super.init();
		this.setRightButton(0, View.GONE);
		setTitle("我的优惠券");
		requestData();
	}

	private void requestData() {
		// The progress and list views are inflated once and reused on later reloads; the flipper
		// is emptied before re-adding so repeated calls don't stack children.
		if (mProgress == null) {
			mProgress = LayoutInflater.from(MoreCouponActivity.this).inflate(R.layout.progressbar, null);
		}

		if (mList == null) {
			mList = (RefreshListView) LayoutInflater.from(MoreCouponActivity.this).inflate(R.layout.mycard_more_coupon,
					null);
		}
		mList.setOnItemClickListener(this);
		mViewFlipper.removeAllViews();
		mViewFlipper.addView(mProgress);
		mViewFlipper.addView(mList);
		mList.setVisibility(View.INVISIBLE);

		// Drops any earlier pending request for the same url before the new adapter starts its
		// own.
		NetHelper.getInstance().requestCancel("community_app/getCouponByBankCardId");

		// The request asks for page 1 with PAGE_SIZE rows; the adapter pages onward from this
		// request data.
		JSONObject v_requestData = NetRequestCenter.community_app_getCouponByBankCardId(bcBindId, 1, Constance.PAGE_SIZE);
		mAdapter = new MoreCouponAdapter(MoreCouponActivity.this, mList, "community_app/getCouponByBankCardId", v_requestData);
		mList.setAdapter(mAdapter);
		mAdapter.setOnPageListViewListener(this);
		mAdapter.requestFirstPage();
	}

	@Override
	public void loadFirstPageFail() {
		mViewFlipper.removeAllViews();
		// The flipper is left empty; Retry rebuilds everything through requestData, while Cancel
		// keeps the blank screen.
		DialogHelper.createHintDialog(this, null, "获取数据失败，请稍后重试！", "重试", "取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				requestData();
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
		// Only the progress view is removed, so the list becomes the flipper's sole child.
		mViewFlipper.removeView(mProgress);
		mList.setVisibility(View.VISIBLE);

	}

	@Override
	public void loadFirstPageZero() {
		mViewFlipper.removeAllViews();
		DialogHelper.showNote(MoreCouponActivity.this, "没有查询到相关数据！");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clicks are ignored while the list is refreshing or scrolling, that is, whenever isIDLE
		// is false.
		if (mList.isIDLE()) {
			JSONObject v_data = (JSONObject) parent.getAdapter().getItem(position);
			Bundle v_bundle = new Bundle();
			v_bundle.putString("couponId", v_data.optString("couponId"));
			// The detail screen is opened with couponCanGet set to false.
			v_bundle.putBoolean("couponCanGet", false);
			IntentHelper.startIntent2Activity(MoreCouponActivity.this, "coupon_detail2", v_bundle);
			
		}
	}
	@Override
	public void handleMessage(Message msg, boolean mainThread) {
		super.handleMessage(msg, mainThread);
		// On a needs-login message the content is cleared so no coupon data stays on screen.
		if(msg.what==Constance.H_NeeddLogin){
			if(mViewFlipper!=null){
				mViewFlipper.removeAllViews();
			}
		}
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		requestData();
	}
}
