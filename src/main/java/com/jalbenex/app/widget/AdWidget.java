/*
 * ViewPager with a row of indicator dots: setData builds one image page per URL, while setPages
 * accepts any page views whose images index into the shared URL array. Each page change repaints
 * the dots so only the current one shows the "on" drawable. An image tap reads its index from the
 * view tag and reports it with the matching URL.
 */
package com.jalbenex.app.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.util.CommHelper;
import com.torterio.androidcore.views.AsyncImageView;

/**
 * Banner pager: one image page per URL and one dot per page. AdWidget2 builds its pages with
 * newItem and setPages.
 */
public class AdWidget extends FrameLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {
	private ViewPager mViewPager;
	private LinearLayout mDots;
	/**
	 * The views shown by the adapter; setPages replaces the whole list.
	 */
	private List<View> mPages = new ArrayList<View>();
	/**
	 * Indexed by each tapped image's tag, not by page, so it can hold more entries than mPages.
	 */
	private JSONArray mUrls = new JSONArray();
	private int mDotOn, mDotOff;
	private OnItemClickListener mListener;

	public interface OnItemClickListener {
		void onItemClick(int position, String url);
	}

	public AdWidget(Context context) {
		this(context, null);
	}

	public AdWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.widget_ad, this);
		mViewPager = (ViewPager) findViewById(R.id.start_viewpager);
		mDots = (LinearLayout) findViewById(R.id.start_dots);
		mViewPager.setOnPageChangeListener(this);
	}

	public void setData(JSONArray urls, int dotOnRes, int dotOffRes, int defaultRes) {
		List<View> v_pages = new ArrayList<View>();
		// Page i shows urls[i] and is tagged with i.
		for (int i = 0; i < urls.length(); i++) {
			v_pages.add(newItem(i, urls.optString(i), defaultRes));
		}
		setPages(urls, v_pages, dotOnRes, dotOffRes);
	}

	/** An image for urls[position]; tapping it reports that position. */
	AsyncImageView newItem(int position, String url, int defaultRes) {
		AsyncImageView v_image = new AsyncImageView(getContext());
		v_image.setScaleType(ImageView.ScaleType.FIT_XY);
		v_image.setImageUrl(url, defaultRes);
		// The tag is the URL index that onClick reads back as an Integer.
		v_image.setTag(position);
		v_image.setOnClickListener(this);
		return v_image;
	}

	void setPages(JSONArray urls, List<View> pages, int dotOnRes, int dotOffRes) {
		mUrls = urls;
		mPages = pages;
		mDotOn = dotOnRes;
		mDotOff = dotOffRes;
		mDots.removeAllViews();
		// Three dp of padding on every side of each dot spaces them apart.
		int v_pad = CommHelper.dip2px(getContext(), 3);
		// One dot per page, not per URL.
		for (int i = 0; i < pages.size(); i++) {
			ImageView v_dot = new ImageView(getContext());
			v_dot.setPadding(v_pad, v_pad, v_pad, v_pad);
			mDots.addView(v_dot);
		}
		// A new adapter on each call, so the pager shows the new page list from scratch.
		mViewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return mPages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The stored View objects themselves are the page keys: instantiateItem attaches
				// the stored view, destroyItem only detaches it, and isViewFromObject compares
				// identity.
				container.addView(mPages.get(position));
				return mPages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// Lights the first dot; with no pages there are no dots and nothing changes.
		onPageSelected(0);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mListener = listener;
	}

	public int getViewPagerChildNum() {
		return mPages.size();
	}

	public int getSelectId() {
		// Index of the current page, which differs from the URL index when a page holds several
		// images.
		return mViewPager.getCurrentItem();
	}

	public void setSelectId(int id) {
		mViewPager.setCurrentItem(id);
	}

	@Override
	public void onClick(View v) {
		// Reports the URL index stored by newItem rather than the current page.
		int v_position = (Integer) v.getTag();
		if (mListener != null) {
			mListener.onItemClick(v_position, mUrls.optString(v_position));
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Loops over the dot views, so it works for any page count, including zero.
		for (int i = 0; i < mDots.getChildCount(); i++) {
			((ImageView) mDots.getChildAt(i)).setImageResource(i == position ? mDotOn : mDotOff);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
