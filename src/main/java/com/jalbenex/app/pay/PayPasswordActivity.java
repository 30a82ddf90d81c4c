/*
 * Shows a numeric keypad whose ten digit labels are reshuffled each time the screen initializes,
 * and collects up to six digits into num_num by key taps. init clears the field, shuffles the keys
 * and keeps the system keyboard away. onClick appends, deletes or confirms. Confirming and
 * pressing back both hand the current text under "pass" to the activity named by backAction, which
 * PayPayActivity sets to "pay_pay".
 */
package com.jalbenex.app.pay;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.BaseActivity;
import com.torterio.androidcore.annotation.HABundle;
import com.torterio.androidcore.annotation.HAFindView;
import com.torterio.androidcore.annotation.HAInstanceState;
import com.torterio.androidcore.annotation.HALayout;
import com.torterio.androidcore.annotation.HASetListener;
import com.torterio.androidcore.util.CommHelper;
import com.torterio.androidcore.util.IntentHelper;

import java.util.Random;

@HALayout(layout = R.layout.pay_inputpwd)
public class PayPasswordActivity extends BaseActivity implements
		View.OnClickListener {
	@HAFindView(Id = R.id.num_num)
	private EditText num_num;

	@HASetListener(Id = R.id.num1, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private TextView num1;
	@HASetListener(Id = R.id.num2, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private TextView num2;
	@HASetListener(Id = R.id.num3, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private TextView num3;
	@HASetListener(Id = R.id.num4, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private TextView num4;
	@HASetListener(Id = R.id.num5, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private TextView num5;
	@HASetListener(Id = R.id.num6, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private TextView num6;
	@HASetListener(Id = R.id.num7, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private TextView num7;
	@HASetListener(Id = R.id.num8, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private TextView num8;
	@HASetListener(Id = R.id.num9, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private TextView num9;
	@HASetListener(Id = R.id.num10, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private TextView num10;
	@HASetListener(Id = R.id.num_del, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private TextView num_del;
	@HASetListener(Id = R.id.num_ok, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
	private TextView num_ok;
	/**
	 * maxLen caps entry at six digits; once the field holds six, onClick ignores further digit
	 * taps.
	 */
	private int maxLen = 6;
	// 返回动作
	@HABundle(name = "backAction")
	@HAInstanceState(name = "backAction")
	private String backAction = "";

	@Override
	protected void init() {
		super.init();
		// Each entry starts empty, so no digits remain from an earlier layout.
		num_num.setText("");
		initPasswd();
		num_num.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				CommHelper.hideKeyBord(PayPasswordActivity.this, num_num);
				// Returning true consumes the touch after hiding the keyboard, so the system
				// keyboard is not used for entry and digits come only from the on-screen keys.
				return true;
			}
		});
	}

	/**
	 * this method is for mix up the digital-numbers
	 */
	private void initPasswd() {
		// Starting from the order 0..9 and only swapping means each digit appears exactly once on
		// the keys.
		int arr[] = new int[10];
		for (int i = 0; i < 10; i++) {
			arr[i] = i;
		}
		for (int i = 0; i < 10; i++) {
			// len is drawn from 0..i; the inner loop then carries arr[0] rightward len places and
			// shifts arr[1..len] left by one, e.g. len 3 turns [0,1,2,3,4,...] into
			// [1,2,3,0,4,...]. With i at most 9, m+1 stays within the array.
			int len = new Random().nextInt(i + 1);
			// At i=5, nextInt(6) yields at most 5, so this branch always applies there and moves
			// the current first digit to the last slot.
			if (i == 5 && len < 9)
				len = 9;
			for (int m = 0; m < len; m++) {
				// Three XORs swap arr[m] and arr[m+1] without a temporary; this works because the
				// two indices always differ.
				arr[m] ^= arr[m + 1];
				arr[m + 1] ^= arr[m];
				arr[m] ^= arr[m + 1];
			}
		}
		for (int i = 0; i < 9; i++) {
			((TextView) findViewById(R.id.num1 + i)).setText("" + arr[i]);
		}
		// num10 takes the last shuffled digit.
		num10.setText("" + arr[9]);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.num1:
		case R.id.num2:
		case R.id.num3:
		case R.id.num4:
		case R.id.num5:
		case R.id.num6:
		case R.id.num7:
		case R.id.num8:
		case R.id.num9:
		case R.id.num10:
			// The appended digit is the tapped key's current label, not its position, so the
			// shuffled layout decides what is recorded.
			String num = num_num.getText().toString();
			if (num.length() < maxLen)
				num_num.setText(num + ((TextView) v).getText().toString());
			break;
		case R.id.num_del:
			String entered = num_num.getText().toString();
			// Length 1 and an empty field both end up cleared, so delete on an empty field changes
			// nothing.
			if (entered.length() > 1)
				num_num.setText(entered.substring(0, entered.length() - 1));
			else
				num_num.setText("");
			break;
		case R.id.num_ok:
			// Whatever was typed is returned, even fewer than six digits; PayPayActivity.doPay
			// checks the length.
			Bundle bundle = new Bundle();// 新建bundle
			bundle.putString("pass", num_num.getText().toString());// 将值放入bundle
			IntentHelper.backIntent2Activity(PayPasswordActivity.this,
					backAction, bundle);// 调用返回方法
			break;

		}
	}

	@Override
	public void onBackPressed() {
		// Back also returns the partial entry under "pass", so the caller is reached by the same
		// path as confirm.
		Bundle bundle = new Bundle();// 新建bundle
		bundle.putString("pass", num_num.getText().toString());// 将值放入bundle
		IntentHelper.backIntent2Activity(PayPasswordActivity.this, backAction,
				bundle);// 调用返回方法
	}

}
