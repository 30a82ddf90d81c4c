/*
 * Shows the About screen with a title and the app version read from the appVersion string
 * resource. The left button closes the screen. The right button opens the "about_agreement" screen
 * with type "service".
 */
package com.jalbenex.app.start;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.BaseActivity;
import com.torterio.androidcore.annotation.HAFindView;
import com.torterio.androidcore.annotation.HALayout;
import com.torterio.androidcore.annotation.HASetListener;
import com.torterio.androidcore.util.IntentHelper;

@HALayout(layout = R.layout.activity_about)
public class AboutActivity extends BaseActivity implements View.OnClickListener
{
	@HASetListener(Id = R.id.left, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private View mLeft;
	@HAFindView(Id = R.id.title)
	private TextView mTitle;
	@HASetListener(Id = R.id.right, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private View mRight;
	@HAFindView(Id = R.id.about_version)
	private TextView mVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mTitle.setText("关于");

		// The version text comes from a resource, so changing R.string.appVersion changes what is
		// shown.
		mVersion.setText("当前版本号 " + getString(R.string.appVersion));
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		switch (id)
		{
		case R.id.left:
			finish();
			break;
		case R.id.right:
			Bundle bundle = new Bundle();
			// "service" is the type value that AgreementActivity maps to the service agreement
			// text.
			bundle.putString("type", "service");
			IntentHelper.startIntent2Activity(this, "about_agreement", bundle);
			break;
		}
	}

	@Override
	public void handleMessage(Message msg, boolean isMainThread)
	{
	}
}
