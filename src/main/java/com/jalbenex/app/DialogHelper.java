/*
 * Wrappers over Toast, AlertDialog and ProgressDialog that build and show in one call. The hint
 * dialog is the base for the exit and version-blocked prompts, and both end the app through
 * IntentHelper when confirmed.
 */
package com.jalbenex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.torterio.androidcore.util.IntentHelper;

/**
 * 提示框、进度框和Toast
 */
public class DialogHelper {

	public static void showToast(Context context, String msg, int type) {
		// Any duration other than LENGTH_LONG falls back to LENGTH_SHORT.
		Toast.makeText(context, msg, type == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	public static void showNote(Context context, String msg) {
		// With a null listener the button simply dismisses the dialog.
		new AlertDialog.Builder(context).setMessage(msg).setPositiveButton("确定", null).show();
	}

	/**
	 * 标题为null时不显示标题，按钮文字为null时不显示该按钮
	 */
	public static AlertDialog createHintDialog(Context context, String title, String msg, String yes, String no,
			DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
		// Not cancelable, so Back and taps outside do not close it; only a button does.
		AlertDialog.Builder v_builder = new AlertDialog.Builder(context).setMessage(msg).setCancelable(false);
		if (title != null)
			v_builder.setTitle(title);
		if (yes != null)
			v_builder.setPositiveButton(yes, yesListener);
		if (no != null)
			v_builder.setNegativeButton(no, noListener);
		// show() displays the dialog and returns it, so callers can dismiss it later.
		return v_builder.show();
	}

	public static ProgressDialog createNetConectingDialog(Context context, boolean cancelable, String msg) {
		ProgressDialog v_dialog = new ProgressDialog(context);
		v_dialog.setMessage(msg);
		v_dialog.setCancelable(cancelable);
		v_dialog.show();
		return v_dialog;
	}

	public static void showShutDownAPpDialog(Activity activity) {
		createHintDialog(activity, "提示", "您确定要退出吗？", "确定", "取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				IntentHelper.ShutDownAPP();
			}
		}, null);
	}

	/**
	 * 当前版本不可用，只能退出
	 */
	public static void showAPKNoUse(Context context, String msg) {
		// There is one button and the dialog can't be cancelled, so quitting is the only way out.
		createHintDialog(context, "提示", msg, "退出", null, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				IntentHelper.ShutDownAPP();
			}
		}, null);
	}
}
