/*
 * Paged list adapter that shows one of three row kinds, chosen by the type passed to the
 * constructor. Types 0 and 1 show merchant or business-circle names as selector rows, and
 * highlight the row whose name matches the value held in GlobalDataHelper. Type 2 shows coupon
 * cards with an image, description, price and count. requestFirstPage raises a refresh flag, and
 * onSuccess uses it to replace the data and, for types 0 and 1, put an "all" entry at the top.
 * Without the flag, onSuccess appends the page through the inherited addData.
 */
package com.jalbenex.app.framgent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbenex.app.BaseListViewPageAdapter;
import com.jalbenex.app.widget.RefreshListView;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.util.CommHelper;
import com.torterio.androidcore.views.AsyncImageLoader;
import com.torterio.androidcore.views.RecyclableImageView;

public class CouponSelectAdapter extends BaseListViewPageAdapter {
	/**
	 * 0-商户 1-商圈 2-优惠券
	 */
	private int mType;
	
	
	public CouponSelectAdapter(Context context, RefreshListView listView,
			String requestUrl, JSONObject requstData,int type) {
		super(context, listView, requestUrl, requstData);
		mType =type;
	}
	
	/**
	 * Builds a new array with the header entry first, then copies every fetched item after it. For
	 * example, three merchants become four rows, the first being "全部商户". Type 2 gets a plain copy
	 * with no header.
	 */
	private void setAddData(){
		JSONArray newData = new JSONArray();
		JSONObject json=new JSONObject();
		if(mType==0){
			json.put("merchantName", "全部商户");
			newData.put(json);
		}else if(mType==1){
			json.put("businessCircleName", "全部商圈");
			newData.put(json);
		}
		for(int i=0;i<mData.length();i++){
			newData.put(mData.optJSONObject(i));
		}
		mData=newData;
	}
	
	
	@Override
	public void requestFirstPage() {
		super.requestFirstPage();
		// The flag makes the next matching onSuccess replace mData instead of appending to it.
		mIsRefresh = true;
	}
	
	
	
	@Override
	public void onSuccess(String url, JSONArray jsonArray, int total) {
		// Responses for any other URL are ignored.
		if (url.equals(mRequestUrl)) {
			isLoadingData = false;
			mTotal = total;
			if (mIsRefresh) {
				mData = jsonArray;
				mIsRefresh = false;
				// The header is inserted before the invalidate call so the redraw already includes
				// it. For types 0 and 1 this means mData is never empty after a refresh.
				setAddData();
				this.notifyDataSetInvalidated();
				mListView.onRefreshFinish();
			} else {
				// Later pages are appended as-is, so the header appears only once, at the top.
				addData(jsonArray, false, null);
				mListView.onRefreshFinish();
			}
			// The listener hears about the first page only, meaning pageIndex is 1 or absent from
			// the request data.
			if (mListener != null
					&& mRequstData.optInt("pageIndex", 1) == 1) {
				if (mData == null || mData.length() == 0) {
					mListener.loadFirstPageZero();
				} else {
					mListener.loadFirstPageOk();
				}
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// The layout is picked only for fresh views. mType is fixed per adapter, so recycled views
		// always carry the matching holder in their tag.
		if (convertView == null) {
			if(mType==2){
				holder=new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_coupon,null);
				holder.mPic=(RecyclableImageView) convertView.findViewById(R.id.coupondetail_pic);
				holder.mName=(TextView) convertView.findViewById(R.id.coupondetail_name);
				holder.mDesc=(TextView) convertView.findViewById(R.id.coupondetail_desc);
				holder.mRenJun=(TextView) convertView.findViewById(R.id.coupondetail_renjun);
				holder.mYiLing=(TextView) convertView.findViewById(R.id.coupondetail_yiling);
				convertView.setTag(holder);
			}else {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_coupon_selector, null);
				holder = new ViewHolder();
				holder.mSelectorName = (TextView) convertView.findViewById(R.id.coupon_selector_name);
				holder.mSelectorLine=convertView.findViewById(R.id.coupon_selector_line);
				convertView.setTag(holder);
			}
		}
		// Recycled and fresh views both get their holder back from the tag.
		holder = (ViewHolder) convertView.getTag();
		if (mType == 0) {
			resetView(holder);
			JSONObject object = mData.optJSONObject(position);
			String name=object.optString("merchantName");
			//选定的商户，显示橙色
			if(GlobalDataHelper.getInstance().getString("merchantName").equals(name)){
				holder.mSelectorName.setTextColor(mContext.getResources().getColor(R.color.comm_orange));
				holder.mSelectorLine.setBackgroundColor(mContext.getResources().getColor(R.color.comm_orange));
			}else{
				holder.mSelectorName.setTextColor(mContext.getResources().getColor(R.color.comm_dark_gray));
				holder.mSelectorLine.setBackgroundColor(mContext.getResources().getColor(R.color.comm_gary_6));
			}
			holder.mSelectorName.setText(name);
		} else if (mType == 1) {
			resetView(holder);
			JSONObject object = mData.optJSONObject(position);
			String name=object.optString("businessCircleName");
			//选定的商圈
			if(GlobalDataHelper.getInstance().getString("businessCircleName").equals(name)){
				holder.mSelectorName.setTextColor(mContext.getResources().getColor(R.color.comm_orange));
				holder.mSelectorLine.setBackgroundColor(mContext.getResources().getColor(R.color.comm_orange));
			}else{
				holder.mSelectorName.setTextColor(mContext.getResources().getColor(R.color.comm_dark_gray));
				holder.mSelectorLine.setBackgroundColor(mContext.getResources().getColor(R.color.comm_gary_6));
			}
			holder.mSelectorName.setText(name);
		} else if (mType == 2) {
			holder.mName.setText(mData.optJSONObject(position).optString("couponName"));
			holder.mDesc.setText(mData.optJSONObject(position).optString("description"));
			holder.mRenJun.setText("人均: "+CommHelper.formatMeoney2Y(mData.optJSONObject(position).optString("couponPrice"))+" 元");
			holder.mYiLing.setText(mData.optJSONObject(position).optString("usedTotal")+" 已获得");
			// The placeholder goes in before the async load, so a recycled view does not keep the
			// previous row's picture while loading.
			holder.mPic.setImageResource(R.drawable.comm_zhanwei_2);
			AsyncImageLoader.getInstance().loadWithView(mData.optJSONObject(position).optString("couponImage"), holder.mPic);
		}
		return convertView;
	}

	/**
	 * Touches only the selector text, so it is valid only for types 0 and 1; in a type 2 holder
	 * mSelectorName is null.
	 */
	private void resetView(ViewHolder viewHolder) {
		viewHolder.mSelectorName.setText(null);
	}

	/**
	 * The selector fields are set only for types 0 and 1, and the coupon fields only for type 2;
	 * the rest stay null.
	 */
	private class ViewHolder {
		private TextView mSelectorName;
		private View mSelectorLine;
		private RecyclableImageView mPic;
		private TextView mName;
		private TextView mDesc;
		private TextView mRenJun;
		private TextView mYiLing;
	}

}
