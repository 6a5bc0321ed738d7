/*
 * Lets the user pick a village (小区) in the district given by the "country" extra. GetVillageTask
 * fetches every page of that district's villages, saves them to the database and stores them in
 * mCountry. initVillageList then groups the names by the pinyin initial of their first character
 * into a lettered list, and a text watcher filters the same names by substring or pinyin. A chosen
 * village is routed by the mode flags read in onCreate: it is returned as a result, added as a
 * favorite, handed on to registration, or made current before fetching weather and opening the
 * main screen. The flags and the district survive recreation through the saved instance state.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.dao.AddFavoriteVillageDao;
import com.qualatec.zhihuishequ.dao.GetVillageDao;
import com.qualatec.zhihuishequ.data.AddFavoriteVillageResult;
import com.qualatec.zhihuishequ.data.Country;
import com.qualatec.zhihuishequ.data.GetVillageResult;
import com.qualatec.zhihuishequ.data.User;
import com.qualatec.zhihuishequ.data.Village;
import com.qualatec.zhihuishequ.data.WeatherInfo;
import com.qualatec.zhihuishequ.support.common.WeatherManager;
import com.qualatec.zhihuishequ.support.database.DatabaseManager;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;
import com.qualatec.zhihuishequ.ui.adapter.SelectVillageListAdapter;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;
import com.qualatec.zhihuishequ.ui.view.AlphabetListView;
import com.qualatec.zhihuishequ.ui.view.AlphabetView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import net.sourceforge.pinyin4j.PinyinHelper;

public class SelectVillageActivity extends BaseActivity implements
		View.OnClickListener {
	// 标题
	private TextView mTitle;

	// 小区选择列表
	private AlphabetListView mAlphabetListView;

	// 添加新的小区
	private ImageView mAddVillage;

	// 下一步
	private ImageView mSelectNext;

	// 搜索结果列表
	private ListView mSearchListView;

	// 按照首字母索引小区
	private HashMap<String, ArrayList<String>> mAlphabetVillage = new HashMap<String, ArrayList<String>>();

	// 小区字母索引
	private HashMap<String, Integer> mAlphabetIndex = new HashMap<String, Integer>();

	// 系统字母
	private static String[] mAlphabet = new String[] { "#", "A", "B", "C", "D",
			"E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
			"R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	/**
	 * Shared singleton that supplies the logged-in user and holds the current village.
	 */
	private GlobalContext mGlobalContext = GlobalContext.getInstance();

	/**
	 * Mode flags set by the caller. startActivity(Village) and onClick test them in a fixed order,
	 * so when several are true the first matching branch wins.
	 */
	private boolean mIsAddFavoriteVillage = false;
	private boolean mIsAddFavVillage = false;
	private boolean mIsChangeVillage = false; // 切换小区标志

	// 标记是否是注册的时候添加了一个小区
	private boolean mIsRegSelectVillage = false;

	private boolean mIsFromMain = false;

	/**
	 * District received from the caller. Only its districtId is used for loading, and it is passed
	 * on to AddVillageActivity. GetVillageTask dereferences it, so it must be non-null.
	 */
	private Country mCountryBundle;

	/**
	 * District with its full village list. It stays null until GetVillageTask succeeds, and
	 * getVillage reads it.
	 */
	private Country mCountry;

	/**
	 * Flat rows shown by the lettered list: each letter header is followed by that letter's
	 * village names. List positions index into it directly.
	 */
	private ArrayList<String> mVillageArray = new ArrayList<String>();

	/**
	 * Page size requested on every village-list call.
	 */
	private final static String SHOW_COUNT = "100";

	/**
	 * Village picked while FavoriteVillageTask runs, handed from startActivity to the task's
	 * onPostExecute.
	 */
	private Village mVillage;

	/**
	 * Sets the village's type to "0" before holding it for the favorite task.
	 */
	private void setCurrentVillage(Village village) {
		village.type = "0";
		mVillage = village;
		return;
	}

	/**
	 * One-shot handoff: the held village is returned and cleared, so a second call returns null.
	 */
	private Village getCurrentVillage() {
		Village village = mVillage;
		mVillage = null;
		return village;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_select_village);

		// Saved state takes priority over the intent extras. The keys match those written in
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			mIsAddFavoriteVillage = savedInstanceState.getBoolean(
					"is_add_favorite_village", false);
			mIsAddFavVillage = savedInstanceState.getBoolean("add_fav_village",
					false);
			mIsChangeVillage = savedInstanceState.getBoolean("change_village",
					false);
			mCountryBundle = (Country) savedInstanceState
					.getSerializable("country");
			mIsRegSelectVillage = savedInstanceState.getBoolean(
					"register_select_village", false);
			mIsFromMain = savedInstanceState.getBoolean("is_from_main", false);

		} else {
			Intent it = getIntent();
			if (it != null) {
				Bundle bundle = it.getExtras();
				if (bundle != null) {
					mIsAddFavoriteVillage = bundle.getBoolean(
							"is_add_favorite_village", false);
					mIsAddFavVillage = bundle.getBoolean("add_fav_village",
							false);
					mIsChangeVillage = bundle.getBoolean("change_village",
							false);
					mCountryBundle = (Country) bundle.getSerializable("country");
					mIsRegSelectVillage = bundle.getBoolean(
							"register_select_village", false);
					mIsFromMain = bundle.getBoolean("is_from_main", false);

				}
			}
		}

		init();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		AppLogger.e("onSaveInstanceState called");

		outState.putBoolean("is_add_favorite_village", mIsAddFavoriteVillage);
		outState.putBoolean("add_fav_village", mIsAddFavVillage);
		outState.putBoolean("change_village", mIsChangeVillage);
		outState.putSerializable("country", mCountryBundle);
		outState.putBoolean("register_select_village", mIsRegSelectVillage);
		outState.putBoolean("is_from_main", mIsFromMain);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Binds the views and listeners, then starts the background load that fills the list.
	 */
	private void init() {

		mTitle = (TextView) this.findViewById(R.id.select_village_title);

		// Gives the side index its letters, including the leading "#".
		AlphabetView.initList(mAlphabet);

		// 小区列表
		mAlphabetListView = (AlphabetListView) this
				.findViewById(R.id.select_village_list);
		mAlphabetListView.mListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Header rows hold a bare letter from mAlphabet, so clicking a header does
						// nothing.
						String villageName = mVillageArray.get(position);
						for (int i = 0; i < mAlphabet.length; i++) {
							if (mAlphabet[i].equals(villageName)) {
								return;
							}
						}

						Village village = getVillage(mVillageArray
								.get(position));
						startActivity(village);
					}

				});

		// 搜索列表
		mSearchListView = (ListView) this
				.findViewById(R.id.select_village_search_result_list);

		// 查询框
		EditText searchBox = (EditText) this
				.findViewById(R.id.select_village_search_box);
		// 为搜索框增加监听事件
		searchBox.addTextChangedListener(watcher);

		// 添加新的小区
		mAddVillage = (ImageView) this
				.findViewById(R.id.select_village_add);
		mAddVillage.setOnClickListener(this);
		
		// 下一步
		mSelectNext = (ImageView) this
				.findViewById(R.id.select_village_next);
		mSelectNext.setOnClickListener(this);

		// The list stays empty until this task finishes and calls initVillageList.
		new GetVillageTask().execute();
	}

	class GetVillageTask extends AsyncTask<Void, Void, Country> {
		/**
		 * Set on the background thread and read in onPostExecute to show its message.
		 */
		ZHSQException mException;

		@Override
		protected void onPreExecute() {
			showLoadingDlg();
		}

		@Override
		protected Country doInBackground(Void... params) {
			Country country = null;
			GetVillageResult result;
			ArrayList<Village> villageList = new ArrayList<Village>();

			// The first request is for page "1"; later pages reuse the same dao with only the page
			// changed.
			GetVillageDao dao = new GetVillageDao(mCountryBundle.districtId,
					"1", SelectVillageActivity.SHOW_COUNT);
			try {
				result = dao.get();
			} catch (ZHSQException e) {
				mException = e;
				return country;
			}
			if (result == null || result.getError() != null) {
				return country;
			} else {
				// The page count comes from the first village's totalPage and defaults to 1 when
				// the page is empty or the field is missing. For example, totalPage "3" makes the
				// loop below fetch pages 2 and 3.
				int totalPage = 1;
				// 获得总页数
				if (!result.result.result.isEmpty()) {
					Village firstVillage = result.result.result.get(0);
					if (firstVillage.totalPage != null) {
						totalPage = Integer.valueOf(firstVillage.totalPage);
					} else {
						AppLogger.e("获取小区的总页数信息失败");
					}
				}

				// 将第一页数据加入小区列表
				villageList.addAll(result.result.result);

				// 拉取全部小区信息
				for (int i = 2; i <= totalPage; i++) {
					dao.setCurrentPage(Integer.valueOf(i).toString());

					try {
						result = dao.get();
					} catch (ZHSQException e) {
						mException = e;
						return country;
					}
					if (result == null || result.getError() != null) {
						// A later page that fails or comes back empty aborts the whole load with a
						// message. A failed first page only returns null, which onPostExecute
						// reports with a generic toast.
						mException = new ZHSQException("获取小区信息失败");
						return country;
					}
					ArrayList<Village> pageVillages = result.result.result;

					if (null == pageVillages || pageVillages.isEmpty()) {
						mException = new ZHSQException("获取小区信息失败，第" + i
								+ "页，返回小区列表为空");
						return country;
					}
					villageList.addAll(pageVillages);
				}

				// The district is built and written to the database only after every page has been
				// added.
				country = new Country();
				country.districtId = mCountryBundle.districtId;
				country.villageList = villageList;
				// 将所有小区信息存入DB
				DatabaseManager.getInstance().addOrUpdateCountry(country);
				return country;
			}
		}

		@Override
		protected void onPostExecute(Country result) {
			// A recorded exception is reported before a null result, so its specific message wins.
			if (mException != null) {
				dismissLoadingDlg();
				Toast.makeText(SelectVillageActivity.this,
						mException.getMessage(), Toast.LENGTH_SHORT).show();
				return;
			}

			if (result == null) {
				dismissLoadingDlg();
				Toast.makeText(SelectVillageActivity.this, "获取小区信息失败",
						Toast.LENGTH_SHORT).show();
				return;
			}

			// mCountry must be assigned before initVillageList, which reads it.
			mCountry = result;
			initVillageList();
			dismissLoadingDlg();
		}
	}

	/**
	 * Linear search by districtName that returns the first match, or null when no name is equal.
	 */
	private Village getVillage(String villageName) {
		Village village;
		for (int i = 0; i < mCountry.villageList.size(); i++) {
			village = mCountry.villageList.get(i);
			if (village.districtName.equals(villageName)) {
				return village;
			}
		}

		return null;
	}

	/**
	 * Routes the chosen village by mode. Result modes return it to the caller, favorite modes
	 * register it on the server, registration passes it to RegisterActivity, and the default makes
	 * it current and loads its weather.
	 */
	private void startActivity(Village village) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("village", village);

		if (mIsAddFavoriteVillage || mIsChangeVillage) {

			Intent it = new Intent();
			it.putExtras(bundle);
			setResult(RESULT_OK, it);
			finish();
		} else if (mIsFromMain || mIsAddFavVillage) {
			// The village is held so FavoriteVillageTask can pick it up when the server replies.
			setCurrentVillage(village);

			User user = mGlobalContext.getCurrentUser();
			String[] params = { user.userId, village.districtId };
			new FavoriteVillageTask().execute(params);
		} else if (mIsRegSelectVillage) {
			UIManagementModule.startActivity(SelectVillageActivity.this,
					RegisterActivity.class, bundle);
			finish();
		} else {
			// WeatherTask then opens MainActivity and finishes this screen.
			GlobalContext.getInstance().setCurrentVillage(village);
			// 获取天气情况
			String[] params = { village.districtId };
			new WeatherTask().execute(params);
		}
	}

	// 按照首字母起分小区
	private void initVillageList() {
		// 按照首字母将小区分类
		mVillageArray.clear();
		ArrayList<Village> villageList = mCountry.villageList;
		for (int i = 0; i < villageList.size(); i++) {
			// 拼音
			Village vil = villageList.get(i);
			// These timestamps only log how long the pinyin lookup and grouping take.
			Date d = Calendar.getInstance().getTime();
			SimpleDateFormat sm = new SimpleDateFormat("HH:mm:ss SSS");
			Log.i("pin yin begin", sm.format(d));
			// Only the first character's pinyin is used. pinyin4j returns readings with a tone
			// number, such as "yang2" for 阳, whose first letter uppercased, "Y", becomes the group
			// key. A name whose first character has no pinyin, such as a digit or a Latin letter,
			// gets null here and is left out of the lists.
			String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(vil.districtName
					.charAt(0));
			AppLogger.i("小区名称：" + vil.districtName);
			if (pinyin != null) {
				d = Calendar.getInstance().getTime();
				Log.i("pin yin end", sm.format(d));
				AppLogger.i("拼音：" + pinyin[0]);
				String firstAlpha = pinyin[0].substring(0, 1);
				firstAlpha = firstAlpha.toUpperCase();
				// 按照首字母建立hash索引
				ArrayList<String> letterVillages = mAlphabetVillage.get(firstAlpha);
				if (null == letterVillages) {
					letterVillages = new ArrayList<String>();
					letterVillages.add(villageList.get(i).districtName);
					mAlphabetVillage.put(firstAlpha, letterVillages);
				} else {
					letterVillages.add(villageList.get(i).districtName);
				}
				d = Calendar.getInstance().getTime();
				Log.i("hash map end", sm.format(d));
			}
		}

		// Builds rows in A–Z order, starting at index 1 so "#" is skipped, and records each
		// header's row. For example, with two villages under A and one under B, the rows are "A",
		// two names, "B", name, giving A→0 and B→3.
		int villagePosition = 0;
		HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
		for (int i = 1; i < mAlphabet.length; i++) {
			ArrayList<String> letterVillages = mAlphabetVillage.get(mAlphabet[i]);
			if (null != letterVillages) {
				mVillageArray.add(mAlphabet[i]);
				alphaIndexer.put(mAlphabet[i], villagePosition++);
				mVillageArray.addAll(letterVillages);
				villagePosition += letterVillages.size();
			}
		}

		// 小区列表
		SelectVillageListAdapter adapter = new SelectVillageListAdapter(this,
				mVillageArray);

		// The index lets the side letters scroll the list to each header row.
		mAlphabetListView.setAdapter(adapter);
		mAlphabetListView.setAlphabetIndex(alphaIndexer);
	}

	/**
	 * Adds the village as a favorite on the server. The params are the user id and the district
	 * id.
	 */
	class FavoriteVillageTask extends
			AsyncTask<String, Void, AddFavoriteVillageResult> {
		@Override
		protected void onPreExecute() {
			showLoadingDlg();
		}

		@Override
		protected AddFavoriteVillageResult doInBackground(String... params) {
			String userId = params[0];
			String districtId = params[1];
			AddFavoriteVillageDao dao = new AddFavoriteVillageDao(userId,
					districtId, "");
			return dao.add();
		}

		@Override
		protected void onPostExecute(AddFavoriteVillageResult result) {
			dismissLoadingDlg();
			// A null result becomes a generic failure message; otherwise getError() is used, and
			// null means success.
			String err = "";
			if (result == null) {
				err = "添加关注小区失败";
			} else {
				err = result.getError();
			}

			if (err != null) {
				Toast.makeText(SelectVillageActivity.this, err,
						Toast.LENGTH_SHORT).show();
			} else {
				Village vil = getCurrentVillage();
				if (vil == null) {
					Toast.makeText(SelectVillageActivity.this, "错误：当前选中小区为空",
							Toast.LENGTH_SHORT).show();
				} else {
					User user = mGlobalContext.getCurrentUser();
					// The village becomes the current one only if the database write succeeds, but
					// the navigation below runs either way.
					if (DatabaseManager.getInstance().addOrUpdateFavoriteVillage(
							user.userId, vil)) {
						SelectVillageActivity.this.mGlobalContext
								.setCurrentVillage(vil);
					}

					if (SelectVillageActivity.this.mIsFromMain) {
						finish();
					} else if (SelectVillageActivity.this.mIsAddFavVillage) {
						finish();
					} else if (SelectVillageActivity.this.mIsRegSelectVillage) {
						// 获取天气情况
						String[] params1 = { vil.districtId };
						new WeatherTask().execute(params1);
					}
				}
			}
		}
	}

	/**
	 * Fetches weather for the given district id, caches it for the current village, and opens
	 * MainActivity with it.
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
		protected void onPostExecute(WeatherInfo result) {
			dismissLoadingDlg();
			// On failure a toast is shown, but MainActivity still opens, with a null "weather"
			// extra.
			if (result == null) {
				Toast.makeText(SelectVillageActivity.this, "获取天气信息失败",
						Toast.LENGTH_SHORT).show();
			}

			if (result != null) {
				// The weather is cached under the village currently held in GlobalContext.
				Village vil = GlobalContext.getInstance().getCurrentVillage();
				if (vil != null) {
					DatabaseManager.getInstance().addOrUpdateWeather(
							vil.districtId, result);
				}
			}

			Bundle bundle = new Bundle();
			bundle.putSerializable("weather", result);
			UIManagementModule.startActivity(SelectVillageActivity.this,
					MainActivity.class, bundle);

			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * 搜索框输入监听，按名称或拼音首字母筛选小区
	 */
	TextWatcher watcher = new TextWatcher() {
		// Adapter of the latest search results, rebuilt on every text change.
		SimpleAdapter mAdapter;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Empty input shows the lettered list; any other input hides it and shows the search
			// results.
			if ("".equals(s.toString()) || s.toString() == null) {
				mAlphabetListView.setVisibility(View.VISIBLE);
				mSearchListView.setVisibility(View.GONE); // 消失
			} else {
				mAlphabetListView.setVisibility(View.GONE);
				mSearchListView.setVisibility(View.VISIBLE);
				// 遍历查询数据
				final ArrayList<HashMap<String, String>> searchVillageArray = new ArrayList<HashMap<String, String>>();
				// Results follow the HashMap's key order rather than alphabetical order.
				Set<String> alphaSet = mAlphabetVillage.keySet();
				Iterator<String> i = alphaSet.iterator();
				while (i.hasNext()) {
					ArrayList<String> villageArray = mAlphabetVillage.get(i.next());
					if (villageArray == null) {
						continue;
					} else {
						for (int j = 0; j < villageArray.size(); j++) {
							boolean isMatch = false;
							String name = villageArray.get(j);
							// 普通匹配
							if (-1 != name.indexOf(s.toString().trim())) {
								isMatch = true;
							}
							// 拼音匹配
							if (!isMatch) {
								String[] pinyin = PinyinHelper
										.toHanyuPinyinStringArray(name
												.charAt(0));
								if (pinyin != null) {
									for (int k = 0; k < pinyin.length; k++) {
										if (pinyin[k].startsWith(s.toString()
												.trim().toLowerCase())) {
											isMatch = true;
											break;
										}
									}
								}
							}
							if (isMatch) {
								HashMap<String, String> searchMap = new HashMap<String, String>();
								searchMap.put("searchVillage", name);
								searchVillageArray.add(searchMap);
							}
						}
					}
				}
				// A fresh adapter and click listener are set on each change. The listener captures
				// this search's list, so a clicked position maps to the names shown.
				mAdapter = new SimpleAdapter(SelectVillageActivity.this,
						searchVillageArray, R.layout.alphabet_search_item,
						new String[] { "searchVillage" },
						new int[] { R.id.village_name });
				mSearchListView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();

				mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						String name = searchVillageArray.get(position).get(
								"searchVillage");
						Village village = getVillage(name);
						startActivity(village);
					}
				});
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Handles the return from AddVillageActivity started with request code 1. Any result other
	 * than RESULT_OK closes this screen, while RESULT_OK leaves it open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (RESULT_OK == resultCode) {

		} else {
			finish();
		}
	}

	/**
	 * The add button forwards the district and the active mode flag to AddVillageActivity. The two
	 * result modes wait for its result, and the other modes start it and finish this screen.
	 */
	@Override
	public void onClick(View v) {
		if (R.id.select_village_add == v.getId()) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("country", mCountryBundle);

			if (mIsAddFavoriteVillage) {
				bundle.putBoolean("is_add_favorite_village", true);
				// 往addvillage传递country参数；
				UIManagementModule
						.startActivityForResult(SelectVillageActivity.this,
								AddVillageActivity.class, bundle, 1);
			}
			else if (mIsAddFavVillage) {
				bundle.putBoolean("add_fav_village", true);
				UIManagementModule
						.startActivity(SelectVillageActivity.this,
								AddVillageActivity.class, bundle);
				finish();
			} else if (mIsChangeVillage) {
				bundle.putBoolean("change_village", true);
				UIManagementModule
						.startActivityForResult(SelectVillageActivity.this,
								AddVillageActivity.class, bundle, 1);
			} else if (mIsFromMain) {
				bundle.putBoolean("is_from_main", true);
				UIManagementModule
						.startActivity(SelectVillageActivity.this,
								AddVillageActivity.class, bundle);
				finish();

			} else {
				UIManagementModule
						.startActivity(SelectVillageActivity.this,
								AddVillageActivity.class, bundle);
				finish();
			}
		} else if (R.id.select_village_next == v.getId()) {
			// The next button opens MainActivity without extras and closes this screen.
			UIManagementModule
					.startActivity(SelectVillageActivity.this,
							MainActivity.class, null);
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases resources held by the lettered list view after the activity is destroyed.
		mAlphabetListView.destroy();
	}
}
