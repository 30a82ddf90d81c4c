package com.torterio.androidcore.comm;

import android.content.Context;
import android.widget.BaseAdapter;

import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;

/**
 * List adapter over a JSONArray of row objects; subclasses supply getView.
 */
public abstract class BaseAdapterHelper extends BaseAdapter {

	protected Context mContext;
	protected JSONArray mData;

	public BaseAdapterHelper(Context context, JSONArray data) {
		mContext = context;
		mData = data;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.length();
	}

	@Override
	public JSONObject getItem(int position) {
		return mData.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
