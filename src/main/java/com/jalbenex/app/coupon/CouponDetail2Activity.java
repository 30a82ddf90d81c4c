/*
 * Shows one coupon's details, fetched by couponId, and starts the claim flow. init and every new
 * intent call requestData, which shows a spinner and requests the detail. onSuccess builds the
 * content view from the first array element and stores limitBank and shareContent for the claim
 * and share buttons. Claiming requires a login and then opens the bank-card screen with couponId
 * and limitBank. A new intent also sets mObtainedCoupon, after which back goes to main_main
 * instead of just closing.
 */
package com.jalbenex.app.coupon;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalbenex.app.BaseProgressActivity;
import com.jalbenex.app.Constance;
import com.jalbenex.app.DialogHelper;
import com.jalbenex.app.NetRequestCenter;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.annotation.BundleType;
import com.torterio.androidcore.annotation.HABundle;
import com.torterio.androidcore.annotation.HAInstanceState;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.net.NetHelper;
import com.torterio.androidcore.net.NetRequestListener;
import com.torterio.androidcore.util.CommHelper;
import com.torterio.androidcore.util.IntentHelper;
import com.torterio.androidcore.views.AsyncImageView;

public class CouponDetail2Activity extends BaseProgressActivity implements NetRequestListener {

	/**
	 * Filled from the detail response rather than the launching bundle, so it stays empty until a
	 * detail load succeeds.
	 */
	@HAInstanceState(name = "limitBank", type = BundleType.STRING)
	private String limitBank = "";
	@HABundle(name = "couponId", type = BundleType.STRING)
	@HAInstanceState(name = "couponId", type = BundleType.STRING)
	private String couponId = "";

	private AsyncImageView mPic;
	private TextView mName;
	private TextView mDesc;
	private TextView mRenJun;
	private TextView mYiLing;
	private TextView mShengYu;
	/**
	 * Given by the caller; when false, the get button is hidden each time the detail view is
	 * rebuilt.
	 */
	@HABundle(name = "couponCanGet", type = BundleType.BOOLEAN)
	@HAInstanceState(name = "couponCanGet", type = BundleType.BOOLEAN)
	private boolean mCanGet = true;
	private View mGet;
	/**
	 * Empty until a detail load succeeds; while it is empty, the share button does nothing.
	 */
	@HAInstanceState(name = "shareContent", type = BundleType.STRING)
	private String shareContent = "";
	/**
	 * Set when a new intent arrives, which the bank-card screen sends after a claim, and kept in
	 * instance state so back still leads to main_main after a restore.
	 */
	@HAInstanceState(name = "mObtainedCoupon", type = BundleType.BOOLEAN)
	private boolean mObtainedCoupon = false;
	private TextView mUseDesc;

	@Override
	protected void init() {
		super.init();
		setTitle("优惠券详情");
		setRightButton(R.drawable.share, View.VISIBLE);
		requestData();
	}

