/*
 * ImageView that loads its picture by url through AsyncImageLoader, showing a default image until
 * the loader calls back. It registers as a listener when attached and on each load, unregisters
 * when detached or once its own url completes, and ignores results for any url but the latest set.
 * A failed load is retried while the fail count is below 2, then the stored default image is
 * shown. The counter is kept for the life of the view, not per url.
 */
package com.torterio.androidcore.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import com.torterio.androidcore.io.ImageIO;
import com.torterio.androidcore.util.CommHelper;

public class AsyncImageView extends RecyclableImageView implements
		AsyncImageListener {
	/**
	 * Empty means no url; complete and loadFail only act on results matching this.
	 */
	private String mUrl = "";
	private int mFailCount = 0;
	private boolean mAnimation = false;
	private int mDefaultImageId = 0;

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AsyncImageView(Context context) {
		super(context);
	}

	/**
	 * A picture already in storage is decoded and shown directly on the calling thread, without
	 * the loader. A stored entry that decodes to null falls back to downloading. The default id is
	 * kept only for a non-empty url, for loadFail to use.
	 */
	public synchronized void setImageUrl(String url, int defaultImageId) {
		if (CommHelper.checkNull(url)) {
			// Forgetting the old url keeps a late result for it from replacing the default image.
			mUrl = "";
			setImageResource(defaultImageId);
		} else {
			mUrl = url;
			String picName = ImageIO.getPicName(url);
			if (ImageIO.containInStoage(picName)) {
				Drawable d=ImageIO.getDrawable(picName);
				if(d!=null){
					setImageDrawable(d);
				}else{
					setImageResource(defaultImageId);
					AsyncImageLoader.getInstance().loadWithListener(url, this);
				}
			} else {
				setImageResource(defaultImageId);
				AsyncImageLoader.getInstance().loadWithListener(url, this);
			}

			mDefaultImageId = defaultImageId;
		}
	}

	public String getImageUrl() {
		return mUrl;
	}

	public void setAnimation(boolean fadeIn) {
		mAnimation = fadeIn;
	}

	private void fadeInDisplay(Drawable drawable) {
		final TransitionDrawable td = new TransitionDrawable(new Drawable[] {
				new ColorDrawable(Color.TRANSPARENT), drawable });
		setImageDrawable(td);
		// Fades from transparent to the image over 300 ms.
		td.startTransition(300);
	}

	@Override
	public void complete(String url, Drawable drawable) {
		if (mUrl.equals(url)) {
			if (mAnimation) {
				fadeInDisplay(drawable);
			} else {
				setImageDrawable(drawable);
			}
			// Stops listening once its url is shown; a later attach registers it again.
			AsyncImageLoader.getInstance().removeListener(this);
		}
	}

	protected void onDetachedFromWindow() {
		AsyncImageLoader.getInstance().removeListener(this);
		super.onDetachedFromWindow();
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		AsyncImageLoader.getInstance().addListener(this);
	}

	@Override
	public void loadFail(String url) {
		if (url.equals(mUrl)) {
			// Fail count 0 retries and becomes 1, 1 retries and becomes 2, and at 2 the default
			// image is shown, giving two retries in all.
			if (mFailCount < 2) {
				mFailCount++;
				AsyncImageLoader.getInstance().loadWithListener(url, this);
			} else {
				setImageResource(mDefaultImageId);
			}
		}
	}

}
