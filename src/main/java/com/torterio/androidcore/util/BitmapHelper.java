package com.torterio.androidcore.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.torterio.androidcore.BaseApplication;

public class BitmapHelper {

	/**
	 * Draws the drawable into a new bitmap of its intrinsic size. The bitmap is always a new one,
	 * so the caller may recycle it without harming the drawable.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// The drawable must have an intrinsic size; one without it reports -1, which createBitmap
		// rejects.
		int v_w = drawable.getIntrinsicWidth();
		int v_h = drawable.getIntrinsicHeight();
		Bitmap v_bitmap = Bitmap.createBitmap(v_w, v_h, Bitmap.Config.ARGB_8888);
		Rect v_old = new Rect(drawable.getBounds());
		// draw paints only within the bounds, so they are set to the bitmap's size and then
		// restored for the drawable's other users.
		drawable.setBounds(0, 0, v_w, v_h);
		drawable.draw(new Canvas(v_bitmap));
		drawable.setBounds(v_old);
		return v_bitmap;
	}

	public static Drawable getDrawableFromRes(int resId) {
		return BaseApplication.getInstance().getResources().getDrawable(resId);
	}
}
