/*
 * Loads weather off the main thread, with a cache that lasts one day. doInBackground first reads a
 * serialized WeatherInfo stored under key and returns it if its mDate is today. Otherwise it asks
 * WeatherManager by district id or by city name, according to type, and writes any non-null result
 * back under the same key. onPostExecute then hands the result, which may be null, to the Handler
 * as a message with what set to 8.
 */
package com.qualatec.zhihuishequ.support.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.qualatec.zhihuishequ.data.WeatherInfo;
import com.qualatec.zhihuishequ.support.common.WeatherManager;
import com.qualatec.zhihuishequ.support.utils.PreferenceUtils;

import java.text.SimpleDateFormat;

public class WeatherAsynTask extends AsyncTask<String, String, WeatherInfo> {
	/**
	 * Message code that receivers must check; every result, including null, is sent with this
	 * value.
	 */
	private int HANDLER_ID = 8;
	private String key;
	private Handler callback;
	public static final int DISTRICTID = 1;
	public static final int CITYNAME = 2;
	
	/**
	 * Only DISTRICTID (1) and CITYNAME (2) trigger a fetch. Any other value skips the switch, so a
	 * stale cached object, or null, is returned and a stale object is re-cached unchanged.
	 */
	private int type;// 1 districtid 2 cityname

	public WeatherAsynTask(String key, int type,Handler callback) {
		this.type = type;
		this.key = key;
		this.callback=callback;
	}

	@Override
	protected WeatherInfo doInBackground(String... arg0) {
		WeatherInfo info = null;
		// The key serves both as the query value and as the cache file name passed to
		// PreferenceUtils.
		Object cached=PreferenceUtils.readSerializable(key);
		if (cached!=null) {
			info = (WeatherInfo) cached;
			
			// Today's date is formatted in the device's default time zone. A cache entry written
			// before midnight is therefore refetched on the first run after it.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd"); 
			if (info.mDate.equals(format.format(System.currentTimeMillis()))) {
				return info;
			}
		}
	
		switch (type) {
		case DISTRICTID:
			info = WeatherManager.getDetails(key);
			break;
		case CITYNAME:
			info = WeatherManager.getDetailsByCity(key);
			break;
		}

		// Null results are not cached, so a failed fetch leaves the previous file in place for the
		// next attempt.
		if(info!=null){
			PreferenceUtils.writeSerializable(info,key );
        }
		return info;
	}

	@Override
	protected void onPostExecute(WeatherInfo result) {

		super.onPostExecute(result);
		Message msg  = new Message();
		msg.obj  = result;
		msg.what  = HANDLER_ID;
		// callback must be non-null. onPostExecute runs on the UI thread, and the Handler delivers
		// the message on its own looper.
		callback.sendMessage(msg);
	}
}
