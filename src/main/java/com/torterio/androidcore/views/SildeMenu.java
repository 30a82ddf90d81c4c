/*
 * Hosts up to three side-by-side panels and slides between them horizontally. onLayout places the
 * left, middle and right children from the current mode and showIndex. showLeft and showRight
 * animate the content with a Scroller, and computeScroll applies its position through scrollTo on
 * each frame. A switch changes showIndex at once but leaves child positions as they are, so the
 * switch methods read the children's edges to see which layout is in effect and choose where the
 * scroll starts. With touch switching enabled, onTouchEvent turns a fast horizontal swipe into
 * showRight or showLeft, and a nested saved-state class keeps the mode and shown index across
 * state saving.
 */
package com.torterio.androidcore.views;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Scroller;

import com.torterio.androidcore.log.DefalutLogger;

public class SildeMenu extends ViewGroup {

	private VelocityTracker mVelocityTracker;
	/**
	 * Drives every panel switch; computeScroll pushes its current x into the view's scroll offset,
	 * and a positive x shifts the content to the left.
	 */
	private Scroller mScroller;

	/**
	 * Display width, read once in the constructor; it replaces a FILL_PARENT middle width and is
	 * the right edge that marks a right-aligned layout in the three-panel switches.
	 */
	private int mScreenW = 0;
	private int mScreenH = 0;
	private View LeftView;
	private View MiddleView;
	private View RightView;

	public static final int MODE_LM = 0; // 左、中两栏
	public static final int MODE_MR = 1;// 中、右两栏
	public static final int MODE_LMR = 2;// 左、中、右三栏
	/**
	 * Selects which panels are arranged; onLayout and the switch methods act only on MODE_LM,
	 * MODE_MR and MODE_LMR.
	 */
	private int mode = MODE_LM;

	public static final int INDEX_L = 0;
	public static final int INDEX_M = 1;
	public static final int INDEX_R = 2;
	/**
	 * Panel meant to be visible; onLayout positions children from it, and showLeft/showRight
	 * change it as soon as an animation starts.
	 */
	private int showIndex = INDEX_M;

	private int changeDurationMillisecond = 400;

	/**
	 * When false, every touch goes to the default ViewGroup handling and swipes never switch
	 * panels.
	 */
	private boolean changeByTouch = false;

	public SildeMenu(Context context) {
		super(context);
		mScroller = new Scroller(context);

		WindowManager windowManager;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		mScreenW = windowManager.getDefaultDisplay().getWidth();
		mScreenH = windowManager.getDefaultDisplay().getHeight();

		mode = MODE_LM;
		showIndex = INDEX_M;
	}

	/**
	 * Adds the view and remembers it as the left panel; layout and switching use these references
	 * rather than child order and dereference them without null checks, so each panel the mode
	 * uses must be added before layout.
	 */
	public void addLeftChildren(View view, LayoutParams params) {
		addView(view, params);
		LeftView = view;
	}

	public void addMidleChildren(View view, LayoutParams params) {
		addView(view, params);
		MiddleView = view;
	}

	public void addRightChildren(View view, LayoutParams params) {
		addView(view, params);
		RightView = view;
	}

