/*
 * Reads and writes picture files: the read methods and saveDrawable resolve names through
 * EnvironmentHelper.getAppPicFile, while saveBitmap takes a full path. Reads, writes and the
 * delete-then-save in saveDrawable run under one static lock, so one thread cannot read a file
 * another is still writing. Errors are caught and returned as null or false, not thrown.
 */
package com.torterio.androidcore.io;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.torterio.androidcore.log.DefalutLogger;
import com.torterio.androidcore.util.BitmapHelper;
import com.torterio.androidcore.util.EnvironmentHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * <p>
 * Title:ImageIO
 * </p>
 * <p>
 * Description:图片读取，保存，辅助类
 * </p>
 */
public class ImageIO {
	
	public static Bitmap getBitmap(String path) {
		Bitmap bm = null;
		synchronized (mLock) {
			File file = EnvironmentHelper.getAppPicFile(path);
			// A file under two bytes counts as absent and gives null without decoding; an
			// undecodable file also gives null, since decodeStream returns null for it.
			if (file.exists() && file.length() >= 2) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
					bm = BitmapFactory.decodeStream(fis);
				} catch (Throwable ex) {
					ex.printStackTrace();
				} finally {
					IOUtil.closeStream(fis);
				}
			}
		}
		return bm;
	}

	public static Drawable getDrawable(String path) {
		Drawable draw = null;
		synchronized (mLock) {
			File file = EnvironmentHelper.getAppPicFile(path);
			if (file.exists() && file.length() >= 2) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
					draw = Drawable.createFromStream(fis, path);
				} catch (Throwable ex) {
					ex.printStackTrace();
					DefalutLogger.getInstance().OnError("获取图片异常：" + ex.getMessage());
				} finally {
					IOUtil.closeStream(fis);
				}
			}
		}
		return draw;
	}

	public static boolean saveBitmap(String path, Bitmap bm) {
		synchronized (mLock) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(path);
				// PNG is lossless, so the quality value 100 is ignored; a null bm throws here and
				// ends as false.
				bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				return true;
			} catch (Throwable ex) {
				ex.printStackTrace();
				DefalutLogger.getInstance().OnError("保存图片异常：" + ex.getMessage());
			} finally {
				IOUtil.closeStream(fos);
			}
			return false;
		}
	}

	public static boolean saveDrawable(Drawable drawable, String picName) {
		synchronized (mLock) {
			Bitmap bm = null;
			try {
				File addr = EnvironmentHelper.getAppPicFile(picName);
				// The old file is removed first, so a failed conversion or save never leaves the old
				// picture in place.
				if (addr.exists()) {
					addr.delete();
				}
				bm = BitmapHelper.drawableToBitmap(drawable);
				// saveBitmap takes the same lock again; Java monitors are reentrant, so this
				// nested call does not block.
				return ImageIO.saveBitmap(addr.getAbsolutePath(), bm);
			} catch (Throwable ex) {
				ex.printStackTrace();
				DefalutLogger.getInstance().OnError("保存图片异常：" + ex.getMessage());
			} finally {
				// The converted bitmap is recycled even when the conversion or the save failed.
				if (bm != null && !bm.isRecycled()) {
					bm.recycle();
				}
			}
			return false;
		}
	}

	// 在SD卡上检查是否包含某文件
	public static boolean containInStoage(String path) {
		boolean isContain = false;
		File file = EnvironmentHelper.getAppPicFile(path);
		// This needs more than two bytes, e.g. a 2-byte file gives false here while getBitmap
		// would still try to decode it.
		if (file.exists() && file.length() > 2) {
			isContain = true;
		}
		return isContain;
	}

	// 从路径中取出文件名
	public static String getPicName(String picName) {
		// Only the text after the last slash is kept, e.g. "a/b/c.png" gives "c.png"; split drops
		// trailing empty parts, so "a/b/" gives "b".
		String parts[] = picName.split("/");
		return parts[parts.length - 1];
	}

	// 将bitmap转变成byte[]
	public static byte[] getBitmapByte(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG drops any alpha channel, unlike the PNG files from saveBitmap; closing a
		// ByteArrayOutputStream has no effect, so toByteArray still works after it.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		try {
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}

	/**
	 * Shared by every synchronized block above; being static, it serializes those calls across all
	 * callers in the process.
	 */
	private static Object mLock = new Object();
}
