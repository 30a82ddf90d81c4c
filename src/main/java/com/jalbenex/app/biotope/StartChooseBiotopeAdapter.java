/*
 * Paged list adapter that shows a name and an address for each community object in the base
 * class's mData. Row views are reused through a tagged ViewHolder.
 */
package com.jalbenex.app.biotope;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbenex.app.BaseListViewPageAdapter;
import com.jalbenex.app.widget.RefreshListView;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.BaseActivity;
import com.torterio.androidcore.json.JSONObject;

public class StartChooseBiotopeAdapter extends BaseListViewPageAdapter
{

	public StartChooseBiotopeAdapter(BaseActivity context,
			RefreshListView listView, String interfaceUrl, JSONObject requestData)
	{
		super(context, listView, interfaceUrl, requestData);
	}

	/**
	 * convertView reuse: a new row is inflated and tagged with its holder only once. Each call
	 * then fills the name and address from the JSON object at position.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = (LayoutInflater.from(this.mContext)).inflate(
					R.layout.listview_biotope, null);
			ViewHolder vh = new ViewHolder();
			vh.mName = (TextView) convertView.findViewById(R.id.biotope_name);
			vh.mAddress = (TextView) convertView
					.findViewById(R.id.biotope_address);
			convertView.setTag(vh);
		}
		ViewHolder vh = (ViewHolder) convertView.getTag();
		vh.mName.setText(this.mData.optJSONObject(position).optString(
				"communityName"));
		vh.mAddress.setText(this.mData.optJSONObject(position).optString(
				"address"));
		return convertView;
	}

	private class ViewHolder
	{
		private TextView mName;

		private TextView mAddress;

	}

}
