/*
 * Shows the weather forecast for one city and lets the user pick another city from a menu that
 * slides in from the left. The screen starts from a WeatherInfo passed in the intent, or only a
 * city name. Tapping a city starts a WeatherAsynTask whose result arrives through handler, and
 * updateUI repaints the screen from mInfo. Sliding works by making ll_root as wide as menu plus
 * window and moving its left margin between -leftMenuWidth (closed) and 0 (open), with
 * TranslateAnimations covering the move. Leaving by the return button or back hands mInfo to the
 * caller as the result.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.WeatherInfo;
import com.qualatec.zhihuishequ.support.common.WeatherManager;
import com.qualatec.zhihuishequ.support.http.WeatherAsynTask;
import com.qualatec.zhihuishequ.support.utils.Lunar;
import com.qualatec.zhihuishequ.support.utils.ShareDataLocal;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

import java.util.Calendar;

public class WeatherActivity extends BaseActivity implements View.OnClickListener {

	private TextView weather_advice;
	private TextView weather_temperature1;
	private TextView weather_descr1;
	private TextView weather_temperature2;
	private TextView weather_descr2;
	private ImageView weather_img1;
	private ImageView weather_img2;

	private LinearLayout ll_leftmenu;
	private LinearLayout ll_content;
	private LinearLayout ll_root;
	private ListView list_city;

	/**
	 * Three fifths of the screen width, set in onCreate; a 1080 px wide screen gives 648.
	 */
	private int leftMenuWidth = 0;
	private int windowWidth = 0;

	/**
	 * Stops openMenu from starting a second open slide. It is set true when opening starts and
	 * cleared only when the close slide ends.
	 */
	private boolean isOpenMenu = false;
	private TextView weather_city;
	String mCityId;
	private TranslateAnimation openMenuTa;
	private TranslateAnimation closeMenuTa;
	private TextView weather_chinese_date;
	private int selectPosition = -1;
	private View tv_selectprompt;
	private View rl_maincontent;

	private Animation.AnimationListener openMenuAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		// After the slide, the animation is cleared and the left margin moved from -leftMenuWidth
		// to 0, so the open menu is held by layout instead of the fill-after transform. Without
		// clearAnimation the translation would be applied on top of the new margin and push the
		// view twice as far.
		@Override
		public void onAnimationEnd(Animation animation) {

			ll_root.clearAnimation();

			LinearLayout.LayoutParams flp = (LinearLayout.LayoutParams) ll_root.getLayoutParams();
			flp.leftMargin = 0;
			ll_root.setLayoutParams(flp);
		}
	};

	private Animation.AnimationListener closeMenuAnimationListener = new Animation.AnimationListener() {

		// Sets the root width to menu plus window again before the close slide runs.
		@Override
		public void onAnimationStart(Animation animation) {

			LinearLayout.LayoutParams flp = (LinearLayout.LayoutParams) ll_root.getLayoutParams();
			flp.width = leftMenuWidth + windowWidth;
			ll_root.setLayoutParams(flp);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		// Puts the margin back to -leftMenuWidth, hiding the menu past the left edge. Only now is
		// isOpenMenu cleared, so the menu cannot be reopened mid-slide.
		@Override
		public void onAnimationEnd(Animation animation) {

			ll_root.clearAnimation();

			LinearLayout.LayoutParams flp = (LinearLayout.LayoutParams) ll_root.getLayoutParams();
			flp.leftMargin = -leftMenuWidth;
			ll_root.setLayoutParams(flp);

			isOpenMenu = false;
		}
	};
	private WeatherAsynTask task;
	/**
	 * Weather being shown. It is null until one is passed in or fetched, and it is returned to the
	 * caller by back2Main.
	 */
	WeatherInfo mInfo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_weather);

		tv_selectprompt = findViewById(R.id.tv_selectprompt);
		tv_selectprompt.setOnClickListener(this);
		rl_maincontent = findViewById(R.id.rl_maincontent);
		weather_advice = (TextView) findViewById(R.id.weather_advice);
		weather_temperature1 = (TextView) findViewById(R.id.weather_temperature1);
		weather_descr1 = (TextView) findViewById(R.id.weather_descr1);
		weather_temperature2 = (TextView) findViewById(R.id.weather_temperature2);
		weather_descr2 = (TextView) findViewById(R.id.weather_descr2);
		weather_img1 = (ImageView) findViewById(R.id.weather_img1);
		weather_img2 = (ImageView) findViewById(R.id.weather_img2);

		ll_leftmenu = (LinearLayout) findViewById(R.id.ll_leftmenu);
		ll_content = (LinearLayout) findViewById(R.id.ll_content);
		ll_root = (LinearLayout) findViewById(R.id.ll_root);
		weather_city = (TextView) findViewById(R.id.weather_city);
		weather_chinese_date = (TextView) findViewById(R.id.weather_chinese_date);

		Lunar lunar = new Lunar(Calendar.getInstance());
		weather_chinese_date.setText(lunar.toCyclicalString());

		weather_city.setOnClickListener(this);

		// Both the menu width and the content width are derived from this display width, so it
		// must be read before the layout math below.
		windowWidth = getWindowManager().getDefaultDisplay().getWidth();

		LinearLayout.LayoutParams llp_menu = (LinearLayout.LayoutParams) ll_leftmenu.getLayoutParams();
		if (llp_menu == null) {
			llp_menu = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		}
		leftMenuWidth = windowWidth * 3 / 5;
		llp_menu.width = leftMenuWidth;
		ll_leftmenu.setLayoutParams(llp_menu);

		LinearLayout.LayoutParams llp_content = (LinearLayout.LayoutParams) ll_content.getLayoutParams();
		if (llp_content == null) {
			llp_content = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		}
		llp_content.width = windowWidth;
		ll_content.setLayoutParams(llp_content);

		// Opening shifts the whole root right by the menu width. Fill-after holds it there until
		// the listener replaces the transform with a zero margin.
		openMenuTa = new TranslateAnimation(0, leftMenuWidth, 0, 0);
		openMenuTa.setDuration(500);
		openMenuTa.setFillAfter(true);
		openMenuTa.setInterpolator(new AccelerateDecelerateInterpolator());
		openMenuTa.setAnimationListener(openMenuAnimationListener);

		// Closing starts from margin 0 and slides left by the same distance. The listener then
		// restores the negative margin.
		closeMenuTa = new TranslateAnimation(0, -leftMenuWidth, 0, 0);
		closeMenuTa.setDuration(500);
		closeMenuTa.setFillBefore(true);
		closeMenuTa.setInterpolator(new AccelerateDecelerateInterpolator());
		closeMenuTa.setAnimationListener(closeMenuAnimationListener);

		list_city = (ListView) findViewById(R.id.list_city);
		list_city.setOnItemClickListener(mOnItemClickListener);
		findViewById(R.id.tv_change_city).setOnClickListener(this);
		
		// init runs before the root layout is set, so updateUI may already have filled the views
		// when the screen first lays out.
		init();

		// Starts closed: the root is made menu-plus-window wide and shifted left by the menu
		// width, so only the content shows. On a 1080 px screen that gives width 1728 and
		// leftMargin -648.
		LinearLayout.LayoutParams flp = (LinearLayout.LayoutParams) ll_root.getLayoutParams();
		flp.width = leftMenuWidth + windowWidth;
		flp.leftMargin = -leftMenuWidth;
		isOpenMenu = false;
		ll_root.setLayoutParams(flp);
		
	}
	
	/**
	 * A serialized WeatherInfo under "weather" is shown at once. Otherwise only the "cityName"
	 * extra is displayed, updateUI is not called, and the rest keeps its layout state until a city
	 * is picked.
	 */
	private void init() {
		Intent it = getIntent();
		mInfo = (WeatherInfo) it.getSerializableExtra("weather");
		if (mInfo != null) {
			weather_city.setText(mInfo.mCity);
			updateUI();
		} else {
			weather_city.setText(it.getStringExtra("cityName"));
		}
		
		findViewById(R.id.weather_return).setOnClickListener(this);
		list_city.setAdapter(new CityAdapter());
	}

	/**
	 * 根据天气情况匹配图片
	 * 
	 */
	public int matchImage(String txtWeather) {
		// Returns -1 when no keyword matches. Checks run in order and the first match wins: text
		// with both cloud and rain gets the cloudy image. Heavy rain or rainstorm outranks plain
		// rain only inside the rain branch, and haze and fog share one image.
		int resource = -1;
		
		if (-1 != txtWeather.indexOf("云") || -1 != txtWeather.indexOf("阴")) {
			resource = R.drawable.weather_cloudy;	// 阴
		} else if (-1 != txtWeather.indexOf("雨")) {
			if(-1 != txtWeather.indexOf("大雨") || -1 != txtWeather.indexOf("暴雨")) {
				resource = R.drawable.weather_thunder_rainy;	// 雷雨
			} else {
				resource = R.drawable.weather_rainy;	//雨
			}
		} else if (-1 != txtWeather.indexOf("雪")) {
			resource = R.drawable.weather_snow;	// 雪
		} else if (-1 != txtWeather.indexOf("霾")) {
			resource = R.drawable.weather_haze;	// 霾
		} else if (-1 != txtWeather.indexOf("雾")) {
			resource = R.drawable.weather_haze;	// 雾
		} else if (-1 != txtWeather.indexOf("晴")) {
			resource = R.drawable.weather_sunny;	// 晴
		}
		
		return resource;
	}
	
	private void updateUI() {
		if (mInfo != null) {
			tv_selectprompt.setVisibility(View.GONE);
			rl_maincontent.setVisibility(View.VISIBLE);
			findViewById(R.id.weather_layout1).setVisibility(View.VISIBLE);
			findViewById(R.id.weather_layout2).setVisibility(View.VISIBLE);
			findViewById(R.id.weather_layout3).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.weather_date)).setText(mInfo.mDate);
			((TextView) findViewById(R.id.weather_time)).setText(mInfo.mTime);
			updateWeatherTemperature(mInfo);
			((TextView) findViewById(R.id.weather_weather)).setText(mInfo.mWeather1);

			// 匹配天气图片
			int res = matchImage(mInfo.mWeather1);
			// The icon is drawn at the right of the text, with transparent resources on the other
			// three sides.
			if (res > -1) {
				((TextView) findViewById(R.id.weather_weather)).setCompoundDrawablesWithIntrinsicBounds(
						android.R.color.transparent, android.R.color.transparent, res, android.R.color.transparent);
			}
			
			((TextView) findViewById(R.id.weather_wind)).setText(mInfo.mWind);
			((TextView) findViewById(R.id.weather_uv)).setText(mInfo.mIndex_uv);
			((TextView) findViewById(R.id.weather_humidity)).setText(mInfo.mHumidity);
			((TextView) findViewById(R.id.weather_travel)).setText(mInfo.mIndex_tr);
			((TextView) findViewById(R.id.weather_confort)).setText(mInfo.mIndex_co);
			weather_advice.setText(mInfo.mIndex_d);

			weather_advice.setVisibility(View.VISIBLE);

			weather_descr1.setText(mInfo.mWeather2);
			weather_descr1.setVisibility(View.VISIBLE);
			// Icons for the next two days are set only while matches succeed. res is overwritten
			// each time, so if one day's text matches nothing, the next day's icon is skipped.
			if (res > -1) {
				res = matchImage(mInfo.mWeather2);
				weather_img1.setImageResource(res);
				weather_img1.setVisibility(View.VISIBLE);
			}
			weather_temperature1.setText(mInfo.mTemp2);
			weather_temperature1.setVisibility(View.VISIBLE);

			weather_descr2.setText(mInfo.mWeather3);
			weather_descr2.setVisibility(View.VISIBLE);
			if (res > -1) {
				res = matchImage(mInfo.mWeather3);
				weather_img2.setImageResource(res);
				weather_img2.setVisibility(View.VISIBLE);
			}
			weather_temperature2.setText(mInfo.mTemp3);
			weather_temperature2.setVisibility(View.VISIBLE);

		} else {
			// With no data, the prompt to pick a city replaces the main content. INVISIBLE keeps
			// the forecast views' space in the layout, unlike GONE.
			tv_selectprompt.setVisibility(View.VISIBLE);
			rl_maincontent.setVisibility(View.GONE);
			
			weather_advice.setVisibility(View.INVISIBLE);

			weather_temperature1.setVisibility(View.INVISIBLE);
			weather_temperature2.setVisibility(View.INVISIBLE);
			weather_descr1.setVisibility(View.INVISIBLE);
			weather_descr2.setVisibility(View.INVISIBLE);
			weather_img1.setVisibility(View.INVISIBLE);
			weather_img2.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 更新温度显示
	 * 
	 */
	private void updateWeatherTemperature(WeatherInfo weather) {
		// Splits mTemp1 at "~" and cuts each half at the temperature unit string. It then shows
		// low～high whatever order the source used: with a ° unit, "25°~18°" becomes "18°～25°".
		// Text without "~" leaves the view unchanged.
		int pos = weather.mTemp1.indexOf("~");
		if (pos != -1) {
			String tempUnit = this.getString(R.string.temp_unit);
			String temp1 = weather.mTemp1.substring(0, pos);
			String temp2 = weather.mTemp1.substring(pos + 1, weather.mTemp1.length());
			pos = temp1.indexOf(tempUnit);
			temp1 = temp1.substring(0, pos);
			pos = temp2.indexOf(tempUnit);
			temp2 = temp2.substring(0, pos);
			// Non-numeric halves make Integer.valueOf throw; the catch leaves the previous
			// temperature text in place.
			try {
				String tempHigh;
				String tempLow;
				if (Integer.valueOf(temp1) > Integer.valueOf(temp2)) {
					tempHigh = temp1;
					tempLow = temp2;
				} else {
					tempHigh = temp2;
					tempLow = temp1;
				}
				tempHigh += tempUnit;
				tempLow += tempUnit;
				String temp = tempLow + "～" + tempHigh;
				((TextView) findViewById(R.id.weather_temperature)).setText(temp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Receives the WeatherInfo produced by WeatherAsynTask; a message with null obj leaves the
	 * screen unchanged. The city name is stored in ShareDataLocal under "cityName" before
	 * repainting.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.obj != null) {
				mInfo = (WeatherInfo) msg.obj;
				ShareDataLocal.getInstance(WeatherActivity.this).setStringValue(
						"cityName", mInfo.mCity);
				updateUI();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (task != null) {
			// Stops a pending fetch when the screen is destroyed.
			task.cancel(true);
		}
	}

	@Override
	public void onClick(View v) {
		// Tapping the city label, the select prompt or the change-city link all open the menu.
		switch (v.getId()) {
		case R.id.weather_city:
		case R.id.tv_selectprompt:
		case R.id.tv_change_city:
			openMenu();
			break;
		case R.id.weather_return:
			back2Main();
			break;
		}
	}

	/**
	 * Cancels any pending fetch, then returns mInfo, which may be null, under "weather" with
	 * RESULT_OK before finishing.
	 */
	private void back2Main() {
		if (task != null) {
			task.cancel(true);
		}
		Intent data = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("weather", mInfo);
		data.putExtras(bundle);
		setResult(RESULT_OK, data);
		finish();
	}

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes straight into WeatherManager.CITYS, in the same order
			// CityAdapter lists them. The menu closes on every tap, but a fetch starts only when
			// nothing is shown yet or the city differs from the one shown.
			String city = WeatherManager.CITYS[position];
			ll_root.startAnimation(closeMenuTa);
			if(mInfo == null || !city.equals(mInfo.mCity)) {
				weather_city.setText(city);
				task = new WeatherAsynTask(city, WeatherAsynTask.CITYNAME, handler);
				task.execute();
			}
			
		}
	};

	private void openMenu() {
		// A tap while the menu is open, or still sliding closed, is ignored because isOpenMenu
		// stays true until the close slide ends.
		if (!isOpenMenu) {
			isOpenMenu = true;
			ll_root.startAnimation(openMenuTa);
		}
	}

	/**
	 * Lists WeatherManager.CITYS by name, using the array index as the row id that the item
	 * listener relies on.
	 */
	class CityAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return WeatherManager.CITYS.length;
		}

		@Override
		public Object getItem(int position) {
			return WeatherManager.CITYS[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are inflated once and reused through convertView; only the city text is rebound
			// for each position.
			if (convertView == null) {
				convertView = LayoutInflater.from(WeatherActivity.this).inflate(R.layout.act_weather_listitem, null);
			}

			final TextView tv_cityname = (TextView) convertView.findViewById(R.id.tv_cityname);
			tv_cityname.setText(WeatherManager.CITYS[position]);

			return convertView;
		}
	}

	@Override
	public void onBackPressed() {
		// Back returns the result the same way as the return button instead of plainly finishing.
		back2Main();
	}
}
