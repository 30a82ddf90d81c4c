/*
 * Shows the user's own recommend code and recommend count, lets them enter the code of the person
 * who recommended them, and shares an invitation text through other apps. onCreate picks the mode
 * from mShareType. Mode "1" requests person data, which comes back through onSuccess into
 * initData; any other value shows only the share buttons. Setting a code runs from
 * onRequestRecommendCode to onSuccess or onFail, and the delayed HandlerHelper messages come back
 * through handleMessage. Requests are both cancelled and routed by the same URL strings.
 */
package com.jalbenex.app.start;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalbenex.app.BaseTitleActivity;
import com.jalbenex.app.Constance;
import com.jalbenex.app.DialogHelper;
import com.jalbenex.app.NetRequestCenter;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.HandlerHelper;
import com.torterio.androidcore.annotation.HABundle;
import com.torterio.androidcore.annotation.HAFindView;
import com.torterio.androidcore.annotation.HAInstanceState;
import com.torterio.androidcore.annotation.HALayout;
import com.torterio.androidcore.annotation.HASetListener;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.net.NetHelper;
import com.torterio.androidcore.net.NetRequestListener;
import com.torterio.androidcore.util.CommHelper;

@HALayout(layout = R.layout.activity_my_recommend)
public class MyRecommendActivity extends BaseTitleActivity implements
		NetRequestListener {

	// 分享
	private final String Package_share_qq = "com.tencent.mobileqq";
	private final String Package_share_sina = "com.sina.weibo";
	private final String Package_share_weixin = "com.tencent.mm";
	/**
	 * Used as a share target, and also as the check that decides whether the message button falls
	 * back to ShareUtil.shareBySMS.
	 */
	private final String Package_share_sm = "com.android.mms"; // 短信包名

	@HAFindView(Id = R.id.my_recommend_code)
	private EditText mMyRecommend;
	@HAFindView(Id = R.id.my_recommend_num_text)
	private TextView mRecommendNum;
	@HAFindView(Id = R.id.my_recommend_code_text)
	private TextView mMyRecommendCode;
	@HAFindView(Id = R.id.my_recommend_code_text_1)
	private TextView mMyRecommend1;
	@HAFindView(Id = R.id.my_recommend_code_layout)
	private View mMyRecommendCodeLayout;
	@HAFindView(Id = R.id.my_recommend_code_layout_1)
	private View mMyRecommendCodeLayout1;

	@HASetListener(Id = R.id.my_recommend_sure_btn, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private View mSure;
	@HAFindView(Id = R.id.my_recommend_layout)
	private View mMyRecommendLayout;

	/**
	 * Filled from the "shareData" extra or from saved state, and replaced by the server's
	 * shareContent once initData runs in mode "1".
	 */
	@HABundle(name = "shareData")
	@HAInstanceState(name = "shareData")
	private String mShareData = "";

	@HASetListener(Id = R.id.my_recommend_share_qq, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private View mShare_QQ;
	@HASetListener(Id = R.id.my_recommend_share_wx, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private View mShare_WX;
	@HASetListener(Id = R.id.my_recommend_share_message, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private View mShare_Message;
	@HASetListener(Id = R.id.my_recommend_share_xl_blog, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private View mShare_XLBlog;

	/**
	 * @function 控制状态，是否是-- 分享 还是 我的推荐
	 * @variable 1 我的推荐 其他 分享
	 * */
	@HABundle(name = "shareType")
	@HAInstanceState(name = "shareType")
	private String mShareType = "1";

	/**
	 * Holds whichever progress dialog was created last; a new person-data request dismisses the
	 * one before it.
	 */
	public Dialog mDialog;

	/**
	 * Both code layouts start hidden here; in mode "1", initData later shows exactly one of them,
	 * depending on whether a recommender code exists.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ("1".equals(mShareType)) {
			this.mTitle.setText("我的推荐");
			this.mMyRecommendLayout.setVisibility(View.VISIBLE);
			onRequestData();
		} else {
			this.mTitle.setText("分享");
			this.mMyRecommendLayout.setVisibility(View.GONE);
		}
		this.setRightButton(0, View.INVISIBLE);
		this.mMyRecommendCodeLayout.setVisibility(View.GONE);
		this.mMyRecommendCodeLayout1.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		// Cancels both requests this screen can start, using the URL keys that onSuccess and
		// onFail match on, before leaving. The left title button does the same.
		NetHelper.getInstance().requestCancel(
				"community_user/getPersonData");
		NetHelper.getInstance().requestCancel(
				"community_user/setRecommendCode");
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		int v_id = v.getId();
		switch (v_id) {
		case R.id.left:
			NetHelper.getInstance().requestCancel(
					"community_user/getPersonData");

			NetHelper.getInstance().requestCancel(
					"community_user/setRecommendCode");
			finish();
			break;
		// An input that CommHelper.checkNull rejects only shows a toast and sends nothing;
		// otherwise the keyboard is hidden and the setRecommendCode request starts.
		case R.id.my_recommend_sure_btn: {
			String v_recommendCode = mMyRecommend.getText().toString();
			if (CommHelper.checkNull(v_recommendCode)) {
				DialogHelper.showToast(this, "请输入推荐人的推荐码！",
						2);
				return;
			}
			// 清楚焦点 隐藏键盘
			CommHelper.hideKeyBord(this, mMyRecommend);
			onRequestRecommendCode(v_recommendCode);
		}
			break;

		case R.id.my_recommend_share_qq:
			if (ShareUtil.checkAppIsInstall(this, Package_share_qq)) {
				ShareUtil.shareText(this, mShareData, Package_share_qq);
			} else {
				DialogHelper
						.showNote(this, "检测到您未安装QQ客户端，如需分享，请到官网下载客户端！");
			}
			break;
		case R.id.my_recommend_share_wx:
			if (ShareUtil.checkAppIsInstall(this, Package_share_weixin)) {
				ShareUtil.shareText(this, mShareData, Package_share_weixin);
			} else {
				DialogHelper
						.showNote(this, "检测到您未安装微信客户端，如需分享，请到官网下载客户端！");
			}
			break;
		case R.id.my_recommend_share_message:
			// Unlike the other share buttons, a missing package here does not show a note; the
			// text goes through ShareUtil.shareBySMS instead.
			if (ShareUtil.checkAppIsInstall(this, Package_share_sm)) {
				ShareUtil.shareText(this, mShareData, Package_share_sm);
			} else {
				ShareUtil.shareBySMS(this, mShareData);
			}
			break;
		case R.id.my_recommend_share_xl_blog:
			// Tries the main package first, then a second package name, and shows the
			// not-installed note only when neither is found.
			if (ShareUtil.checkAppIsInstall(this, Package_share_sina)) {
				ShareUtil.shareText(this, mShareData, Package_share_sina);
			} else if (ShareUtil.checkAppIsInstall(this, "com.sina.weibog3")) {
				ShareUtil.shareText(this, mShareData, "com.sina.weibog3");
			} else {
				DialogHelper
						.showNote(this, "检测到您未安装新浪微博客户端，如需分享，请到官网下载客户端！");
				
			}
			break;
		default:
			break;
		}
	}

	/**
	 * @decription 请求推荐码信息
	 */
	private void onRequestData() {
		// Cancels any getPersonData still pending so that only one is in flight, requests it for
		// the cached customerId, and swaps the old progress dialog for a new one. Called from
		// onCreate, from the retry button and from onNewIntent.
		NetHelper.getInstance().requestCancel(
				"community_user/getPersonData");
		NetRequestCenter.community_user_getPersonData(
				GlobalDataHelper.getInstance().getString("customerId"), this);

		if (mDialog != null)
			mDialog.dismiss();
		mDialog = DialogHelper.createNetConectingDialog(this, false, "查询中");
	}

	/**
	 * @decription 设置我的推荐码
	 */
	private void onRequestRecommendCode(String recommendCode) {
		NetHelper.getInstance().requestCancel(
				"community_user/setRecommendCode");
		NetRequestCenter.community_user_setRecommendCode(
				GlobalDataHelper.getInstance().getString("customerId"),
				recommendCode, this);

		mDialog = DialogHelper.createNetConectingDialog(this, false, "正在设置推荐码");
	}

	/**
	 * Uses only the first element of the response. A null or empty array returns right after
	 * dismissing the dialog, so both code layouts stay hidden. Example: recommenderCode "" shows
	 * the entry layout and, one second later, the "please set" toast through H_recommend_show;
	 * recommenderCode "X1" shows the read-only layout with "X1".
	 */
	private void initData(JSONArray data) {
		mDialog.dismiss();
		if (data == null || data.length() == 0) {
			return;
		}
		//本人的邀请文案(邀请人)
		mShareData = data.optJSONObject(0).optString("shareContent");
		mMyRecommendCode
				.setText(data.optJSONObject(0).optString("recommendCode"));
		mRecommendNum.setText(data.optJSONObject(0).optString("recommendCount"));
		// 判断是否已设置了推荐人的推荐码
		String v_recommenderCode = data.optJSONObject(0).optString(
				"recommenderCode");
		if (CommHelper.checkNull(v_recommenderCode)) {// 标示没有设置；显示设置空间
			this.mMyRecommendCodeLayout.setVisibility(View.VISIBLE);
			this.mMyRecommendCodeLayout1.setVisibility(View.GONE);

			// 延迟一秒，去吐司提示
			HandlerHelper.getInstance().sendMessage(true, 1000, Constance.H_recommend_show);

		} else {// 标示已经设置，显示设置信息
			this.mMyRecommendCodeLayout.setVisibility(View.GONE);
			this.mMyRecommendCodeLayout1.setVisibility(View.VISIBLE);
			mMyRecommend1.setText(v_recommenderCode);
		}
		CommHelper.hideKeyBord(this, mMyRecommend);
	}

	/**
	 * Retry dismisses the hint and calls onRequestData again; cancel closes the screen, because it
	 * cannot show anything without person data.
	 */
	private void getPersonDataFail() {
		mDialog.dismiss();
		DialogHelper.createHintDialog(this, null,
				"获取个人信息数据失败！", "重试!", "取消",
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
						finish();
					}
				});
	}

	/**
	 * Handles three messages. H_recommend_show prompts for a code, H_recommend_request locks the
	 * input and button after a code has been set, and H_NeeddLogin only dismisses a pending
	 * progress dialog.
	 */
	@Override
	public void handleMessage(Message msg, boolean mainThread) {
		super.handleMessage(msg, mainThread);
		if (msg.what == Constance.H_recommend_show) {
			DialogHelper.showToast(this, "暂无推荐人的推荐码，请设置！",
					2);
		} else if (msg.what == Constance.H_recommend_request) {// 一段时间之后，设置按钮不能再点击
			mMyRecommend.setEnabled(false);
			mSure.setEnabled(false);
		}else if(msg.what == Constance.H_NeeddLogin){
			if (mDialog != null) {
				mDialog.dismiss();
			}
		}
	}

	@Override
	public void onSuccess(String url, JSONArray data, int total) {
		if (url.equals("community_user/getPersonData")) {
			initData(data);
		} else if (url.equals("community_user/setRecommendCode")) {
			// The response data is not read here. The read-only view shows the text still in the
			// input field, and two seconds later H_recommend_request disables further edits.
			mDialog.dismiss();
			DialogHelper
					.showToast(this, "推荐人的推荐码设置成功！", 1);
			this.mMyRecommendCodeLayout.setVisibility(View.GONE);
			this.mMyRecommendCodeLayout1.setVisibility(View.VISIBLE);
			mMyRecommend1.setText(mMyRecommend.getText().toString());
			// 延迟两秒，禁用输入框和设置按钮
			HandlerHelper.getInstance().sendMessage(true, 2000, Constance.H_recommend_request);
		} 
	}

	@Override
	public void onFail(String url, String code, String msg) {
		// A person-data failure offers retry or close, while a set-code failure just shows the
		// server message and leaves the input usable for another try.
		if (url.equals("community_user/getPersonData")) {
			getPersonDataFail();
		} else if (url.equals("community_user/setRecommendCode")) {
			mDialog.dismiss();
			DialogHelper.showNote(this, msg);
		}
	}

	/**
	 * Refetches person data every time a new intent arrives, whatever mode the screen is in.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		onRequestData();
	}
}
