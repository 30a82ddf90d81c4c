/*
 * Binds the community service JSON array to list rows showing each entry's name and phone number.
 * A row whose entry has a non-empty "description" shows a "more" icon. Tapping that icon opens the
 * detail screen with the entry serialized under "noticeData". Rows are recycled through a
 * ViewHolder kept in each row's tag.
 */
package com.jalbenex.app.community.service;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.BaseActivity;
import com.torterio.androidcore.comm.BaseAdapterHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.util.IntentHelper;

public class CommunityServiceAdapter extends BaseAdapterHelper implements
		View.OnClickListener {

	/**
	 * Sets mContext and mData again after the super constructor, so getView and onClick read the
	 * array and activity passed here.
	 */
	public CommunityServiceAdapter(BaseActivity context, JSONArray objects) {
		super(context, objects);
		mContext = context;
		mData = objects;
	}

	/**
	 * Holds the row's child views, found once per inflated row and stored as its tag.
	 */
	private class ViewHolder {
		public TextView mCommunityName;
		public TextView mCommunityPhone;
		public ImageView mIcon;
		public ImageView mMore;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder v_holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.listview_community_service_item, null);

			v_holder = new ViewHolder();

			v_holder.mIcon = (ImageView) convertView
					.findViewById(R.id.listview_community_service_icon);
			v_holder.mCommunityName = (TextView) convertView
					.findViewById(R.id.listview_community_service_name);
			v_holder.mCommunityPhone = (TextView) convertView
					.findViewById(R.id.listview_community_service_tel);
			v_holder.mMore = (ImageView) convertView
					.findViewById(R.id.listview_community_service_more);

			convertView.setTag(v_holder);
		} else {
			v_holder = (ViewHolder) convertView.getTag();
		}
		// Each call rebinds from mData at this position, so a recycled row never keeps text from
		// its previous entry.
		v_holder.mCommunityName.setText(mData.optJSONObject(position).optString(
				"name"));
		v_holder.mCommunityPhone.setText(mData.optJSONObject(position)
				.optString("phone"));

		// The icon's tag is set on every bind where it is shown, so after recycling it always
		// points at the current row's entry.
		if (mData.optJSONObject(position).optString("description").equals("")) {
			v_holder.mMore.setVisibility(View.GONE);
		} else {
			v_holder.mMore.setVisibility(View.VISIBLE);

			v_holder.mMore.setTag(mData.optJSONObject(position));
			v_holder.mMore.setOnClickListener(this);
		}

		return convertView;
	}

	@Override
	public void onClick(View v) {
		// A null tag means the icon was never bound to an entry, and the tap is ignored.
		JSONObject v_item = (JSONObject) v.getTag();
		if (v_item != null) {
			Bundle v_bundle = new Bundle();
			// The entry is passed as a string; CommunityDetailActivity reads it back as a JSON
			// object from the same key.
			v_bundle.putString("noticeData", v_item.toString());
			IntentHelper.startIntent2Activity(mContext, "community_detail",
					v_bundle);
		}
	}
}
