/*
 * Binds each JSON object in the data array to one row, reading the name, time, money, memo and
 * company keys, and adds a 元 suffix to the money. Rows reuse convertView and keep their text views
 * in a ViewHolder tag, so findViewById runs only when a row is first inflated.
 */
package com.jalbenex.app.pay;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.comm.BaseAdapterHelper;
import com.torterio.androidcore.json.JSONArray;

public class PayQianfeiAdapter extends BaseAdapterHelper {

	public PayQianfeiAdapter(Activity context, JSONArray data) {
		super(context, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// A view the list hands back already carries the holder set below, so only fresh views
		// need the lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_qianfei, null);
			vh = new ViewHolder();

			vh.Name = ((TextView) convertView.findViewById(R.id.item_name));
			vh.Time = ((TextView) convertView.findViewById(R.id.item_time));
			vh.Money = ((TextView) convertView.findViewById(R.id.item_money));
			vh.biotopename = ((TextView) convertView.findViewById(R.id.item_biotopename));
			vh.Memo = ((TextView) convertView.findViewById(R.id.item_memo));
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		vh.Name.setText(mData.optJSONObject(position).optString("name"));
		vh.Time.setText(mData.optJSONObject(position).optString("time"));
		// For example, a money value of "12.50" is shown as "12.50元".
		vh.Money.setText(mData.optJSONObject(position).optString("money")+"元");
		vh.Memo.setText( mData.optJSONObject(position).optString("memo"));
		vh.biotopename.setText(mData.optJSONObject(position).optString("company"));
		return convertView;
	}
	
	private class ViewHolder {
		public TextView Name;
		public TextView Time;
		public TextView Money;
		public TextView Memo;
		public TextView biotopename;
	}
}
