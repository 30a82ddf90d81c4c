/*
 * List adapter that shows one selectable bill per row and keeps each row's selection in that row's
 * "s" field inside mData. getView binds a recycled row through a ViewHolder and sets the checkbox
 * from "s". Toggling the checkbox writes "s" back as 1 or 0 and asks the owning PayOneKeyActivity
 * to recompute its total. Tapping anywhere on the row flips "s" and redraws the list.
 */
package com.jalbenex.app.pay;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.comm.BaseAdapterHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.util.CommHelper;

public class PayOneKeyAdapter extends BaseAdapterHelper implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	/**
	 * Held as the concrete activity type so onCheckedChanged can call onRefreshTotal on it.
	 */
	private PayOneKeyActivity onkeyPay;

	public PayOneKeyAdapter(PayOneKeyActivity ctx, JSONArray data) {
		super(ctx, data);
		onkeyPay = ctx;
	}

	public View getView(int i, View v, ViewGroup vg) {

		// Views are inflated and looked up only for a new row; recycled rows reuse the holder
		// stored in the tag.
		if (v == null) {
			v = LayoutInflater.from(mContext).inflate(
					R.layout.listview_onekeypay, null);

			ViewHolder vh = new ViewHolder();

			vh.checkbox = (CheckBox) v.findViewById(R.id.item_check);

			vh.name = (TextView) v.findViewById(R.id.item_name);

			vh.money = (TextView) v.findViewById(R.id.item_money);
			
			vh.flag = (TextView) v.findViewById(R.id.item_flag);

			vh.biotopename = (TextView) v.findViewById(R.id.item_biotopename);

			v.setTag(vh);
		}

		ViewHolder vh = (ViewHolder) v.getTag();

		JSONObject data = mData.optJSONObject(i);
		
		// Row position is stored as the view id on both the row and the checkbox; the click and
		// check handlers read it back as the index into mData. It is set before the checkbox
		// state, so a recycled view reports the change for this row, not its old one.
		v.setId(i);
		vh.checkbox.setId(i);
		// On a recycled row this adapter is already the checkbox listener from an earlier bind, so
		// a state change here fires onCheckedChanged, which rewrites the same value and refreshes
		// the total.
		if (data.optInt("s")==1) {
			vh.checkbox.setChecked(true);
		}else{
			vh.checkbox.setChecked(false);
		}

		vh.checkbox.setOnCheckedChangeListener(this);
		v.setOnClickListener(this);
		
		vh.name.setText(data.optString("name"));
		vh.money.setText("￥"+CommHelper.formatMeoney2Y(data.optString("amount"))
				+ "元");
		
		
		// A flag is shown in orange only when isSign is the string "1"; INVISIBLE rather than GONE
		// keeps the row's layout unchanged.
		if("1".equals(data.optString("isSign"))){
			vh.flag.setVisibility(View.VISIBLE);
			vh.flag.setTextColor(mContext.getResources().getColor(R.color.orange));
		}else{
			vh.flag.setVisibility(View.INVISIBLE);
		}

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
		public CheckBox checkbox;

		public TextView name;

		public TextView money;
		
		public TextView flag;

		public TextView biotopename;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The position comes from the id set in getView; the value is stored as the integer 1 or 0
		// before the total is refreshed with false.
		mData.optJSONObject(buttonView.getId()).put("s",isChecked?1:0);
		onkeyPay.onRefreshTotal(false);
	}

	@Override
	public void onClick(View v) {
		int position = v.getId();
		// Row taps flip the stored flag and redraw the list, so the checkbox is re-bound from the
		// new value.
		if (mData.optJSONObject(position).optInt("s",0)==1) {
			mData.optJSONObject(position).put("s", "0");
		}else{
			mData.optJSONObject(position).put("s", "1");
		}
		this.notifyDataSetChanged();
	}

}
