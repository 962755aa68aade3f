/*
 * Small file helpers: reading and writing the UTF-8 text of a named file in a directory, deleting
 * such a file, and reading any stream to its end. RequestTask and ImageDownLoader reuse that last
 * one for network answers.
 */
package com.evmelin.wclm1013.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	// The file's text, or null when there is no such file.
	public String readTxt(String dir, String name) throws IOException {
		File file = new File(dir, name);
		if (!file.exists()) {
			return null;
		}
		FileInputStream in = new FileInputStream(file);
		try {
			return new String(readAll(in), "utf-8");
		} finally {
			in.close();
		}
	}

	public void saveTxtFile(String dir, String name, String text) throws IOException {
		// mkdirs creates any missing parent directories and returns false when they already exist,
		// so saving needs no prior setup.
		new File(dir).mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		try {
			out.write(text.getBytes("utf-8"));
		} finally {
			out.close();
		}
	}

	public void deleteFile(String dir, String name) {
		// The boolean from delete is ignored, so a missing file is not an error; the tests rely on
		// this to clear files that may not exist.
		new File(dir, name).delete();
	}

	public static byte[] readAll(java.io.InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 only at end of stream, and each pass copies just the n bytes read. For
		// example, a 5000-byte stream read in full chunks arrives as 4096 and then 904 bytes.
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
