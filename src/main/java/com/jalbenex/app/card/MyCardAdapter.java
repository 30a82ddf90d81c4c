/*
 * Binds a JSONArray of card objects to an expandable list: each group row shows the card's
 * aliasName, formatted bankCardNo and a flag image chosen by the current mode. A card with a
 * non-empty couponList gets exactly one child row, which shows its first two coupons and a "more"
 * view when there are more than two. Clicks inside that child row are handled by the adapter
 * itself: each clickable view's id is set to encode the group position and a slot, and onClick
 * decodes it to open either a coupon's detail screen or the card's full coupon list. setType and
 * delete notify the list so rows are rebuilt from the changed state.
 */
package com.jalbenex.app.card;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenex.app.AppHelper;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.util.IntentHelper;
import com.torterio.androidcore.views.AsyncImageLoader;
import com.torterio.androidcore.views.RecyclableImageView;

public class MyCardAdapter extends BaseExpandableListAdapter implements View.OnClickListener{
	/**
	 * Mode values read by getGroupView; only these two are handled, and any other value leaves the
	 * flag image as it was.
	 */
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_DELETE = 1;
	private Context context;
	/**
	 * The array is held by reference, so delete removes entries from the very array passed in.
	 */
	private JSONArray data;
	private int type = TYPE_NORMAL;
	public MyCardAdapter(Context context, JSONArray data) {
		this.context = context;
		this.data = data;
	}
	public void setType(int type){
		this.type = type;
		// notifyDataSetChanged redraws the group views so the flag switches between the expand
		// icons and the delete icon.
		notifyDataSetChanged();
	}
	public int getTyep(){
		return type;
	}
	/**
	 * Removes by group position and invalidates the list; for example deleting position 1 of three
	 * cards moves the former position 2 to position 1.
	 */
	public void delete(int id){
		data.remove(id);
		notifyDataSetInvalidated();
	}
	@Override
	public JSONObject getChild(int groupPosition, int childPosition) {
		// Because getChildrenCount reports at most one child per group, the list normally asks for
		// childPosition 0 here.
		return data.optJSONObject(groupPosition).optJSONArray("couponList").optJSONObject(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every child has id 0, which hasStableIds returning false allows.
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_mycard_1, null);
			ViewHolder1 holder = new ViewHolder1();
			holder.pic_0 = (RecyclableImageView) convertView.findViewById(R.id.mycard_1_pic_0);
			holder.name_0 = (TextView) convertView.findViewById(R.id.mycard_1_name_0);
			holder.desc_0 = (TextView) convertView.findViewById(R.id.mycard_1_desc_0);
			holder.shengyu_0 = (TextView) convertView.findViewById(R.id.mycard_1_shengyu_0);
			holder.yxq_0 = (TextView) convertView.findViewById(R.id.mycard_1_yxq_0);
			holder.guoqi_0 = (TextView) convertView.findViewById(R.id.mycard_1_guoqi_0);
			// Hidden once at inflation; later binds set its text but never change its visibility.
			holder.guoqi_0.setVisibility(View.GONE);
			holder.view0 = convertView.findViewById(R.id.mycard_1_0);
			
			holder.mSplit_1 = convertView.findViewById(R.id.mycard_1_split_1);
			holder.pic_1 = (RecyclableImageView) convertView.findViewById(R.id.mycard_1_pic_1);
			holder.name_1 = (TextView) convertView.findViewById(R.id.mycard_1_name_1);
			holder.desc_1 = (TextView) convertView.findViewById(R.id.mycard_1_desc_1);
			holder.shengyu_1 = (TextView) convertView.findViewById(R.id.mycard_1_shengyu_1);
			holder.yxq_1 = (TextView) convertView.findViewById(R.id.mycard_1_yxq_1);
			holder.guoqi_1 = (TextView) convertView.findViewById(R.id.mycard_1_guoqi_1);
			holder.guoqi_1.setVisibility(View.GONE);
			holder.view1 = convertView.findViewById(R.id.mycard_1_1);
			holder.more = convertView.findViewById(R.id.mycard_1_more);
			convertView.setTag(holder);
		}
		ViewHolder1 holder = (ViewHolder1) convertView.getTag();
		JSONArray array =  data.optJSONObject(groupPosition).optJSONArray("couponList");
		// A zero-length couponList never reaches this method, because getChildrenCount then
		// reports no child row.
		if (array.length() == 1){
			holder.more.setVisibility(View.GONE);
			holder.view1.setVisibility(View.GONE);
			holder.view0.setVisibility(View.VISIBLE);
			holder.mSplit_1.setVisibility(View.GONE);
			JSONObject j = array.optJSONObject(0);
			holder.name_0.setText(j.optString("couponName"));
			holder.desc_0.setText(j.optString("description"));
			// When a coupon has no num field, the count shown defaults to "1".
			holder.shengyu_0.setText("已领取"+j.optString("num","1")+"张");
			holder.guoqi_0.setText(AppHelper.getGuoQIShiJian(j.optString("endTime")));
			holder.yxq_0.setText(AppHelper.getYouXiaoQi(j.optString("endTime")));
			// Each slot is reset to the placeholder before the async load, so a recycled row does
			// not show the previous image.
			holder.pic_0.setImageResource(R.drawable.comm_zhanwei_2);
			AsyncImageLoader.getInstance().loadWithView(j.optString("couponImage"), holder.pic_0);
			
			holder.view0.setOnClickListener(this);
			// Slot 0 of group 3 gets id 3000; the holder already caches every view reference, so
			// replacing the layout id does not break later binds.
			holder.view0.setId(groupPosition * 1000 + 0);
		}else{
			// Exactly two coupons hide "more"; three or more show it, yet only the first two are
			// drawn here.
			if (array.length() == 2) {
				holder.more.setVisibility(View.GONE);
			}else{
				holder.more.setVisibility(View.VISIBLE);
			}
			holder.view1.setVisibility(View.VISIBLE);
			holder.view0.setVisibility(View.VISIBLE);
			holder.mSplit_1.setVisibility(View.VISIBLE);
			JSONObject j = array.optJSONObject(0);
			holder.name_0.setText(j.optString("couponName"));
			holder.desc_0.setText(j.optString("description"));
			holder.shengyu_0.setText("已领取"+j.optString("num","1")+"张");
			holder.guoqi_0.setText(AppHelper.getGuoQIShiJian(j.optString("endTime")));
			holder.yxq_0.setText(AppHelper.getYouXiaoQi(j.optString("endTime")));
			holder.pic_0.setImageResource(R.drawable.comm_zhanwei_2);
			AsyncImageLoader.getInstance().loadWithView(j.optString("couponImage"), holder.pic_0);
			
			j = array.optJSONObject(1);
			holder.name_1.setText(j.optString("couponName"));
			holder.desc_1.setText(j.optString("description"));
			holder.shengyu_1.setText("已领取"+j.optString("num","1")+"张");
			holder.guoqi_1.setText(AppHelper.getGuoQIShiJian(j.optString("endTime")));
			holder.yxq_1.setText(AppHelper.getYouXiaoQi(j.optString("endTime")));
			holder.pic_1.setImageResource(R.drawable.comm_zhanwei_2);
			AsyncImageLoader.getInstance().loadWithView(j.optString("couponImage"), holder.pic_1);
			holder.view0.setId(groupPosition * 1000 + 0);
			holder.view1.setId(groupPosition * 1000 + 1);
			// Slot 2 marks the "more" view, so group 3 gives 3002; in the single-coupon case view1
			// and more keep ids from an earlier bind but stay GONE.
			holder.more.setId(groupPosition*1000 + 2);
			
			holder.view0.setOnClickListener(this);
			holder.view1.setOnClickListener(this);
			holder.more.setOnClickListener(this);
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int c = data.optJSONObject(groupPosition).optJSONArray("couponList").length();
		// The coupon count becomes a single child row: five coupons give 1 and none gives 0, so a
		// card without coupons cannot expand.
		return c>0?1:0;
	}

