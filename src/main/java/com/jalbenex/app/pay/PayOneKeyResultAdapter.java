/*
 * Read-only list adapter that shows each bill row's name, formatted amount and community name. A
 * new row is inflated once, and its ViewHolder is kept in the view tag for reuse. Both one-key
 * result screens use it.
 */
package com.jalbenex.app.pay;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.comm.BaseAdapterHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.util.CommHelper;

public class PayOneKeyResultAdapter extends BaseAdapterHelper {

	public PayOneKeyResultAdapter(Activity ctx, JSONArray data) {
		super(ctx, data);
	}

	public View getView(int i, View v, ViewGroup vg) {

		if (v == null) {
			v = LayoutInflater.from(mContext).inflate(
					R.layout.listview_onekeypay2, null);

			ViewHolder vh = new ViewHolder();

			vh.name = (TextView) v.findViewById(R.id.item_name);

			vh.money = (TextView) v.findViewById(R.id.item_money);

			vh.biotopename = (TextView) v.findViewById(R.id.item_biotopename);

			v.setTag(vh);
		}

		ViewHolder vh = (ViewHolder) v.getTag();

		JSONObject data = mData.optJSONObject(i);

		vh.name.setText(data.optString("name"));
		// Same currency format as PayOneKeyAdapter: the amount is read as a string and wrapped in
		// the currency sign and unit.
		vh.money.setText("￥"+CommHelper.formatMeoney2Y(data.optString("amount"))
				+ "元");

		String communityName = data.optString("communityName");
		// Rows without a community name fall back to the globally cached "biotopeName".
		if (CommHelper.checkNull(communityName)) {
			communityName = GlobalDataHelper.getInstance().getString(
					"biotopeName");
		}

		vh.biotopename.setText(communityName);

		return v;
	}

	private class ViewHolder {
		public TextView name;

		public TextView money;

		public TextView biotopename;
	}

}
