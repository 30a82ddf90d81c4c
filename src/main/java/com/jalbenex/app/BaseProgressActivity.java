package com.jalbenex.app;

import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.BaseActivity;
import com.torterio.androidcore.annotation.HAFindView;
import com.torterio.androidcore.annotation.HASetListener;

/**
 * 基本带有切换Progress
 * 
 *
 */
public class BaseProgressActivity extends BaseActivity implements View.OnClickListener {
	
	@HAFindView(Id = R.id.comm_viewflipper)
	protected ViewFlipper mViewFlipper;
	@HAFindView(Id = R.id.title)
	protected TextView mTitle;
	@HASetListener(Id = R.id.left, listenersClass = View.OnClickListener.class, listeners = "setOnClickListener")
	protected ImageView mLeft;
	@HASetListener(Id = R.id.right, listenersClass = View.OnClickListener.class, listeners = "setOnClickListener")
	protected ImageView mRight;

	protected View mProgress;

	@Override
	protected void init() {
		// The progress view is only inflated here. This class never adds it to mViewFlipper, so
		// stopProgress removes it only if it was added elsewhere.
		mProgress = LayoutInflater.from(this).inflate(R.layout.progressbar, null);
	}

	@Override
	protected View getView() {
		return LayoutInflater.from(this).inflate(R.layout.activity_baseprogress, null);
	}

	
	@Override
	public void onClick(View v) {
		// Only the left button is handled, and it closes the screen. Other ids, including the
		// right button, do nothing unless a subclass overrides this.
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;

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
		// An id of 0 keeps the current image and changes only the visibility.
		if(id!=0){
			mLeft.setImageResource(id);
		}
		mLeft.setVisibility(visibility);
	}
	
	public void setRightButton(int id,int visibility){
		if(id!=0){
			mRight.setImageResource(id);
		}
		mRight.setVisibility(visibility);
	}

	@Override
	public void handleMessage(Message msg, boolean isuiThread) {
		// All handler messages are passed on to AppHelper.dealHandler.
		AppHelper.dealHandler(this, msg);
	}
}
