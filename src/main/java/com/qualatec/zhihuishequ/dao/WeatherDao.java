/*
 * Fetches weather text over HTTP and reads it into WeatherInfo. The three getters build a GET URL
 * from the weather_url resource, the city id, a fixed password parameter and a day value of 0, 1
 * or 2, and pass it to connServerForResult. That method returns the response body only on status
 * 200 and "" otherwise. The parseXml methods run the text through Jsoup and copy tag text into
 * WeatherInfo fields, so a caller fetches first and then parses.
 */
package com.qualatec.zhihuishequ.dao;

import android.util.Log;

import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.WeatherInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class WeatherDao {
	/**
	 * Inserted into the query string as given, with no URL encoding.
	 */
	private String mCityId;
	public WeatherDao(String cityId){
		mCityId=cityId;
	}
	/**
	 * Any exception becomes "", so an empty result cannot be told apart from a failed request.
	 */
	public String getCurrent(){
		String url=GlobalContext.getInstance().getString(R.string.weather_url)+"?city="+mCityId+"&password=WEATHER_API_PASSWORD&day=0";
		String result="";
		try{
			result=connServerForResult(url);
		}catch(Exception e){result="";}
		return result;
	}
	/**
	 * Same request as getCurrent with day=1.
	 */
	public String getTwoDayWeather(){
		String url=GlobalContext.getInstance().getString(R.string.weather_url)+"?city="+mCityId+"&password=WEATHER_API_PASSWORD&day=1";
		Log.v("wyptest-www", "city="+mCityId);
		String result="";
		try{
			result=connServerForResult(url);
		}catch(Exception e){result="";}
		return result;
	}
	/**
	 * Same request with day=2; the body is logged before returning.
	 */
	public String getThreeDayWeather(){
		String url=GlobalContext.getInstance().getString(R.string.weather_url)+"?city="+mCityId+"&password=WEATHER_API_PASSWORD&day=2";
		String result="";
		try{
			result=connServerForResult(url);
			Log.v("wyptest-getDetail:", result);
		}catch(Exception e){result="";}
		return result;
	}
	/**
	 * Fills only the city; tags that are absent give "" because Jsoup's text() on no matches is
	 * empty, and null is returned only if parsing throws.
	 */
	public WeatherInfo parseXml(String strResult){
		try {
			      Document doc = Jsoup.parse(strResult);//这里放入XML返回的值
			      WeatherInfo info = new WeatherInfo();
			      info.mCity=doc.getElementsByTag("city").text();
			      return info;
			} catch (Exception e) {
				System.out.println("Jsoup parse error");
			      e.printStackTrace();
			     }return null;
	}
	/**
	 * Fills the given info in place and returns that same object; time and date come from the
	 * device clock, not the response.
	 */
	public WeatherInfo parseXml(String strResult, WeatherInfo info){
		try {
		      Date date = Calendar.getInstance().getTime();
		      SimpleDateFormat sdf;
		      sdf = new SimpleDateFormat("HH:mm");
		      info.mTime=sdf.format(date); 

		      sdf = new SimpleDateFormat("yyyy-MM-dd");
		      info.mDate=sdf.format(date); 

		      Document doc = Jsoup.parse(strResult);//这里放入XML返回的值
		      info.mCity=doc.getElementsByTag("city").text();

		      // A trailing space is appended to the status text.
		      info.mWeather1=doc.getElementsByTag("status1").text()+" ";                                                 

		      // Example: temperature2 "5" and temperature1 "15" give "5℃ ~15℃ ~".
		      info.mTemp1=doc.getElementsByTag("temperature2").text()+"℃ ~";                                                 
		      info.mTemp1=info.mTemp1+ doc.getElementsByTag("temperature1").text()+"℃ ~";                                                 

		      info.mWind=	 doc.getElementsByTag("direction1").text();                                                 

		      info.mHumidity=doc.getElementsByTag("tgd1").text();  

		      info.mIndex_uv=doc.getElementsByTag("zwx_l").text();                                                 

		       info.mIndex_tr=doc.getElementsByTag("gm_l").text();                                                 

		      info.mIndex_d=doc.getElementsByTag("chy_shuoming").text();                                                 

		      info.mIndex_co=doc.getElementsByTag("pollution_l").text();
		      
		     } catch (Exception e) {
		    	 System.out.println("Json parse error");
		      e.printStackTrace();
		     }

			 return info;
	}
	/**
	 * A new DefaultHttpClient is made on each call, and the body is returned only when the status
	 * is 200.
	 */
	String connServerForResult(String strUrl)  
    {
        HttpResponse httpResponse = null;
        HttpGet httpGet = new HttpGet(strUrl);
        StringBuilder builder = new StringBuilder();
        // 获取HttpClient对象
        HttpClient httpClient = new DefaultHttpClient();
        try
        {
            // 获取HttpResponse实例
            httpResponse = httpClient.execute(httpGet);
       	       
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
            		httpResponse.getEntity().getContent()));
            
            // 判断是够请求成功
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                // 获取返回的数据
            	String result = "";
            	String line;
            	while((line=bufferedReader.readLine()) !=null){
            		Log.v("readLine", line);
            		// Lines are joined with no separator, so "<a>" then "<b>" become "<a><b>",
            		// which Jsoup still reads as tags.
            		result+=line;
                    builder.append(result);
            	}
               
                bufferedReader.close();
               
                return result;
            }
        }
        catch (Exception e)
        {
        	 e.printStackTrace(); 
        }
        // Reached on a non-200 status or any exception, so callers see "" for both.
        return "";
    }  	
}
