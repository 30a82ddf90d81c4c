package com.torterio.androidcore.util;

import android.content.Context;

import com.torterio.androidcore.BaseApplication;

import java.io.File;

/**
 * The app's own directories.
 */
public class EnvironmentHelper {

	/** The app's private files directory (the file cache's base). */
	public static File getAppFileDir() {
		return BaseApplication.getInstance().getFilesDir();
	}

	/**
	 * The file for this picture name in the picture cache, on the external storage when there is
	 * one, else in the app's cache directory.
	 */
	public static File getAppPicFile(String picName) {
		Context v_ctx = BaseApplication.getInstance();
		File v_base = v_ctx.getExternalCacheDir();
		// getExternalCacheDir is null when there is no usable external storage, hence the internal
		// cache fallback.
		File v_dir = new File(v_base != null ? v_base : v_ctx.getCacheDir(), "pic");
		if (!v_dir.exists()) {
			v_dir.mkdirs();
		}
		// Only the directory is made; the file itself is not created.
		return new File(v_dir, picName);
	}
}
