/*
 * Sends text to other apps: it checks whether a package is installed, shares plain text to one
 * named package, or opens an SMS composer with the text filled in.
 */
package com.jalbenex.app.start;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * 分享文字到其他应用
 */
public class ShareUtil {

	public static boolean checkAppIsInstall(Context context, String packageName) {
		try {
			// When the lookup throws NameNotFoundException, the package is not installed.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void shareText(Context context, String text, String packageName) {
		Intent v_intent = new Intent(Intent.ACTION_SEND);
		v_intent.setType("text/plain");
		v_intent.putExtra(Intent.EXTRA_TEXT, text);
		// The share goes only to the given package, so checking with checkAppIsInstall first is
		// worthwhile.
		v_intent.setPackage(packageName);
		context.startActivity(v_intent);
	}

	public static void shareBySMS(Context context, String text) {
		Intent v_intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		v_intent.putExtra("sms_body", text);
		context.startActivity(v_intent);
	}
}
