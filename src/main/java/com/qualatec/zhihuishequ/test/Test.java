/*
 * Runs app code inside an Android test context: each method calls MainActivity, WeatherManager or
 * GetUpperCityDao and asserts nothing, so a test fails only if its call throws.
 */
package com.qualatec.zhihuishequ.test;

import android.test.AndroidTestCase;

import com.qualatec.zhihuishequ.dao.GetUpperCityDao;
import com.qualatec.zhihuishequ.support.common.WeatherManager;
import com.qualatec.zhihuishequ.ui.activity.MainActivity;

public class Test extends AndroidTestCase {
	public void test() {
		MainActivity ma = new MainActivity();
		ma.loadYunXin();
	}
	
	public void testGetDetailsByCity() {
		WeatherManager.getDetailsByCity("太原");
	}
	
	public void testWeather() {
		WeatherManager.getDetailsByCity("太原");
	}
	
	public void testGetUpperCityDao() {
		
		GetUpperCityDao dao = new GetUpperCityDao("11540");
		dao.get();
	}
	
}