	private void requestData() {
		if (mProgress == null) {
			mProgress = LayoutInflater.from(this).inflate(R.layout.progressbar, null);
		}
		mViewFlipper.removeAllViews();
		mViewFlipper.addView(mProgress);
		// Any pending detail request is cancelled first, since init and onNewIntent can both start
		// a load.
		NetHelper.getInstance().requestCancel("community_app/getCouponDetail");
		NetRequestCenter.community_app_getCouponDetail(couponId, this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.coupondetail_get) {
			getCoupon();
		} else if (v.getId() == R.id.right) {
			if (!CommHelper.checkNull(shareContent)) {
				Bundle bundle = new Bundle();
				bundle.putString("shareType", "2");
				bundle.putString("shareData", shareContent);
				IntentHelper.startIntent2Activity(this, "main_recommend", bundle);// 跳转到分享页面
			}
		} else if (v.getId() == R.id.left) {
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		if (mObtainedCoupon) {
			IntentHelper.backIntent2Activity(this, "main_main", null);
		} else {
			finish();
		}
	}

	private void requestOk(JSONObject data) {
		// The content view is inflated again on each successful load, so the view fields always
		// refer to the newest layout.
		View view = LayoutInflater.from(this).inflate(R.layout.coupon_detail_main, null);
		mPic = (AsyncImageView) view.findViewById(R.id.coupondetail_pic);
		mName = (TextView) view.findViewById(R.id.coupondetail_name);
		mDesc = (TextView) view.findViewById(R.id.coupondetail_desc);
		mRenJun = (TextView) view.findViewById(R.id.coupondetail_renjun);
		mYiLing = (TextView) view.findViewById(R.id.coupondetail_yiling);
		mShengYu = (TextView) view.findViewById(R.id.coupondetail_shengyu);
		mGet = view.findViewById(R.id.coupondetail_get);
		mGet.setOnClickListener(this);
		mUseDesc = (TextView) view.findViewById(R.id.coupondetail_usedesc);
		mPic.setImageUrl(data.optString("couponImage"), R.drawable.comm_zhanwei_2);
		mName.setText(data.optString("couponName"));
		mDesc.setText(data.optString("description"));
		mRenJun.setText("人均:" + CommHelper.formatMeoney2Y(data.optString("couponPrice")) + "元");
		mYiLing.setText(data.optString("usedTotal") + " 人已获得");
		// Remaining equals couponNaum minus usedTotal; for example, 100 issued and 37 obtained
		// shows 63 left.
		mShengYu.setText("剩余 " + (data.optInt("couponNaum") - data.optInt("usedTotal")) + " 张");
		mUseDesc.setText(data.optString("usedRule"));
		if (mCanGet) {
			mGet.setVisibility(View.VISIBLE);
		} else {
			mGet.setVisibility(View.GONE);
		}
		mViewFlipper.removeAllViews();
		mViewFlipper.addView(view);
		// Stored after the view is built; getCoupon and the share button read these values later.
		limitBank = data.optString("limitBank");
		shareContent = data.optString("shareContent");// 获取分享信息
	}

	/**
	 * Builds one text from usedRule followed by businessCircleName and shopList, giving the first
	 * two characters of each appended part a 24-pixel size. With usedRule "abc" and a business
	 * circle name, the span covers positions 3 to 5. A blank usedRule returns an empty builder.
	 */
	private SpannableStringBuilder setFont(String usedRule, String businessCircleName, String shopList) {
		SpannableStringBuilder style = new SpannableStringBuilder();
		if (!CommHelper.checkNull(usedRule)) {
			style.append(usedRule);
			if (!CommHelper.checkNull(businessCircleName)) {
				style.append(businessCircleName);
				style.setSpan(new AbsoluteSizeSpan(24), usedRule.length(), (usedRule.length() + 2),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (!CommHelper.checkNull(shopList)) {
					style.append(shopList);
					style.setSpan(new AbsoluteSizeSpan(24), (usedRule.length() + businessCircleName.length()),
							(usedRule.length() + businessCircleName.length() + 2), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			} else {
				// With no business circle name, shopList follows usedRule directly and its first
				// two characters get the span.
				style.append(shopList);
				style.setSpan(new AbsoluteSizeSpan(24), usedRule.length(), (usedRule.length() + 2),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return style;

	}

	@Override
	public void onSuccess(String url, JSONArray data, int total) {
		if (url.equals("community_app/getCouponDetail")) {
			// A null or empty result clears the spinner and shows a note instead of a detail view.
			if (data == null || data.length() == 0) {
				mViewFlipper.removeAllViews();
				DialogHelper.showNote(this, "没有查询到相关优惠券！");
			} else {
				// Only the first element of the returned array is used as the coupon.
				requestOk(data.optJSONObject(0));
			}
		}
	}

	@Override
	public void onFail(String url, String code, String msg) {
		if (url.equals("community_app/getCouponDetail")) {
			mViewFlipper.removeAllViews();
			DialogHelper.showNote(this, msg);
		}
	}

	private void getCoupon() {
		// The presence of customerId in the global cache serves as the login check.
		if (!GlobalDataHelper.getInstance().containKey("customerId")) {
			DialogHelper.createHintDialog(this, "提示", "您未登录，领取优惠券需要登录！", "登录", "取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Bundle bundle = new Bundle();
					// The login page is opened with an empty bundle here.
					IntentHelper.startIntent2Activity(CouponDetail2Activity.this, "main_login", bundle);
				}
			}, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("couponId", couponId);
			bundle.putString("limitBank", limitBank);
			// No backAction is put in this bundle, unlike the claim call in CouponDetailActivity.
			IntentHelper.startIntent2Activity(this, "coupon_choose_bankcard", bundle);
		}
	}

	@Override
	public void handleMessage(Message msg, boolean mainThread) {
		super.handleMessage(msg, mainThread);
		if (msg.what == Constance.H_NeeddLogin) {
			mViewFlipper.removeAllViews();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The detail is reloaded so the counts reflect the claim, and the flag then sends back
		// navigation to main_main.
		requestData();
		mObtainedCoupon = true;
	}
}
