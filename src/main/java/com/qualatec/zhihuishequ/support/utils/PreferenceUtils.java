/*
 * Offers two stores: string values in a named SharedPreferences file, and whole Serializable
 * objects written with Java serialization to files under the app's files directory. Both object
 * methods take their path from getDataFile, so a read finds a written object only when called with
 * the same name. A read reports a missing or unreadable file by returning null.
 */
package com.qualatec.zhihuishequ.support.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.qualatec.zhihuishequ.GlobalContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public class PreferenceUtils {
	/**
	 * Android配置文件的写入
	 * 
	 * @param context
	 *            activity实例
	 * @param key
	 *            键
	 * @param value
	 *            值
	 * @param configFile
	 *            配置文件名
	 */
	public static void setPreference(Context context, String key, String value,
			String configFile) {
		// MODE_PRIVATE keeps the file readable only by this app; configFile selects which
		// preferences file is used.
		SharedPreferences sps = context.getSharedPreferences(configFile,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sps.edit();
		editor.putString(key, value);
		// commit writes to disk before returning, so calling it on the main thread blocks that
		// thread. Its success flag is ignored.
		editor.commit();
	}

	/**
	 * Android配置文件的读取
	 * 
	 * @param context
	 *            activity实例
	 * @param key
	 *            键
	 * @param configFile
	 *            配置文件名
	 * @return key对应的值
	 */
	public static String getPreference(Context context, String key,
			String configFile) {
		SharedPreferences sps = context.getSharedPreferences(configFile,
				Context.MODE_PRIVATE);
		// A missing key yields the empty string rather than null.
		return sps.getString(key, "");
	}

	
	/**
	 * 将当前的Serializable对象写入文件中
	 * 
	 * @param serializable
	 *            将要写入文件的对象
	 * @param name
	 *            文件名
	 */
	public static void writeSerializable(Serializable serializable, String name) {

		FileOutputStream fileOutputStream = null;
		ObjectOutputStream objectOutputStream = null;
		try {
			File file = getDataFile(name);
			// Creates the data directory on first use so the output stream can open the file.
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			if (!file.exists()) {
				file.createNewFile();
			}
			// Opening the stream truncates the file, so each write replaces the previous object.
			fileOutputStream = new FileOutputStream(file.toString());
			objectOutputStream = new ObjectOutputStream(fileOutputStream);
			objectOutputStream.writeObject(serializable);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
		} finally {
			try {
				// Closing the object stream flushes its buffer into the file.
				if (objectOutputStream != null) {
					objectOutputStream.close();
					fileOutputStream.close();
				}
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 加载序列化文件，读取obje对象
	 * 
	 * @param name
	 *            文件名
	 * @return 序列化文件中保存的object对象
	 */
	public static Object readSerializable(String name) {
		// Resolves the same path as writeSerializable, so an object is found under the name it was
		// written with.
		File file = getDataFile(name);
		FileInputStream fileInputStream = null;
		ObjectInputStream objectInputStream = null;
		try {
			fileInputStream = new FileInputStream(file.toString());
			objectInputStream = new ObjectInputStream(fileInputStream);
			// Returns the stored object untyped; the caller's cast throws if the file holds a
			// different class.
			return objectInputStream.readObject();
		} catch (FileNotFoundException e) {
			// A missing file is the normal first-run case and returns null without logging. Other
			// failures print a stack trace and fall through to the final return null.
			return null;
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				// The finally block runs even after the return above, so the streams close on
				// success as well.
				if (objectInputStream != null) {
					objectInputStream.close();
					fileInputStream.close();
				}
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private static File getDataFile(String name) {
		// Example: name "abc" resolves to <filesDir>/data/abc.dat; the name is used unchanged as
		// part of the path.
		return new File(GlobalContext.getInstance().getFilesDir(), "data"
				+ File.separator + name + ".dat");
	}
}
