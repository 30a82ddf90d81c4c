/*
 * Path checks (exists, is a directory) and a streamed copy of one file to another.
 */
package com.torterio.androidcore.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {

	public static boolean isExist(String path) {
		return new File(path).exists();
	}

	public static boolean isDir(String path) {
		return new File(path).isDirectory();
	}

	public static void copyFile(String src, String dest) throws IOException {
		InputStream v_in = new FileInputStream(src);
		try {
			OutputStream v_out = new FileOutputStream(dest);
			try {
				byte[] v_buf = new byte[8192];
				int v_len;
				// Copies in 8 KB chunks until read returns -1 at end of file; the nested finally
				// blocks close the output and then the input even when a write fails.
				while ((v_len = v_in.read(v_buf)) > 0) {
					v_out.write(v_buf, 0, v_len);
				}
			} finally {
				v_out.close();
			}
		} finally {
			v_in.close();
		}
	}
}
