/*
 * Single-method callback that receives a WeatherInfo once weather loading finishes.
 */
package com.qualatec.zhihuishequ.support.http;

import com.qualatec.zhihuishequ.data.WeatherInfo;

public interface CallBack {
	void doPostExecte(WeatherInfo info);
 }
