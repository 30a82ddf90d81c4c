/*
 * Downloads the file at the URL passed in the "appurl" extra on a background thread into
 * update.apk in a cache directory. Progress goes through HandlerHelper messages, which
 * handleMessage applies to the bar and the percentage text. On completion the file is handed to
 * the system installer; on any error a toast is shown and the screen closes.
 */
package com.jalbenex.app.start;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbenex.app.Constance;
import com.jalbenex.app.DialogHelper;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.BaseActivity;
import com.torterio.androidcore.HandlerHelper;
import com.torterio.androidcore.annotation.HABundle;
import com.torterio.androidcore.annotation.HAFindView;
import com.torterio.androidcore.annotation.HALayout;
import com.torterio.androidcore.io.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 下载新版本安装包并交给系统安装
 */
@HALayout(layout = R.layout.activity_update_app)
public class UpdateVersionActivity extends BaseActivity {

	@HABundle(name = "appurl")
	private String mAppUrl = "";
	@HAFindView(Id = R.id.updateapp_progress)
	private TextView mProgress;
	@HAFindView(Id = R.id.updateapp_progressbar)
	private ProgressBar mProgressBar;

	private File mFile;

	@Override
	protected void init() {
		File v_dir = getExternalCacheDir();
		// Prefers the external cache and falls back to the internal one when none is available;
		// each run overwrites the same file.
		mFile = new File(v_dir != null ? v_dir : getCacheDir(), "update.apk");
		mProgressBar.setMax(100);
		mProgress.setText("0%");
		new Thread() {
			public void run() {
				download();
			}
		}.start();
	}

	/**
	 * 下载中发送 H_update_getApk(arg1 为百分比，-1 为失败)，完成后发送 H_update_install
	 */
	private void download() {
		InputStream v_in = null;
		OutputStream v_out = null;
		try {
			URLConnection v_conn = new URL(mAppUrl).openConnection();
			// Can be -1 when the server sends no length; the percentage then stays at 0 until the
			// download completes.
			int v_total = v_conn.getContentLength();
			v_in = v_conn.getInputStream();
			v_out = new FileOutputStream(mFile);
			byte[] v_buf = new byte[8192];
			long v_done = 0;
			int v_len, v_last = 0;
			while ((v_len = v_in.read(v_buf)) != -1) {
				v_out.write(v_buf, 0, v_len);
				v_done += v_len;
				// v_done is a long, so v_done * 100 does not overflow int for large files; e.g.
				// 20,000 of 2,000,000 bytes gives 1.
				int v_percent = v_total > 0 ? (int) (v_done * 100 / v_total) : 0;
				// A message is sent only when the whole-number percentage changes, so there are at
				// most 100 per download.
				if (v_percent != v_last) {
					v_last = v_percent;
					HandlerHelper.getInstance().sendMessage(true, 0, Constance.H_update_getApk, v_percent, 0);
				}
			}
			v_out.flush();
			// Sent only after the whole stream has been written and flushed.
			HandlerHelper.getInstance().sendMessage(true, 0, Constance.H_update_install);
		} catch (Exception e) {
			e.printStackTrace();
			HandlerHelper.getInstance().sendMessage(true, 0, Constance.H_update_getApk, -1, 0);
		} finally {
			// The streams are closed whether the download succeeded or failed.
			IOUtil.closeStream(v_in);
			IOUtil.closeStream(v_out);
		}
	}

	@Override
	public void handleMessage(Message msg, boolean isuiThread) {
		if (msg.what == Constance.H_update_getApk) {
			// -1 is the failure value sent from download's catch block.
			if (msg.arg1 < 0) {
				DialogHelper.showToast(this, "下载失败", Toast.LENGTH_LONG);
				finish();
			} else {
				mProgressBar.setProgress(msg.arg1);
				mProgress.setText(msg.arg1 + "%");
			}
		} else if (msg.what == Constance.H_update_install) {
			Intent v_intent = new Intent(Intent.ACTION_VIEW);
			v_intent.setDataAndType(Uri.fromFile(mFile), "application/vnd.android.package-archive");
			// NEW_TASK lets the installer start in its own task, since this activity finishes
			// right after.
			v_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(v_intent);
			finish();
		}
	}
}
