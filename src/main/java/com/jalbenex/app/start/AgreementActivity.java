/*
 * Shows one agreement, picking the title and text from mType. "service" is the default and shows
 * the service agreement, and "register" shows the registration agreement. Any other value leaves
 * the title and text untouched.
 */
package com.jalbenex.app.start;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.jalbenex.app.BaseTitleActivity;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.annotation.HABundle;
import com.torterio.androidcore.annotation.HAFindView;
import com.torterio.androidcore.annotation.HAInstanceState;
import com.torterio.androidcore.annotation.HALayout;

@HALayout(layout = R.layout.activity_agreement)
public class AgreementActivity extends BaseTitleActivity
{
	@HABundle(name = "type")
	@HAInstanceState(name = "type")
	private String mType = "service";
	@HAFindView(Id = R.id.agreement_text)
	private TextView mAgreementText;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The literal is compared first, so a null mType goes to neither branch instead of
		// throwing.
		if("service".equals(mType))
		{
			mTitle.setText("服务协议");
			mAgreementText.setText(R.string.payonekeyprotocol);
		}
		else if("register".equals(mType))
		{
			mTitle.setText("注册协议");
			mAgreementText.setText(R.string.argeement_text_content);
		}
		// The right title button is hidden for both agreement types.
		setRightButton(0, View.INVISIBLE);
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);
	}

	@Override
	public void handleMessage(Message msg, boolean isMainThread)
	{
		
	}
}
