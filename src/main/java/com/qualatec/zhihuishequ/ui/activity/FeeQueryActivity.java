/*
 * Shows the current user's fee records for one month in an expandable list, and offers water and
 * electricity payment rows that open a payment page in BrowserActivity. On creation it queries the
 * previous month with FeeQueryTask. The date button opens a popup with year and month wheels
 * spanning the current year ±5, and confirming a month reruns the query. FeeQueryTask refills
 * mFeeList, the same list the expandable adapter holds, and then notifies the adapter. Tapping a
 * payment row sets mAction and starts PayFeeTask, which looks up the village's city, trims it, and
 * picks a URL by action and city; mAction must be set before that task starts, because its
 * onPostExecute reads it and resets it.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.dao.FeeQueryDao;
import com.qualatec.zhihuishequ.dao.GetUpperCityDao;
import com.qualatec.zhihuishequ.data.City;
import com.qualatec.zhihuishequ.data.FeeQueryMsg;
import com.qualatec.zhihuishequ.data.FeeQueryResult;
import com.qualatec.zhihuishequ.data.GetUpperCityResult;
import com.qualatec.zhihuishequ.data.User;
import com.qualatec.zhihuishequ.data.Village;
import com.qualatec.zhihuishequ.support.utils.AppLogger;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;
import com.qualatec.zhihuishequ.ui.adapter.FeeQueryDateArrayAdapter;
import com.qualatec.zhihuishequ.ui.adapter.FeeQueryDateNumericAdapter;
import com.qualatec.zhihuishequ.ui.adapter.FeeQueryExpandableListAdapter;
import com.qualatec.zhihuishequ.ui.adapter.FeeQueryListAdapter;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import kankan.wheel.widget.WheelView;

/**
 * 缴费信息查询页面
 */
