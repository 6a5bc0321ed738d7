/*
 * Maps bare file names to paths in a pic folder on external storage, and fills that folder.
 * getCompressedImage writes a downscaled JPEG copy of a chosen image, saveToPicDir copies a file
 * in under a given name, and isFileExist checks whether a name is present. Every entry point goes
 * through getFilePath, which returns null when storage is not mounted; callers then get the source
 * path back, or nothing is written.
 */
package com.qualatec.zhihuishequ.support.file;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.qualatec.zhihuishequ.support.utils.AppLogger;
import com.qualatec.zhihuishequ.support.utils.Utility;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 外部存储上的图片缓存目录：文件按名字（不含目录）存取
 */
public class FileManager {
	private static final String PIC_DIR = "zhihuishequ" + File.separator + "pic";
	/** 压缩后图片的最大像素数 */
	private static final int COMPRESS_MAX_PIXELS = 1024 * 1024;
	private static final int COMPRESS_QUALITY = 80;

	private FileManager() {
	}

	/** 缓存目录，没有挂载外部存储时返回 null */
	private static File getPicDir() {
		// The mount state is checked on each call, so once the card is removed, later calls return
		// null.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return null;
		File dir = new File(Environment.getExternalStorageDirectory(), PIC_DIR);
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}

	/** 缓存目录中是否有这个文件 */
	public static boolean isFileExist(String fileName) {
		String path = getFilePath(fileName);
		return path != null && new File(path).exists();
	}

	/** 文件在缓存目录中的绝对路径（不论文件是否存在），没有挂载外部存储时返回 null */
	public static String getFilePath(String fileName) {
		File dir = getPicDir();
		if (dir == null)
			return null;
		return new File(dir, fileName).getAbsolutePath();
	}

	/**
	 * 把选中的图片缩小后另存到缓存目录，返回新文件的路径；失败时返回原路径
	 */
	public static String getCompressedImage(String srcPath) {
		// A millisecond timestamp gives each call its own output file.
		String destPath = getFilePath("tmp_" + System.currentTimeMillis() + ".jpg");
		if (srcPath == null || destPath == null)
			return srcPath;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass only reads the image size into opts. computeSampleSize then picks a
		// power-of-two step: 4000x3000 (12M pixels) needs 4, giving 1000x750, which is under the
		// 1048576-pixel cap.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, opts);
		opts.inSampleSize = Utility.computeSampleSize(opts, -1, COMPRESS_MAX_PIXELS);
		opts.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, opts);
		if (bitmap == null)
			return srcPath;
		OutputStream out = null;
		try {
			out = new FileOutputStream(destPath);
			// Encodes at quality 80; if compress returns false, the original path is returned.
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, out))
				return srcPath;
			return destPath;
		} catch (IOException e) {
			AppLogger.e(e.getMessage());
			return srcPath;
		} finally {
			// Runs after the return value has been computed, so the bitmap's pixels are freed on
			// every path.
			bitmap.recycle();
			close(out);
		}
	}

	/**
	 * 把刚上传的本地文件复制到缓存目录，命名为 fileName，以后按名字即可找到
	 */
	public static void saveToPicDir(String srcPath, String fileName) {
		String destPath = getFilePath(fileName);
		if (srcPath == null || destPath == null)
			return;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(srcPath);
			out = new FileOutputStream(destPath);
			// Copies in 8 KB chunks; an IOException is only logged, which can leave a partial copy
			// or none.
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			AppLogger.e(e.getMessage());
		} finally {
			close(in);
			close(out);
		}
	}

	/**
	 * Swallows close errors, so cleanup in finally never replaces the method's own result.
	 */
	private static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
