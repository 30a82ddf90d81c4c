/*
 * Edits the user's nickname. The field is prefilled from the cached "nickName" in
 * GlobalDataHelper, and the trimmed name is sent through updatePersonData. On success the new name
 * is written back to the cache and the screen closes; on failure the server message is shown and
 * the screen stays open. Back and the left title button cancel a pending request.
 */
package com.jalbenex.app.start;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.jalbenex.app.BaseTitleActivity;
import com.jalbenex.app.Constance;
import com.jalbenex.app.DialogHelper;
import com.jalbenex.app.NetRequestCenter;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.annotation.HAFindView;
import com.torterio.androidcore.annotation.HALayout;
import com.torterio.androidcore.annotation.HASetListener;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.net.NetHelper;
import com.torterio.androidcore.net.NetRequestListener;
import com.torterio.androidcore.util.CommHelper;

@HALayout(layout = R.layout.activity_set_nicename)
public class SetNiceNameActivity extends BaseTitleActivity implements
		NetRequestListener {

	@HAFindView(Id = R.id.set_nicename_name)
	private EditText mNewNiceName;
	@HASetListener(Id = R.id.set_nicename_sure, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private View mSure;
	/**
	 * Progress dialog created by onRequest; dismissed on success, on failure, or on H_NeeddLogin.
	 */
	private Dialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTitle.setText("设置昵称");
		this.setRightButton(0, View.INVISIBLE);
		String v_nickName = GlobalDataHelper.getInstance().getString("nickName");
		mNewNiceName.setText(v_nickName);
	}

	@Override
	public void onBackPressed() {
		NetHelper.getInstance().requestCancel(
				"community_user/updatePersonData");
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		int v_id = v.getId();
		switch (v_id) {
		case R.id.left:
			NetHelper.getInstance().requestCancel(
					"community_user/updatePersonData");
			finish();
			break;
		case R.id.set_nicename_sure:
			// Input is trimmed before the check and the send, so " ab " is sent as "ab".
			String v_nickName = mNewNiceName.getText().toString().trim();
			if (CommHelper.checkNull(v_nickName)) {
				DialogHelper.showToast(this, "请输入昵称！",
						2);
				return;
			}
			// 清楚焦点 隐藏键盘
			CommHelper.hideKeyBord(this, mNewNiceName);
			onRequest(v_nickName);
			break;
		}

	}

	private void onRequest(String nickName) {
		// Cancels any earlier update still pending, so repeated taps leave only the latest
		// request.
		NetHelper.getInstance().requestCancel(
				"community_user/updatePersonData");
		NetRequestCenter.community_user_updatePersonData(
				GlobalDataHelper.getInstance().get("customerId"), nickName,
				this);
		mDialog = DialogHelper.createNetConectingDialog(this, false, "正在设置昵称");
	}

	@Override
	public void onSuccess(String url, JSONArray data, int total) {
		if (url.equals("community_user/updatePersonData")) {
			mDialog.dismiss();
			DialogHelper.showToast(this, "昵称修改成功！", 1);
			// 缓存到本地
			GlobalDataHelper.getInstance().put("nickName",
					mNewNiceName.getText().toString().trim());
			finish();
		}
	}

	@Override
	public void onFail(String url, String code, String msg) {
		if (url.equals("community_user/updatePersonData")) {
			mDialog.dismiss();
			DialogHelper.showNote(this, msg);
		}
	}

	@Override
	public void handleMessage(Message msg, boolean mainThread) {
		super.handleMessage(msg, mainThread);
		// On a login-required message only the progress dialog is closed; the screen itself stays
		// open.
		if (msg.what == Constance.H_NeeddLogin) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
		}
	}

}
