/*
 * Answers weather requests by looking up the GBK-decoded city and day index in the store's weather
 * data under its lock, then writing that day's fields as escaped XML elements inside Profiles.
 */
package com.qualatec.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * 服务器替身（a stand-in for the app's servers, written from the app's code alone）的天气：
 * WeatherDao 与 NetTask 以 GET R.string.weather_url?city=&lt;GBK 编码的城市名&gt;&amp;password=..&amp;day=0|1|2 取天气，
 * 回应 &lt;Profiles&gt;&lt;Weather&gt;&lt;city&gt;..&lt;/city&gt;&lt;status1&gt;..&lt;/status1&gt;..&lt;/Weather&gt;&lt;/Profiles&gt;。
 * 各城市各天的天气取自数据文件的 weather（城市名 → 三天）；不认识的城市回应空的 Profiles。
 */
final class Weather implements HttpHandler {

	private final Store mStore;

	Weather(Store store) {
		mStore = store;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> query = Http.form(ex.getRequestURI().getRawQuery(), Charset.forName("GBK"));
		String city = query.getOrDefault("city", "");
		String day = query.getOrDefault("day", "0");
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Profiles>\n");
		synchronized (mStore) {
			JsonElement days = mStore.other.getAsJsonObject("weather").get(city);
			if (days != null && day.matches("\\d") && Integer.parseInt(day) < days.getAsJsonArray().size()) {
				JsonObject weather = ((JsonArray) days).get(Integer.parseInt(day)).getAsJsonObject();
				sb.append("<Weather>\n");
				for (Map.Entry<String, JsonElement> e : weather.entrySet()) {
					sb.append("<").append(e.getKey()).append(">").append(e.getValue().getAsString().replace("&", "&amp;")
							.replace("<", "&lt;")).append("</").append(e.getKey()).append(">\n");
				}
				sb.append("</Weather>\n");
			}
		}
		sb.append("</Profiles>\n");
		Http.send(ex, "text/xml;charset=UTF-8", sb.toString());
	}
}
