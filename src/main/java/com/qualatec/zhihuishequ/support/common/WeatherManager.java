/*
 * Looks up weather for a city or a village and maps weather text to drawable icons. A village id
 * is resolved through GetUpperCityDao to a district name. That name loses any "市" suffix and is
 * looked up in a fixed city-to-code table. The code then drives WeatherDao, which fetches the
 * current weather as XML, and parseXml fills a WeatherInfo from it. getDetailsByCity also fetches
 * two-day and three-day forecasts and parses them with Jsoup. Every method is static, and
 * getDetails also writes the stripped city name into MainActivity.city.
 */
package com.qualatec.zhihuishequ.support.common;

import android.text.TextUtils;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.dao.GetUpperCityDao;
import com.qualatec.zhihuishequ.dao.WeatherDao;
import com.qualatec.zhihuishequ.data.City;
import com.qualatec.zhihuishequ.data.GetUpperCityResult;
import com.qualatec.zhihuishequ.data.WeatherInfo;
import com.qualatec.zhihuishequ.ui.activity.MainActivity;

import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class WeatherManager {

	/**
	 * These keywords are searched for as substrings by matchImage. THUNDERSTORMS and BIGSTROMS
	 * both contain the RAIN character, so they are only tested after RAIN has matched.
	 */
	public static final String SNOW = "雪";
	public static final String FOG = "雾";
	public static final String HAZE = "霾";

	public static final String RAIN = "雨";

	public static final String THUNDERSTORMS = "大雨";
	public static final String BIGSTROMS = "暴雨";

	public static final String CLOUDY = "云";
	public static final String CLEAR = "晴";

	public static final String OVERCAST = "阴";

	/**
	 * Each name listed here also has a key in mCity2Code, so getCityCode resolves every one of
	 * them.
	 */
	public static String[] CITYS = { "太原", "吕梁", "运城", "临汾", "晋中", "忻州",
			"朔州", "晋城", "长治", "阳泉", "大同" };

	/**
	 * Maps a bare city name, with no trailing "市", to the fixed code string passed to WeatherDao.
	 * Any name that is not here makes getCityCode return null.
	 */
	private static HashMap<String, String> mCity2Code = new HashMap<String, String>();
	static {
		mCity2Code.put("吕梁", "%C2%C0%C1%BA");
		mCity2Code.put("运城", "%D4%CB%B3%C7");
		mCity2Code.put("临汾", "%C1%D9%B7%DA");
		mCity2Code.put("晋中", "%BD%FA%D6%D0");
		mCity2Code.put("忻州", "%D0%C3%D6%DD");
		mCity2Code.put("朔州", "%CB%B7%D6%DD");
		mCity2Code.put("晋城", "%BD%FA%B3%C7");
		mCity2Code.put("长治", "%B3%A4%D6%CE");
		mCity2Code.put("阳泉", "%D1%F4%C8%AA");
		mCity2Code.put("大同", "%B4%F3%CD%AC");
		mCity2Code.put("太原", "%CC%AB%D4%AD");
	}

	private static WeatherManager mWeatherManager;

	/**
	 * Created lazily and without synchronization. The class has no instance state, so callers use
	 * the static methods.
	 */
	public static WeatherManager getWeatherManager() {
		if (mWeatherManager == null) {
			mWeatherManager = new WeatherManager();
		}
		return mWeatherManager;
	}

	/**
	 * The checks run in this order and the first hit wins, so text that contains both CLOUDY and
	 * RAIN gets the cloudy icon. FOG and HAZE share one icon. The result is -1 when no keyword
	 * matches, and a null argument throws.
	 */
	public static int matchImage(String weather) {
		int imageId = -1;
		if (-1 != weather.indexOf(CLOUDY) || -1 != weather.indexOf(OVERCAST)) {
			imageId = R.drawable.weather_cloudy;
		} else if (-1 != weather.indexOf(RAIN)) {
			if (-1 != weather.indexOf(THUNDERSTORMS)
					|| -1 != weather.indexOf(BIGSTROMS)) {
				imageId = R.drawable.weather_thunder_rainy;
			} else {
				imageId = R.drawable.weather_rainy;
			}
		} else if (-1 != weather.indexOf(SNOW)) {
			imageId = R.drawable.weather_snow;
		} else if (-1 != weather.indexOf(HAZE)) {
			imageId = R.drawable.weather_haze;
		} else if (-1 != weather.indexOf(FOG)) {
			imageId = R.drawable.weather_haze;
		} else if (-1 != weather.indexOf(CLEAR)) {
			imageId = R.drawable.weather_sunny;
		}
		return imageId;
	}

	public static String getCityCode(String city) {
		// Cuts at the first "市" and drops it and everything after it, so "太原市" becomes "太原" before
		// the lookup.
		int findPre = city.indexOf("市");
		if (-1 != findPre) {
			city = city.substring(0, findPre);
		}
		return mCity2Code.get(city);
	}

	public static WeatherInfo getDetails(String village_id) {

		WeatherInfo weatherInfo = new WeatherInfo();
		String code = null;
		if (TextUtils.isEmpty(village_id)) {
			code = "%CC%AB%D4%AD"; // 太原的-默认
		} else {
			GetUpperCityDao getUpperCityDao = new GetUpperCityDao(village_id);
			GetUpperCityResult getUpperCityResult = getUpperCityDao.get();
			// A missing upper-city result makes the whole call return null. An unknown district
			// instead returns an info object with only mCity set.
			if (getUpperCityResult != null
					&& getUpperCityResult.result.result != null) {
				City city =getUpperCityResult.result.result;
				weatherInfo.mCity = city.districtName;
				int findPre = weatherInfo.mCity.indexOf("市");
				if (-1 != findPre) {
					weatherInfo.mCity = weatherInfo.mCity
							.substring(0, findPre);
					// MainActivity.city is updated only when the district name had a "市" suffix.
					MainActivity.city = weatherInfo.mCity;
				}
				code = getCityCode(city.districtName);
			} else {
				return null;
			}
			if (code == null) {
				return weatherInfo;
			}
		}
		WeatherDao weatherDao = new WeatherDao(code);

		// 得到当前天气情况，反馈信息为XML格式
		String jCurrent = weatherDao.getCurrent();

		// An empty response returns the partly filled info rather than null.
		if (jCurrent == null || TextUtils.isEmpty(jCurrent)) {
			return weatherInfo;
		} else {
			// 拆分当前天气情况
			weatherInfo = weatherDao.parseXml(jCurrent, weatherInfo);
		}

		return weatherInfo;
	}

	public static WeatherInfo getDetailsByCity(String city) {

		String code = getCityCode(city);
		WeatherInfo weatherInfo = new WeatherInfo();
		weatherInfo.mCity = city;

		WeatherDao weatherDao = new WeatherDao(code);
		// 得到当前天气情况，反馈信息为XML格式
		String jCurrent = weatherDao.getCurrent();
		// A response without an XML declaration counts as failure and returns null, and the info
		// built above is discarded.
		int findIndex = jCurrent.indexOf("?xml");
		if (findIndex == -1) {
			return null;
		} else {
			// This one-argument parse is used only to copy humidity. The two-argument call at the
			// end fills the current-weather fields after the forecasts are read.
			WeatherInfo info = weatherDao.parseXml(jCurrent);
			weatherInfo.mHumidity = info.mHumidity;

			// ****************************第二天天气*******************************
			// 得到两天天气情况，反馈信息为XML格式
			String weather2 = weatherDao.getTwoDayWeather();
			if (!weather2.equals("")) {
				Document doc = Jsoup.parse(weather2);

				// Example: temperature2 "5" and temperature1 "15" give "5℃ ~15℃ ~".
				weatherInfo.mTemp2 = doc.getElementsByTag("temperature2")
						.text()
						+ "℃ ~" + doc.getElementsByTag("temperature1").text()
						+ "℃ ~";
				weatherInfo.mWeather2 = doc.getElementsByTag("status1")
						.text();
			}

			// ****************************第三天天气*******************************
			// 得到三天天气情况，反馈信息为XML格式
			String weather3 = weatherDao.getThreeDayWeather();
			if (!weather3.equals("")) {
				Document doc = Jsoup.parse(weather3);

				weatherInfo.mTemp3 = doc.getElementsByTag("temperature2")
						.text()
						+ "℃ ~" + doc.getElementsByTag("temperature1").text()
						+ "℃ ~";
				weatherInfo.mWeather3 = doc.getElementsByTag("status1")
						.text();
			}

			weatherInfo = weatherDao.parseXml(jCurrent, weatherInfo);
		}

		return weatherInfo;
	}

	public static WeatherInfo getAll(String village_id) {
		WeatherInfo weatherInfo = new WeatherInfo();
		// Stricter than getDetails: a missing id, lookup result, city code or response each
		// returns null, with no default or partial result.
		if (village_id == null || TextUtils.isEmpty(village_id)) {
			return null;
		} else {
			GetUpperCityDao getUpperCityDao = new GetUpperCityDao(village_id);
			GetUpperCityResult getUpperCityResult = getUpperCityDao.get();

			if (getUpperCityResult == null
					|| getUpperCityResult.result.result == null) {
				return null;
			}
			City city =getUpperCityResult.result.result;
			String code = getCityCode(city.districtName);
			if (code == null) {
				return null;
			}

			WeatherDao weatherDao = new WeatherDao(code);
			// 得到当前天气情况，反馈信息为XML格式
			String jCurrent = weatherDao.getCurrent();

			if (jCurrent == null || TextUtils.isEmpty(jCurrent)) {
				return null;
			} else {
				// 拆分当前天气情况
				weatherInfo = weatherDao.parseXml(jCurrent);
				// Fills further fields into the object that the one-argument parse of the same
				// response returned.
				weatherInfo = weatherDao.parseXml(jCurrent, weatherInfo);
				return weatherInfo;
			}
		}

	}
}
