/*
 * Fragment base whose layout has a title, left and right image buttons, and a ViewFlipper holding
 * a progress container. Callers fill the flipper with addView, then call stopProgress to remove
 * the progress container so only the added views remain. setTitle and the two button setters
 * adjust the header; the annotated fields are matched to views by the ids they name.
 */
package com.jalbenex.app;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.BaseFragment;
import com.torterio.androidcore.annotation.HFFindView;
import com.torterio.androidcore.annotation.HFSetListener;

public class BaseProgressFramgent extends BaseFragment implements View.OnClickListener {

	@HFFindView(Id = R.id.title)
	public TextView mTitle;
	/**
	 * The whole container, not just the bar, is what stopProgress removes, so the bar and its text
	 * leave together.
	 */
	@HFFindView(Id = R.id.framgent_progress_container)
	public LinearLayout mProgress;
	@HFFindView(Id = R.id.framgent_progress_progressbar)
	public ProgressBar mProgress_bar;
	@HFFindView(Id = R.id.framgent_progress_text)
	public TextView mProgress_txt;
	
	@HFFindView(Id = R.id.framgent_progress_viewFlipper)
	public ViewFlipper mViewFlipper;
	
	@HFSetListener(Id = R.id.left, listenersClass = View.OnClickListener.class, listeners = "setOnClickListener")
	public ImageView mLeft;
	@HFSetListener(Id = R.id.right, listenersClass = View.OnClickListener.class, listeners = "setOnClickListener")
	public ImageView mRight;
	
	@Override
	public View getView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.fragment_progress, null);
	}

	@Override
	public void onClick(View v) {
		// No case matches any id, so clicks on left and right fall to default and do nothing
		// unless a subclass overrides onClick.
		switch (v.getId()) {
		default:
			break;
		}
	}
	
	public void addView(View view) {
		mViewFlipper.addView(view);
	}

	public void stopProgress(){
		mViewFlipper.removeView(mProgress);
	}
	
	public void setTitle(String title){
		mTitle.setText(title);
	}
	
	public void setLeftButton(int id,int visibility){
		if(id!=0){
			mLeft.setImageResource(id);
		}
		mLeft.setVisibility(visibility);
	}
	
	/**
	 * As with the left button, an id of 0 leaves the image unchanged and only applies the
	 * visibility.
	 */
	public void setRightButton(int id,int visibility){
		if(id!=0){
			mRight.setImageResource(id);
		}
		mRight.setVisibility(visibility);
	}
}
