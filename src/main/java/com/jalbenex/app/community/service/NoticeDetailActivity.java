/*
 * Renders one notice received as a JSON object under "noticeData": its title, its formatted
 * publish time, then its "content2" blocks. Each block is shown in order as an optional image
 * followed by optional text. All views are created and appended to the details container once, in
 * onCreate.
 */
package com.jalbenex.app.community.service;

import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbenex.app.BaseTitleActivity;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.annotation.BundleType;
import com.torterio.androidcore.annotation.HABundle;
import com.torterio.androidcore.annotation.HAFindView;
import com.torterio.androidcore.annotation.HAInstanceState;
import com.torterio.androidcore.annotation.HALayout;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.util.TimeHelper;
import com.torterio.androidcore.views.AsyncImageView;

import java.text.ParseException;

@HALayout(layout = R.layout.activity_notice_detail)
public class NoticeDetailActivity extends BaseTitleActivity  {

	@HAFindView(Id = R.id.notice_detail_title)
	private TextView mNoticeTitle;

	@HAFindView(Id = R.id.notice_detail_date)
	private TextView mNoticeDate;

	@HAFindView(Id = R.id.notice_details)
	private LinearLayout mDetails;

	/**
	 * The initializer leaves an empty object when nothing is injected, so the lookups in onCreate
	 * still have an object to read.
	 */
	@HABundle(name = "noticeData", type = BundleType.JSONOBJECT)
	@HAInstanceState(name = "noticeData", type = BundleType.JSONOBJECT)
	private JSONObject mNoticeData = new JSONObject();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTitle.setText("公告详情");
		setRightButton(0, View.INVISIBLE);

		mNoticeTitle.setText(mNoticeData.optString("title"));
		// If "publishTime" cannot be parsed, the exception is only logged and the date view keeps
		// its layout text.
		try {
			mNoticeDate.setText(TimeHelper.formatStamp(
					mNoticeData.optString("publishTime"), 1));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// A notice without "content2" shows only its title and date.
		JSONArray v_arr = mNoticeData.optJSONArray("content2");
		// Within a block the image is added before the text, so each picture sits above its own
		// text. A block with neither field adds nothing.
		for (int i = 0; v_arr != null && i < v_arr.length(); i++) {
			JSONObject v_block = v_arr.getJSONObject(i);
			AsyncImageView v_img = createImageView(v_block);

			if (v_img != null) {
				mDetails.addView(v_img, LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
			}

			TextView v_des = createTextView(v_block);

			if (v_des != null) {
				mDetails.addView(v_des, LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
			}
		}

	}

	@Override
	public void handleMessage(Message mes, boolean mainThread) {
		
	}

	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel, e.g. 3 dip at density 1.5 gives 5
	 * px.
	 */
	public int dip2px(float dip) {
		float scale = getResources().getDisplayMetrics().density;
		return (int) (dip * scale + 0.5f);
	}

	/**
	 * Returns null for a missing or empty "image". FIT_CENTER scales the whole picture to fit
	 * instead of cropping it.
	 */
	private AsyncImageView createImageView(JSONObject obj) {
		AsyncImageView v_noticeItemImage = null;
		if (obj.has("image") && !obj.optString("image").equals("")) {
			v_noticeItemImage = new AsyncImageView(this);
			v_noticeItemImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			v_noticeItemImage.setImageUrl(obj.optString("image"),
					R.drawable.comm_zhanwei_2);
		}
		return v_noticeItemImage;
	}

	/**
	 * Reads the block's "content" field; null means no text view is added for the block.
	 */
	private TextView createTextView(JSONObject obj) {
		TextView v_noticeItemDes = null;
		if (obj.has("content") && !obj.optString("content").equals("")) {
			v_noticeItemDes = new TextView(this);
			v_noticeItemDes.setLineSpacing(1.5f, 1.2f);
			v_noticeItemDes.setTextColor(0xFF3e3e3e);
			v_noticeItemDes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

			v_noticeItemDes.setText(obj.optString("content"));
		}
		return v_noticeItemDes;

	}

}
