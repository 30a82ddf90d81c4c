/*
 * Shows a coupon whose data arrives whole in the launching bundle as a JSON object, with no
 * network load. Annotations bind the layout, the views and the get button's click listener. init
 * fills the views from mCouponData and shows or hides the get button according to mCanGet.
 * Claiming requires customerId in the global cache and then opens the bank-card screen with
 * couponId, limitBank and backAction coupon_detail; without a login, a dialog offers to log in
 * instead.
 */
package com.jalbenex.app.coupon;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.jalbenex.app.BaseTitleActivity;
import com.jalbenex.app.Constance;
import com.jalbenex.app.DialogHelper;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.annotation.BundleType;
import com.torterio.androidcore.annotation.HABundle;
import com.torterio.androidcore.annotation.HAFindView;
import com.torterio.androidcore.annotation.HAInstanceState;
import com.torterio.androidcore.annotation.HALayout;
import com.torterio.androidcore.annotation.HASetListener;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.net.NetHelper;
import com.torterio.androidcore.util.CommHelper;
import com.torterio.androidcore.util.IntentHelper;
import com.torterio.androidcore.views.AsyncImageView;

@HALayout(layout = R.layout.activity_coupondetail)
public class CouponDetailActivity extends BaseTitleActivity {

	/**
	 * Must be present in the launching bundle, because initViewData, onClick and getCoupon read it
	 * without a null check.
	 */
	@HABundle(name = "couponData", type = BundleType.JSONOBJECT)
	@HAInstanceState(name = "couponData", type = BundleType.JSONOBJECT)
	private JSONObject mCouponData;
	@HAFindView(Id = R.id.coupondetail_pic)
	private AsyncImageView mPic;
	@HAFindView(Id = R.id.coupondetail_name)
	private TextView mName;
	@HAFindView(Id = R.id.coupondetail_desc)
	private TextView mDesc;
	@HAFindView(Id = R.id.coupondetail_renjun)
	private TextView mRenJun;
	@HAFindView(Id = R.id.coupondetail_yiling)
	private TextView mYiLing;
	@HAFindView(Id = R.id.coupondetail_shengyu)
	private TextView mShengYu;

	/**
	 * Given by the caller; when false, init hides the get button.
	 */
	@HABundle(name = "couponCanGet", type = BundleType.BOOLEAN)
	@HAInstanceState(name = "couponCanGet", type = BundleType.BOOLEAN)
	private boolean mCanGet = true;
	/**
	 * The annotation looks up this view and attaches the click listener that leads to onClick.
	 */
	@HASetListener(Id = R.id.coupondetail_get, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private View mGet;
	@HAFindView(Id = R.id.coupondetail_usedesc)
	private TextView mUseDesc;

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.coupondetail_get) {
			getCoupon();
		} else if (v.getId() == R.id.right) {
			// Sharing opens only when the coupon data has non-empty shareContent.
			if (!CommHelper.checkNull(mCouponData.optString("shareContent"))) {
				Bundle bundle = new Bundle();
				bundle.putString("shareType", "2");// 分享
				bundle.putString("shareData", mCouponData.optString("shareContent"));// 分享内容
				IntentHelper.startIntent2Activity(this, "main_recommend", bundle);// 跳转到分享页面
			}
		}
	}

	private void getCoupon() {
		if (!GlobalDataHelper.getInstance().containKey("customerId")) {
			DialogHelper.createHintDialog(this, "提示", "您未登录，领取优惠券需要登录！", "登录", "取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Bundle bundle = new Bundle();
					// backAction brings the login flow back to this page after sign-in.
					bundle.putString("backAction", "coupon_detail");
					IntentHelper.startIntent2Activity(CouponDetailActivity.this, "main_login", bundle);
				}
			}, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("couponId", mCouponData.optString("couponId"));
			bundle.putString("limitBank", mCouponData.optString("limitBank"));
			// backAction coupon_detail gives the bank-card screen this page as the place to return
			// to after a claim.
			bundle.putString("backAction", "coupon_detail");
			IntentHelper.startIntent2Activity(this, "coupon_choose_bankcard", bundle);
		}
	}

	@Override
	protected void init() {
		setTitle("优惠券详情");
		setRightButton(R.drawable.share, View.VISIBLE);
		initViewData();
		if (mCanGet) {
			mGet.setVisibility(View.VISIBLE);
		} else {
			mGet.setVisibility(View.GONE);
		}
	}

	private void initViewData() {
		mPic.setImageUrl(mCouponData.optString("couponImage"), R.drawable.comm_zhanwei_2);
		mName.setText(mCouponData.optString("couponName"));
		mDesc.setText(mCouponData.optString("description"));
		mRenJun.setText("人均:" + CommHelper.formatMeoney2Y(mCouponData.optString("couponPrice")) + "元");
		mYiLing.setText(mCouponData.optString("usedTotal") + " 人已获得");
		// Remaining equals couponNaum minus usedTotal; for example, 50 issued and 12 obtained
		// shows 38 left.
		mShengYu.setText("剩余 " + (mCouponData.optInt("couponNaum") - mCouponData.optInt("usedTotal")) + " 张");
		mUseDesc.setText(mCouponData.optString("usedRule"));
	}

	@Override
	public void handleMessage(Message msg, boolean mainThread) {
		// Only the login-required message is handled, by resetting the session flag; the base
		// class handler is not called here.
		if (msg.what == Constance.H_NeeddLogin) {
			NetHelper.getInstance().setInitSession(false);
		}
	}

}
