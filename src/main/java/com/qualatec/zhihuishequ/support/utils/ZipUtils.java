/*
 * Extracts a zip archive into a directory, reading the entries one after another from a single
 * ZipInputStream. Directory entries are created, file entries are written after their parent
 * folders are made, and entries with a ".." path segment are skipped. Any exception stops the
 * extraction and gives false, leaving the entries already written in place.
 */
package com.qualatec.zhihuishequ.support.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {
	/**
	 * 解zip包
	 * 
	 * @param zipFileString
	 *            待解压的文件，全地址，如：filesDir+/newxxx.zip
	 * @param outPathString
	 *            解压后的目标文件夹，末尾带有/，如：filesDir+/temp/
	 * @return true/false 解压是否成功
	 */
	public static boolean Unzip(String zipFileString, String outPathString) {
		try {
			FileInputStream fis = new FileInputStream(zipFileString);
			BufferedInputStream buffer = new BufferedInputStream(fis);
			ZipInputStream zipInputStream = new ZipInputStream(buffer);
			ZipEntry zipEntry = null;
			final int BUFFER = 4096;
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				Log.i("Unzip: ", "=" + zipEntry);
				int count;
				byte[] data = new byte[BUFFER];
				String strEntry = zipEntry.getName();
				// 跳过会写到目标目录之外的条目
				if (isUnsafeEntry(strEntry)) {
					continue;
				}

				// Plain string concatenation: "out" with entry "a.txt" gives "outa.txt".
				File entryFile = new File(outPathString + strEntry);
				// 目录条目只建目录
				if (zipEntry.isDirectory()) {
					entryFile.mkdirs();
					continue;
				}
				// An archive can list a file without first listing its folder.
				File entryDir = new File(entryFile.getParent());
				if (!entryDir.exists()) {
					entryDir.mkdirs();
				}
				FileOutputStream fos = new FileOutputStream(entryFile);
				BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
				// read returns -1 at the end of the current entry, not at the end of the archive,
				// so this loop copies exactly one entry.
				while ((count = zipInputStream.read(data, 0, BUFFER)) != -1) {
					dest.write(data, 0, count);
				}
				dest.flush();
				dest.close();
			}
			zipInputStream.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private static boolean isUnsafeEntry(String entryName) {
		if (entryName == null) {
			return false;
		}
		// Splits on both / and \; "a/../b" yields a, .., b and returns true, while "a..b" is a
		// single segment and returns false.
		for (String part : entryName.split("[/\\\\]")) {
			if ("..".equals(part)) {
				return true;
			}
		}
		return false;
	}
}
