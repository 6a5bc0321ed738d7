package com.qualatec.zhihuishequ.test;

import android.test.AndroidTestCase;

import com.qualatec.zhihuishequ.dao.GetUpperCityDao;
import com.qualatec.zhihuishequ.support.common.WeatherManager;
import com.qualatec.zhihuishequ.ui.activity.MainActivity;

/**
 * These tests assert nothing, so each one passes unless its call throws.
 */
public class Test extends AndroidTestCase {
	public void test() {
		MainActivity ma = new MainActivity();
		ma.loadYunXin();
	}
	
	public void testGetUpperCityDao() {
		WeatherManager.getDetailsByCity("太原");
	}
	
	public void testWeat() {
		WeatherManager.getDetailsByCity("太原");
	}
	
	public void testGetupp() {
		
		GetUpperCityDao dap = new GetUpperCityDao("11540");
		dap.get();
	}
	
}
