/*
 * Vertical index bar: onDraw splits the height into equal slots, one per title, and centres each
 * title in its slot, blue for the touched slot and gray otherwise. onTouchEvent maps the finger's
 * y to a slot, notifies the listener only when the slot changes, and clears the highlight on
 * release or cancel.
 */
package com.jalbenex.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Letter bar of the city list: draws its titles top to bottom and reports the index under the
 * finger while it is touched.
 */
public class ChooseCitySideBar extends View {
	private String[] mTitles = new String[0];
	/**
	 * -1 means no slot is touched; it is set on down or move and reset on up or cancel.
	 */
	private int mChoose = -1;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnTouchingLetterChangedListener mListener;

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(int index);
	}

	public ChooseCitySideBar(Context context) {
		super(context);
	}

	public ChooseCitySideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	public void setTilte(String[] titles) {
		mTitles = titles;
		invalidate();
	}

	public String getTitle(int index) {
		return mTitles[index];
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mTitles.length == 0) {
			return;
		}
		float v_itemHeight = (float) getHeight() / mTitles.length;
		// Text is 80% of a slot but never above 12sp; e.g. 27 titles on a 540-px bar give 20-px
		// slots, so 16-px text before the cap.
		mPaint.setTextSize(Math.min(v_itemHeight * 0.8f, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				12, getResources().getDisplayMetrics())));
		for (int i = 0; i < mTitles.length; i++) {
			mPaint.setColor(i == mChoose ? Color.BLUE : Color.GRAY);
			float v_x = (getWidth() - mPaint.measureText(mTitles[i])) / 2;
			// Ascent is negative, so the baseline = slot top + (slot height - ascent - descent) /
			// 2 centres the glyphs vertically in the slot.
			float v_y = v_itemHeight * i + (v_itemHeight - mPaint.ascent() - mPaint.descent()) / 2;
			canvas.drawText(mTitles[i], v_x, v_y, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// y 300 on a 540-px bar with 27 titles gives (int)(300 / 540 * 27) = 15; a y above or
		// below the view gives an index outside the titles, which is ignored.
		int v_index = (int) (event.getY() / getHeight() * mTitles.length);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mChoose = -1;
			break;
		default:
			if (v_index != mChoose && v_index >= 0 && v_index < mTitles.length) {
				mChoose = v_index;
				if (mListener != null) {
					mListener.onTouchingLetterChanged(v_index);
				}
			}
			break;
		}
		invalidate();
		// Returning true keeps the move and up events of this gesture coming to this view.
		return true;
	}
}
