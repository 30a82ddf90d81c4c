/*
 * Builds the payment screen: init sets the header and calls initPayData. initPayData reads the
 * cached "trans" array from GlobalDataHelper and fills the grid with PayTransAdapter items built
 * by getTransDataFromArray. Clicks are routed by view id to a web payment page, a query screen,
 * the user handler or a one-key arrears lookup. Grid clicks either expand the "more" item into the
 * full list or pass the item to AppHelper. The arrears lookup reports back through onSuccess and
 * onFail, which share mDialog with dealOneKeyPay and handleMessage.
 */
package com.jalbenex.app.framgent;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalbenex.app.AppHelper;
import com.jalbenex.app.Constance;
import com.jalbenex.app.DialogHelper;
import com.jalbenex.app.NetRequestCenter;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.BaseFragment;
import com.torterio.androidcore.HandlerHelper;
import com.torterio.androidcore.annotation.HFFindView;
import com.torterio.androidcore.annotation.HFLayout;
import com.torterio.androidcore.annotation.HFSetListener;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.net.NetRequestListener;
import com.torterio.androidcore.util.CommHelper;
import com.torterio.androidcore.util.IntentHelper;

@HFLayout(layout = R.layout.fragment_pay)
public class PayFramgent extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, NetRequestListener {

	@HFFindView(Id = R.id.pay_flipper)
	private ViewFlipper mFlipper;
	@HFSetListener(Id = R.id.pay_public, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private View mPayPublic;
	@HFSetListener(Id = R.id.pay_property, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private View mPayProperty;
	@HFSetListener(Id = R.id.pay_grid, listeners = "setOnItemClickListener", listenersClass = AdapterView.OnItemClickListener.class)
	private GridView mGrid;

	@HFFindView(Id = R.id.title)
	private TextView mTitle;
	@HFSetListener(Id = R.id.left, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private ImageView mBack;
	@HFSetListener(Id = R.id.right, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private ImageView mUser;
	@HFSetListener(Id=R.id.pay_onekey, listeners="setOnClickListener", listenersClass=View.OnClickListener.class)
	private View oneKeyPay;

	/**
	 * Progress dialog of the arrears lookup. A new lookup dismisses the previous one, and a
	 * response, a failure or an H_NeeddLogin message dismisses it.
	 */
	private Dialog mDialog;

	@Override
	public void init() {
		// The left header button opens the payment query screen in onClick, so it shows the search
		// history icon.
		mBack.setImageResource(R.drawable.search_history);
		mTitle.setText("便民缴费");
		mFlipper.setDisplayedChild(1);
		initPayData();
	}

	/**
	 * Chooses which payment types the grid shows, reading only the first element of "trans". With
	 * no cached data or no community types, the flipper and left button are hidden and the grid
	 * keeps its old adapter. Any exception, such as a null first element, is printed and
	 * swallowed.
	 */
	public void initPayData() {
		// Returns early while the annotated views are not yet bound.
		if (mFlipper == null || mGrid == null)
			return;
		mFlipper.setVisibility(View.VISIBLE);
		try {
			JSONArray trans = GlobalDataHelper.getInstance()
					.getJSONArray("trans");
			if (trans == null || trans.length() == 0) {
				mFlipper.setVisibility(View.INVISIBLE);
				mBack.setVisibility(View.INVISIBLE);
				return;
			}
			JSONArray current = trans.optJSONObject(0).optJSONArray(
					"communityTrans");
			if (current != null && current.length() != 0) {
				mFlipper.setDisplayedChild(1);
				mBack.setVisibility(View.VISIBLE);
			} else {
				mFlipper.setVisibility(View.INVISIBLE);
				mBack.setVisibility(View.INVISIBLE);
				return;
			}
			JSONArray usedTrans = trans.optJSONObject(0).optJSONArray(
					"userUsedTrans");
			JSONArray data = getTransDataFromArray(current, false);
			if (usedTrans == null || usedTrans.length() == 0) {
				// With no used types, one-key pay is hidden and the grid shows every community
				// type.
				this.oneKeyPay.setVisibility(View.GONE);
			} else {
				this.oneKeyPay.setVisibility(View.VISIBLE);
				// Example: community types 1,2,3 give 3 items. Used types 1,2,3 give 4 items with
				// "more", which equals 3+1, so the full list stays. Used types 1,2 give 3 items,
				// so the grid shows those two plus "more", and onItemClick can expand it.
				JSONArray usedData = getTransDataFromArray(usedTrans, true);
				// keep the full list when the used list only adds the "more" entry to it
				if(usedData.length() != data.length()+1)
					data = usedData;
			}
			
			mGrid.setAdapter(new PayTransAdapter(mActivity, data));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns raw entries into grid items. An entry whose transType string was already added is
	 * skipped, so the first occurrence wins. Each kept entry gets a display name from AppHelper,
	 * and types "1" to "7" also get an ARGB text colour and an icon resource; other types get only
	 * a name. With need_more, a trailing "more" item in semi-transparent grey is appended. A null
	 * or empty input returns an empty array without it.
	 */
	private JSONArray getTransDataFromArray(JSONArray data, boolean need_more) {
		JSONArray ret = new JSONArray();
		if (data == null || data.length() == 0)
			return ret;
		for (int i = 0; i < data.length(); i++) {
			JSONObject obj = data.optJSONObject(i);
			String transType = obj.optString("transType");
			if (findTransDataByTransType(ret, transType) != null)
				continue;
			obj.put("name",
					AppHelper.getTransNameByTransType(obj
							.optInt("transType")));
			if ("1".equals(transType)) {
				obj.put("color", 0xff66c0f2);
				obj.put("icon", R.drawable.trans_1);
			} else if ("2".equals(transType)) {
				obj.put("color", 0xfffd9318);
				obj.put("icon", R.drawable.trans_2);
			} else if ("3".equals(transType)) {
				obj.put("color", 0xfff86f6f);
				obj.put("icon", R.drawable.trans_3);
			} else if ("4".equals(transType)) {
				obj.put("color", 0xffc96aaf);
				obj.put("icon", R.drawable.trans_4);
			} else if ("5".equals(transType)) {
				obj.put("color", 0xfffd9318);
				obj.put("icon", R.drawable.trans_5);
			} else if ("6".equals(transType)) {
				obj.put("color", 0xffc96aaf);
				obj.put("icon", R.drawable.trans_6);
			} else if ("7".equals(transType)) {
				obj.put("color", 0xff66c0f2);
				obj.put("icon", R.drawable.trans_7);
			}
			ret.put(obj);
		}
		if (need_more) {
			JSONObject obj = new JSONObject();
			obj.put("transType", "more");
			obj.put("name", "更多服务");
			obj.put("color", 0x99666666);
			obj.put("icon", R.drawable.trans_more);
			ret.put(obj);
		}
		return ret;
	}

	/**
	 * Linear scan by transType string that returns null when the type is absent;
	 * getTransDataFromArray relies on this to drop duplicates.
	 */
	private JSONObject findTransDataByTransType(JSONArray data,
			String transType) {
		for (int i = 0; i < data.length(); i++) {
			JSONObject obj = data.optJSONObject(i);
			if (obj.optString("transType").equals(transType))
				return obj;
		}
		return null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pay_public:
			Bundle bundle = new Bundle();
			// The web payment URL is built from the cached phone and the device IMEI and opened in
			// the "quanminfu" activity.
			bundle.putString(
					"url",
					AppHelper.getQuanMinFuUrl(GlobalDataHelper.getInstance()
							.getString("phone"), CommHelper.getIMEI(mActivity)));
			IntentHelper.startIntent2Activity(mActivity, "quanminfu", bundle);
			break;
		case R.id.pay_property:
			DialogHelper.showToast(mActivity, "敬请期待！", 3);
			HandlerHelper.getInstance().sendMessage(true, 0, Constance.H_main_show_midle);
			break;
		case R.id.pay_onekey:
			dealOneKeyPay();
			break;
		case R.id.right:
			HandlerHelper.getInstance().sendMessage(true, 0, Constance.H_main_deal_user);
			break;
		case R.id.left:
			// Builds the query screen's type list: a placeholder first entry with empty transId
			// and transType, then the de-duplicated community types. Nothing opens when no
			// community types are cached.
			JSONArray trans = GlobalDataHelper.getInstance()
					.getJSONArray("trans");
			if (trans == null || trans.length() == 0)
				return;
			JSONArray current = trans.optJSONObject(0).optJSONArray(
					"communityTrans");
			if (current == null || current.length() == 0)
				return;
			JSONArray data = getTransDataFromArray(current, false);
			JSONArray queryData = new JSONArray();
			queryData.put(new JSONObject().put("transId", "").put("name", "请选择")
					.put("transType", ""));
			for (int i = 0; i < data.length(); i++)
				queryData.put(data.optJSONObject(i));
			Bundle b = new Bundle();
			b.putString("transData", queryData.toString());
			IntentHelper.startIntent2Activity(mActivity, "pay_query", b);
			break;
		default:
			break;
		}
	}

	/**
	 * Login is judged by a cached customerId; without it, the user is offered the login screen
	 * with backAction "main_main". When logged in, any previous progress dialog is closed before a
	 * new one is shown. The arrears request is then sent with this fragment as listener, so its
	 * result arrives in onSuccess or onFail.
	 */
	private void dealOneKeyPay() {
		if (!GlobalDataHelper.getInstance().containKey("customerId")) {
			DialogHelper.createHintDialog(mActivity, "提示", "对不起，使用该功能请先登录！",
					"登录", "取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							Bundle bundle = new Bundle();
							bundle.putString("backAction", "main_main");
							IntentHelper
									.startIntent2Activity(mActivity,
											"main_login", bundle);
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});
		} else {
			if (mDialog != null)
				mDialog.dismiss();
			mDialog = DialogHelper.createNetConectingDialog(mActivity, false,
					"正在查询中...");
			NetRequestCenter.community_trans_getUserArrearage(GlobalDataHelper.getInstance().getString("customerId"), null, null, null, 1, 1000, this);
		}
	}

	@Override
	public View getView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.fragment_pay, null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The "more" item replaces the shortened used-types list with every community type; any
		// other item goes to AppHelper.onTransItemClick.
		if ("more".equals(((JSONObject) parent.getAdapter()
				.getItem(position)).optString("transType"))) {
			try {
				JSONArray current = GlobalDataHelper
						.getInstance().getJSONArray("trans").optJSONObject(0)
						.optJSONArray("communityTrans");
				JSONArray data = getTransDataFromArray(current, false);
				mGrid.setAdapter(new PayTransAdapter(mActivity, data));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			AppHelper.onTransItemClick(mActivity, (JSONObject) parent.getAdapter()
					.getItem(position));
		}
	}

	@Override
	public void handleMessage(Message msg, boolean mainThread) {
		// A login-required message ends the lookup, so the progress dialog is closed.
		if(msg.what == Constance.H_NeeddLogin){
			if(mDialog != null)
				mDialog.dismiss();
		}
	}

	@Override
	public void onSuccess(String url, JSONArray json, int currentIndex) {
		// Only the arrears request is handled. An empty result shows a note; otherwise the raw
		// JSON is passed as "qianfeiData" to the one-key payment list screen.
		if(url.equals("community_trans/getUserArrearage")){
			if(mDialog != null)
				mDialog.dismiss();
			if(json == null || json.length() == 0){
				DialogHelper.showNote(mActivity, "暂无欠费信息！");
			}else{
				Bundle bundle = new Bundle();
				bundle.putString("qianfeiData", json.toString());
				IntentHelper.startIntent2Activity(mActivity, "pay_onekeypaylist", bundle);
			}
		}
	}

	@Override
	public void onFail(String url, String returnCode, String errMsg) {
		if(url.equals("community_trans/getUserArrearage")){
			if(mDialog != null)
				mDialog.dismiss();
			// Retry calls dealOneKeyPay again, which rechecks login and opens a fresh progress
			// dialog.
			DialogHelper.createHintDialog(mActivity, "提示", "查询失败，是否重试?", "重试", "取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					dealOneKeyPay();
				}
			}, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
	}
}
