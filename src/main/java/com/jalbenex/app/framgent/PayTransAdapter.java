/*
 * Grid adapter that shows each JSON item built by PayFramgent.getTransDataFromArray as an icon and
 * a name drawn in the item's colour.
 */
package com.jalbenex.app.framgent;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.comm.BaseAdapterHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;

public class PayTransAdapter extends BaseAdapterHelper {

	public PayTransAdapter(Activity context, JSONArray data) {
		super(context, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a fresh row is inflated and given a ViewHolder. A recycled row reuses the holder
		// stored in its tag, so every row is rebound from mData below.
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_paytrans, null);
			ViewHolder vh = new ViewHolder();
			vh.mIcon = (ImageView) convertView.findViewById(R.id.paytrans_icon);
			vh.mText = (TextView) convertView.findViewById(R.id.paytrans_txt);
			convertView.setTag(vh);
		}
		ViewHolder vh = (ViewHolder) convertView.getTag();
		JSONObject data = mData.optJSONObject(position);
		vh.mIcon.setImageResource(data.optInt("icon"));
		vh.mText.setText(data.optString("name"));
		// The stored ARGB int is applied directly as the text colour.
		vh.mText.setTextColor(data.optInt("color"));
		return convertView;
	}

	private class ViewHolder{
		public ImageView mIcon;
		public TextView mText;
	}
}
