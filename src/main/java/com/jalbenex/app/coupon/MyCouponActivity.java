/*
 * Shows the user's own coupons under three status tabs, loading them page by page into a
 * RefreshListView held in a ViewFlipper. A tab click, or init, stores a status code in mStatus and
 * calls onShowCoupon, which builds a fresh MoreCouponAdapter and asks it for the first page. The
 * adapter reports back through loadFirstPageOk, loadFirstPageZero or loadFirstPageFail, and each
 * of these swaps what the flipper shows. The empty-state text and the retry button both read
 * mStatus, so it must be set before a load starts. Tapping a coupon opens its detail screen.
 */
package com.jalbenex.app.coupon;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalbenex.app.AppHelper;
import com.jalbenex.app.BaseListViewPageAdapter;
import com.jalbenex.app.BaseTitleActivity;
import com.jalbenex.app.Constance;
import com.jalbenex.app.DialogHelper;
import com.jalbenex.app.NetRequestCenter;
import com.jalbenex.app.card.MoreCouponAdapter;
import com.jalbenex.app.widget.RefreshListView;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.annotation.HAFindView;
import com.torterio.androidcore.annotation.HALayout;
import com.torterio.androidcore.annotation.HASetListener;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.net.NetHelper;
import com.torterio.androidcore.util.IntentHelper;

