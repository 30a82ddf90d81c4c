/*
 * ImageView that, when setRecyable(true) was called, recycles the bitmaps behind its
 * BitmapDrawable image and background on detach. It also logs errors thrown while drawing instead
 * of passing them on.
 */
package com.torterio.androidcore.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torterio.androidcore.log.DefalutLogger;

public class RecyclableImageView extends ImageView {
	protected boolean mRecyable = false;

	public RecyclableImageView(Context context) {
		super(context);
	}

	public RecyclableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRecyable(boolean recyable) {
		mRecyable = recyable;
	}

	/**
	 * Only BitmapDrawable image and background are handled; other drawable types are left alone,
	 * and already recycled bitmaps are skipped.
	 */
	private void recycleDrawable() {
		if (getDrawable() instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		if (getBackground() instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) getBackground()).getBitmap();
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mRecyable) {
			recycleDrawable();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Saving and then restoring to the earlier count returns the canvas to its original save
		// depth before drawing.
		int saveCount = canvas.getSaveCount();
		canvas.save();
		canvas.restoreToCount(saveCount);
		// Catching Throwable also covers errors such as drawing a recycled bitmap; the frame is
		// logged and skipped.
		try {
			super.onDraw(canvas);
		} catch (Throwable e) {
			e.printStackTrace();
			DefalutLogger.getInstance().OnError("绘制图片异常："+e.getMessage());
		}
	}

}
