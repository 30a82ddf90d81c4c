package com.torterio.androidcore.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torterio.androidcore.io.ImageIO;
import com.torterio.androidcore.util.EnvironmentHelper;
import com.torterio.androidcore.util.FileHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps a map from cache key to absolute file path, backed by files in the app file directory.
 */
public class FileCacheHelper {

	/**
	 * Created eagerly when the class loads, so the directory scan runs once per process.
	 */
	private static FileCacheHelper mIntance = new FileCacheHelper();

	/**
	 * Field initializers run before this body, so mBasePath and mFileMaps are already set here.
	 */
	private FileCacheHelper() {
		File v_baseFile = new File(mBasePath);
		if (!v_baseFile.exists()) {
			v_baseFile.mkdirs();
			// A newly created directory has no files, so there is nothing to index.
			return;
		}
		File[] v_fs = v_baseFile.listFiles();
		// Files left from earlier runs are indexed under their file names as keys.
		for (File v_f : v_fs)
			mFileMaps.put(v_f.getName(), v_f.getAbsolutePath());
	}

	public static FileCacheHelper getInstance() {
		return mIntance;
	}

	protected Map<String, String> mFileMaps = new HashMap<String, String>();
	protected String mBasePath = EnvironmentHelper.getAppFileDir().toString();

	public boolean contains(String key) {
		return mFileMaps.containsKey(key);
	}

	/**
	 * 
	 * @Method: put
	 * @Purpose: 向缓存中写入数据，key为缓存的唯一标示，value为文件
	 * @param key
	 * @param value
	 * @throws IOException
	 */
	public void put(String key, File value) throws IOException {
		// The copy is named after the key, so keys whose source files share one name keep their
		// own copies.
		String v_path = mBasePath + File.separator + key;
		FileHelper.copyFile(value.getAbsolutePath(), v_path);
		mFileMaps.put(key, v_path);
	}

	/**
	 * 
	 * @Method: put
	 * @Purpose: 向缓存中写入数据，key为文件名
	 * @param value
	 * @throws IOException
	 */
	public void put(File value) throws IOException {
		FileHelper.copyFile(value.getAbsolutePath(), mBasePath + File.separator
				+ value.getName());
		mFileMaps
				.put(value.getName(), mBasePath + File.separator + value.getName());
	}

	/**
	 * 
	 * @Method: put
	 * @Purpose: 向缓存中写入数据，key为缓存的唯一标示，value为字符串
	 * @param key
	 * @param value
	 * @throws IOException
	 */
	public void put(String key, String value) throws IOException {
		// The key is used directly as the file name, so it must be a valid name within the base
		// directory.
		String v_path = mBasePath + File.separator + key;
		FileOutputStream v_fos = new FileOutputStream(v_path);
		try {
			v_fos.write(value.getBytes("UTF-8"));
			v_fos.flush();
		} finally {
			v_fos.close();
		}

		mFileMaps.put(key, v_path);
	}

	/**
	 * 
	 * @Method: put
	 * @Purpose: 向缓存中写入数据，key为缓存的唯一标示，value为byte[]
	 * @param key
	 * @param value
	 * @throws IOException
	 */
	public void put(String key, byte[] value) throws IOException {
		String v_path = mBasePath + File.separator + key;
		FileOutputStream v_fos = new FileOutputStream(v_path);
		try {
			v_fos.write(value);
			v_fos.flush();
		} finally {
			v_fos.close();
		}

		mFileMaps.put(key, v_path);
	}

	/**
	 * 
	 * @Method: put
	 * @Purpose: 向缓存中写入数据，key为缓存的唯一标示，value为Bitmap
	 * @param key
	 * @param bitmap
	 * @throws IOException
	 */
	public void put(String key, Bitmap bitmap) throws IOException {
		String path = mBasePath + File.separator + key;
		// The path is mapped before the save; a failed save takes the key out again and throws.
		mFileMaps.put(key, path);
		if (!ImageIO.saveBitmap(path, bitmap)) {
			mFileMaps.remove(key);
			throw new IOException("保存图片失败：" + path);
		}
	}

	/**
	 * 
	 * @Method: getFile
	 * @Purpose: 获取文件
	 * @param key
	 * @return
	 */
	public File getFile(String key) {
		// An unknown key gives a null path to the File constructor.
		return new File(mFileMaps.get(key));
	}

	/**
	 * 
	 * @Method: getString
	 * @Purpose: 获取文件数据，并返回String
	 * @param key
	 * @return
	 * @throws IOException
	 */
	public String getString(String key) throws IOException {
		FileInputStream v_fis = new FileInputStream(mFileMaps.get(key));
		byte[] buffer = new byte[1024];
		int len;

		ByteArrayOutputStream v_bos = new ByteArrayOutputStream();
		// Reads in 1 KB chunks until read returns -1 at the end of the stream.
		try {
			while ((len = v_fis.read(buffer)) > 0) {
				v_bos.write(buffer, 0, len);
			}
		} finally {
			v_fis.close();
		}
		// Decodes as UTF-8 to match the encoding used by put(String, String).
		return new String(v_bos.toByteArray(), "UTF-8");
	}

	/**
	 * 
	 * @Method: getByte
	 * @Purpose: 获取文件数据，并返回byte[]
	 * @param key
	 * @return
	 * @throws IOException
	 */
	public byte[] getByte(String key) throws IOException {
		FileInputStream v_fis = new FileInputStream(mFileMaps.get(key));
		byte[] buffer = new byte[1024];
		int len;

		ByteArrayOutputStream v_bos = new ByteArrayOutputStream();
		try {
			while ((len = v_fis.read(buffer)) > 0) {
				v_bos.write(buffer, 0, len);
			}
		} finally {
			v_fis.close();
		}
		return v_bos.toByteArray();
	}

	/**
	 * 
	 * @Method: getImage
	 * @Purpose: 获取图片，Key为文件的唯一标识
	 * @param key
	 * @return
	 * @throws IOException
	 */
	public Bitmap getImage(String key) throws IOException {
		// Returns null if the file cannot be decoded as an image.
		return BitmapFactory.decodeFile(mFileMaps.get(key));
	}

	/**
	 * 
	 * @Method: clearFiles
	 * @Purpose: 清空所有cache和硬盘缓存
	 */
	public void clearFiles() {
		Iterator<String> v_keys = mFileMaps.keySet().iterator();
		while (v_keys.hasNext()) {
			String v_k = v_keys.next();

			// Files are deleted one by one before the map is cleared, so no entry is left pointing
			// at a deleted file.
			File v_file = new File(mFileMaps.get(v_k));
			if (v_file.exists())
				v_file.delete();
		}
		mFileMaps.clear();
	}

	/**
	 * 
	 * @Method: clear
	 * @Purpose: 缓存文件必须是文件的绝对路径，清空指定的
	 * @param key
	 */
	public void clear(String key) {
		// The file on disk is deleted and the key leaves mFileMaps.
		if (mFileMaps.containsKey(key)) {
			File v_f = new File(mFileMaps.get(key));
			if (v_f.exists())
				v_f.delete();
			mFileMaps.remove(key);
		}
	}
}