	/**
	 * Takes effect at the next layout pass, since nothing here requests one; values other than the
	 * MODE constants match no branch in onLayout or the switch methods.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setShowIndex(int index) {
		showIndex = index;
	}

	public int getShowIndex() {
		return showIndex;
	}

	public void setChangeDuration(int millisecond) {
		changeDurationMillisecond = millisecond;
	}

	public void setChangeByTouch(boolean changeByTouch) {
		this.changeByTouch = changeByTouch;
	}

	/**
	 * Positions panels from their layout-param widths so the shown panel starts at x 0 or, for the
	 * right panel, ends at the middle width; left and right therefore need explicit pixel widths.
	 * Combinations not handled, such as INDEX_R in MODE_LM, leave children where they were.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		int lleft = getLeft();
		// Starts a 20 ms scroll from 0 toward -getLeft(), which brings the offset back to 0 when
		// the menu sits at its parent's left edge; the new child positions already show the
		// selected panel, so an offset left over from an earlier switch must not remain.
		mScroller.startScroll(0, 0, -lleft, 0, 20);
		if (mode == MODE_LM) {
			if (showIndex == INDEX_M) {
				int wl = LeftView.getLayoutParams().width;
				LeftView.layout(-wl, 0, 0, LeftView.getMeasuredHeight());
				MiddleView.layout(0, 0, MiddleView.getMeasuredWidth(),
						MiddleView.getMeasuredHeight());
			} else if (showIndex == INDEX_L) {
				int wl = LeftView.getLayoutParams().width;
				// Example: wl 200 and a 480-wide middle give left 0..200 and middle 200..680,
				// pushing the middle panel partly off screen.
				LeftView.layout(0, 0, wl, LeftView.getMeasuredHeight());
				MiddleView.layout(wl, 0, wl + MiddleView.getMeasuredWidth(),
						MiddleView.getMeasuredHeight());
			}
		} else if (mode == MODE_MR) {
			if (showIndex == INDEX_M) {
				int wm = MiddleView.getLayoutParams().width;
				// FILL_PARENT is a negative constant, not a width, so the screen width stands in
				// for it when placing the right panel after the middle.
				if (wm == LayoutParams.FILL_PARENT) {
					wm = mScreenW;
				}
				MiddleView.layout(0, 0, MiddleView.getMeasuredWidth(),
						MiddleView.getMeasuredHeight());
				int wr = RightView.getLayoutParams().width;
				RightView.layout(wm, 0, wm + wr, RightView.getMeasuredHeight());
			} else if (showIndex == INDEX_R) {
				int wr = RightView.getLayoutParams().width;
				int wm = MiddleView.getLayoutParams().width;
				if (wm == LayoutParams.FILL_PARENT) {
					wm = mScreenW;
				}
				// Both panels shift left by wr; with wm 480 and wr 160 the middle spans -160..320
				// and the right 320..480.
				MiddleView.layout(-wr, 0, MiddleView.getMeasuredWidth() - wr,
						MiddleView.getMeasuredHeight());
				RightView.layout(wm - wr, 0, wm, RightView.getMeasuredHeight());
			}
		} else if (mode == MODE_LMR) {
			if (showIndex == INDEX_L) {
				int wl = LeftView.getLayoutParams().width;
				int wm = MiddleView.getLayoutParams().width;
				if (wm == LayoutParams.FILL_PARENT) {
					wm = mScreenW;
				}
				int wr = RightView.getLayoutParams().width;
				LeftView.layout(0, 0, wl, LeftView.getMeasuredHeight());
				MiddleView.layout(wl, 0, wl + MiddleView.getMeasuredWidth(),
						MiddleView.getMeasuredHeight());
				RightView.layout(wl + wm, 0, wl + wm + wr,
						RightView.getMeasuredHeight());
			} else if (showIndex == INDEX_M) {
				int wl = LeftView.getLayoutParams().width;
				int wm = MiddleView.getLayoutParams().width;
				if (wm == LayoutParams.FILL_PARENT) {
					wm = mScreenW;
				}
				int wr = RightView.getLayoutParams().width;
				LeftView.layout(-wl, 0, 0, LeftView.getMeasuredHeight());
				MiddleView.layout(0, 0, wm, MiddleView.getMeasuredHeight());
				RightView.layout(wm, 0, wm + wr, RightView.getMeasuredHeight());
			} else if (showIndex == INDEX_R) {
				int wl = LeftView.getLayoutParams().width;
				int wm = MiddleView.getLayoutParams().width;
				if (wm == LayoutParams.FILL_PARENT) {
					wm = mScreenW;
				}
				int wr = RightView.getLayoutParams().width;
				// Everything moves left by wr so the right panel ends at wm, and the left panel
				// sits wl further left, fully hidden.
				LeftView.layout(-wr - wl, 0, -wr, LeftView.getMeasuredHeight());
				MiddleView.layout(-wr, 0, wm - wr,
						MiddleView.getMeasuredHeight());
				RightView.layout(wm - wr, 0, wm, RightView.getMeasuredHeight());
			}
		}
	}

	/**
	 * Obtains a pooled tracker only when none is active and feeds it the down event;
	 * recycleVelocityTracker releases it.
	 */
	private void createVelocityTracker(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
	}