@HALayout(layout = R.layout.activity_mycoupon)
public class MyCouponActivity extends BaseTitleActivity implements BaseListViewPageAdapter.OnPageListViewListener,
        AdapterView.OnItemClickListener {

    /**
     * The three tab views; the annotation attaches this activity as their click listener, and
     * onClick maps tabs 0, 1 and 2 to status codes "1", "2" and "3".
     */
    @HASetListener(Id = R.id.mycoupon_type_0, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
    private View mType0;
    @HASetListener(Id = R.id.mycoupon_type_1, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
    private View mType1;
    @HASetListener(Id = R.id.mycoupon_type_2, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
    private View mType2;

    /**
     * The indicator icons and labels are passed together to AppHelper.refreshType with the
     * selected index to restyle the tab bar.
     */
    @HAFindView(Id = R.id.mycoupon_type_select_0)
    private ImageView mTypeSelect0;
    @HAFindView(Id = R.id.mycoupon_type_select_1)
    private ImageView mTypeSelect1;
    @HAFindView(Id = R.id.mycoupon_type_select_2)
    private ImageView mTypeSelect2;

    @HAFindView(Id = R.id.mycoupon_type_text_0)
    private TextView mTypeText0;
    @HAFindView(Id = R.id.mycoupon_type_text_1)
    private TextView mTypeText1;
    @HAFindView(Id = R.id.mycoupon_type_text_2)
    private TextView mTypeText2;

    private RefreshListView mListView;

    private MoreCouponAdapter mMyCoupobAdapter;

    /**
     * Each load path first clears the flipper with removeAllViews, so it holds at most the
     * progress view and the list view, or only the empty-state view.
     */
    @HAFindView(Id = R.id.mycoupon_container)
    private ViewFlipper mFlipper;
    private View mShowView;
    private View mProgress;

    /**
     * The empty-state view is inflated lazily on the first zero-result load and reused after that.
     */
    private View mNoCoupon;
    private TextView mNoCouponText;

    /**
     * Status code sent with the request; loadFirstPageZero labels "1" as unused, "2" as used and
     * "3" as expired.
     */
    private String mStatus;
    
    private JSONObject mRequestData;

    @Override
    protected void init() {
        this.setTitle("我的优惠券");
        this.setRightButton(0, View.GONE);

        // The progress and list views are inflated here, so running init again (as onNewIntent
        // does) replaces them and drops the old list.
        mProgress = LayoutInflater.from(this).inflate(R.layout.progressbar, null);

        mShowView = LayoutInflater.from(this).inflate(R.layout.fragment_coupon_list, null);
        mListView = (RefreshListView)mShowView.findViewById(R.id.listview);

        AppHelper.refreshType(mTypeText0, mTypeSelect0, mTypeText1, mTypeSelect1, mTypeText2, mTypeSelect2,
                getResources(), 0);

        // Start on status "1", matching tab 0, which was highlighted just above.
        mStatus = "1";
        onShowCoupon(mStatus);
    }

    @Override
    public void onBackPressed() {
        // The pending list request is cancelled by its tag before leaving, so it does not complete
        // after the screen closes.
        NetHelper.getInstance().requestCancel("community_app/getMyCouponList");
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                // The left title button takes the same path as back: cancel by tag, then finish.
                NetHelper.getInstance().requestCancel("community_app/getMyCouponList");
                finish();
                break;
            case R.id.mycoupon_type_0:
                // Each tab branch restyles the bar, stores the status and only then reloads,
                // because loadFirstPageZero and the retry button read mStatus rather than the
                // argument.
                AppHelper.refreshType(mTypeText0, mTypeSelect0, mTypeText1, mTypeSelect1, mTypeText2, mTypeSelect2,
                        getResources(), 0);
                mStatus = "1";
                onShowCoupon(mStatus);
                break;

            case R.id.mycoupon_type_1:
                AppHelper.refreshType(mTypeText0, mTypeSelect0, mTypeText1, mTypeSelect1, mTypeText2, mTypeSelect2,
                        getResources(), 1);
                mStatus = "2";
                onShowCoupon(mStatus);
                break;

            case R.id.mycoupon_type_2:
                AppHelper.refreshType(mTypeText0, mTypeSelect0, mTypeText1, mTypeSelect1, mTypeText2, mTypeSelect2,
                        getResources(), 2);
                mStatus = "3";
                onShowCoupon(mStatus);
                break;

        }

    }

    private void onShowCoupon(String status) {
        //清空adapter再重新获取数据
        mMyCoupobAdapter = null;
        onRequestMyCoupon(status);
    }

    /**
     * Rebuilds the list for one status. The progress view is added first, so it is the child the
     * flipper displays, and the list view is added second. A new adapter is then bound and asked
     * for its first page, and the result returns through the listener methods below.
     */
    private void onRequestMyCoupon(String status) {
        mRequestData = new JSONObject();
        mRequestData = NetRequestCenter.community_app_getMyCouponList(status, 1, Constance.PAGE_SIZE);

        mFlipper.removeAllViews();
        mFlipper.addView(mProgress);
        mFlipper.addView(mShowView);

        mMyCoupobAdapter = new MoreCouponAdapter(this,
                mListView, "community_app/getMyCouponList",
                mRequestData);
        mListView.setAdapter(mMyCoupobAdapter);
        mListView.setOnItemClickListener(this);

        mMyCoupobAdapter.setOnPageListViewListener(this);
        mMyCoupobAdapter.requestFirstPage();

        // The list stays hidden until loadFirstPageOk removes the progress view and makes it
        // visible.
        mShowView.setVisibility(View.INVISIBLE);

    }

    @Override
    public void loadFirstPageFail() {
        // On failure the flipper is left empty. Retry rebuilds with the current mStatus, and
        // Cancel leaves the screen blank.
        mFlipper.removeAllViews();

        DialogHelper.createHintDialog(this, null, "获取数据失败，请稍后重试！",
                "重试", "取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onRequestMyCoupon(mStatus);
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
        // Removing the progress view leaves the list as the flipper's only child, so the list
        // becomes the displayed one.
        mFlipper.removeView(mProgress);
        mShowView.setVisibility(View.VISIBLE);
    }

    @Override
    public void loadFirstPageZero() {
        mFlipper.removeAllViews();

        if (mNoCoupon == null) {
            mNoCoupon = LayoutInflater.from(this).inflate(R.layout.mycoupon_no_coupon, null);
            mNoCouponText = (TextView)mNoCoupon.findViewById(R.id.mycoupon_no_coupon_description);
        }
        mFlipper.addView(mNoCoupon);

        // An unexpected status code leaves the label empty. Example: tab 1 sets mStatus to "2", so
        // the nodata string is formatted with "已使用" (used).
        String v_status = "";
        if ("1".equals(mStatus)) {
            v_status = "未使用";
        } else if ("2".equals(mStatus)) {
            v_status = "已使用";
        } else if ("3".equals(mStatus)) {
            v_status = "已过期";
        }
        mNoCouponText.setText(getString(R.string.mycoupon_nodata, v_status));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored unless the list reports itself idle. The detail screen opens with
        // couponCanGet false, while the browse fragment passes true.
        if (mListView.isIDLE()) {
            JSONObject v_data = (JSONObject)parent.getAdapter().getItem(position);
            Bundle v_bundle = new Bundle();
            v_bundle.putBoolean("couponCanGet", false);
            v_bundle.putString("couponId", v_data.optString("couponId"));
            IntentHelper.startIntent2Activity(this, "coupon_detail2", v_bundle);
        }
    }

    @Override
    public void handleMessage(Message msg, boolean mainThread) {
        super.handleMessage(msg, mainThread);
        // A need-login message clears the flipper, so no list or progress view stays on screen.
        if (msg.what == Constance.H_NeeddLogin) {
            mFlipper.removeAllViews();
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        init();
    }
}
