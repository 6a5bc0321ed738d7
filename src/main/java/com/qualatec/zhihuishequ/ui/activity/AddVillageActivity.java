/*
 * Collects a district picked in SelectCountryActivity, a mobile number and a village name,
 * validates them, and sends them through AddVillageDao on an AsyncTask behind a loading dialog.
 * Four mode flags and the chosen Country come from the launching intent, or from saved state after
 * recreation, under the same keys. After a successful add, the next step depends on whether a
 * current user exists and on the flags: open registration, simply finish, or fetch weather and
 * then open MainActivity.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.dao.AddVillageDao;
import com.qualatec.zhihuishequ.data.CommonResult;
import com.qualatec.zhihuishequ.data.Country;
import com.qualatec.zhihuishequ.data.User;
import com.qualatec.zhihuishequ.data.WeatherInfo;
import com.qualatec.zhihuishequ.support.common.WeatherManager;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

public class AddVillageActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Request code for SelectCountryActivity; its reply is read in onActivityResult under
	 * CHANGE_COUNTRY_ACTION, the same key sent as the request flag.
	 */
	public static final int CHANGE_COUNTRY = 1;
	public static final String ADD_VILLAGE_MOBILE = "ADD_VILLAGE_MOBILE";
	public static final String CHANGE_COUNTRY_ACTION = "change_country_action";
	private boolean mIsAddVillage = false; //是否为增加小区操作
	private boolean mIsAddFavVillage = false; //是否为增加收藏城镇操作
	private boolean mIsChangeVillage = false; //是否为切换小区操作
	private boolean mIsFromMain = false;	//	是否为从主界面跳转过来
	private TextView mCountry;
	private EditText mTel;
	private EditText mVillage;
	
	private Country mCountryBundle;
	
	private GlobalContext mGlobalContext = GlobalContext.getInstance();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_add_village);
		if(savedInstanceState != null){
			// These keys must match the ones written in onSaveInstanceState and sent by launching
			// intents: mIsAddVillage travels under "is_add_favorite_village" and mIsAddFavVillage
			// under "add_fav_village".
			mIsAddVillage = savedInstanceState.getBoolean("is_add_favorite_village", false);
			mIsAddFavVillage = savedInstanceState.getBoolean("add_fav_village", false);
			mIsChangeVillage = savedInstanceState.getBoolean("change_village", false);
			mIsFromMain = savedInstanceState.getBoolean("is_from_main", false);
			// May be null on first launch; validate then blocks submission until a district is
			// picked.
			mCountryBundle = (Country) savedInstanceState.getSerializable("country");
		}else{
			Intent it = getIntent();
			mIsAddVillage = it.getBooleanExtra("is_add_favorite_village", false);
			mIsAddFavVillage = it.getBooleanExtra("add_fav_village", false);
			mIsChangeVillage = it.getBooleanExtra("change_village", false);
			mIsFromMain = it.getBooleanExtra("is_from_main", false);
			mCountryBundle = (Country)it.getSerializableExtra("country");
		}
		init();
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		AppLogger.e("onSaveInstanceState called");
		outState.putBoolean("is_add_favorite_village", mIsAddVillage);
		outState.putBoolean("add_fav_village", mIsAddFavVillage);
		outState.putBoolean("change_village", mIsChangeVillage);
		outState.putBoolean("is_from_main", mIsFromMain);
		outState.putSerializable("country", mCountryBundle);
		super.onSaveInstanceState(outState);
	}
	
	private void init() {
		findViewById(R.id.add_village_commit).setOnClickListener(this);
		findViewById(R.id.add_village_change).setOnClickListener(this);
		
		mVillage = (EditText) findViewById(R.id.add_village_name);
		mTel = (EditText) findViewById(R.id.add_village_tel);
		mCountry = (TextView) findViewById(R.id.add_village_country);
		if (mCountryBundle != null) {
			mCountry.setText(mCountryBundle.districtName);
		}
	}
	
	/**
	 * Checks run in order and stop at the first failure, which focuses the field and shows a
	 * toast. The phone check looks only at length: any 11-character text passes, while
	 * "1380013800", at 10 characters, is rejected.
	 */
	private boolean validate() {
		boolean result = false;
		if (mCountryBundle == null) {
			Toast.makeText(this, "请先选择好区县", Toast.LENGTH_SHORT).show();
		} else {
			String tel = mTel.getText().toString();
			if (TextUtils.isEmpty(tel)) {
				mTel.requestFocus();
				Toast.makeText(this, "电话号码不能为空", Toast.LENGTH_SHORT).show();
			} else if (tel.length() != 11) {
				mTel.requestFocus();
				Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(mVillage.getText().toString())) {
				mVillage.requestFocus();
				Toast.makeText(this, "小区名称不能为空", Toast.LENGTH_SHORT).show();
			} else {
				result = true;
			}
		}
		return result;
	}
	
	@Override
	public void onClick(View v) {
		if (R.id.add_village_change == v.getId()) {
			Bundle b = new Bundle();
			b.putBoolean(CHANGE_COUNTRY_ACTION, true);
			UIManagementModule.startActivityForResult(this, SelectCountryActivity.class, b, CHANGE_COUNTRY);
		} else if (R.id.add_village_commit == v.getId()) {
			if (validate()) {
				String village = mVillage.getText().toString();
				String tel = mTel.getText().toString();
				// The order districtId, tel, village must match the indexes read in
				// doInBackground, which hands them to AddVillageDao as tel, districtId, village.
				String[] params = {mCountryBundle.districtId, tel, village};
				new AddVillageTask().execute(params);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (RESULT_OK == resultCode) {
			if (CHANGE_COUNTRY == requestCode) {
				// Only a RESULT_OK reply replaces the district, so cancelling keeps the earlier
				// choice.
				mCountryBundle = (Country)data.getSerializableExtra(CHANGE_COUNTRY_ACTION);
				mCountry.setText(mCountryBundle.districtName);
			}
		}
	}
	
	class AddVillageTask extends AsyncTask<String, Void, String> {
		ZHSQException mException;
		
		@Override
		protected void onPreExecute() {
			showLoadingDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			String countryId = params[0];
			String tel = params[1];
			String village = params[2];
			AddVillageDao addVillageDao = new AddVillageDao(tel, countryId, village);
			CommonResult result = addVillageDao.add();
			// Returns null on success and error text otherwise; a null CommonResult becomes
			// "未知错误", so onPostExecute treats any non-null string as failure.
			return (result == null)  ? "未知错误" : ((result.getError() != null) ? result.getError() : null);
		}

		@Override
		protected void onPostExecute(String result) {
			dismissLoadingDlg();
			if (result != null) {
				Toast.makeText(AddVillageActivity.this, "添加小区失败：" + result, Toast.LENGTH_SHORT).show();
			} else {//添加成功，若仍没有USER_2则去注册
				// With no current user, the mobile number read from the field is handed to
				// RegisterActivity under ADD_VILLAGE_MOBILE and this screen closes.
				User user = mGlobalContext.getCurrentUser(); 
				if (user == null) {
					Bundle bundle = new Bundle();
					bundle.putString(ADD_VILLAGE_MOBILE, mTel.getText().toString());
					UIManagementModule.startActivity(AddVillageActivity.this, RegisterActivity.class, bundle);
					finish();
				} else {
					if(mIsFromMain || mIsAddVillage || mIsChangeVillage || mIsAddFavVillage){
						// 从主界面或增加、切换小区进入时直接返回
						finish();
					}
					else{
						//已经登录，获取天气，参数传空字符串
						String[] params = {""};
						new WeatherTask().execute(params);
					}
				}
			}
		}
	}
	
	/**
	 * Runs only after a successful add, when a current user exists and all four mode flags are
	 * false.
	 */
	class WeatherTask extends AsyncTask<String, Void, WeatherInfo> {
		
		@Override
		protected void onPreExecute() {
			showLoadingDlg();
		}

		@Override
		protected WeatherInfo doInBackground(String... params) {
			WeatherManager.getWeatherManager();
			return WeatherManager.getDetails(params[0]);
		}
		
		@Override
		protected void onPostExecute(WeatherInfo w) {
			dismissLoadingDlg();
			// A null result still opens MainActivity, with a null "weather" extra; the toast only
			// reports the failure.
			if (w == null) {
				Toast.makeText(AddVillageActivity.this, "获取天气信息失败", Toast.LENGTH_SHORT).show();
			} 
			Bundle b = new Bundle();
			b.putSerializable("weather", w);
			UIManagementModule.startActivity(AddVillageActivity.this, MainActivity.class, b);
			// Finishing removes this screen, so going back from MainActivity does not return here.
			finish();
		}
	}
}
