/*
 * Stream and file helpers: reading a stream fully into bytes or a UTF-8 string, and creating a
 * file under a directory.
 */
package com.zendavia.smartpillow.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

	/**
	 * 读完并关闭流；流为null(如无错误内容)时返回null
	 */
	public static byte[] readStream4ByteArray(InputStream is) throws IOException {
		if (is == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads 1 KB at a time; read returns -1 only at the end of the stream.
		byte[] buffer = new byte[1024];
		int len;
		try {
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			// The input is closed even when read throws; the in-memory output stream needs no
			// closing.
			is.close();
		}
		return out.toByteArray();
	}

	public static String readStream4String(InputStream is) throws IOException {
		byte[] data = readStream4ByteArray(is);
		return data != null ? new String(data, "UTF-8") : null;
	}

	/**
	 * Same result as readStream4String.
	 */
	public static String readStream(InputStream is) throws IOException {
		return readStream4String(is);
	}

	/**
	 * 在dir下新建文件(目录不存在则创建)，失败返回null
	 */
	public static File createFile(String dir, String filename) {
		File folder = new File(dir);
		if (!folder.exists() && !folder.mkdirs()) {
			return null;
		}
		File file = new File(folder, filename);
		try {
			// An existing file is returned as it is, without truncation.
			if (file.exists() || file.createNewFile()) {
				return file;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
