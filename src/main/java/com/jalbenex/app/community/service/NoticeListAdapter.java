/*
 * Renders paged notice rows with a date label and title, grouping consecutive notices that share a
 * "day". Each position keeps its own inflated row in viewMap instead of recycling convertView.
 * Data loading and paging come from BaseListViewPageAdapter, which supplies mData and mContext.
 */
package com.jalbenex.app.community.service;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbenex.app.BaseListViewPageAdapter;
import com.jalbenex.app.widget.RefreshListView;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class NoticeListAdapter extends BaseListViewPageAdapter {

	/**
	 * Rows are kept per position and never removed, so their number grows with the positions
	 * shown. Each row is rebound on every getView call.
	 */
	private Map<Integer, View> viewMap = new HashMap<Integer, View>();

	public NoticeListAdapter(Context context, RefreshListView listView,
			String interfaceUrl, JSONObject requestData) {
		super(context, listView, interfaceUrl, requestData);
	}

	private class ViewHolder {
		public TextView mNoticeDate;
		public TextView mNoticeTitle;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View itemView;
		ViewHolder v_holder = null;

		if (viewMap.get(position) == null) {

			itemView = LayoutInflater.from(mContext).inflate(
					R.layout.listview_notice_list_item, null);

			v_holder = new ViewHolder();

			v_holder.mNoticeDate = (TextView) itemView
					.findViewById(R.id.notice_list_item_date);
			v_holder.mNoticeTitle = (TextView) itemView
					.findViewById(R.id.notice_list_item_notice_title);

			viewMap.put(position, itemView);
			itemView.setTag(v_holder);
		} else {
			itemView = viewMap.get(position);
			v_holder = (ViewHolder) itemView.getTag();
			// Clears the date text before the row is bound again.
			resetView(v_holder);
		}

		String v_nowDay = mData.optJSONObject(position).optString("day");
		v_holder.mNoticeDate.setText(v_nowDay);

		// A row whose "day" equals the previous row's shows no text and a line background; a new
		// day gets the date background. For days "12","12","13", row 1 is blank with a line and
		// row 2 shows "13". Row 0 keeps its layout background.
		if(position > 0){
		String v_upDay = mData.optJSONObject(position-1).optString("day");
			if(v_nowDay.equals(v_upDay)){
				v_holder.mNoticeDate.setText("");
				v_holder.mNoticeDate.setBackgroundResource(R.drawable.date_line);
				
			}else{
				v_holder.mNoticeDate.setBackgroundResource(R.drawable.date);
			}
		}
		v_holder.mNoticeTitle.setText(mData.optJSONObject(position).optString(
				"title"));

		return itemView;
	}

	private void resetView(ViewHolder v_holder) {
		v_holder.mNoticeDate.setText(null);
	}

}