	@Override
	public JSONObject getGroup(int groupPosition) {
		return data.optJSONObject(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return data.length();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The group id is the position itself, so after delete the ids of later groups change.
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_mycard_0, null);
			ViewHolder0 holder = new ViewHolder0();
			holder.mFlag = (ImageView) convertView.findViewById(R.id.mycard_0_flag);
			holder.mName = (TextView) convertView.findViewById(R.id.mycard_0_name);
			holder.mBankNum = (TextView) convertView.findViewById(R.id.mycard_0_bankcardnum);
			convertView.setTag(holder);
		}
		ViewHolder0 holder = (ViewHolder0)convertView.getTag();
		holder.mName.setText(data.optJSONObject(groupPosition).optString("aliasName"));
		holder.mBankNum.setText(AppHelper.formatBankCardNum(data.optJSONObject(groupPosition).optString("bankCardNo")));
		if (type == TYPE_NORMAL) {
			// The flag depends on the couponTotalNum field rather than the couponList length, so
			// the two can disagree.
			int totalNum = data.optJSONObject(groupPosition).optInt("couponTotalNum", 0);
			if(totalNum > 0){
				holder.mFlag.setVisibility(View.VISIBLE);
				// An expanded group shows the close image and a collapsed one shows the open
				// image.
				if (isExpanded) {
					holder.mFlag.setImageResource(R.drawable.creditcard_details_close);
				}else{
					holder.mFlag.setImageResource(R.drawable.creditcard_details_open);
				}
			}else{
				holder.mFlag.setVisibility(View.INVISIBLE);
			}
		}else if(type == TYPE_DELETE){
			// In delete mode every group shows the delete image, whether or not it has coupons.
			holder.mFlag.setVisibility(View.VISIBLE);
			holder.mFlag.setImageResource(R.drawable.delete_creditcard);
		}
		return convertView;
	}
	/**
	 * Caches the group row's views in the row's tag so a recycled row skips findViewById.
	 */
	private class ViewHolder0 {
		private TextView mName;
		private TextView mBankNum;
		private ImageView mFlag;
	}
	/**
	 * Caches the child row's views for two coupon slots, suffixed _0 and _1, plus the divider
	 * before the second slot and the "more" view.
	 */
	private class ViewHolder1{
		private RecyclableImageView pic_0;
    	private TextView name_0;
    	private TextView desc_0;
    	private TextView shengyu_0;
    	private TextView yxq_0;
    	private TextView guoqi_0;
    	private View view0;
    	
    	private View mSplit_1;
    	private RecyclableImageView pic_1;
    	private TextView name_1;
    	private TextView desc_1;
    	private TextView shengyu_1;
    	private TextView yxq_1;
    	private TextView guoqi_1;
    	private View view1;
    	
    	private View more;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children must report selectable for the list to deliver clicks to them.
		return true;
	}
	@Override
	public void onClick(View view) {
		// view ids encode groupPosition * 1000 + slot (0/1 coupon, 2 more)
		int id = view.getId();
		// For example, id 2001 gives group 2 and slot 1; the scheme only holds while slots stay
		// below 1000.
		int groupPosition = id / 1000;
		int childPostion = id % 1000;
		if (childPostion == 1 || childPostion == 0) {
			// The slot number is used directly as the index into couponList, which getChildView
			// bound in the same order.
			JSONObject j = data.optJSONObject(groupPosition).optJSONArray("couponList").optJSONObject(childPostion);
			Bundle bundle = new Bundle();
			bundle.putString("couponId", j.optString("couponId"));
			// The detail screen gets the couponId plus a false couponCanGet flag.
			bundle.putBoolean("couponCanGet", false);
			IntentHelper.startIntent2Activity(
					context,
					"coupon_detail2", bundle);
		}else if(childPostion == 2){
			Bundle bundle = new Bundle();
			bundle.putString("bcBindId", data.optJSONObject(groupPosition).optString("bcBindId"));
			// The "more" view opens the card's full coupon list, keyed by its bcBindId.
			IntentHelper.startIntent2Activity(context, "mycard_more_coupon", bundle);
		}
	}

}
