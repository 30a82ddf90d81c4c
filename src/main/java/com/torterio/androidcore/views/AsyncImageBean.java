package com.torterio.androidcore.views;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * One image request of AsyncImageLoader: the url, the drawable once loaded, and the view to set
 * it on (null for listener requests).
 */
public class AsyncImageBean {

	private String mUrl;
	private Drawable mDrawable;
	private ImageView mView;

	public AsyncImageBean(String url, Drawable drawable, ImageView view) {
		mUrl = url;
		mDrawable = drawable;
		mView = view;
	}

	public String getUrl() {
		return mUrl;
	}

	public Drawable getDrawable() {
		return mDrawable;
	}

	/**
	 * Starts as given, possibly null, and is set once the image is loaded.
	 */
	public void setDrawable(Drawable drawable) {
		mDrawable = drawable;
	}

	/**
	 * Null for listener requests, so check before setting the image.
	 */
	public ImageView getView() {
		return mView;
	}
}
