/*
 * Collects a building, unit and room number, checks that each is non-empty and that a customer is
 * logged in, then queries arrears for that room under the transId of the company chosen in the
 * spinner. mTransData is an array of objects with "company" and "transId". init fills the spinner
 * from it in array order, and selection changes keep mTransId pointing at the matching entry. A
 * non-empty result opens the "payQianfei" screen with the data, transId and title, and a failure
 * offers a retry that runs doNext again. mDialog holds the one progress dialog, which is dismissed
 * when a new query starts and in both callbacks.
 */
package com.jalbenex.app.pay;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbenex.app.BaseTitleActivity;
import com.jalbenex.app.DialogHelper;
import com.jalbenex.app.NetRequestCenter;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.annotation.BundleType;
import com.torterio.androidcore.annotation.HABundle;
import com.torterio.androidcore.annotation.HAFindView;
import com.torterio.androidcore.annotation.HAInstanceState;
import com.torterio.androidcore.annotation.HALayout;
import com.torterio.androidcore.annotation.HASetListener;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.net.NetRequestListener;
import com.torterio.androidcore.util.CommHelper;
import com.torterio.androidcore.util.IntentHelper;

@HALayout(layout = R.layout.pay_wuye)
public class PayWuYeActivity extends BaseTitleActivity implements NetRequestListener, AdapterView.OnItemSelectedListener
{
	@HAFindView(Id = R.id.wuye_dong)
	private EditText mDong;
	@HAFindView(Id = R.id.wuye_danyuan)
	private EditText mDanYuan;
	@HAFindView(Id = R.id.wuye_fanghao)
	private EditText mFangHao;
	@HABundle(name = "transData", type = BundleType.JSONARRAY)
	@HAInstanceState(name = "transData", type = BundleType.JSONARRAY)
	private JSONArray mTransData = new JSONArray();
	@HASetListener(Id = R.id.pay_danwei, listeners = "setOnItemSelectedListener", listenersClass = AdapterView.OnItemSelectedListener.class)
	private Spinner mCompany;
	@HASetListener(Id = R.id.pay_next, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private TextView mNext;
	@HAInstanceState(name = "transId")
	private String mTransId = "";

	private ProgressDialog mDialog;

	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		switch (v.getId())
		{
		case R.id.pay_next:
			doNext();
			break;
		}
	}

	/**
	 * Checks run in a fixed order: building, unit, room, then login. The first check that fails
	 * shows its message and returns, so no request is sent unless every field has text and
	 * "customerId" is present.
	 */
	private void doNext()
	{
		String dong = mDong.getText().toString().trim();
		if (CommHelper.checkNull(dong))
		{
			DialogHelper.showNote(this, "请输入正确的栋数！");
			return;
		}
		String danyuan = mDanYuan.getText().toString().trim();
		if (CommHelper.checkNull(danyuan))
		{
			DialogHelper.showNote(this, "请输入正确的单元！");
			return;
		}
		String fanghao = mFangHao.getText().toString().trim();
		if (CommHelper.checkNull(fanghao))
		{
			DialogHelper.showNote(this, "请输入正确的房号！");
			return;
		}
		// With no customerId the user may go to login, and the bundle carries backAction
		// "pay_wuye" to the login screen. Either button only dismisses this dialog, and the query
		// is not sent.
		if (!GlobalDataHelper.getInstance().containKey("customerId"))
		{
			DialogHelper.createHintDialog(PayWuYeActivity.this, "提示", "对不起，使用该功能请先登录！", "登录", "取消", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					Bundle bundle = new Bundle();
					bundle.putString("backAction", "pay_wuye");
					IntentHelper.startIntent2Activity(PayWuYeActivity.this, "main_login", bundle);
				}
			}, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			return;
		}
		// doNext can be re-entered from the retry dialog, so any earlier progress dialog is
		// dismissed before the new one replaces the reference.
		if (mDialog != null)
			mDialog.dismiss();
		mDialog = DialogHelper.createNetConectingDialog(this, false, "正在查询中...");
		// room number in the form building-unit-room
		StringBuilder sb = new StringBuilder(dong);
		// For example, building "3", unit "2" and room "501" give "3-2-501".
		sb.append("-").append(danyuan).append("-").append(fanghao);
		NetRequestCenter.community_trans_getUserArrearage(GlobalDataHelper.getInstance().getString("customerId"), sb.toString(), mTransId, null, 1,
				1000, this);
	}

	@Override
	protected void init()
	{
		super.init();
		setRightButton(0, View.INVISIBLE);
		mTitle.setText("物业费");
		// Company names are added in the same order as mTransData, so spinner position n matches
		// array element n. onItemSelected depends on this.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (int i = 0; i < mTransData.length(); i++)
			adapter.add(mTransData.optJSONObject(i).optString("company"));
		// Until the user picks a company, the query uses the first entry's transId.
		mTransId = mTransData.optJSONObject(0).optString("transId");
		mCompany.setAdapter(adapter);
	}

	@Override
	public void onSuccess(String url, JSONArray data, int total)
	{
		// Only the arrears query is handled here. Other URLs are ignored.
		if (url.equals("community_trans/getUserArrearage"))
		{
			if (mDialog != null)
				mDialog.dismiss();
			// A null or empty result shows a note and stays on this screen.
			if (data == null || data.length() == 0)
			{
				DialogHelper.showNote(this, "暂无欠费信息！");
				return;
			}
			Bundle bundle = new Bundle();
			bundle.putString("qianfeiData", data.toString());
			// mTransId is passed on so the next screen knows which company's transaction was
			// queried.
			bundle.putString("transId", mTransId);
			bundle.putString("title", mTitle.getText().toString());
			IntentHelper.startIntent2Activity(this, "payQianfei", bundle);
		}
	}

	@Override
	public void onFail(String url, String code, String msg)
	{
		if (url.equals("community_trans/getUserArrearage"))
		{
			if (mDialog != null)
				mDialog.dismiss();
			// Retry calls doNext again, which rereads and revalidates the fields and the login
			// state before sending.
			DialogHelper.createHintDialog(this, "提示", "查询失败，是否重试?", "重试", "取消", new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					doNext();
				}
			}, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// The position maps directly into mTransData because of the order used when the adapter
		// was filled.
		mTransId = mTransData.optJSONObject(position).optString("transId");
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		mTransId = mTransData.optJSONObject(0).optString("transId");
	}
}
