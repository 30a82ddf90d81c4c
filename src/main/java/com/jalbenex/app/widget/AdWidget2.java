package com.jalbenex.app.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.torterio.androidcore.json.JSONArray;

/**
 * Coupon strip: square items of itemWidth px, as many per page as fit the screen width, paged by
 * an inner AdWidget. It does not extend AdWidget: HomeFragment implements both listener types,
 * so two setOnItemClickListener overloads would make its call ambiguous.
 */
public class AdWidget2 extends FrameLayout {
	private AdWidget mAd;
	private int mItemWidth;
	private OnItemClickListener2 mListener;

	public interface OnItemClickListener2 {
		void onItemClick2(int position, String url);
	}

	public AdWidget2(Context context) {
		this(context, null);
	}

	public AdWidget2(Context context, AttributeSet attrs) {
		super(context, attrs);
		mAd = new AdWidget(context);
		addView(mAd);
		mAd.setOnItemClickListener(new AdWidget.OnItemClickListener() {
			@Override
			public void onItemClick(int position, String url) {
				if (mListener != null) {
					mListener.onItemClick2(position, url);
				}
			}
		});
	}

	public void setData(JSONArray urls, int dotOnRes, int dotOffRes, int defaultRes, int itemWidth) {
		mItemWidth = itemWidth;
		int v_width = getResources().getDisplayMetrics().widthPixels;
		// itemWidth must be positive. On a 1080 px screen with 300 px items: 3 per page, 1080 -
		// 900 = 180 px left, 180 / 6 = 30 px margin on each side.
		int v_perPage = Math.max(1, v_width / itemWidth);
		int v_margin = Math.max(0, (v_width - v_perPage * itemWidth) / (2 * v_perPage));
		List<View> v_pages = new ArrayList<View>();
		LinearLayout v_page = null;
		for (int i = 0; i < urls.length(); i++) {
			// A new page starts every v_perPage items, so the last page may hold fewer.
			if (i % v_perPage == 0) {
				v_page = new LinearLayout(getContext());
				v_pages.add(v_page);
			}
			LinearLayout.LayoutParams v_lp = new LinearLayout.LayoutParams(itemWidth, itemWidth);
			v_lp.setMargins(v_margin, 0, v_margin, 0);
			// newItem gets the overall index i, so a click reports that url's position, not the
			// page's.
			v_page.addView(mAd.newItem(i, urls.optString(i), defaultRes), v_lp);
		}
		mAd.setPages(urls, v_pages, dotOnRes, dotOffRes);
		// requestLayout makes onMeasure use the new mItemWidth.
		requestLayout();
	}

	public void setOnItemClickListener(OnItemClickListener2 listener) {
		mListener = listener;
	}

	/**
	 * Before setData, mItemWidth is 0 and the parent's height spec is used unchanged.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The strip is one item high.
		super.onMeasure(widthMeasureSpec, mItemWidth > 0
				? MeasureSpec.makeMeasureSpec(mItemWidth, MeasureSpec.EXACTLY) : heightMeasureSpec);
	}
}
