/*
 * Runs the app's main screen: a rotating focus banner, two rotating headline rows, a weather
 * summary, a village selector and a grid of feature tiles whose visibility depends on the current
 * village's type. onCreate first fills the banner and headlines from data cached in preferences.
 * init then wires the views and starts a YunXinTask to refresh those lists, a WeatherAsynTask for
 * the weather, a timer that advances the headlines every 10 seconds, and DaemonService; a
 * CheckVersion thread and, when a user is stored, a LoginTask run alongside. Background results
 * come back through Handlers or onPostExecute, which write shared fields such as mFocus, msgList
 * and mWeather, and the current village held in GlobalContext. A receiver registered in onCreate
 * and released in onDestroy shows unread counts for the current village.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.dao.FileDownloadDao;
import com.qualatec.zhihuishequ.dao.GetVersionDao;
import com.qualatec.zhihuishequ.dao.GetYunXinFocusDao;
import com.qualatec.zhihuishequ.dao.GetYunXinListDao;
import com.qualatec.zhihuishequ.dao.LoginDao;
import com.qualatec.zhihuishequ.data.CommonMsg;
import com.qualatec.zhihuishequ.data.GetVersionResult;
import com.qualatec.zhihuishequ.data.House;
import com.qualatec.zhihuishequ.data.LoginResult;
import com.qualatec.zhihuishequ.data.User;
import com.qualatec.zhihuishequ.data.Version;
import com.qualatec.zhihuishequ.data.Village;
import com.qualatec.zhihuishequ.data.WeatherInfo;
import com.qualatec.zhihuishequ.services.DaemonService;
import com.qualatec.zhihuishequ.support.common.UpdateManager;
import com.qualatec.zhihuishequ.support.common.WeatherManager;
import com.qualatec.zhihuishequ.support.database.DatabaseManager;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.file.FileManager;
import com.qualatec.zhihuishequ.support.http.WeatherAsynTask;
import com.qualatec.zhihuishequ.support.settinghelper.SettingUtility;
import com.qualatec.zhihuishequ.support.utils.AppLogger;
import com.qualatec.zhihuishequ.support.utils.PreferenceUtils;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;
import com.qualatec.zhihuishequ.ui.adapter.BannerAdapter;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;
import com.qualatec.zhihuishequ.ui.view.BannerGallery;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.taptwo.android.widget.ViewFlow;

/**
 * Serves as click listener for the tiles, weather area and headline rows, as item listener for the
 * favourite-village popup when a user is logged in, and as image listener for banner taps.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener,BannerAdapter.OnImgClickListener{
	public static final String CHANGE_VILLAGE_ACTION = "change_village";
	/**
	 * Request code passed to SelectCountryActivity from the popup shown without a user;
	 * onActivityResult matches it to apply the returned village.
	 */
	public static final int CHANGE_VILLAGE = 1;
	/**
	 * Request code for WeatherActivity; its result may carry a new WeatherInfo that replaces
	 * mWeather and the shown city.
	 */
	private static final int REQ_WEATHER = 1001;
	public static final String MSG_TYPE = "msg_type";
	public static final String MSG_CONTENT = "msg_content";
	public static final String MSG_TITLE = "msg_title";
	private static final int CONST_ID = 6008;
	public static final String VillageType = "VillageType";
	
	
	/**
	 * 应用的版本
	 */
	public enum AppVersion{
		RURAL_VERION,
		URBAN_VERSION,
	};
	public enum Action{
		NO_ACTION,
		CHANGE_VILLAGE,
		CHECK_WEATHER,
	}
	
	/**
	 * Process-wide holder of the current user, current village and favourite villages; most
	 * methods here read and write village state through it rather than through local fields.
	 */
	GlobalContext mGlobalContext = GlobalContext.getInstance();
	private PopupWindow mFavMenu;
	private AppVersion mVersion;
	//views////////////////////////////////////////////////////////	
	private ViewFlow mViewFlow;
	private BannerGallery mBanner;
	private BannerAdapter mBannerAdapter;
	private RadioGroup mIndicator;
	private int mLastIndicatorCount = -1;
	private TextView mLatestItem1;
	private TextView mLatestItem2;
	/**
	 * Position last reported by the banner's switch listener; it stays -1 until the first switch,
	 * and onImgClick ignores taps while it is -1.
	 */
	private int mCurrentFocus = -1;
	private ImageView mGovernMsg;
	private ImageView mPropertyMsg;
	private ImageView mPropertyServices;
	private ImageView mFeeQuery;
	private ImageView mSqsh;
	private ImageView mVillageSquare;
	private ImageView cSMsg;
	private ImageView mKpzs;
	private ImageView mNqdt;
	private ImageView mNyzt;
	private Button mFavVillage;
	private TextView mMobileZone;
	TextView textView;
	/////////////////////////////////////////////////////////////////
	User mUser = GlobalContext.getInstance().getCurrentUser();
	
	private int service_num = 0;
	private int msg_num = 0;
	private Version sVersion;
	private String sVillageId;
	private TextView mService_num;
	private TextView mMsg_num;
	
	private Action mAction = Action.NO_ACTION;
	private WeatherInfo mWeather;
	/**
	 * 应用程序后台操作Handler
	 */
	Handler mWeatherHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
				// The Handler is created while the activity is being constructed, so its messages
				// run on the main thread. A message with a null obj is ignored, which leaves the
				// weather views as they are.
				if(msg.obj != null){
					mWeather = (WeatherInfo)msg.obj;
					updateWeatherUI(mWeather);
				}
			}
	};
	
	private WeatherAsynTask weatherTask;
	
	private Handler mNewsHandler;
	
	private Handler mUpdateHandler;
	
	private Timer mNewsTimer;
	
	private String mMsgType;
	
	/**
	 * Each call starts a fresh YunXinTask; its onPostExecute rebuilds the banner and headlines
	 * through initXW.
	 */
	public void loadYunXin(){
		new YunXinTask().execute();
	}
	
	/**
	 * Order matters here. mUpdateHandler is assigned before CheckVersion starts, because that
	 * thread posts to it. The receiver is registered before anything can broadcast to it. The
	 * cached lists are parsed before initXW and init, so the screen has content before the network
	 * refresh finishes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int width = GlobalContext.getInstance().getDisplayMetrics().widthPixels;// 屏幕宽度
		int height = GlobalContext.getInstance().getDisplayMetrics().heightPixels;// 屏幕高度
		  
		Log.i("width:", "width: "+ width );
		Log.i("height:", "height: "+ height );
		setContentView(R.layout.act_main);

		// msg.what stays 0 on every failure path in CheckVersion, so only a successful lookup
		// (what == 1) reaches the flag check and the update dialog.
		mUpdateHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {//检查是否有新版本，如果有，则弹出提示框
					Version ver = (Version) msg.obj;//这是一个Version类的对象，有相应的描述值
								
					if (ver == null) {
						return;
					} else if (ver.flag.equals("3")) {//flag=3,最新版
						return;
					} else {//有新版本，弹出提示框
						UpdateManager.getUpdateManager().checkAppUpdate(MainActivity.this, false);
					}
				}
			}
		};
		new CheckVersion().start();//检查新版本
		
		registerBoradcast();//推送消息到更新
		
		AppLogger.e("MainActivity called");
		
		// Re-login runs only for a user already held in GlobalContext when the activity was
		// created; LoginTask reads mUser on its background thread.
		if(mUser != null){
			(new LoginTask()).execute();
		}
		mIndicator = (RadioGroup) findViewById(R.id.indicator);
		mLatestItem1 = (TextView)findViewById(R.id.latest_update_item1);
		mLatestItem2 = (TextView)findViewById(R.id.latest_update_item2);
		mLatestItem1.setOnClickListener(this);
		mLatestItem2.setOnClickListener(this);
		//焦点大事件
		mViewFlow = (ViewFlow)findViewById(R.id.viewflow);
		// The banner reports raw positions that start around 5000 (see initXW), not list indexes;
		// onImgClick reduces them modulo the focus list size.
		mViewFlow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
			@Override
			public void onSwitched(View view, int position) {
				mCurrentFocus = position;
			}
		});
		//init xw data
		String newsPhoto = PreferenceUtils.getPreference(this, "newsFocus", "newsFocus");
		// PreferenceUtils returns an empty string when no cached JSON exists, so each list stays
		// null until YunXinTask fills it.
		if(!newsPhoto.equals("")){
			mFocus = GetYunXinFocusDao.parseResult(newsPhoto);
		}
		String newsList = PreferenceUtils.getPreference(this, "newsList", "newsList");
		if(!newsList.equals("")){
			msgList = GetYunXinListDao.parseResult(newsList, false);
		}
			// initXW uses mLatestItem1/2 and mViewFlow, so it must run after those views are found
			// above.
			initXW();
			init();
		}
	
	/**
	 * Stores the weather and current village as Serializable extras; onRestoreInstanceState below
	 * only logs.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		AppLogger.i("onSaveInstanceState called");
		outState.putSerializable("weather", mWeather);
		outState.putSerializable("current_village", mGlobalContext.getCurrentVillage());

		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		AppLogger.i("onRestoreInstanceState called");
	}
	
	/**
	 * Wires the remaining screen parts and starts background work. initBanner starts the
	 * YunXinTask, initWeather starts the weather query, and initMenu must run before
	 * initFavoriteVillage and onResume, since updateMenu uses the tile fields it assigns.
	 */
	private void init(){
		mVersion = AppVersion.URBAN_VERSION;
		findViewById(R.id.mobile_zone).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				UIManagementModule.startActivity(MainActivity.this, YunXinMsgListActivity.class, null);
			}
			
		});
		
		initBanner();//初始化横幅
		initWeather();//初始化天气
		initMenu();//初始化菜单
		initFavoriteVillage();
		//启动service
		Intent service = new Intent(this,DaemonService.class);		
		startService(service);	
		// initMsg runs now with mMsgType as it stands at creation time; a later value set by
		// LoginTask has no effect until initMsg is called again.
		initMsg();
		
		// Headline rotation. initXW leaves mCurrentNews at 1 with rows showing indexes 0 and 1.
		// Each tick advances the counter twice, so with five headlines the rows show 2 and 3, then
		// 4 and 0, then 1 and 2. The mCurrentNews >= 1 guard skips ticks until some headlines have
		// been shown.
		mNewsHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				if (mLatestItem1 != null && mLatestItem2 != null && mCurrentNews >= 1)
				{
					mLatestItem1.setText(msgList.get(++mCurrentNews % msgList.size()).title);
					mLatestItem2.setText(msgList.get(++mCurrentNews % msgList.size()).title);
				}
				super.handleMessage(msg);
			}

		};
		
		mNewsTimer = new Timer();
		// TimerTask.run executes on the Timer's own thread, so it only posts a message; the views
		// are changed in mNewsHandler on the main thread. The first tick comes after 10 seconds
		// and repeats every 10 seconds until onDestroy cancels the timer.
		mNewsTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				mNewsHandler.sendMessage(message);
			}

		}, 10000,10000);
	}
	
	/**
	 * Opens a message screen chosen by mMsgType and passes the type under MSG_TYPE. Types "1" to
	 * "4" open PropertyServicesActivity, "5" to "7" open PropertyMsgActivity, and null or any
	 * other value opens nothing.
	 */
	private void initMsg(){
		if(mMsgType != null){
			Bundle bundle = new Bundle();
			bundle.putString(MSG_TYPE, mMsgType);
			if ("1".equals(mMsgType)) {
				UIManagementModule.startActivity(this, PropertyServicesActivity.class, bundle);
			}else if ("2".equals(mMsgType)) {
				UIManagementModule.startActivity(this, PropertyServicesActivity.class, bundle);
			}else if ("3".equals(mMsgType)) {
				UIManagementModule.startActivity(this, PropertyServicesActivity.class, bundle);
			}else if ("4".equals(mMsgType)) {
				UIManagementModule.startActivity(this, PropertyServicesActivity.class, bundle);
			}else if ("5".equals(mMsgType)) {
				UIManagementModule.startActivity(this, PropertyMsgActivity.class, bundle);
			} else if("6".equals(mMsgType)){
				UIManagementModule.startActivity(this, PropertyMsgActivity.class, bundle);
			}else if("7".equals(mMsgType)){
				UIManagementModule.startActivity(this, PropertyMsgActivity.class, bundle);
			}
		}
		
	}
	
	/**
	 * Hides the weather views until a result arrives. The query source is chosen in this order:
	 * the city saved in preferences, then the current village's districtId, then a fixed default
	 * city name.
	 */
	private void initWeather()
	{
		showOrHideWeather(false);
		findViewById(R.id.main_weather).setOnClickListener(this);
		// The city is written back under the same key in onDestroy, so a choice made in
		// WeatherActivity carries over to the next launch.
		city = PreferenceUtils.getPreference(this, "MAIN_CITY", "MAIN_CITY");
		if (!city.equals("")) 
		{
			weatherTask = new WeatherAsynTask(city, WeatherAsynTask.CITYNAME, mWeatherHandler);
			weatherTask.execute();
		} 
		else 
		{
			String query;
			int queryType;
			Village currentVillage = mGlobalContext.getCurrentVillage();
			// A missing village or a null or empty districtId falls back to querying by city name.
			// Only that fallback assigns city here; a districtId query leaves city as read from
			// preferences.
			if (currentVillage == null 
					|| currentVillage.districtId == null 
					|| currentVillage.districtId.equals(""))
			{
				query = "太原";
				queryType = WeatherAsynTask.CITYNAME;
				city = query;
			}
			else 
			{
				query = currentVillage.districtId;
				queryType = WeatherAsynTask.DISTRICTID;
			}

			weatherTask = new WeatherAsynTask(query, queryType, mWeatherHandler);
			weatherTask.execute();
		}
	}
	
	/**
	 * Every weather view follows the flag, except the select-city prompt, which is shown exactly
	 * when the weather is hidden.
	 */
	private void showOrHideWeather(boolean show)
	{
		int viewVisibility = View.GONE;
		if (show)
		{
			viewVisibility = View.VISIBLE;
		}
		findViewById(R.id.weather_temperature).setVisibility(viewVisibility);
		((ImageView)findViewById(R.id.weather_icon)).setVisibility(viewVisibility);
		((TextView)findViewById(R.id.weather_descr)).setVisibility(viewVisibility);
		((TextView)findViewById(R.id.high_temperature)).setVisibility(viewVisibility);
		((TextView)findViewById(R.id.low_temperature)).setVisibility(viewVisibility);
		findViewById(R.id.weather_high_descr).setVisibility(viewVisibility);
		findViewById(R.id.weather_low_descr).setVisibility(viewVisibility);
		findViewById(R.id.selectcityprompt).setVisibility(show ? View.GONE : View.VISIBLE);
		findViewById(R.id.city).setVisibility(viewVisibility);
	}
	
	/**
	 * Shows the city name first. It then hides the block if the description has no matching icon
	 * (matchImage returns -1) or mTemp1 has no "~". Otherwise it splits and orders the two
	 * temperatures.
	 */
	private void updateWeatherUI(WeatherInfo weather)
	{
		
		((TextView)findViewById(R.id.city)).setText(weather.mCity);
		if (TextUtils.isEmpty(weather.mWeather1) && weather == null)
		{
			showOrHideWeather(false);
		}
		else
		{
			
			//get weather icon
			int weatherImage = WeatherManager.getWeatherManager().matchImage(weather.mWeather1);
			if (-1 == weatherImage)
			{
				showOrHideWeather(false);
				AppLogger.e("获取天气信息失败");
			}
			else
			{
				((ImageView)findViewById(R.id.weather_icon)).setImageResource(weatherImage);
				((TextView)findViewById(R.id.weather_descr)).setText(weather.mWeather1);
				
				// Example, writing U for the temp_unit string: mTemp1 "3U~-5U" splits at "~" into
				// "3U" and "-5U". Cutting each half at U gives "3" and "-5". Because 3 > -5 they
				// are swapped, so the low view shows "-5U", the high view "3U" and the summary
				// "-5U～3U". Each half must contain U and be an integer before it.
				int firstMarkPos = weather.mTemp1.indexOf("~");
				if (-1 == firstMarkPos)
				{
					showOrHideWeather(false);
					AppLogger.e("获取今天的气温信息失败");
				}
				else
				{
					String tempUnitString = getString(R.string.temp_unit);
					
					String tempLowString = weather.mTemp1.substring(0, firstMarkPos);
					String tempHighString = weather.mTemp1.substring(firstMarkPos + 1 , weather.mTemp1.length());
					int unitIndex = tempLowString.indexOf(tempUnitString);
					tempLowString = tempLowString.substring(0,unitIndex);
					unitIndex = tempHighString.indexOf(tempUnitString);
					tempHighString = tempHighString.substring(0,unitIndex);
					// The feed may list the higher temperature first, so the two values are
					// compared numerically and swapped to keep low before high.
					if (Integer.valueOf(tempLowString) > Integer.valueOf(tempHighString))
					{
						String tmp = tempLowString;
						tempLowString = tempHighString;
						tempHighString = tmp;
					}
					tempLowString += tempUnitString;
					tempHighString += tempUnitString;
					
					((TextView)findViewById(R.id.high_temperature)).setText(tempHighString);
					((TextView)findViewById(R.id.low_temperature)).setText(tempLowString);
					tempLowString = tempLowString  
									+ "～" 
									+ tempHighString;
					((TextView)findViewById(R.id.weather_temperature)).setText(tempLowString);
					
					showOrHideWeather(true);
				}
			}
		}
	}

	/**
	 * Finds each feature tile, routes its clicks to onClick, and finishes with updateMenu, which
	 * sets tile visibility for the current village.
	 */
	private void initMenu(){
		findViewById(R.id.more_btn).setOnClickListener(this);
		
		mMsg_num = (TextView)findViewById(R.id.msg_num);
		
		mPropertyMsg = (ImageView)findViewById(R.id.property_message);
		mPropertyMsg.setOnClickListener(this);
		
		mService_num = (TextView)findViewById(R.id.service_num);
		
		mPropertyServices = (ImageView)findViewById(R.id.property_services);
		mPropertyServices.setOnClickListener(this);
		
		mFeeQuery = (ImageView)findViewById(R.id.fee_query);
		mFeeQuery.setOnClickListener(this);
		
		mSqsh = (ImageView)findViewById(R.id.sqsh);
		mSqsh.setOnClickListener(this);
		
		mGovernMsg = (ImageView)findViewById(R.id.govern_message);
		mGovernMsg.setOnClickListener(this);
		
		mVillageSquare = (ImageView)findViewById(R.id.village_square);
		mVillageSquare.setOnClickListener(this);
		
		cSMsg = (ImageView)findViewById(R.id.zflc);
		cSMsg.setOnClickListener(this);
		
		mKpzs = (ImageView)findViewById(R.id.kpzs);
		mKpzs.setOnClickListener(this);
		
		mNqdt = (ImageView)findViewById(R.id.nqdt);
		mNqdt.setOnClickListener(this);
		mNyzt = (ImageView)findViewById(R.id.nyzt);
		mNyzt.setOnClickListener(this);
		updateMenu();
	}
	
	/**
	 * 根据小区属性更新mainActivity界面
	 */
	private void updateMenu(){
		// The village's type is looked up through GlobalContext by districtId. Type "4" shows the
		// urban tiles, and type "5" shows the rural tiles plus the sqsh and govern tiles. Any
		// other type, or no current village, leaves every tile at its current visibility.
		Village village = mGlobalContext.getCurrentVillage();
		if(village != null){
			String districtType = mGlobalContext.getVillageType(village.districtId);//获取小区Type
			if( "4".equals(districtType)){//显示城镇所有模块
				mPropertyMsg.setVisibility(View.VISIBLE);
				mPropertyServices.setVisibility(View.VISIBLE);
				mFeeQuery.setVisibility(View.VISIBLE);
				mSqsh.setVisibility(View.VISIBLE);
				mGovernMsg.setVisibility(View.VISIBLE);
				mVillageSquare.setVisibility(View.VISIBLE);
				
				cSMsg.setVisibility(View.GONE);
				mKpzs.setVisibility(View.GONE);
				mNqdt.setVisibility(View.GONE);
				mNyzt.setVisibility(View.GONE);//若为4，则只显示以下模块
			}else if("5".equals(districtType)){
				mPropertyMsg.setVisibility(View.GONE);
				mPropertyServices.setVisibility(View.GONE);
				mFeeQuery.setVisibility(View.GONE);
				mVillageSquare.setVisibility(View.GONE);
				
				cSMsg.setVisibility(View.VISIBLE);
				mKpzs.setVisibility(View.VISIBLE);
				mNqdt.setVisibility(View.VISIBLE);
				mNyzt.setVisibility(View.VISIBLE);
				
				mSqsh.setVisibility(View.VISIBLE);
				mGovernMsg.setVisibility(View.VISIBLE);
			}
			
		}
	}
	
	/**
	 * Called from init and again from onResume, so the button also reflects a village chosen on
	 * another screen.
	 */
	private void initFavoriteVillage(){
		mFavVillage = (Button)findViewById(R.id.favorite_village);
		mFavVillage.setOnClickListener(this);
		Village village = mGlobalContext.getCurrentVillage();
		if(village == null){
			mFavVillage.setText("请选择小区");
		}else{
			mFavVillage.setText(mGlobalContext.getCurrentVillage().districtName);
		}
	}
	
	
	/**
	 * Builds a popup as wide as the village button and anchors it below that button. It is
	 * focusable and touchable outside, so a tap outside closes it.
	 */
	private void createFavMenu(ListView listView){
		mFavMenu = new PopupWindow(this);
		// A PopupWindow needs a background drawable for outside touches to dismiss it on older
		// Android versions, hence the empty BitmapDrawable.
		mFavMenu.setBackgroundDrawable(new BitmapDrawable());
		mFavMenu.setWidth(mFavVillage.getWidth());
		mFavMenu.setHeight(LayoutParams.WRAP_CONTENT);
		mFavMenu.setOutsideTouchable(true);
		mFavMenu.setFocusable(true);
		mFavMenu.setContentView(listView);
		mFavMenu.showAsDropDown(findViewById(R.id.favorite_village));
	}
	/**
	 * Show favorite village list
	 */
	public void showFavoriteVillage(){
	
		
		User user = mGlobalContext.getCurrentUser();
		ListView listView;
		// Without a user the list has no villages, only the footer labelled for switching. Any tap
		// therefore lands on the footer and opens SelectCountryActivity for a CHANGE_VILLAGE
		// result.
		if(user == null){
			listView = (ListView)View.inflate(this, R.layout.main_favorite_village_dropdown_menu, null);
			RelativeLayout footer = (RelativeLayout)View.inflate(this, R.layout.main_favorite_village_header_item, null);
			((TextView)footer.findViewById(R.id.main_favorite_village_header_item_text)).setText("切换小区");
			listView.addFooterView(footer);
			ArrayList<String> villages = new ArrayList<String>();
			listView.setAdapter(new ArrayAdapter<String>(
                    this, 
                    R.layout.main_favorite_village_item, 
                    R.id.main_favorite_village_item_text,
                    villages));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Bundle bundle = new Bundle();
					bundle.putBoolean(CHANGE_VILLAGE_ACTION, true);
					
					UIManagementModule.startActivityForResult(MainActivity.this, SelectCountryActivity.class, bundle, CHANGE_VILLAGE);
					mFavMenu.dismiss(); 
				}
			});
			createFavMenu(listView);
		}else{
			// Stays -1 when there is no current village or no favourite has the same name;
			// setSelection(-1) then leaves the list at its default position.
			int curPos = -1;
			ArrayList<String> villages = new ArrayList<String>();
			
			Village curVillage = mGlobalContext.getCurrentVillage();
			if(curVillage != null){
				List<Village> favVillageList = mGlobalContext.getFavoriteVillage();
				for(int i = 0; i < favVillageList.size(); i++){
					Village village = favVillageList.get(i);
					// Favourites are matched by districtName, not districtId. If several share the
					// name, the last one sets curPos.
					if(village.districtName.equals(curVillage.districtName)){
						curPos = i;
					}
					villages.add(village.districtName);
				}

			}
			
			listView = (ListView)View.inflate(this, R.layout.main_favorite_village_dropdown_menu, null);
			RelativeLayout footer = (RelativeLayout)View.inflate(this, R.layout.main_favorite_village_header_item, null);
			listView.addFooterView(footer);
			listView.setAdapter(new ArrayAdapter<String>(
                    this, 
                    R.layout.main_favorite_village_item, 
                    R.id.main_favorite_village_item_text,
                    villages));
			// The tag carries the name list to onItemClick. There, position villages.size() is the
			// footer, which opens FavoriteVillageActivity.
			listView.setTag(villages);
			listView.setSelection(curPos);
			
			listView.setOnItemClickListener(this);
			createFavMenu(listView);

		}
	}
	
	private void initBanner(){
		loadYunXin();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	 * Gatekeeper for tiles that need an account and a village: with no user it opens
	 * LoginActivity, with no current village it opens FavoriteVillageGuideActivity, and only
	 * otherwise does it open cls with the bundle.
	 */
	private void onPropertyClicked(Class<?> cls,Bundle bundle){
		if (mGlobalContext.getCurrentUser() == null)
		{
			UIManagementModule.startActivity(this, LoginActivity.class, null);
		}
		else
		{
			Village village = mGlobalContext.getCurrentVillage();
			if (village == null)
			{
				UIManagementModule.startActivity(this, FavoriteVillageGuideActivity.class, null);
			}
			else
			{
				UIManagementModule.startActivity(this, cls, bundle);
			}
		}
	}
	
	private void onVillageSquareClicked(){
		UIManagementModule.startActivity(this, VillageSquareActivity.class, null);
	}
	
	/**
	 * Opens the generic message list with the given type; the kpzs tile passes "2" and the nqdt
	 * tile "3".
	 */
	private void onAlgricultureClicked(String msgType){
		Bundle bundle = new Bundle();
		bundle.putString(MSG_TYPE, msgType);
		UIManagementModule.startActivity(this, MsgListBaseActivity.class, bundle);
	}
	
	private void onMoreClicked(){
		UIManagementModule.startActivity(this, MoreActivity.class, null);
	}
	
	
	/**
	 * Opens BrowserActivity on a fixed community video address, with the title passed under
	 * "title".
	 */
	private void onSqshClicked(){
		Bundle bundle = new Bundle();
		bundle.putString("url", "http://203.0.113.10:8081");
		bundle.putString("title", "社区生活视频");
		UIManagementModule.startActivity(MainActivity.this, BrowserActivity.class, bundle);
	}
	/**
	 * Dispatches every view click registered in this class by view id; ids not listed do nothing.
	 */
	@Override
	public void onClick(View v) {
		Bundle bundle;
		switch (v.getId()){
			case R.id.favorite_village:
				User user = GlobalContext.getInstance().getCurrentUser();
				// A logged-in user whose status is "5" gets the msg_hint toast instead of the
				// village popup. The zflc, property message and property services tiles apply the
				// same check.
				if (user != null  &&  user.status.equals("5")) {
					showToast();
				}else {
					showFavoriteVillage();
				}
				break;
			case R.id.more_btn:
				onMoreClicked();
				break;
			case R.id.main_weather:
				bundle = new Bundle();
				// WeatherActivity gets either the loaded WeatherInfo or, before any weather has
				// arrived, only the city name to query.
				if (mWeather == null)
				{
					bundle.putString("cityName", city);
				}
				else
				{
					bundle.putSerializable("weather", mWeather);
				}
				UIManagementModule.startActivityForResult(this, WeatherActivity.class, bundle, REQ_WEATHER);
				break;
			case R.id.latest_update_item1:
			case R.id.latest_update_item2:
				if (msgList != null && !msgList.isEmpty())
				{
					CommonMsg msg;
					if (R.id.latest_update_item1 == v.getId())
					{
						// The rows show indexes mCurrentNews - 1 and mCurrentNews (see
						// mNewsHandler), so each click opens the message whose title that row
						// displays. For example, with 5 items and mCurrentNews at 5, row one opens
						// index 4 and row two index 0.
						msg = msgList.get((mCurrentNews - 1) % msgList.size());
					}
					else
					{
						msg = msgList.get(mCurrentNews % msgList.size());
					}
					bundle = new Bundle();
					bundle.putSerializable(MSG_TYPE, msg);
					UIManagementModule.startActivity(this, YunXinMsgDetailActivity.class, bundle);
				}
				break;
				
			case R.id.zflc:
				User user1 = GlobalContext.getInstance().getCurrentUser();
				if (user1 != null  &&  user1.status.equals("5")) {
					showToast();
				}else {
					findViewById(R.id.msg_num).setVisibility(View.GONE);
					bundle = new Bundle();
					// Both the zflc tile ("2") and the property message tile ("1") open
					// PropertyMsgActivity. The VillageType extra tells it which set to load, and
					// the unread badge is hidden at the same time.
					bundle.putString(VillageType, "2");
					onPropertyClicked(PropertyMsgActivity.class,bundle);
				}
				break;
			case R.id.property_message:
				User user11 = GlobalContext.getInstance().getCurrentUser();
				if (user11 != null  &&  user11.status.equals("5")) {
					showToast();
				}else {
					bundle = new Bundle();
					bundle.putString(VillageType, "1");
					findViewById(R.id.msg_num).setVisibility(View.GONE);
					onPropertyClicked(PropertyMsgActivity.class,bundle);
				}
				break;
			case R.id.kpzs:
				onAlgricultureClicked("2");
				break;
			case R.id.property_services:
				User user2 = GlobalContext.getInstance().getCurrentUser();
				if (user2 != null  &&  user2.status.equals("5")) {
					showToast();
				}else {
					findViewById(R.id.service_num).setVisibility(View.GONE);
					onPropertyClicked(PropertyServicesActivity.class,null);
				}
				break;
			case R.id.nqdt:
				onAlgricultureClicked("3");
				break;
			case R.id.fee_query://费用查询
				onPropertyClicked(FeeQueryActivity.class,null);
				break;
			case R.id.sqsh:
				onSqshClicked();
				break;
			case R.id.govern_message:
				//商家特惠：
				bundle = new Bundle();
				bundle.putString("url", "http://m.c365.com");
				bundle.putString("title", "商家特惠");
				UIManagementModule.startActivity(this, BrowserActivity.class, bundle);
				break;
			case R.id.nyzt:			
				UIManagementModule.startActivity(this, BianminActivity.class, null);
				break;
			case R.id.village_square:
				onVillageSquareClicked();
				break;
		}
	}
	
	private void showToast(){
		Toast.makeText(this, getString(R.string.msg_hint), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Positions below villages.size() are favourites; the footer sits at exactly villages.size()
	 * and opens FavoriteVillageActivity. The list comes from the tag set in showFavoriteVillage.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ArrayList<String> villages = (ArrayList<String>)parent.getTag();
		if(position >= villages.size()){
			UIManagementModule.startActivity(this, FavoriteVillageActivity.class, null);
		}else{
			if(villages == null || villages.isEmpty()){
			}else{
				String villageName = villages.get(position);
				boolean result = mGlobalContext.setCurrentVillage(villageName);
				// When GlobalContext cannot set the village by name, the method returns before
				// mFavMenu.dismiss(), so the popup stays open for another choice.
				if(result == false){
					Toast.makeText(this, "设置当前选中的小区失败", Toast.LENGTH_SHORT).show();
					return;
				}
				// After a successful switch the tiles are re-filtered for the new village type,
				// and the message badge is hidden because its count belonged to the previous
				// village.
				updateMenu();
				mFavVillage.setText(villageName);
				AppLogger.i("当前选中小区："+ villageName);
				((TextView)findViewById(R.id.msg_num)).setVisibility(View.GONE);
			}
		}
		mFavMenu.dismiss();		
	}
	

	/**
	 * onActivityResult runs before onResume, so a village returned by SelectCountryActivity is
	 * reflected here in both the button text and the tile set.
	 */
	@Override
	public void onResume() {
		super.onResume();
		initFavoriteVillage();
		updateMenu();
		AppLogger.e("onResume called");

	}
	/**
	 * Undoes what onCreate and init set up: it saves the city for the next initWeather, stops
	 * DaemonService, unregisters MsgReceiver and cancels the headline timer.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		PreferenceUtils.setPreference(this, "MAIN_CITY", city, "MAIN_CITY");
		Intent service = new Intent(this,DaemonService.class);
		stopService(service);
		unregisterReceiver(MsgReceiver);
		mNewsTimer.cancel();
	};
	
	private long mkeyTime;
	/**
	 * Back needs two presses within 2 seconds. A press more than 2000 ms after the last one
	 * records the time, shows a toast and returns false without calling super. For example,
	 * presses at 0 ms and 1500 ms exit via sendExitMsg, while presses 2500 ms apart only repeat
	 * the toast.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if((System.currentTimeMillis()-mkeyTime) > 2000){
				mkeyTime = System.currentTimeMillis();
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				return false;
			}
			sendExitMsg();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Only RESULT_OK results are handled, and super is called only for them.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Activity.RESULT_OK == resultCode)
		{	
			if (CHANGE_VILLAGE == requestCode)
			{
				Village village = (Village)data.getSerializableExtra("village");
				Village curVillage = mGlobalContext.getCurrentVillage();
				// Returning the village that is already current changes nothing and returns before
				// super.
				if (curVillage != null && curVillage.districtId.equals(village.districtId)){
					return;
				}
				mGlobalContext.setCurrentVillage(village);
				mFavVillage.setText(village.districtName);
			}else if (REQ_WEATHER == requestCode && data != null)
			{
				// Weather results also need non-null data. A returned WeatherInfo updates city, so
				// the new name is saved in onDestroy.
				mWeather = (WeatherInfo)data.getSerializableExtra("weather");
				if (mWeather != null)
				{
					city = mWeather.mCity;
					updateWeatherUI(mWeather);
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Static so the value outlives this instance; it is written to preferences in onDestroy and
	 * re-read in initWeather.
	 */
	public static String city;
	
	List<CommonMsg> mFocus;
	
	List<CommonMsg> msgList;
	
	/**
	 * Rebuilds the banner adapter and restarts the headline counter from the current lists. It is
	 * called from onCreate with cached data and again from YunXinTask.onPostExecute with fresh
	 * data.
	 */
	public void initXW()
	{
		if (mFocus != null)
		{
			mBannerAdapter = new BannerAdapter(this,mFocus);	
			mBannerAdapter.setOnImgClickListener(this);
			mViewFlow.setAdapter(mBannerAdapter);
			// The side buffer of 5 matches the five focus items requested in YunXinTask.
			mViewFlow.setmSideBuffer(5); // 实际图片张数 
	        mViewFlow.setTimeSpan(3000); 
	        // The initial position 5000 is a multiple of 5, so five focus items start on the first
	        // one.
	        mViewFlow.setSelection(5000); // 设置初始位置  
	        mViewFlow.startAutoFlowTimer(); // 启动自动播放  
		}
		if (msgList != null && !msgList.isEmpty())
		{
			mCurrentNews = 1;
			CommonMsg msg = msgList.get(0);
			// With a single headline, 1 % 1 is 0, so both rows show the same title.
			CommonMsg msg2 = msgList.get(1 % msgList.size());
			mLatestItem1.setText(msg.title);
			mLatestItem2.setText(msg2.title);
		}
	}
	
	/**
	 * Fetches the focus items and the headline list off the main thread. It caches focus images as
	 * files and hands both lists to the activity in onPostExecute.
	 */
	class YunXinTask extends AsyncTask<Void, Void, Void>
	{
		List<CommonMsg> focusList;
		List<CommonMsg> newsList;
		ZHSQException mException;
		int size;
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			GetYunXinFocusDao dao;
			GetYunXinListDao listDao;
			User user = GlobalContext.getInstance().getCurrentUser();
			// A fixed default number is sent when no user is logged in; otherwise the user's
			// mobile number identifies the requester.
			String phoneNum = "13900000000";
			if (user != null)
			{
				phoneNum = user.mobileNo;
			}
			
			// The "0" and "5" range arguments request up to five focus items, the count initXW's
			// side buffer assumes.
			dao = new GetYunXinFocusDao(phoneNum,"0","5");
			focusList= dao.get(MainActivity.this);
			if (focusList != null)
			{
				
				for (int i = 0 ; i < focusList.size() ; i++)
				{
					CommonMsg msg = focusList.get(i);
					if (msg.smallImgUrl != null)
					{
						// The cached file is named after the last path segment of the URL; for
						// example ".../img/a.jpg" is stored as "a.jpg". A file that already exists
						// is not downloaded again, and a URL without "/" is skipped.
						int index = msg.smallImgUrl.lastIndexOf("/");
						if (-1 != index)
						{
							String picName = msg.smallImgUrl.substring(index + 1,msg.smallImgUrl.length());
							// A failed download is only logged, so the banner may lack that image
							// while the remaining items are still processed.
							if (FileManager.isFileExist(picName))
							{
								continue;
							}		
							String filePath = FileManager.getFilePath(picName);
							if (filePath == null)
							{
								AppLogger.e("没有挂载sdcard");

							}
							else
							{
								FileDownloadDao download = new FileDownloadDao(msg.smallImgUrl,filePath);
								if (!download.download(null))
								{
									AppLogger.e("获取云信焦点图片失败：" + msg.smallImgUrl);
								}
							}
						}
					}
				}
				
				// The headline list is requested only after a non-null focus result. size is never
				// assigned, so the range arguments are "0" and "20".
				listDao = new GetYunXinListDao(phoneNum,Integer.toString(size),Integer.toString(size+20));
				newsList = listDao.get(true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			// A failed focus request leaves mFocus as loaded from preferences or by an earlier
			// run, so the banner keeps its previous items.
			if (focusList != null)
			{
				mFocus = focusList;
			}
			// Likewise a failed or empty headline request keeps the headlines shown.
			if (newsList != null && !newsList.isEmpty())
			{
				msgList = newsList;
			}
			initXW();
		}
		
	}
	/**
	 * Taps before the banner has reported any position (mCurrentFocus == -1) are ignored.
	 * Otherwise the mapped focus item opens in YunXinMsgDetailActivity.
	 */
	@Override
	public void onImgClick(View v) 
	{
		// The banner position is reduced modulo the list size, as in BannerAdapter, to get an index
		// into mFocus. For example, with 3 items, position 5004 maps to index 0.
		if (-1 != mCurrentFocus 
				&& mFocus.size() >= mCurrentFocus % mFocus.size() + 1)
		{
			Bundle bundle;
			bundle = new Bundle();
			bundle.putSerializable(MSG_TYPE, mFocus.get(mCurrentFocus % mFocus.size()));
			UIManagementModule.startActivity(this, YunXinMsgDetailActivity.class, bundle);
		}
	}
	/**
	 * Index of the item shown in the second headline row. initXW sets it to 1, and each timer tick
	 * adds 2.
	 */
	private int mCurrentNews = 0;
	
	/**
	 * Receives "PropertyBroadcast" intents carrying unread counts for services and messages plus
	 * the villageId they belong to. Counts are stored in fields, and badges are shown only for the
	 * current village.
	 */
	public BroadcastReceiver MsgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			MainActivity.this.service_num = intent.getIntExtra("PropertyServices", 0);
			MainActivity.this.msg_num = intent.getIntExtra("PropertyMsg", 0);
			MainActivity.this.sVillageId = intent.getStringExtra("villageId");
			Village village = mGlobalContext.getCurrentVillage();
			// A badge appears only when its count is positive and the broadcast's villageId equals
			// the current village's districtId. Counts for other villages, or with no village
			// selected, leave the badges as they are.
			boolean serviceVillageMatches = village != null && village.districtId.equals(sVillageId);
			if (service_num > 0 & serviceVillageMatches) {
				TextView service_num = (TextView)findViewById(R.id.service_num);
				service_num.setVisibility(View.VISIBLE);
				service_num.setText(String.valueOf(MainActivity.this.service_num));
			}
			boolean msgVillageMatches = village != null && village.districtId.equals(sVillageId);
			if (msg_num > 0 & msgVillageMatches) {
				TextView msg_num = (TextView)findViewById(R.id.msg_num);
				msg_num.setVisibility(View.VISIBLE);
				msg_num.setText(String.valueOf(MainActivity.this.msg_num));
			}
			
		}

	};
	
	/**
	 * Registered once from onCreate and unregistered in onDestroy; another registration in between
	 * would be unmatched.
	 */
	public void registerBoradcast(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("PropertyBroadcast");
		registerReceiver(MsgReceiver, intentFilter);
	}
	/**
	 * Logs in again with the stored credentials to refresh the user, houses and favourites. It
	 * then chooses the current village through updateFavoriteVillage on the main thread.
	 */
	class LoginTask extends AsyncTask<Void, Void, LoginResult>
{
		ZHSQException mException;
		public LoginTask(){
		}
		@Override
		protected void onPreExecute() {
			// do nothing;
		}

		@Override
		protected LoginResult doInBackground(Void... params) {
			// mUser is non-null here because onCreate starts this task only when it is.
			LoginDao loginDao = new LoginDao(mUser.mobileNo, mUser.pwd);
			LoginResult loginResult;
			try 
			{
				loginResult = loginDao.login();
			} 
			catch (ZHSQException e) 
			{
				// The exception is kept for onPostExecute to toast, and the null result makes the
				// village list come from the local database.
				mException = e;
				return null;
			}
			if (loginResult != null){
				if(loginResult.result != null 
						&& loginResult.result.result != null){
					// The stored password is carried over to the user object returned by the
					// server before it replaces mUser in GlobalContext and the account database.
					String pwd = mUser.pwd;
					mUser = loginResult.result.result.user; 
					mUser.pwd = pwd;
					mUser.houseList = loginResult.result.result.house;
					mGlobalContext.setUser(mUser);
					DatabaseManager.getInstance().addOrUpdateAccount(mUser);
				}
			}
			return loginResult;
		}

		@Override
		protected void onPostExecute(LoginResult result) {
			if(mException != null){
				Toast.makeText(MainActivity.this, mException.getMessage(), Toast.LENGTH_SHORT).show();
			}
			// Covers both a thrown exception and a login that returned nothing; favourites then
			// come from the local database.
			if(result == null ){
				updateFavoriteVillage(null);
			}else{
				 // A server-reported error sends the user to LoginActivity in "startup" mode and
				 // closes this screen.
				 if(result.getError() != null){
					 Toast.makeText(MainActivity.this, result.getError(), Toast.LENGTH_LONG).show();
					 Bundle bundle = new Bundle();
		         	 bundle.putString("type", "startup");
					 UIManagementModule.startActivity(MainActivity.this, LoginActivity.class, bundle);
		  	         finish();
				}else{
			    	List<Village> villageList = result.result != null && result.result.result != null
			    			? result.result.result.favorite : null;
			    	updateFavoriteVillage(villageList);
			    	// Set after init has already called initMsg, so it only takes effect if
			    	// initMsg runs again.
			    	mMsgType = "5";
			    }
			}
		}
		
		/**
		 * Sets the current village and returns whether one was chosen. A null list is loaded from
		 * the database, and a non-null list is saved there before use.
		 */
		private boolean updateFavoriteVillage(List<Village> favVillageList){
			boolean result = false;
	    	if(mUser == null){
	    		result = false;
	    	}else{
	    		if(favVillageList == null){
	    			favVillageList = DatabaseManager.getInstance().getFavoriteVillageList(mUser.userId);
	    		}else{
	    			DatabaseManager.getInstance().updateFavoriteVillage(mUser.userId, favVillageList);
	    		}
	    		mGlobalContext.setFavoriteVillage(favVillageList);
	    		
			    List<House> houseList = mUser.houseList;
			    // With no saved default id, the first house's district wins, then the first
			    // favourite. Each choice is also saved as the new default id.
			    String villageId = SettingUtility.getDefaultFavoriteVillageId();
			    if(villageId == null || TextUtils.isEmpty(villageId)){
			    	if(houseList != null && !houseList.isEmpty()){
			    		Village village = new Village();
						village.districtId = houseList.get(0).distId;
		    			village.districtName = houseList.get(0).distName;
		    			village.districtType = houseList.get(0).distType;
						village.type = "1";
						mGlobalContext.setCurrentVillage(village);
			    		SettingUtility.setDefaltFavoriteVillageId(village.districtId);
			    		result = true;
			    	}else{
			    		if(favVillageList != null && !favVillageList.isEmpty()){
			    			mGlobalContext.setCurrentVillage(favVillageList.get(0));
			    			SettingUtility.setDefaltFavoriteVillageId(favVillageList.get(0).districtId);
			    			result = true;
			            }else{
			            	// 没有房屋和收藏小区
			            	result = false;
			            }
			        }
			   }else{
			       // With a saved id, a house with that district is tried first, then a favourite
			       // with that districtId, then the first house. For example, saved id "A", houses
			       // [B] and favourites [A] select favourite A; saved id "C" with the same lists
			       // selects house B.
			       boolean bFindIt = false;
			       for(int i = 0; houseList != null && i < houseList.size(); i++){
			           if(villageId.equals(houseList.get(i).distId)){
			               bFindIt = true;
			               Village village = new Village();
							village.districtId = houseList.get(i).distId;
			    			village.districtName = houseList.get(i).distName;
			    			village.districtType = houseList.get(i).distType;
							village.type = "1";
			    			mGlobalContext.setCurrentVillage(village);
			    			SettingUtility.setDefaltFavoriteVillageId(village.districtId);
			    			result = true;
			               break;
			           }
			       }

			       // Reached only when no house matched, so favourites get a chance to match the
			       // saved id before any fallback.
			       if(bFindIt == false){
			           for(int i = 0; i < favVillageList.size(); i++){
			               if(villageId.equals(favVillageList.get(i).districtId)){
			                   bFindIt = true;
			                   mGlobalContext.setCurrentVillage(favVillageList.get(i));
			                   SettingUtility.setDefaltFavoriteVillageId(favVillageList.get(i).districtId);
			                   result = true;
			                   break;
			               }
			           }
			       }

			       // If neither list matched and there are no houses, the current village is left
			       // unchanged and the method returns false.
			       if(bFindIt == false && houseList != null && !houseList.isEmpty()){
			           Village village = new Village();
						village.districtId = houseList.get(0).distId;
		    			village.districtName = houseList.get(0).distName;
		    			village.districtType = houseList.get(0).distType;
						village.type = "1";
		    			mGlobalContext.setCurrentVillage(village);
		    			SettingUtility.setDefaltFavoriteVillageId(village.districtId);
		    			result = true;
			       }
			   }
	    	}
			
			return result;
		}
	}


/**
 * Asks the version service about this build's versionCode and app id on its own thread. It posts
 * the result to mUpdateHandler, which was created on the main thread, where the update dialog may
 * be shown.
 */
class CheckVersion extends Thread{
	
	@Override
	public void run(){
		
		Message msg = new Message(); 
		PackageManager manager;		
	    PackageInfo info = null;		
		try {
			manager = getPackageManager();
			info= manager.getPackageInfo(getPackageName(), 0);
			int version_code=info.versionCode;
			String clientId = getString(R.string.app_id);
	    	GetVersionDao getVersionDao = new GetVersionDao(Integer.valueOf(version_code).toString(),clientId);
	    	GetVersionResult result = getVersionDao.get();
	    	// Failure paths post the message with what still 0, which mUpdateHandler ignores.
	    	if(result == null){    		
	    		mUpdateHandler.sendMessage(msg);    		
	    		return;
	    	}
	    	if(result.getError() != null){
	    		mUpdateHandler.sendMessage(msg);
	    		return;
	    	}
			// Only this success path sets what to 1 and attaches the Version. Its flag is checked
			// in mUpdateHandler.
			sVersion = result.result.result; 
			msg.what = 1;
			msg.obj = sVersion;	
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} 

		// Also reached after NameNotFoundException, with what 0, so a lookup failure is ignored as
		// well.
		mUpdateHandler.sendMessage(msg);
	}
}
}
