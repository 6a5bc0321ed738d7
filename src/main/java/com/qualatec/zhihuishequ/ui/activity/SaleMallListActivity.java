/*
 * Shows a pull-to-refresh list of messages of one type, taken from the intent's "msg_type" extra,
 * for the current user and village, loading PAGE_LINES messages per request. On start,
 * UpdateMsgTask reads the first page from the local database; if that page is empty it runs
 * NewMsgTask behind a loading dialog instead. Pulling down runs NewMsgTask, which asks the server
 * for messages relative to the first list item, caches them and inserts them at the top. Reaching
 * the last row runs HistoryMsgTask, which reads the page after the last item from the database and
 * falls back to the server. mMsgList is the one list shared by the adapter and all tasks: its
 * first item anchors refreshes and its last item anchors history paging.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.qualatec.zhihuishequ.dao.GetGovernMsgDao;
import com.qualatec.zhihuishequ.data.GetGovernMsgResult;
import com.qualatec.zhihuishequ.data.GovernMsg;
import com.qualatec.zhihuishequ.data.User;
import com.qualatec.zhihuishequ.data.Village;
import com.qualatec.zhihuishequ.support.database.DatabaseManager;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.file.FileManager;
import com.qualatec.zhihuishequ.support.utils.AppLogger;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;
import com.qualatec.zhihuishequ.support.utils.Utility;
import com.qualatec.zhihuishequ.ui.adapter.GovernMsgBaseAdapter;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SaleMallListActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	
	/**
	 * Bundle key under which onItemClick passes the tapped message to GovernMsgDetailActivity.
	 */
	public static final String GOVERN_MSG = "govern_msg";
	
	/**
	 * Direction sent to GetGovernMsgDao together with the first item's id when refreshing; FORWARD
	 * goes with the last item's id when paging older messages.
	 */
	public static final String BACKWARD = "backward";
	
	public static final String FORWARD = "forward";
	
	protected PullToRefreshListView mPullRefreshListView;
	
	protected View mFooterView;
	protected View mHeaderView;
	
	protected GlobalContext mGlobalContext = GlobalContext.getInstance();
	
	protected User mUser = GlobalContext.getInstance().getCurrentUser();
	
	protected Village mVillage = GlobalContext.getInstance().getCurrentVillage();
	
	/**
	 * Kept so that Utility.isTaskStopped can stop a second refresh or history load from starting
	 * while one is still running.
	 */
	protected AsyncTask mNewTask;
	protected AsyncTask mHistoryTask;
	
	/**
	 * Set by UpdateMsgTask when the cache is empty, so that the following NewMsgTask shows a
	 * loading dialog; NewMsgTask clears it and dismisses the dialog when it finishes.
	 */
	protected boolean mIsUpdate = false;
	
	private GovernMsgBaseAdapter mAdapter;
	
	/**
	 * Set once a history load comes back empty; after that the last-item listener no longer starts
	 * history loads.
	 */
	private boolean mIsHistoryMsgEnd = false;
	
	/**
	 * -1 means the intent carried no type; UpdateMsgTask and HistoryMsgTask then skip their
	 * database and server reads.
	 */
	private int mMsgType = -1;
	
	// 一次请求2条记录
	protected static final int PAGE_LINES = 2;
	private List<GovernMsg> mMsgList = new ArrayList<GovernMsg>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_pull_refresh_list);
		
		Intent intent = getIntent();
		if(intent != null && intent.getExtras() != null) {
			mMsgType = intent.getExtras().getInt("msg_type", -1);
		}
		
		init();
	}
	
	private void init() {
		if(3 == mMsgType) {
		} else if(2 == mMsgType) {
		}
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_listview);
		mPullRefreshListView.setOnItemClickListener(this);
		
		// The list is recreated here, before the adapter is built, so that the adapter and every
		// task work on the same instance.
		mMsgList = new ArrayList<GovernMsg>();
		mAdapter = new GovernMsgBaseAdapter(this, mMsgList);
		
		// 下拉到底部的监听
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			
			@Override
			public void onLastItemVisible() {
				if (!mIsHistoryMsgEnd) {
					listViewFooterViewClicked();
				}
			}
		});
		
		// Header and footer are added before setAdapter, which older ListView versions require;
		// both start hidden and only take up rows above and below the messages.
		mFooterView = View.inflate(this, R.layout.listview_footer_layout, null);
		mPullRefreshListView.getRefreshableView().addFooterView(mFooterView);
		
		dismissFooterView();
		
		mHeaderView = View.inflate(this, R.layout.listview_header_layout, null);
		mPullRefreshListView.getRefreshableView().addHeaderView(mHeaderView);
		
		dismissHeaderView();
		
		mPullRefreshListView.setAdapter(mAdapter);
		
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refresh();
			}
		});
		
		initData();
	}
	
	protected void initData() {
		new UpdateMsgTask().execute();
	}
	
	public void refresh() {
		if (allowRefresh()) {
			mNewTask = new NewMsgTask().execute();
		}
	}
	
	protected boolean allowRefresh() {
		// A refresh starts only when no NewMsgTask is running and the list is visible.
		return Utility.isTaskStopped(mNewTask) && mPullRefreshListView.getRefreshableView().getVisibility() == View.VISIBLE;
	}
	
	protected void listViewFooterViewClicked() {
		if (Utility.isTaskStopped(mHistoryTask)) {
			mHistoryTask = new HistoryMsgTask().execute();
		}
	}
	
	// 下载图片,更新msg,返回 true : 成功   false:失败
	private boolean downloadPics(List<GovernMsg> msgList) {
		// A message has a picture only when sendMode is "2" and smContent holds its relative path.
		// The loop stops with false at the first missing storage or failed download, and images
		// already fetched stay on disk. For example, "/1/2/3.jpg" is trimmed to "1/2/3.jpg" in the
		// message itself, so the cached record keeps the trimmed path; it is stored locally as
		// "3.jpg" and fetched from the URL prefix followed by "1/2/3.jpg".
		for (int i = 0; i < msgList.size(); i++) {
			GovernMsg msg = msgList.get(i);
			// 判断是否有图片
			if (msg.sendMode == null || 
					!"2".equals(msg.sendMode) || msg.smContent == null) {
				// 没有图片,不需要下载
				continue;
			}
			// 去掉以'/'开头的 如: /1/2/3.jpg
			String firstChar = msg.smContent.substring(0, 1);
			if (File.separator.equals(firstChar)) {
				msg.smContent = msg.smContent.substring(1,
						msg.smContent.length());
			}
			// A path with no separator has no file name to store under, so the message is skipped.
			int pos = msg.smContent.lastIndexOf(File.separator);
			if (-1 == pos) {
				continue;
			}
			String picName = msg.smContent.substring(pos + 1,
					msg.smContent.length());
			// 判断picName对应的本地文件是否存在
			if (FileManager.isFileExist(picName)) {
				continue; // 文件已存在，继续下一个图片
			}
			// 下载图片,如果失败，返回 false
			String picPath = FileManager.getFilePath(picName);
			if (picPath == null) {
				AppLogger.e("没有挂载sdcard");
				return false;
			}
			String urlPrefix = mGlobalContext.getString(R.string.property_msg_download_img_url);
			String url = urlPrefix +  msg.smContent;
			FileDownloadDao downLoadDao = new FileDownloadDao(url, picPath);
			// Each download blocks the calling thread, so this method only runs from
			// doInBackground.
			if (!downLoadDao.download(null)) {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Shows the footer's "loading" text with a spinning refresh icon while a history page loads.
	 */
	protected void showFooterView() {
		TextView tv = (TextView) mFooterView.findViewById(R.id.listview_footer);
		tv.setVisibility(View.VISIBLE);
		tv.setText(getString(R.string.loading));
		
		View view = mFooterView.findViewById(R.id.refresh);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.refresh));
	}
	
	/**
	 * Shows a fixed message in the footer and stops and hides the spinner.
	 */
	protected void showInfoFooterView(int resId) {
		TextView tv = (TextView) mFooterView.findViewById(R.id.listview_footer);
		tv.setVisibility(View.VISIBLE);
		tv.setText(getString(resId));
		
		View view = mFooterView.findViewById(R.id.refresh);
		view.clearAnimation();
		view.setVisibility(View.GONE);
	}
	
	protected void dismissFooterView() {
		mFooterView.findViewById(R.id.refresh).setVisibility(View.GONE);
		mFooterView.findViewById(R.id.refresh).clearAnimation();
		mFooterView.findViewById(R.id.listview_footer).setVisibility(View.GONE);
	}
	
	protected void showHeaderView(String msg) {
		TextView tv = (TextView) mHeaderView.findViewById(R.id.listview_header);
		tv.setVisibility(View.VISIBLE);
		tv.setText(msg);
	}
	
	protected void dismissHeaderView() {
		mHeaderView.findViewById(R.id.listview_header).setVisibility(View.GONE);
	}
	
	/**
	 * Shows the end-of-history message for about two seconds and then hides the footer. The flag
	 * is set in onPreExecute so that the last-item listener stops at once, even before the delay
	 * has run.
	 */
	class HistoryMsgEndTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			mIsHistoryMsgEnd = true;
			showInfoFooterView(R.string.older_end_message);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(2000);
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
	
	class HistoryMsgTask extends AsyncTask<Void, Void, List<GovernMsg>> {
		
		private ZHSQException mException;
		
		@Override
		protected void onPreExecute() {
			showFooterView();
		}

		@Override
		protected List<GovernMsg> doInBackground(Void... params) {
			List<GovernMsg> msgList = null;
			
			// Without a user, a village or a message type, the task returns null, and the footer
			// then offers to load older messages.
			if(mUser != null && mVillage != null && -1 != mMsgType) {
				// The last loaded message is the paging anchor; an empty list has no older ones.
				if(mMsgList.isEmpty()) {
					return new ArrayList<GovernMsg>();
				}
				GovernMsg msg = mMsgList.get(mMsgList.size()-1);
				String msgId = msg.msgId;
				
				// Reads from the cache the page of PAGE_LINES messages that follows msgId, the
				// last item already shown.
				msgList = DatabaseManager.getInstance().getGovernMsg(mUser.userId, 
						mVillage.districtId, msgId, Integer.valueOf(mMsgType).toString(), 1, PAGE_LINES);
				
				// Only when the cache has nothing after the anchor is the server asked, using
				// FORWARD from the same msgId.
				if(msgList == null || msgList.isEmpty()) {
					GetGovernMsgDao dao = new GetGovernMsgDao(mUser, mVillage.districtId, Integer.valueOf(mMsgType).toString(), msgId, FORWARD, 1, PAGE_LINES);
					try {
			            GetGovernMsgResult result = dao.get();
			            // A reply without a list leaves the empty cache page: no older messages.
			            if(result != null && result.getError() == null && result.result.result != null) {
						msgList = result.result.result;
						
						// 下载图片,更新msg
						downloadPics(msgList);
						// The server page is written to the cache after its pictures are fetched,
						// so later cache reads find both.
						DatabaseManager
						.getInstance()
						.addOrUpdateGovernMsg(mUser.userId, mVillage.districtId, msgList);
			            }
					} catch (ZHSQException e) {
						mException = e;
					}
				}
			}
			return msgList;
		}
		
		@Override
		protected void onPostExecute(List<GovernMsg> result) {
			// An exception shows a toast, and null leaves a "load older" prompt in the footer. An
			// empty list starts HistoryMsgEndTask, and any other result is appended after the
			// messages already shown.
			dismissFooterView();
			if (mException != null) {
				Toast.makeText(SaleMallListActivity.this, mException.getMessage(), Toast.LENGTH_SHORT).show();
			} else if (result == null) {
				showInfoFooterView(R.string.click_to_load_older_message);
			} else if (result.isEmpty()) {
				// No history message
				new HistoryMsgEndTask().execute();
			} else {
				mMsgList.addAll(result);
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Keeps the header's result message visible for about two seconds, then hides it and turns
	 * pull-to-refresh back on after NewMsgTask turned it off on success.
	 */
	class NewMsgEndTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(2000);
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
	
	class NewMsgTask extends AsyncTask<Void, Void, GetGovernMsgResult> {
		
		ZHSQException mException;
		
		@Override
		protected void onPreExecute() {
			if(mIsUpdate) {
				showLoadingDlg();
			}
		}
		
		@Override
		protected GetGovernMsgResult doInBackground(Void... params) {
			GetGovernMsgResult result = null;
			if(mUser != null && mVillage != null) {
				GetGovernMsgDao dao;
				String msgId;
				// With items present, the request is anchored on the first item's id with
				// BACKWARD. With an empty list, no anchor and no direction are sent, so the server
				// returns a first page.
				if(!mMsgList.isEmpty()) {
					msgId = mMsgList.get(0).msgId;

					dao = new GetGovernMsgDao(mUser, mVillage.districtId, Integer.valueOf(mMsgType).toString(), msgId, BACKWARD, 1, PAGE_LINES);
				} else {
					dao = new GetGovernMsgDao(mUser, mVillage.districtId, Integer.valueOf(mMsgType).toString(), null, null, 1, PAGE_LINES);
				}

				try {
					result = dao.get();
				} catch (ZHSQException e) {
					mException = e;
				}
	            // Only a reply with no error and a non-null list gets its pictures downloaded and
	            // is cached.
	            if(result != null && result.getError() == null) {
					if(result.result.result != null) {
						downloadPics(result.result.result);
						DatabaseManager
								.getInstance()
								.addOrUpdateGovernMsg(mUser.userId, mVillage.districtId,
										result.result.result);
					}
	            }
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(GetGovernMsgResult result) {
			mPullRefreshListView.onRefreshComplete();
			
			if(mIsUpdate) {
				mIsUpdate = false;
				dismissLoadingDlg();
			}
			
			// err is taken from the exception message, else a generic failure text for a null
			// result, else the server's error. An empty err means success, and result is then
			// non-null.
			String err = "";
			if (mException != null) {
				err = mException.getMessage();
			} else if (result == null || result.getError() != null) {
				if(result == null) {
					err = "获取消息失败";
				} else {
					err = result.getError();
				}
			}
			if (!TextUtils.isEmpty(err)) {
				Toast.makeText(SaleMallListActivity.this, err, Toast.LENGTH_SHORT).show();
			} else {
				// 成功，显示消息
				mPullRefreshListView.setPullToRefreshEnabled(false);
				String msg;
				List<GovernMsg> msgList = result.result.result;
				if(msgList != null && !msgList.isEmpty()) {
					// New messages go in at index 0, above the existing ones. For example, two new
					// messages give a header built from new_msg_update_count with the count 2.
					mMsgList.addAll(0, msgList);
					mAdapter.notifyDataSetChanged();
					String format = getString(R.string.new_msg_update_count);
					msg = String.format(format, msgList.size());
				} else {
					msg = getString(R.string.new_end_message);
				}
				showHeaderView(msg);
				
				new NewMsgEndTask().execute();
			}
		}
	}
	
	/**
	 * Fills the list from the cache on start and shows the loading dialog while it reads.
	 */
	class UpdateMsgTask extends AsyncTask<Void, Void, List<GovernMsg>> {
		@Override
		protected void onPreExecute() {
			showLoadingDlg();
		}

		@Override
		protected List<GovernMsg> doInBackground(Void... params) {
			List<GovernMsg> msgList = null;
			if(mUser != null && mVillage != null && -1 != mMsgType) {
				msgList = DatabaseManager.getInstance().getGovernMsg(mUser.userId, mVillage.districtId,
						Integer.valueOf(mMsgType).toString(), 1, PAGE_LINES);
			}
			return msgList;
		}
		
		@Override
		protected void onPostExecute(List<GovernMsg> result) {
			dismissLoadingDlg();

			// A null or empty cache page means nothing is stored locally yet, so the server is
			// asked through NewMsgTask, with mIsUpdate making it show the dialog.
			if (result == null || result.isEmpty()) {
				mIsUpdate = true;
				new NewMsgTask().execute();
			} else {
				mMsgList.addAll(result);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions 0 and 1 are rows above the messages, so message i sits at position i+2. With 3
		// messages, positions 2 to 4 open indexes 0 to 2, and position 5 passes 5-1 > 3, so it
		// counts as the footer and loads an older page.
		if(position > 1) {
				if(position - 1 > mMsgList.size()) {
					listViewFooterViewClicked();
				} else if(mMsgList.size() >= position - 2){
					GovernMsg msg = mMsgList.get(position - 2);
					Bundle bundle = new Bundle();
					bundle.putSerializable(GOVERN_MSG, msg);
					UIManagementModule.startActivity(this, GovernMsgDetailActivity.class, bundle);
			}
		}
	}

	@Override
	public void onClick(View v) {
	}
}
