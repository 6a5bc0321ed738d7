/*
 * Shows a paged list of property messages for the current user and village, filtered by a message
 * type read from the launching intent. On creation it broadcasts the village id, then init sets up
 * a pull-to-refresh list with header and footer status views and runs UpdateMsgTask, which fills
 * the list from the local database only. Pulling down runs NewMsgTask, which fetches newer
 * messages from the server, stores them and prepends them. Reaching the last row or clicking the
 * footer runs HistoryMsgTask, which looks for older messages in the database and then on the
 * server. All tasks share mMsgList and mAdapter, and item clicks toggle an expanded view and mark
 * messages read.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.dao.FileDownloadDao;
import com.qualatec.zhihuishequ.dao.PropertyMsgDao;
import com.qualatec.zhihuishequ.data.PropertyMsg;
import com.qualatec.zhihuishequ.data.PropertyMsgResult;
import com.qualatec.zhihuishequ.data.User;
import com.qualatec.zhihuishequ.data.Village;
import com.qualatec.zhihuishequ.support.database.DatabaseManager;
import com.qualatec.zhihuishequ.support.file.FileManager;
import com.qualatec.zhihuishequ.support.utils.AppLogger;
import com.qualatec.zhihuishequ.support.utils.Utility;
import com.qualatec.zhihuishequ.ui.adapter.PropertyMsgBaseAdapter;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PropertyMsgBaseActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/** 一页个数 */
	private static final int PAGE_LINES = 10;
	/**
	 * Stays -1 when the intent has no extras; it is turned into a string for every database and
	 * server query, so it selects which messages appear.
	 */
	private int mPropertyMsgType = -1;
	/**
	 * Read from the "VillageType" extra; stays "" when there are no extras.
	 */
	private String mVillageType="";
	/**
	 * Zero-based indexes into mMsgList of the rows now shown expanded; getExpandedFlag flips
	 * membership.
	 */
	private HashSet<Integer> mExpandedItemSet = new HashSet<Integer>();
	/**
	 * Set to true by HistoryMsgEndTask and never reset here; once true, scrolling to the last row
	 * no longer starts history loads.
	 */
	private boolean mIsHistoryMsgEnd = false;
	protected View mHeaderView;
	protected View mFooterView;
	private PullToRefreshListView mPullRefreshListView;
	private ArrayList<PropertyMsg> mMsgList;
	private PropertyMsgBaseAdapter mAdapter;
	private GlobalContext mGlobalContext = GlobalContext.getInstance();

	private AsyncTask mNewTask;
	/**
	 * Holds the latest history task so listViewFooterViewClicked can check it with
	 * Utility.isTaskStopped before starting another.
	 */
	private AsyncTask mHistoryTask;

	/**
	 * Loaded per village and type from the "MSG_FIRST" preferences in NewMsgTask and passed to
	 * PropertyMsgDao.
	 */
	private boolean first=true;//判断是否是第一次加载


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_property_msg_list);
		// Runs before init and reads the current village, so GlobalContext must already hold one
		// when this activity starts.
		sendBroadcast();// 发出广播
		init();
	}

	/**
	 * 添加测试数据
	 */
	private void addFakedMsg() {
		// Appends fixed sample messages for types 1, 2 and 3; any other type adds nothing.
		if (1 == mPropertyMsgType) {
			PropertyMsg msg = new PropertyMsg();
			msg.smId = "120";
			msg.sendMode = "1";
			msg.smContent = "关于换发门禁卡的通知，2月17至2月25日期间，请小区业主到物业管理处换新的门禁卡，请准备好您的身份证，物业将为您更换新的IC智能门禁卡";
			msg.sendTime = "2013-10-23";
			msg.msgId="120";
			mMsgList.add(msg);

			msg = new PropertyMsg();
			msg.smId = "119";
			msg.sendMode = "1";
			msg.smContent = "关于换发门禁卡的通知，2月17至2月25日期间，请小区业主到物业管理处换新的门禁卡，请准备好您的身份证，物业将为您更换新的IC智能门禁卡";
			msg.sendTime = "2013-10-22";
			msg.msgId="119";
			mMsgList.add(msg);

			msg = new PropertyMsg();
			msg.smId = "118";
			msg.sendMode = "1";
			msg.smContent = "关于换发门禁卡的通知，2月17至2月25日期间，请小区业主到物业管理处换新的门禁卡，请准备好您的身份证，物业将为您更换新的IC智能门禁卡";
			msg.sendTime = "2013-10-21";
			msg.msgId="118";
			mMsgList.add(msg);
		} else if (2 == mPropertyMsgType) {
			PropertyMsg msg = new PropertyMsg();
			msg.smId = "130";
			msg.sendMode = "1";
			msg.smContent = "尊敬的业主：翠湖苑物业服务中心已开始收取 2013年 11 月份的水、电费用，请各位业主于2013年12月28日之前到物业服务中心二栋一单元架空层处缴纳。";
			msg.sendTime = "2013-10-23";
			msg.msgId="130";
			mMsgList.add(msg);

			msg = new PropertyMsg();
			msg.smId = "129";
			msg.sendMode = "1";
			msg.smContent = "尊敬的业主：翠湖苑物业服务中心已开始收取 2013年 11 月份的水、电费用，请各位业主于2013年12月28日之前到物业服务中心二栋一单元架空层处缴纳。";
			msg.sendTime = "2013-10-22";
			msg.msgId="129";
			mMsgList.add(msg);

			msg = new PropertyMsg();
			msg.smId = "128";
			msg.sendMode = "1";
			msg.smContent = "尊敬的业主：翠湖苑物业服务中心已开始收取 2013年 11 月份的水、电费用，请各位业主于2013年12月28日之前到物业服务中心二栋一单元架空层处缴纳。";
			msg.sendTime = "2013-10-21";
			msg.msgId="128";
			mMsgList.add(msg);
		} else if (3 == mPropertyMsgType) {
			PropertyMsg msg = new PropertyMsg();
			msg.smId = "111";
			msg.sendMode = "1";
			msg.smContent = "[生日祝福]尊敬的业主，2013年4月12日是您的生日，翠湖苑小区全体物业人员祝您生日快乐，事事顺意，天天开心";
			msg.sendTime = "2013-10-23";
			msg.msgId="111";
			mMsgList.add(msg);

			msg = new PropertyMsg();
			msg.smId = "110";
			msg.sendMode = "1";
			msg.smContent = "[家居提醒]家中不要存放大量现金，暂时不用的钱款应存入银行，存折、信用卡要加密码而且不要与身份证、工作证、户口簿放在一起。股票、债券、金银手饰切忌在抽屉、柜橱等引人注意的地方存放。";
			msg.sendTime = "2013-10-23";
			msg.msgId="110";
			mMsgList.add(msg);

			msg = new PropertyMsg();
			msg.smId = "109";
			msg.sendMode = "1";
			msg.sendTime = "2013-10-22";
			msg.smContent = "[家居提醒]为了您的生活安全请不要再使用直排式燃气热水器，更不能将燃气热水器安装在浴室内；使用燃气灶前，先打开排风扇或抽油烟机。使用完后不能图省事关一个开关，应先关闭角阀门，后关灶具开关，否则容易发生漏气或失火事故。";
			msg.msgId="109";
			mMsgList.add(msg);

			msg = new PropertyMsg();
			msg.smId = "107";
			msg.sendMode = "1";
			msg.sendTime = "2013-10-21";
			msg.smContent = "[家居提醒]家庭装修应避开八大“傻”：墙上贴围裙；石膏吊头顶；铁艺随处见；格子哪都是；颜色涂满墙；看着似宾馆；地砖像拼图；门厅像画廊。";
			msg.msgId="107";
			mMsgList.add(msg);
		}
	}

	/**
	 * 添加测试数据
	 */
	private void addFakedPropertyMsg() {

		// Only type 3 gets samples here, and unlike addFakedMsg these set no msgId.
		if (3 == mPropertyMsgType) {
			PropertyMsg msg = new PropertyMsg();
			msg.smId = "110";
			msg.sendMode = "1";
			msg.smContent = "[家居提醒]家中不要存放大量现金，暂时不用的钱款应存入银行，存折、信用卡要加密码而且不要与身份证、工作证、户口簿放在一起。股票、债券、金银手饰切忌在抽屉、柜橱等引人注意的地方存放。";
			msg.sendTime = "2013-10-23";
			mMsgList.add(msg);

			msg = new PropertyMsg();
			msg.smId = "109";
			msg.sendMode = "1";
			msg.sendTime = "2013-10-22";
			msg.smContent = "[家居提醒]为了您的生活安全请不要再使用直排式燃气热水器，更不能将燃气热水器安装在浴室内；使用燃气灶前，先打开排风扇或抽油烟机。使用完后不能图省事关一个开关，应先关闭角阀门，后关灶具开关，否则容易发生漏气或失火事故。";
			mMsgList.add(msg);

			msg = new PropertyMsg();
			msg.smId = "107";
			msg.sendMode = "1";
			msg.sendTime = "2013-10-21";
			msg.smContent = "[家居提醒]家庭装修应避开八大“傻”：墙上贴围裙；石膏吊头顶；铁艺随处见；格子哪都是；颜色涂满墙；看着似宾馆；地砖像拼图；门厅像画廊。";
			mMsgList.add(msg);
		}

	}

	/**
	 * 初始化
	 */
	private void init() {
		Intent intent = getIntent();
		// Without extras the type stays -1 and mVillageType keeps its default.
		if (null != intent && null != intent.getExtras()) {
			Bundle bundle = intent.getExtras();
			// The bundle key is the text of a string resource, so the sender must use the same
			// resource.
			mPropertyMsgType = bundle.getInt(getResources().getString(R.string.property_msg_type), -1);
			mVillageType= bundle.getString("VillageType");
		}

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.property_msg_listview);
		mMsgList = new ArrayList<PropertyMsg>();
		mAdapter = new PropertyMsgBaseAdapter(this, mMsgList);

		//历史信息
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if (!mIsHistoryMsgEnd) {
					listViewFooterViewClicked();
				}
			}
		});

		mFooterView = View.inflate(this, R.layout.listview_footer_layout, null);
		// Header and footer are added before setAdapter, which older ListView versions require;
		// both start hidden until a task shows a status.
		mPullRefreshListView.getRefreshableView().addFooterView(mFooterView);
		dismissFooterView();

		mHeaderView = View.inflate(this, R.layout.listview_header_layout, null);
		mPullRefreshListView.getRefreshableView().addHeaderView(mHeaderView);
		dismissHeaderView();

		mPullRefreshListView.setAdapter(mAdapter);
		mPullRefreshListView.setOnItemClickListener(this);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Each pull starts a new NewMsgTask; on success that task turns pulling off until
				// NewMsgEndTask turns it back on.
				new NewMsgTask().execute();
			}
		});

		// The first fill comes from the database only; the server is contacted only on pull or
		// history loads.
		new UpdateMsgTask().execute();
	}

	/**
	 * 获取列表项的展开状态，并切换该状态
	 */
	private boolean getExpandedFlag(int pos) {
		// Returns the state before the click and then flips it. Example: the first click on index
		// 3 returns false and adds 3, so the row expands; the next click returns true and removes
		// 3, so it collapses.
		boolean res = mExpandedItemSet.contains(pos);
		if (!res) {
			mExpandedItemSet.add(pos);
		} else {
			mExpandedItemSet.remove(pos);
		}
		return res;
	}

	/**
	 * 项目点击事件处理
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions 0 and 1 are treated as header rows, so message i sits at position i + 2. With
		// 10 messages, positions 2 to 11 are messages and 12 gives 12 - 1 > 10, which counts as
		// the footer.
		if (position < 2) {
			return;
		}
		// 点击底部：加载更早的消息
		if (position - 1 > mMsgList.size()) {
			listViewFooterViewClicked();
			return;
		}

		// 展开收拢项目
		PropertyMsgBaseAdapter.ViewHolder holder = (PropertyMsgBaseAdapter.ViewHolder) view.getTag();
		mAdapter.itemClick(view, position - 2);
		Log.e("img!!!!!",mMsgList.get(position-2).toString());
		// A false result means the row was collapsed and now expands: full text up to 100 lines,
		// bottom bar hidden, indicator and read icon shown.
		if (!getExpandedFlag(position - 2)) {
			holder.mBottomHolder.setVisibility(View.GONE);
			holder.mIndicator.findViewById(R.id.property_msg_indicator).setVisibility(View.VISIBLE);
			holder.mContent.setMaxLines(100);
			holder.mContent.setEllipsize(null);
			holder.mIcon.setImageResource(R.drawable.property_msg_read_icon);

			//显示图片
			PropertyMsg msg = mMsgList.get(position - 2);


			// sendMode "2" marks a picture message, the same test downloadPics uses before
			// fetching an image.
			if("2".equals(msg.sendMode)){
				holder.mImg.findViewById(R.id.property_msg_img).setVisibility(View.VISIBLE);
				Log.e("显示图片","显示图片");
			}else{
				holder.mImg.findViewById(R.id.property_msg_img).setVisibility(View.GONE);
			}
			
			
			// Only the first expansion of an unread message writes to the database; if the write
			// fails it is just logged and the in-memory flag stays "1".
			if ("0".equals(msg.isRead)) {
				msg.isRead = "1";
				User user = mGlobalContext.getCurrentUser();
				Village village = mGlobalContext.getCurrentVillage();
				boolean ok = DatabaseManager.getInstance().addOrUpdatePropertyMsg(user.userId, village.districtId, msg);
				if (!ok) {
					AppLogger.e("修改消息状态失败");
				}
			}
		} else {
			// Collapsing restores the two-line, end-ellipsized layout and hides the image and
			// indicator.
			holder.mBottomHolder.setVisibility(View.VISIBLE);
			holder.mImg.findViewById(R.id.property_msg_img).setVisibility(View.GONE);
			holder.mIndicator.findViewById(R.id.property_msg_indicator).setVisibility(View.GONE);
			holder.mContent.setMaxLines(2);
			holder.mContent.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
		}
	}

	/**
	 * ListView FooterView Clicked
	 */
	protected void listViewFooterViewClicked() {
		// At most one history task runs at a time; calls made while one is running do nothing.
		if (Utility.isTaskStopped(mHistoryTask)) {
			mHistoryTask = new HistoryMsgTask().execute();
		}
	}

	/**
	 * 图片下载
	 */
	private boolean downloadPics(List<PropertyMsg> msgList) {
		// For each picture message (sendMode "2"), smContent holds a relative image path. A
		// leading separator is removed in place, the file name after the last separator is checked
		// in local storage, and a missing file is downloaded from the configured prefix plus the
		// path. Example: "/img/a.jpg" becomes "img/a.jpg", the file name is "a.jpg" and the URL is
		// prefix + "img/a.jpg". It returns false and stops at the first failed download or when no
		// storage path is available; otherwise it returns true.
		boolean ok = false;
		for (int i = 0; i < msgList.size(); ++i) {
			PropertyMsg msg = msgList.get(i);
			if (null != msg.sendMode && "2".equals(msg.sendMode) && null != msg.smContent) {
				String firstChar = msg.smContent.substring(0, 1);
				if (File.separator.equals(firstChar)) {
					msg.smContent = msg.smContent.substring(1, msg.smContent.length());
				}
				// A path with no separator is skipped and nothing is downloaded for it.
				int pos = msg.smContent.lastIndexOf(File.separator);
				if (-1 != pos) {
					String picName = msg.smContent.substring(pos + 1, msg.smContent.length());
					if (!FileManager.isFileExist(picName)) {
						// 下载小图
						String path = FileManager.getFilePath(picName);
						if (null == path) {
							AppLogger.e("没有挂载sdcard");
							return false;
						}
						String urlPrefix = mGlobalContext.getString(R.string.property_msg_download_img_url);
						FileDownloadDao downloadImpl = new FileDownloadDao(urlPrefix + msg.smContent, path);
						ok = downloadImpl.download(null);
						if (!ok) {
							return ok;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * 添加底部等待显示
	 */
	protected void showFooterView() {
		// Shows the loading text with the spinning refresh animation; showInfoFooterView shows a
		// fixed message and stops the spinner instead.
		TextView tv = (TextView) mFooterView.findViewById(R.id.listview_footer);
		tv.setVisibility(View.VISIBLE);
		tv.setText(getString(R.string.loading));
		View view = mFooterView.findViewById(R.id.refresh);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.refresh));
	}

	/**
	 * 添加头部等待显示
	 */
	protected void showHeaderView() {
		TextView tv = (TextView) mHeaderView.findViewById(R.id.listview_header);
		tv.setVisibility(View.VISIBLE);
		tv.setText(getString(R.string.loading));
		View view = mHeaderView.findViewById(R.id.refresh);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.refresh));
	}

	/**
	 * 添加底部信息显示
	 */
	protected void showInfoFooterView(int resId) {
		TextView tv = (TextView) mFooterView.findViewById(R.id.listview_footer);
		tv.setVisibility(View.VISIBLE);
		tv.setText(getString(resId));
		View view = mFooterView.findViewById(R.id.refresh);
		view.clearAnimation();
		view.setVisibility(View.GONE);
	}

	/**
	 * 消失底部等待显示
	 */
	protected void dismissFooterView() {
		mFooterView.findViewById(R.id.refresh).setVisibility(View.GONE);
		mFooterView.findViewById(R.id.refresh).clearAnimation();
		mFooterView.findViewById(R.id.listview_footer).setVisibility(View.GONE);
	}

	/**
	 * 添加头部信息显示
	 */
	protected void showHeaderView(String msg) {
		// Replaces the header text with a result message and stops the spinner, so the message
		// shows while NewMsgEndTask waits.
		TextView tv = (TextView) mHeaderView.findViewById(R.id.listview_header);
		tv.setVisibility(View.VISIBLE);
		tv.setText(msg);
		mHeaderView.findViewById(R.id.refresh).setVisibility(View.GONE);
		mHeaderView.findViewById(R.id.refresh).clearAnimation();
	}

	/**
	 * 消失头部等待显示
	 */
	protected void dismissHeaderView() {
		mHeaderView.findViewById(R.id.listview_header).setVisibility(View.GONE);
		View view = mHeaderView.findViewById(R.id.refresh);
		view.setVisibility(View.GONE);
	}

	/**
	 * 获取历史信息结束任务
	 */
	class HistoryMsgEndTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			// Marks history as exhausted, shows the end-of-list text for two seconds, then hides
			// the footer.
			mIsHistoryMsgEnd = true;
			showInfoFooterView(R.string.older_end_message);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(2 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissFooterView();
		}
	}

	/**
	 * 获取历史信息任务
	 */
	class HistoryMsgTask extends AsyncTask<Void, Void, List<PropertyMsg>> {
		// 当前列表为空时为 true
		boolean mIsListEmpty;
		
		@Override
		protected void onPreExecute() {
			showFooterView();
		}

		/**
		 * Uses the msgId of the last shown message as the paging anchor, querying the database
		 * first and going to the server only when the database has nothing. An empty list sets
		 * mIsListEmpty and returns null without any query.
		 */
		@Override
		protected List<PropertyMsg> doInBackground(Void... params) {
			if (null == mMsgList) {
				return null;
			} else {
				// 先从数据库获取，获取不到再访问服务器
				User user = mGlobalContext.getCurrentUser();
				Village village = mGlobalContext.getCurrentVillage();
				int lastIndex = mMsgList.size() - 1;
				if (lastIndex < 0) {
					mIsListEmpty=true;
					return null;
				}
				PropertyMsg msg = mMsgList.get(lastIndex);
				String msgId =	Long.valueOf(msg.msgId).toString();

				List<PropertyMsg> msgList = DatabaseManager.getInstance().getPropertyMsg(user.userId, village.districtId,
						msgId, Integer.valueOf(mPropertyMsgType).toString(), 1, PAGE_LINES);
				if (null != msgList && !msgList.isEmpty()) {
					return msgList;
				}

				// 获取不到再访问服务器
				PropertyMsgDao dao = new PropertyMsgDao(user.userId, village.districtId,
						Integer.valueOf(mPropertyMsgType).toString(), false);
				PropertyMsgResult result = dao.get(msgId);
				msgList = null;
				// A result with a list is stored and has its pictures fetched; a result with no
				// error and no list becomes an empty list, meaning no older messages; anything
				// else stays null, meaning failure.
				if (null != result && null != result.result.result) {
					msgList = result.result.result;
					downloadPics(msgList);
					//自己控制更新
					DatabaseManager.getInstance().addOrUpdatePropertyMsg(user.userId, village.districtId, msgList);
				} else if (null != result && null == result.getError() && null == result.result.result) {
					msgList = new ArrayList<PropertyMsg>();
				}
				return msgList;
			}
		}

		@Override
		protected void onPostExecute(List<PropertyMsg> result) {
			dismissFooterView();
			// Null with a non-empty list means failure, so the footer offers another try. Null
			// with an empty list, or an empty result, starts HistoryMsgEndTask. Otherwise the
			// older messages are appended at the bottom.
			if (null == result && !mIsListEmpty) {
				showInfoFooterView(R.string.click_to_load_older_message);
			} else {
				if (null == result || result.isEmpty()) {
					new HistoryMsgEndTask().execute();
				} else {
					mMsgList.addAll(result);
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * 获取更新信息结束任务
	 */
	class NewMsgEndTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Waits two seconds so the header message stays readable, then hides it and turns pulling
		 * back on.
		 */
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(2 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissHeaderView();
			mPullRefreshListView.setPullToRefreshEnabled(true);
		}
	}

	/**
	 * 获取更新信息任务
	 */
	class NewMsgTask extends AsyncTask<Void, Void, List<PropertyMsg>> {
		@Override
		protected void onPreExecute() {
			showHeaderView();
		}

		@Override
		protected List<PropertyMsg> doInBackground(Void... params) {
			// 访问服务器
			User user = mGlobalContext.getCurrentUser();
			Village village = mGlobalContext.getCurrentVillage();
			SharedPreferences msgFirst=  getSharedPreferences("MSG_FIRST", MODE_PRIVATE);
			// The key joins the district id and type, e.g. district 5 and type 2 give "first-52",
			// so each village and type pair keeps its own flag.
			first=msgFirst.getBoolean("first-"+village.districtId+mPropertyMsgType, true);

			PropertyMsgDao dao = new PropertyMsgDao(user.userId, village.districtId, Integer.valueOf(mPropertyMsgType).toString(),first);
			PropertyMsgResult result = dao.get();
			List<PropertyMsg> msgList = null;

			if(result!=null&&result.result.result!=null)
			{
				// The flag is cleared only after a list arrives, so failed fetches keep asking as
				// a first load.
				msgFirst.edit().putBoolean("first-"+village.districtId+mPropertyMsgType, false).commit();
				msgList = result.result.result;
				downloadPics(result.result.result);
				DatabaseManager.getInstance().addOrUpdatePropertyMsg(user.userId, village.districtId, msgList);
			}else if (result!=null&&null == result.getError() && null == result.result.result ){
				msgList = new ArrayList<PropertyMsg>();
			}
			return msgList;
		}

		@Override
		protected void onPostExecute(List<PropertyMsg> result) {
			dismissLoadingDlg();
			mPullRefreshListView.onRefreshComplete();
			if (null == result) {
				Toast.makeText(PropertyMsgBaseActivity.this, "获取消息失败", Toast.LENGTH_SHORT).show();
				dismissHeaderView();
			} else {
				// Pulling stays off until NewMsgEndTask finishes, so a new refresh cannot start
				// while the result message is showing.
				mPullRefreshListView.setPullToRefreshEnabled(false);
				String msg;
				if (!result.isEmpty()) {
					for (int i = 0; i < result.size(); ++i) {
						// Inserting each item at index 0 reverses the batch: a result [a, b, c]
						// appears at the top as c, b, a.
						mMsgList.add(0, result.get(i));
					}
					mAdapter.notifyDataSetChanged();
					String format = getString(R.string.new_msg_update_count);
					msg = String.format(format, result.size());
				} else {
					msg = getString(R.string.new_end_message);
				}
				showHeaderView(msg);
				new NewMsgEndTask().execute();
			}
		}
	}

	/**
	 * 初始化获取信息任务
	 */
	class UpdateMsgTask extends AsyncTask<Void, Void, List<PropertyMsg>> {
		@Override
		protected void onPreExecute() {
			showLoadingDlg();
		}

		@Override
		protected List<PropertyMsg> doInBackground(Void... params) {
			// 直接获取数据库数据
			User user = mGlobalContext.getCurrentUser();
			Village village = mGlobalContext.getCurrentVillage();
			// Reads the first page for this user, village and type from the database only.
			return DatabaseManager.getInstance().getPropertyMsg(user.userId, village.districtId,
					Integer.toString(mPropertyMsgType), 1, PAGE_LINES);
		}

		@Override
		protected void onPostExecute(List<PropertyMsg> result) {
			dismissLoadingDlg();
			// Null shows a failure toast and an empty result a "no messages" toast; in both cases
			// the list is left as is and the adapter is still notified.
			if (null == result) {
				Toast.makeText(PropertyMsgBaseActivity.this, "获取消息失败", Toast.LENGTH_SHORT).show();
			} else {
				if (result.isEmpty()) {
					Toast.makeText(PropertyMsgBaseActivity.this, "亲，暂无消息记录哦", Toast.LENGTH_SHORT).show();
				}
			}
			mPullRefreshListView.onRefreshComplete();
			if (null != result) {
				mMsgList.addAll(result);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sends a broadcast with action "PropertyBroadcast" carrying the current village's district id
	 * and a "PropertyMsg" extra of 0.
	 */
	public void sendBroadcast() {
		Village village = mGlobalContext.getCurrentVillage();
		Intent intent = new Intent();
		intent.putExtra("PropertyMsg", 0);
		intent.putExtra("villageId", village.districtId);
		intent.setAction("PropertyBroadcast");
		sendBroadcast(intent);
	}

}