	/**
	 * Adds the event, computes velocity in pixels per second (units of 1000 ms) and truncates the
	 * x part; returns 0 when no gesture is tracked.
	 */
	private int getScrollVelocity(MotionEvent event) {
		int velocity = 0;
		if (mVelocityTracker != null) {
			mVelocityTracker.addMovement(event);
			mVelocityTracker.computeCurrentVelocity(1000);
			velocity = (int) mVelocityTracker.getXVelocity();
		}
		return velocity;
	}

	/**
	 * Returns the tracker to the pool and clears the field, which also stops further MOVE events
	 * from switching until the next DOWN.
	 */
	private void recycleVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
		}
		mVelocityTracker = null;
	}

	/**
	 * Every child gets the parent's height spec; a child with a positive pixel width gets an
	 * AT_MOST spec of that width, while MATCH_PARENT, WRAP_CONTENT or zero fall back to the
	 * parent's width spec.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int childrenCount = getChildCount();
		for (int i = 0; i < childrenCount; i++) {
			View childView = getChildAt(i);
			int cwidth;
			int cheight = heightMeasureSpec;
			if (childView.getLayoutParams().width > 0) {
				cwidth = MeasureSpec.makeMeasureSpec(childView.getLayoutParams().width, MeasureSpec.AT_MOST);
			} else {
				cwidth = widthMeasureSpec;
			}
			childView.measure(cwidth, cheight);
		}
	}
	/**
	 * A negative x velocity means the finger moves left, revealing the panel to the right: -1200
	 * px/s calls showRight, while 500 px/s only consumes the event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		if (!this.changeByTouch) {
			handled = super.onTouchEvent(event);
		} else {

			// Returning true for DOWN makes the following MOVE and UP events arrive here.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				createVelocityTracker(event);
				handled = true;
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL
					|| event.getAction() == MotionEvent.ACTION_UP) {
				recycleVelocityTracker();
				handled = true;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE
					&& mVelocityTracker != null) {
				int xv = getScrollVelocity(event);
				// a fast fling switches the panel and reports the event as not consumed
				if (Math.abs(xv) > 800 && xv < 0) {
					showRight();
					recycleVelocityTracker();
					return false;
				} else if (Math.abs(xv) > 800 && xv > 0) {
					showLeft();
					recycleVelocityTracker();
					return false;
				}
				handled = true;
			} else {
				handled = true;
			}
		}
		return handled;
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset returns false once the animation ends; until then each frame scrolls
		// to the new position, and postInvalidate schedules another draw, which calls this again.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	/**
	 * Because child positions still reflect the last layout, each branch picks the start x for
	 * that layout: in MODE_LM with wl 200, a left view laid out at -200 means the scroll is at
	 * -200 and runs to 0, otherwise it runs from 0 to 200. If no branch matches, nothing moves and
	 * showIndex stays.
	 */
	public void showRight() {

		DefalutLogger.getInstance().OnInfo("---showRight--");
		if (mode == MODE_LM && showIndex == INDEX_L) {
			int wl = LeftView.getLayoutParams().width;
			if (LeftView.getLeft() < 0) {
				mScroller.startScroll(-wl, 0, wl, 0, changeDurationMillisecond);
			} else {
				mScroller.startScroll(0, 0, wl, 0, changeDurationMillisecond);
			}
			showIndex = INDEX_M;
		} else if (mode == MODE_MR && showIndex == INDEX_M) {
			int wr = RightView.getLayoutParams().width;
			if (MiddleView.getLeft() < 0) {
				mScroller.startScroll(-wr, 0, wr, 0, changeDurationMillisecond);
			} else {
				mScroller.startScroll(0, 0, wr, 0, changeDurationMillisecond);
			}
			showIndex = INDEX_R;
		} else if (mode == MODE_LMR) {
			if (LeftView.getLeft() == 0 && showIndex == INDEX_L) {
				int wl = LeftView.getLayoutParams().width;
				mScroller.startScroll(0, 0, wl, 0, changeDurationMillisecond);
				showIndex = INDEX_M;
			} else if (LeftView.getLeft() == 0 && showIndex == INDEX_M) {
				int wl = LeftView.getLayoutParams().width;
				int wr = RightView.getLayoutParams().width;
				// A left-aligned layout showing the middle means the scroll is at wl; moving by wr
				// brings the right panel into view.
				mScroller.startScroll(wl, 0, wr, 0, changeDurationMillisecond);
				showIndex = INDEX_R;
			} else if (MiddleView.getLeft() == 0 && showIndex == INDEX_L) {
				int wl = LeftView.getLayoutParams().width;
				mScroller.startScroll(-wl, 0, wl, 0, changeDurationMillisecond);
				showIndex = INDEX_M;
			} else if (MiddleView.getLeft() == 0 && showIndex == INDEX_M) {
				int wr = RightView.getLayoutParams().width;
				mScroller.startScroll(0, 0, wr, 0, changeDurationMillisecond);
				showIndex = INDEX_R;
			} else if (RightView.getRight() == mScreenW
					&& showIndex == INDEX_M) {
				int wr = RightView.getLayoutParams().width;
				mScroller.startScroll(-wr, 0, wr, 0, changeDurationMillisecond);
				showIndex = INDEX_R;
			} else if (RightView.getRight() == mScreenW
					&& showIndex == INDEX_L) {
				int wr = RightView.getLayoutParams().width;
				int wl = LeftView.getWidth();
				// From a right-aligned layout showing the left panel, the scroll sits at -wr - wl
				// and moves by wl to -wr, where the middle panel starts at the screen edge.
				mScroller.startScroll(-wr - wl, 0, wl, 0,
						changeDurationMillisecond);
				showIndex = INDEX_M;
			}
		}

		invalidate();
	}

	/**
	 * Mirrors showRight: scrolls back by the width of the panel being revealed and steps showIndex
	 * one place left, with the same edge checks choosing the start x.
	 */
	public void showLeft() {

		DefalutLogger.getInstance().OnInfo("---showLeft--");
		if (mode == MODE_LM && showIndex == INDEX_M) {
			int wl = LeftView.getLayoutParams().width;
			if (LeftView.getLeft() < 0) {
				mScroller.startScroll(0, 0, -wl, 0, changeDurationMillisecond);
			} else {
				mScroller.startScroll(wl, 0, -wl, 0, changeDurationMillisecond);
			}
			showIndex = INDEX_L;
		} else if (mode == MODE_MR && showIndex == INDEX_R) {
			int wr = RightView.getLayoutParams().width;
			if (MiddleView.getLeft() < 0) {
				mScroller.startScroll(0, 0, -wr, 0, changeDurationMillisecond);
			} else {
				mScroller.startScroll(wr, 0, -wr, 0, changeDurationMillisecond);
			}
			showIndex = INDEX_M;
		} else if (mode == MODE_LMR) {
			if (LeftView.getLeft() == 0 && showIndex == INDEX_M) {
				int wl = LeftView.getLayoutParams().width;
				mScroller
						.startScroll(wl, 0, -wl, 0, changeDurationMillisecond);
				showIndex = INDEX_L;
			} else if (LeftView.getLeft() == 0 && showIndex == INDEX_R) {
				int wl = LeftView.getLayoutParams().width;
				int wr = RightView.getLayoutParams().width;
				mScroller.startScroll(wl + wr, 0, -wr, 0,
						changeDurationMillisecond);
				showIndex = INDEX_M;
			} else if (MiddleView.getLeft() == 0 && showIndex == INDEX_M) {
				int wl = LeftView.getLayoutParams().width;
				mScroller.startScroll(0, 0, -wl, 0, changeDurationMillisecond);
				showIndex = INDEX_L;
			} else if (MiddleView.getLeft() == 0 && showIndex == INDEX_R) {
				int wr = RightView.getLayoutParams().width;
				mScroller.startScroll(wr, 0, -wr, 0, changeDurationMillisecond);
				showIndex = INDEX_M;
			} else if (RightView.getRight() == mScreenW
					&& showIndex == INDEX_R) {
				int wr = RightView.getLayoutParams().width;
				mScroller.startScroll(0, 0, -wr, 0, changeDurationMillisecond);
				showIndex = INDEX_M;
			} else if (RightView.getRight() == mScreenW
					&& showIndex == INDEX_M) {
				int wr = RightView.getLayoutParams().width;
				int wl = LeftView.getWidth();
				// Example: wr 160, wl 200 runs the scroll from -160 to -360, bringing the left
				// panel, laid out at -360, to the screen edge.
				mScroller.startScroll(-wr, 0, -wl, 0,
						changeDurationMillisecond);
				showIndex = INDEX_L;
			}
		}

		invalidate();
	}

	/**
	 * Carries only mode and shown index; the scroll offset, duration and touch flag are not saved.
	 */
	private static class SildeSavedState extends BaseSavedState {

		private int mode;
		private int index;

		public SildeSavedState(Parcelable superState, int index, int mode) {
			super(superState);
			this.index = index;
			this.mode = mode;
		}

		public SildeSavedState(Parcel source) {
			// Superclass state is read first because writeToParcel writes it before the array.
			super(source);
			// The parcel holds one int array of exactly two entries, written as { index, mode };
			// element 0 is the index and element 1 the mode, so both sides must keep this order
			// and length.
			int[] ara = new int[2];
			source.readIntArray(ara);
			mode = ara[1];
			index = ara[0];
			DefalutLogger.getInstance().OnInfo("ara=" + ara);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeIntArray(new int[] { index, mode });
			DefalutLogger.getInstance().OnInfo("sidlemenu write =======");
		}

		/**
		 * Lets the framework rebuild the state from a parcel through the parcel constructor.
		 */
		public static final Parcelable.Creator<SildeSavedState> CREATOR = new Parcelable.Creator<SildeSavedState>() {
			@Override
			public SildeSavedState createFromParcel(Parcel source) {
				return new SildeSavedState(source);
			}

			@Override
			public SildeSavedState[] newArray(int size) {
				return new SildeSavedState[size];
			}
		};

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public int getMode() {
			return mode;
		}

		public void setMode(int mode) {
			this.mode = mode;
		}

	}

	@Override
	protected Parcelable onSaveInstanceState() {
		DefalutLogger.getInstance().OnInfo(
				"sidlemenu onSaveInstanceState =======");
		return new SildeSavedState(super
				.onSaveInstanceState(), showIndex, mode);
	}

	/**
	 * Assumes the state came from onSaveInstanceState, since any other Parcelable makes the cast
	 * throw; the next onLayout uses the restored mode and index.
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SildeSavedState savedState = (SildeSavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		mode = savedState.getMode();
		showIndex = savedState.getIndex();
		DefalutLogger.getInstance().OnInfo(
				"sidlemenu onRestoreInstanceState =======");
	}

}
