/*
 * Base screen whose layout holds a ViewFlipper; subclasses add pages with addView and call
 * stopProgress to take the separately inflated progress view out of it.
 */
package com.jalbenex.app;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ViewFlipper;

import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.annotation.HAFindView;

/**
 * 基本带有切换Progress
 * 
 *
 */
public class BaseProgressActivity extends BaseTitleActivity {
	
	@HAFindView(Id = R.id.comm_viewflipper)
	protected ViewFlipper mViewFlipper;

	protected View mProgress;

	@Override
	protected void init() {
		// Inflated with no parent, so this view is not attached anywhere until something adds it
		// to the flipper.
		mProgress = LayoutInflater.from(this).inflate(R.layout.progressbar, null);
	}

	@Override
	protected View getView() {
		return LayoutInflater.from(this).inflate(R.layout.activity_baseprogress, null);
	}




	public void addView(View view) {
		mViewFlipper.addView(view);
	}
	
	public void stopProgress(){
		mViewFlipper.removeView(mProgress);
	}
	
	/**
	 * An id of 0 keeps the current image and only changes visibility.
	 */
	public void setLeftButton(int id,int visibility){
		if(id!=0){
			mLeft.setImageResource(id);
		}
		mLeft.setVisibility(visibility);
	}
	
}