public class FeeQueryActivity extends BaseActivity implements OnClickListener,
		OnGroupExpandListener, OnItemClickListener {
	/** 选择年月的格式 */
	private static final String mDateFmt = "%04d-%02d";

	/**
	 * Captured once when the activity is built; the default month, the wheel range and the
	 * year-index math in showDateWindow and onClick all use this same instant.
	 */
	private Calendar mCalendar = Calendar.getInstance();

	/**
	 * Its "YYYY-MM" text is both what the user sees and the state that showDateWindow parses to
	 * preselect the wheels.
	 */
	private Button mDate;
	/** 选择年月弹出可选项 */
	private PopupWindow mPop = null;
	/** 缴费信息列表 */
	private ExpandableListView mFeeListView;
	/** 缴费列表 */
	private ListView mPayListView;

	/**
	 * Wraps mFeeList by reference, so query results must be written into that list rather than
	 * into a new one.
	 */
	private FeeQueryExpandableListAdapter mAdapter;

	/**
	 * Index of the open group, or -1 before any group has been expanded; onGroupExpand uses it to
	 * keep at most one group open.
	 */
	private int mLastExpandItem = -1;

	/**
	 * Must stay the same instance handed to the adapter; FeeQueryTask uses clear and addAll on it
	 * and never reassigns it.
	 */
	private List<FeeQueryMsg> mFeeList = new ArrayList<FeeQueryMsg>();
	/** 用于保存各地的缴费地址 */
	static HashMap<String, String> mCity2ElectricUrl = new HashMap<String, String>();
	static {
		// Keys are city names without the "市" suffix, because PayFeeTask cuts districtName at the
		// first "市" before looking it up; a name missing from the map yields null and the "not
		// supported" toast.
		mCity2ElectricUrl.put("运城", "http://wxcs.cn/S7R7bY3");
		mCity2ElectricUrl.put("太原", "http://wxcs.cn/Sye2Aju");
		mCity2ElectricUrl.put("临汾", "http://wxcs.cn/Suqq6je");
		mCity2ElectricUrl.put("晋中", "http://wxcs.cn/S63myym");
		mCity2ElectricUrl.put("大同", "http://wxcs.cn/Samm2iq");
		mCity2ElectricUrl.put("长治", "http://wxcs.cn/S3yqAju");
		mCity2ElectricUrl.put("阳泉", "http://wxcs.cn/SZVjYvi");
		mCity2ElectricUrl.put("晋城", "http://wxcs.cn/SBBrMJn");
	}

	/** 保存用户当前选择的缴费动作 */
	private FeeQueryAction mAction;

	/** 缴费动作定义 */
	public static enum FeeQueryAction {
		/** 未发生缴费动作 */
		NO_PAYMENT,
		/** 缴电费动作 */
		ELECTRIC_PAYMENT,
		/** 缴水费动作 */
		WATER_PAYMENT
	};

	/**
	 * mUser and mVillage are read once at construction; if either is null, both tasks skip the
	 * network call and return null, which ends in their failure toasts.
	 */
	private GlobalContext mGlobalContext = GlobalContext.getInstance();
	private User mUser = GlobalContext.getInstance().getCurrentUser();
	private Village mVillage = GlobalContext.getInstance().getCurrentVillage();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_feequery);
		// Runs after setContentView because every findViewById in init needs the inflated layout.
		init();
	}

	/**
	 * 初始化界面
	 */
	private void init() {
		TextView residence = (TextView) findViewById(R.id.residence);
		residence.setText(mGlobalContext.getCurrentResidence());

		findViewById(R.id.fee_return).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						FeeQueryActivity.this.finish();
					}
				});

		mFeeListView = (ExpandableListView) findViewById(R.id.fee_list);
		mAdapter = new FeeQueryExpandableListAdapter(this, mFeeList);
		mFeeListView.setAdapter(mAdapter);
		mFeeListView.setOnGroupExpandListener(this);

		mPayListView = (ListView) findViewById(R.id.pay_fee_list);
		mPayListView.setAdapter(new FeeQueryListAdapter(this));
		mPayListView.setOnItemClickListener(this);

		mDate = (Button) findViewById(R.id.date);
		mDate.setOnClickListener(this);

		// Calendar.MONTH is zero-based, so the first query uses the previous month; in March it
		// formats "YYYY-02", and in January December of the previous year.
		int year = mCalendar.get(Calendar.YEAR);
		int month = mCalendar.get(Calendar.MONTH);
		if (0 == month) {
			year--;
			month = 12;
		}
		// %04d-%02d gives a 7-character text for four-digit years, which is the only shape
		// showDateWindow will parse back.
		String curDate = String.format(mDateFmt, year, month);
		mDate.setText(curDate);

		String[] params = { curDate };
		// Loads the previous month's records as soon as the page opens, before the user picks
		// anything.
		new FeeQueryTask().execute(params);
	}

	/**
	 * 显示选择日期窗口
	 */
	private void showDateWindow() {
		int curYear = mCalendar.get(Calendar.YEAR);
		int curMonth = mCalendar.get(Calendar.MONTH);

		int selYearItem;
		int selMonthItem;

		String selDate = mDate.getText().toString();
		// Parses only a 7-character text. For example, with current year Y and the text
		// "(Y-1)-02", year "Y-1" gives item (Y-1)-(Y-5)=4 and month "02" gives item 1.
		if (null != selDate && !"".equals(selDate) && 7 == selDate.length()) {
			String year = selDate.substring(0, 4);
			String month = selDate.substring(5);
			int selYear = Integer.valueOf(year);
			int selMonth = Integer.valueOf(month);
			selYearItem = selYear - (mCalendar.get(Calendar.YEAR) - 5);
			selMonthItem = selMonth - 1;
		} else {
			// Item 5 is the current year, because the year wheel starts at curYear-5; the
			// zero-based Calendar.MONTH used as the item selects the current month, since month
			// item 0 is "01".
			selYearItem = 5;
			selMonthItem = mCalendar.get(Calendar.MONTH);
		}
		RelativeLayout layout = (RelativeLayout) View.inflate(this,
				R.layout.feequery_date, null);
		layout.findViewById(R.id.feequery_date_ok).setOnClickListener(this);
		layout.findViewById(R.id.feequery_date_cancel).setOnClickListener(this);

		WheelView month = (WheelView) layout.findViewById(R.id.feequery_month);
		WheelView year = (WheelView) layout.findViewById(R.id.feequery_year);

		String[] months = { "01", "02", "03", "04", "05", "06", "07", "08",
				"09", "10", "11", "12" };

		month.setViewAdapter(new FeeQueryDateArrayAdapter(this, months,
				curMonth));
		month.setCurrentItem(selMonthItem);

		// The year wheel covers curYear-5 through curYear+5, which is 11 items. Item index i
		// therefore means year curYear-5+i, the same mapping that onClick inverts.
		year.setViewAdapter(new FeeQueryDateNumericAdapter(this, curYear - 5,
				curYear + 5, 5));
		year.setCurrentItem(selYearItem);

		// The bitmap is decoded only to read its height for the popup, and is recycled right after
		// sizing so its pixels are not kept.
		Bitmap bg = BitmapFactory.decodeResource(getResources(),
				R.drawable.feequery_date_bg1);

		// A new popup is built on every open; mPop always points at the latest one, which both the
		// OK and cancel handlers read.
		mPop = new PopupWindow(layout, LayoutParams.WRAP_CONTENT,
				bg.getHeight());
		bg.recycle();

		mPop.showAtLocation((View) findViewById(R.id.main), Gravity.CENTER, 0, 0);
	}

	@Override
	public void onClick(View v) {
		if (R.id.date == v.getId()) { // 设置时间
			
			User user = GlobalContext.getInstance().getCurrentUser();
			// For a user whose status is "5", a hint toast is shown instead of the date picker.
			if(user != null && user.status.equals("5")){
				Toast.makeText(this, getString(R.string.msg_hint), Toast.LENGTH_LONG).show();
			}else{
				showDateWindow();
			}

		} else if (R.id.feequery_date_ok == v.getId()) {
			// Reads the wheels out of the current popup's content view, so this branch depends on
			// showDateWindow having set mPop.
			View layout = mPop.getContentView();
			WheelView year = (WheelView) layout.findViewById(R.id.feequery_year);
			WheelView month = (WheelView) layout.findViewById(R.id.feequery_month);

			int yearItem = year.getCurrentItem();
			int curYear = mCalendar.get(Calendar.YEAR);
			// Inverse of showDateWindow's mapping; for example, year item 7 with current year Y
			// gives Y+2, and month item 0 gives month 1.
			int selYear = curYear - 5 + yearItem;

			int monthItem = month.getCurrentItem();
			int selMonth = monthItem + 1;

			// The popup closes before the query starts, so it is gone even when the date is
			// unchanged.
			closeDateWindow();

			String selDate = String.format(mDateFmt, selYear, selMonth);
			AppLogger.i("selected date:" + selDate);

			if (!selDate.equals(mDate.getText())) {
				mDate.setText(selDate);

				String[] params = { selDate };
				new FeeQueryTask().execute(params);
			}
		} else if (R.id.feequery_date_cancel == v.getId()) {
			closeDateWindow();
		}
	}

	private void closeDateWindow() {
		// mPop stays null until the first showDateWindow call.
		if (null != mPop) {
			mPop.dismiss();
		}
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		// Collapses the previously open group only when a different one expands; expanding the
		// same index again just leaves mLastExpandItem unchanged.
		if (-1 != mLastExpandItem && mLastExpandItem != groupPosition) {
			mFeeListView.collapseGroup(mLastExpandItem);
		}
		mLastExpandItem = groupPosition;
	}

	/** 获取缴费信息的异步任务 */
	class FeeQueryTask extends AsyncTask<String, Void, FeeQueryResult> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown on the UI thread before the background call; onPostExecute dismisses it first
			// on every path.
			showLoadingDlg();
		}

		@Override
		protected FeeQueryResult doInBackground(String... params) {
			FeeQueryResult result = null;
			// With no user or village no request is made and null is returned, which onPostExecute
			// reports as a failed query.
			if (null != mUser && null != mVillage) {
				FeeQueryDao dao = new FeeQueryDao(mUser.userId,
						mVillage.districtId, params[0]);
				result = dao.get();
			}
			return result;
		}

		@Override
		protected void onPostExecute(FeeQueryResult result) {
			dismissLoadingDlg();

			// A non-null record list replaces the rows. No error with a null list empties the
			// rows. Anything else shows the failure toast and returns without notifying, so the
			// rows already shown stay on screen.
			if (null != result && null != result.result.result) {
				mFeeList.clear();
				mFeeList.addAll(result.result.result);
			} else if (null != result && null == result.getError()
					&& null == result.result.result) {
				mFeeList.clear();
			} else {
				Toast.makeText(FeeQueryActivity.this, "查询失败", Toast.LENGTH_SHORT)
						.show();
				return;
			}

			// Reached only after one of the two list updates above, so the adapter redraws from
			// the new contents.
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 means water and 1 means electricity; any other position leaves mAction as it
		// was, and PayFeeTask then opens no page and shows no toast for NO_PAYMENT or null.
		if (AdapterView.INVALID_POSITION != position) {
			if (0 == position) {
				mAction = FeeQueryAction.WATER_PAYMENT;
			} else if (1 == position) {
				mAction = FeeQueryAction.ELECTRIC_PAYMENT;
			}

			new PayFeeTask().execute();
		}
	}

	/**
	 * Resolves the city of the current village on a background thread, then maps the pending
	 * action and that city to a payment page.
	 */
	class PayFeeTask extends AsyncTask<String, Void, GetUpperCityResult> {
		@Override
		protected void onPreExecute() {
			showLoadingDlg();
		}

		@Override
		protected GetUpperCityResult doInBackground(String... params) {
			GetUpperCityResult result = null;

			// Without a user or village it returns null, which onPostExecute reports with the
			// default city-lookup error.
			if (null != mUser && null != mVillage) {
				// 通过小区id获取小区所在地市信息
				GetUpperCityDao cityDao = new GetUpperCityDao(
						mVillage.districtId);
				result = cityDao.get();
			}

			return result;
		}

		@Override
		protected void onPostExecute(GetUpperCityResult result) {
			dismissLoadingDlg();
			FeeQueryAction action = mAction;
			// The action is copied and reset before any early return, so every finished task
			// clears the pending action, even on failure.
			mAction = FeeQueryAction.NO_PAYMENT;

			// The message is the default text only for a null result; otherwise it is whatever
			// getError returns.
			if (null == result || null != result.getError()
					|| null == result.result.result) {
				String err = "获取小区所在地市信息失败";
				if (null != result) {
					err = result.getError();
				}
				Toast.makeText(FeeQueryActivity.this, err, Toast.LENGTH_SHORT)
						.show();
				return;
			}

			City city = result.result.result;
			String cityName = city.districtName;
			// Cuts at the first "市", e.g. "太原市" becomes "太原"; a name without "市" is used whole.
			int pos = cityName.indexOf("市");
			if (-1 != pos) {
				cityName = cityName.substring(0, pos);
			}

			String url = null;

			// Water payment has a page for only one city, while electricity looks the city up in
			// mCity2ElectricUrl.
			if (FeeQueryAction.WATER_PAYMENT == action) {
				if ("太原".equals(cityName)) {
					url = "http://wxcs.cn/SmAFVbe";
				}
			} else if (FeeQueryAction.ELECTRIC_PAYMENT == action) {
				url = mCity2ElectricUrl.get(cityName);
			}

			// A found URL opens BrowserActivity with "url" and "title" extras; otherwise the toast
			// names the untrimmed districtName as unsupported for the chosen action.
			if (null != url) {
				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				bundle.putString("title", "水电缴费");
				UIManagementModule.startActivity(FeeQueryActivity.this,
						BrowserActivity.class, bundle);
			} else {
				if (FeeQueryAction.WATER_PAYMENT == action) {
					Toast.makeText(FeeQueryActivity.this,
							city.districtName + "目前不支持缴纳水费",
							Toast.LENGTH_SHORT).show();

				} else if (FeeQueryAction.ELECTRIC_PAYMENT == action) {
					Toast.makeText(FeeQueryActivity.this,
							city.districtName + "目前不支持缴纳电费",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

}
