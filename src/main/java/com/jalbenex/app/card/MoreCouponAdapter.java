/*
 * Binds each coupon object from the adapter's paged data (mData) to a list row. A row shows the
 * coupon image, name, description, a count and two date lines picked by the coupon's status.
 * Paging and loading are left to BaseListViewPageAdapter, and this class only turns one JSON
 * object into one view, caching its child views in a ViewHolder1 tag.
 */
package com.jalbenex.app.card;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbenex.app.AppHelper;
import com.jalbenex.app.BaseListViewPageAdapter;
import com.jalbenex.app.widget.RefreshListView;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.views.AsyncImageLoader;
import com.torterio.androidcore.views.RecyclableImageView;

/**
 * more coupon adapter
 */
public class MoreCouponAdapter extends BaseListViewPageAdapter {

	public MoreCouponAdapter(Context context, RefreshListView listView, String interfaceUrl, JSONObject requestData) {
		super(context, listView, interfaceUrl, requestData);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated and its child views are looked up once, then kept in the tag;
		// recycled rows reuse them without findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_mycard_more_coupon, null);
			ViewHolder1 v_h = new ViewHolder1();
			v_h.pic_0 = (RecyclableImageView) convertView.findViewById(R.id.mycard_1_pic_0);
			v_h.name_0 = (TextView) convertView.findViewById(R.id.mycard_1_name_0);
			v_h.desc_0 = (TextView) convertView.findViewById(R.id.mycard_1_desc_0);
			v_h.shengyu_0 = (TextView) convertView.findViewById(R.id.mycard_1_shengyu_0);
			v_h.yxq_0 = (TextView) convertView.findViewById(R.id.mycard_1_yxq_0);
			v_h.guoqi_0 = (TextView) convertView.findViewById(R.id.mycard_1_guoqi_0);
			v_h.view0 = convertView.findViewById(R.id.mycard_1_0);
			convertView.setTag(v_h);
		}

		ViewHolder1 v_h = (ViewHolder1) convertView.getTag();

		JSONObject v_coupon = null;

		v_coupon = mData.optJSONObject(position);

		v_h.name_0.setText(v_coupon.optString("couponName"));
		v_h.desc_0.setText(v_coupon.optString("description"));
		// A "num" of "3" shows "3张"; a missing "num" shows "1张".
		v_h.shengyu_0.setText(v_coupon.optString("num", "1") + "张");
		// Status "1" and any unknown status show the expiry and validity, both from endTime.
		// Status "2" shows the used time and a blank expiry, and "3" shows the validity only.
		// Every branch sets both fields because recycled rows keep their old text.
		if ("1".equals(v_coupon.optString("status"))) {
			v_h.guoqi_0.setText(AppHelper.getGuoQIShiJian(v_coupon.optString("endTime")));
			v_h.yxq_0.setText(AppHelper.getYouXiaoQi(v_coupon.optString("endTime")));
		} else if ("2".equals(v_coupon.optString("status"))) {
			v_h.guoqi_0.setText("");
			v_h.yxq_0.setText(AppHelper.getUsedTime(v_coupon.optString("usedTime")));
		} else if ("3".equals(v_coupon.optString("status"))) {
			v_h.guoqi_0.setText("");
			v_h.yxq_0.setText(AppHelper.getYouXiaoQi(v_coupon.optString("endTime")));
		} else {
			v_h.guoqi_0.setText(AppHelper.getGuoQIShiJian(v_coupon.optString("endTime")));
			v_h.yxq_0.setText(AppHelper.getYouXiaoQi(v_coupon.optString("endTime")));
		}
		// The placeholder is set first so a recycled row doesn't show the previous coupon's image
		// while the new one loads.
		v_h.pic_0.setImageResource(R.drawable.comm_zhanwei_2);
		AsyncImageLoader.getInstance().loadWithView(v_coupon.optString("couponImage"), v_h.pic_0);

		return convertView;

	}

	private class ViewHolder1 {
		private TextView guoqi_0;
		private TextView yxq_0;
		private TextView shengyu_0;
		private TextView desc_0;
		private TextView name_0;
		private RecyclableImageView pic_0;
		private View view0;
	}

}
