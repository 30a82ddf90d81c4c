/*
 * Shows the customer's bank cards in an expandable list, keeping the content view hidden behind a
 * progress view until the network reply arrives. The right title button switches the adapter
 * between TYPE_NORMAL and TYPE_DELETE, and back and the left button leave delete mode before
 * finishing. Replies come back through onSuccess and onFail, keyed by method string, which send
 * list loads to dealRequest or requestFail and deletions to deleteOk or an error note. A deletion
 * runs in order: a group click in delete mode stores mSelectGroupId, showDelete asks for
 * confirmation, doDeleteBankCard opens a blocking dialog and sends the request, and deleteOk
 * removes that group from the adapter.
 */
package com.jalbenex.app.card;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;

import com.jalbenex.app.BaseProgressActivity;
import com.jalbenex.app.Constance;
import com.jalbenex.app.DialogHelper;
import com.jalbenex.app.NetRequestCenter;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.net.NetHelper;
import com.torterio.androidcore.net.NetRequestListener;
import com.torterio.androidcore.util.IntentHelper;

public class MyCardActivity extends BaseProgressActivity implements NetRequestListener, ExpandableListView.OnGroupClickListener{
	
	private ExpandableListView mList;
	private MyCardAdapter mAdapter;
	private View mView;
	
	@Override
	protected void init() {
		super.init();
		setTitle("我的银行卡");
		setRightButton(R.drawable.setting_credit_card, View.VISIBLE);
		mView = LayoutInflater.from(this).inflate(R.layout.mycard, null);
		mViewFlipper.addView(mView);
		// The content view goes in before the progress view, and the methods here switch between
		// the two by visibility, not by flipping.
		mViewFlipper.addView(mProgress);
		mList = (ExpandableListView) mView.findViewById(R.id.mycard_list);
		// The default arrow is removed because the adapter's group view draws its own flag image
		// for expand and delete states.
		mList.setGroupIndicator(null);
		mView.findViewById(R.id.mycard_add).setOnClickListener(this);
		mView.setVisibility(View.INVISIBLE);
		requestData();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent delivered to this running instance reloads the whole list.
		requestData();
	}
	private void requestData(){
		mView.setVisibility(View.INVISIBLE);
		mProgress.setVisibility(View.VISIBLE);
		// Any pending list request under the same method string is cancelled before a new one is
		// sent, so an older reply cannot follow a newer one.
		NetHelper.getInstance().requestCancel("community_app/getCustomerBankCardList");
		NetRequestCenter.community_app_getCustomerBankCardList(GlobalDataHelper.getInstance().getString("customerId"), 1, 1500, this);
	}
	private void dealRequest(JSONArray data){
		mProgress.setVisibility(View.GONE);
		mView.setVisibility(View.VISIBLE);
		// With no cards the list is hidden but mView stays visible, so the add button still works;
		// mAdapter is not replaced and may stay null.
		if (data.length() == 0) {
			mList.setVisibility(View.GONE);
		}else{
			mList.setVisibility(View.VISIBLE);
			mList.setOnGroupClickListener(this);
			// A new adapter is built on every load, so the mode falls back to TYPE_NORMAL after
			// each refresh.
			mList.setAdapter(mAdapter = new MyCardAdapter(this, data));
		}
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.right && mAdapter != null) {
			// All groups are collapsed before entering delete mode, so coupon rows are hidden
			// while group clicks mean delete.
			if (mAdapter.getTyep() != MyCardAdapter.TYPE_DELETE) {
				int len = mAdapter.getGroupCount();
				for (int i = 0; i < len; i++) {
					mList.collapseGroup(i);
				}
				mAdapter.setType(MyCardAdapter.TYPE_DELETE);
			}else{
				mAdapter.setType(MyCardAdapter.TYPE_NORMAL);
			}
		}else if(v.getId() == R.id.mycard_add){
			Bundle bundle = new Bundle();
			bundle.putString("backAction", "main_bank_card");
			bundle.putString("limitBank", "");
			IntentHelper.startIntent2Activity(this, "my_add_card", bundle);
		}else if(v.getId() == R.id.left){
			// Left button leaves delete mode first and finishes only when already in normal mode,
			// the same rule as onBackPressed.
			if (mAdapter != null && mAdapter.getTyep() != MyCardAdapter.TYPE_NORMAL) {
				mAdapter.setType(MyCardAdapter.TYPE_NORMAL);
			}else{
				finish();
			}
		}
	}
	@Override
	public void onBackPressed() {
		if (mAdapter != null && mAdapter.getTyep() != MyCardAdapter.TYPE_NORMAL) {
			mAdapter.setType(MyCardAdapter.TYPE_NORMAL);
		}else{
			finish();
		}
	}

	@Override
	public void onSuccess(String method, JSONArray data, int total) {
		// Replies are told apart only by method string, the same string that requestData cancels.
		if (method.equals("community_app/getCustomerBankCardList")) {
			dealRequest(data);
		}else if (method.equals("community_app/delCustomerBankCard")) {
			deleteOk();
		}
	}
	@Override
	public void onFail(String method, String errno, String errmsg) {
		if (method.equals("community_app/getCustomerBankCardList")) {
			requestFail();
		}else if (method.equals("community_app/delCustomerBankCard")) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			DialogHelper.showNote(this, errmsg);
		}
	}
	
	private void requestFail(){
		// The progress view is hidden while the hint shows; a retry through requestData shows it
		// again.
		mProgress.setVisibility(View.GONE);
		DialogHelper.createHintDialog(this, "提示", "查询银行卡数据失败，请稍后重试！", "重试", "取消",
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						requestData();
					}
				},
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}

	/**
	 * Group position awaiting deletion, or -1 when none is pending; deleteOk reads it once the
	 * server confirms.
	 */
	private int mSelectGroupId = -1;
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Returning false in normal mode lets ExpandableListView expand or collapse the group as
		// usual.
		if (mAdapter.getTyep() == MyCardAdapter.TYPE_NORMAL) {
			mAdapter.getGroup(groupPosition).optInt("couponTotalNum", 0);
		}else if(mAdapter.getTyep() == MyCardAdapter.TYPE_DELETE){
			mSelectGroupId = groupPosition;
			showDelete(mAdapter.getGroup(groupPosition));
			// Returning true consumes the click, so a group does not expand while in delete mode.
			return true;
		}
		return false;
	}
	
	private void showDelete(final JSONObject obj) {
		String msg = "您确定要删除此银行卡?";
		// A card whose couponTotalNum is above zero gets the longer warning text instead of the
		// plain confirmation.
		if (obj.optInt("couponTotalNum", 0) > 0) {
			msg = "该银行卡下存在优惠券，删除银行卡会删除该银行卡下所有优惠券，确定删除？";
		}
		DialogHelper.createHintDialog(this, "提示", msg, "确定", "取消", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialoginterface, int i) {
						dialoginterface.dismiss();
						doDeleteBankCard(obj.optString("bcBindId"));
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialoginterface, int i) {
						dialoginterface.dismiss();
						// Cancelling clears the pending position so a later deleteOk cannot remove
						// this group.
						mSelectGroupId = -1;
					}
				});
	}
	
	/**
	 * Shared by the delete request, its failure path and the login-needed handler, each of which
	 * dismisses it.
	 */
	private ProgressDialog mDialog;
	private void doDeleteBankCard(String boundId){
		// Any earlier dialog is dismissed first so at most one connecting dialog stays open.
		if (mDialog != null) {
			mDialog.dismiss();
		}
		mDialog = DialogHelper.createNetConectingDialog(this, false, "正在删除银行卡");
		NetRequestCenter.community_app_delCustomerBankCard(GlobalDataHelper.getInstance().getString("customerId"), boundId, this);
	}
	
	private void deleteOk(){
		if (mDialog != null) {
			mDialog.dismiss();
		}
		DialogHelper.showNote(this, "删除银行卡成功！");
		// The stored position is removed without reloading; positions after it shift down inside
		// the adapter.
		if (mSelectGroupId>=0) {
			mAdapter.delete(mSelectGroupId);
		}
	}
	@Override
	public void handleMessage(Message msg, boolean mainThread) {
		super.handleMessage(msg, mainThread);
		// On a login-needed message both the blocking dialog and the progress view are cleared so
		// the screen is not left waiting.
		if (msg.what == Constance.H_NeeddLogin) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			if (mProgress != null) {
				mProgress.setVisibility(View.GONE);
			}
		}
	}
}
