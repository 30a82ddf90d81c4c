/*
 * Shows one community service entry passed in through the launching bundle: its "name" as the
 * title and, when present, its "description" as a styled text block added under it. The entry
 * arrives as a JSON object under the key "noticeData", the same key CommunityServiceAdapter fills
 * when its "more" icon is tapped. All view setup happens once in onCreate, after the base class
 * has bound the layout and fields.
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
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.views.AsyncImageView;

@HALayout(layout = R.layout.activity_community_detail)
public class CommunityDetailActivity extends BaseTitleActivity {

	@HAFindView(Id = R.id.notice_detail_title)
	private TextView mNoticeTitle;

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
		mTitle.setText("备注信息");
		setRightButton(0, View.INVISIBLE);

		mNoticeTitle.setText(mNoticeData.optString("name"));

		// A missing or empty "description" gives null here, and then nothing is added below the
		// title.
		TextView v_des = createTextView(mNoticeData);

		if (v_des != null) {
			mDetails.addView(v_des, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}

	}

	@Override
	public void handleMessage(Message mes, boolean mainThread) {

	}

	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel, e.g. 3 dip at density 1.5 gives
	 * 4.5 + 0.5 = 5.0, so 5 px.
	 */
	public int dip2px(float dip) {
		float scale = getResources().getDisplayMetrics().density;
		return (int) (dip * scale + 0.5f);
	}

	/**
	 * Returns null when "image" is absent or empty; otherwise it returns a cropped, filled image
	 * view loading that URL, with a drawable resource passed alongside it.
	 */
	private AsyncImageView createImageView(JSONObject obj) {
		AsyncImageView v_noticeItemImage = null;
		if (obj.has("image") && !obj.optString("image").equals("")) {
			v_noticeItemImage = new AsyncImageView(this);
			v_noticeItemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			v_noticeItemImage.setImageUrl(obj.optString("image"),
					R.drawable.comm_zhanwei_2);
		}
		return v_noticeItemImage;
	}

	/**
	 * Returns null when "description" is absent or empty. The line spacing adds 1.5 px and
	 * multiplies by 1.2.
	 */
	private TextView createTextView(JSONObject obj) {
		TextView v_noticeItemDes = null;
		if (obj.has("description") && !obj.optString("description").equals("")) {
			v_noticeItemDes = new TextView(this);
			v_noticeItemDes.setLineSpacing(1.5f, 1.2f);
			v_noticeItemDes.setTextColor(0xFF3e3e3e);
			v_noticeItemDes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

			v_noticeItemDes.setText(obj.optString("description"));
		}
		return v_noticeItemDes;

	}

}
