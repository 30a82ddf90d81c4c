/*
 * Base activity with a title bar: the annotations bind the left, title and right views and send
 * clicks on the left and right buttons to onClick, where the left one closes the screen. Incoming
 * messages go to AppHelper.dealHandler, which acts only on session-loss codes.
 */
package com.jalbenex.app;

import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.BaseActivity;
import com.torterio.androidcore.annotation.HAFindView;
import com.torterio.androidcore.annotation.HASetListener;

/**
 * 带标题栏(left/title/right)的界面，布局由子类的HALayout指定
 */
public class BaseTitleActivity extends BaseActivity implements View.OnClickListener {

	@HASetListener(Id = R.id.left, listenersClass = View.OnClickListener.class, listeners = "setOnClickListener")
	protected ImageView mLeft;
	@HAFindView(Id = R.id.title)
	protected TextView mTitle;
	@HASetListener(Id = R.id.right, listenersClass = View.OnClickListener.class, listeners = "setOnClickListener")
	protected ImageView mRight;

	@Override
	public void onClick(View v) {
		// Subclasses that override onClick need to call through to keep the left button closing
		// the screen.
		if (v.getId() == R.id.left) {
			finish();
		}
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void setRightButton(int id, int visibility) {
		// id为0时保留原图片，只改变可见性
		if (id != 0) {
			mRight.setImageResource(id);
		}
		mRight.setVisibility(visibility);
	}

	@Override
	public void handleMessage(Message msg, boolean isuiThread) {
		AppHelper.dealHandler(this, msg);
	}
}
