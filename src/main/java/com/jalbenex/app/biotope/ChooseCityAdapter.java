/*
 * Expandable adapter over a JSON array of group objects: each group's title is shown as a header
 * row, and the strings in its data array are its city rows. Both kinds of row are built by getRow,
 * which inflates the given layout only when no recycled view is offered and then sets the name
 * text.
 */
package com.jalbenex.app.biotope;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.json.JSONArray;

/**
 * 城市列表，分组数据为 [{title, data:[cityName...]}]
 */
public class ChooseCityAdapter extends BaseExpandableListAdapter {

	private Context mContext;
	private JSONArray mData;

	public ChooseCityAdapter(Context context, JSONArray data) {
		mContext = context;
		mData = data;
	}

	@Override
	public int getGroupCount() {
		return mData.length();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each group must carry a data array, since the row count comes straight from its length.
		return mData.optJSONObject(groupPosition).optJSONArray("data").length();
	}

	@Override
	public String getGroup(int groupPosition) {
		return mData.optJSONObject(groupPosition).optString("title");
	}

	@Override
	public String getChild(int groupPosition, int childPosition) {
		return mData.optJSONObject(groupPosition).optJSONArray("data").optString(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return getRow(R.layout.listview_choosecity_0, getGroup(groupPosition), convertView);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		return getRow(R.layout.listview_choosecity_1, getChild(groupPosition, childPosition), convertView);
	}

	private View getRow(int layout, String name, View convertView) {
		// Recycled views are reused as they are, so the group and child layouts must both contain
		// choosecity_name.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(layout, null);
		}
		((TextView) convertView.findViewById(R.id.choosecity_name)).setText(name);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Child rows are selectable so the list can report the chosen city.
		return true;
	}
}
