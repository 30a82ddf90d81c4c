/*
 * Binds each card object in the JSON array to a list row showing its alias name and its card
 * number as formatted by AppHelper, reusing recycled rows through a holder stored in the view's
 * tag.
 */
package com.jalbenex.app.coupon;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenex.app.AppHelper;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.comm.BaseAdapterHelper;
import com.torterio.androidcore.json.JSONArray;

public class ChooseBankCardAdapter extends BaseAdapterHelper {

	public ChooseBankCardAdapter(Activity activity, JSONArray data) {
		super(activity, data);
	}

	private class ViewHolder0 {
		private ImageView mFlag;
		private TextView mName;
		private TextView mBankNum;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// View lookups happen only when a row is first inflated; recycled rows reuse the holder
		// kept in their tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_mycard_0, null);
			ViewHolder0 holder = new ViewHolder0();
			holder.mFlag = (ImageView) convertView.findViewById(R.id.mycard_0_flag);
			holder.mName = (TextView) convertView.findViewById(R.id.mycard_0_name);
			holder.mBankNum = (TextView) convertView.findViewById(R.id.mycard_0_bankcardnum);
			// The flag image is hidden once, at inflation, so recycled rows keep it hidden.
			holder.mFlag.setVisibility(View.GONE);
			convertView.setTag(holder);
		}
		ViewHolder0 holder = (ViewHolder0) convertView.getTag();
		// Every call rebinds the text from the array element at this position, so a recycled row
		// never keeps another card's values.
		holder.mName.setText(mData.optJSONObject(position).optString("aliasName"));
		holder.mBankNum.setText(AppHelper.formatBankCardNum(mData.optJSONObject(position).optString("bankCardNo")));
		return convertView;
	}

}
