/*
 * Shows one category of messages (intent extra "msg_type", "1" to "3") from the local database. It
 * supports pull-to-refresh for newer items, loading of older pages when the list end is reached,
 * and a title filter typed into the search box. UpdateMsgTask loads the first page; if that page
 * is empty it runs NewMsgTask, which calls GetNongXinTongDao.get() and then rereads the database.
 * All tasks and the adapter share mMsgList: newer pages go in at the front and older pages at the
 * back. The header and footer views show status text, which NewMsgEndTask and HistoryMsgEndTask
 * hide after two seconds.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.dao.GetNongXinTongDao;
import com.qualatec.zhihuishequ.data.CommonMsg;
import com.qualatec.zhihuishequ.data.User;
import com.qualatec.zhihuishequ.data.Village;
import com.qualatec.zhihuishequ.support.database.DatabaseManager;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;
import com.qualatec.zhihuishequ.support.utils.Utility;
import com.qualatec.zhihuishequ.ui.adapter.CommonMsgBaseAdapter;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/***
 * 消息列表
 */
public class MsgListBaseActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	public static final String FORWARD = "forward";
	public static final String BACKWARD = "backward";
	/**
	 * Page size passed to every database query in this class.
	 */
	protected static final int PAGE_LINES = 15;

	protected ImageView mSearchBtn;
	protected EditText mSearchBox;

	protected PullToRefreshListView mPullRefreshListView;

	private CommonMsgBaseAdapter mAdapter;

	protected View mFooterView;
	protected View mHeaderView;

	protected GlobalContext mGlobalContext = GlobalContext.getInstance();

	protected User mUser = GlobalContext.getInstance().getCurrentUser();
	protected Village mVillage = GlobalContext.getInstance()
			.getCurrentVillage();

	/**
	 * refresh() and listViewFooterViewClicked() check these through Utility.isTaskStopped, so a
	 * second refresh or history load does not start while one is still running.
	 */
	protected AsyncTask mHistoryTask;
	protected AsyncTask mNewTask;
	/**
	 * Set only when the initial database read finds nothing, so that NewMsgTask shows the loading
	 * dialog and later dismisses it; NewMsgTask clears it when it finishes.
	 */
	protected boolean mIsUpdate = false;

	/**
	 * Becomes true once an older-page query comes back empty, which stops the last-item listener
	 * from requesting more pages.
	 */
	private boolean mIsHistoryMsgEnd = false;

	/**
	 * Category code read in onCreate; it stays empty when no extra is present, and then the
	 * database tasks skip their queries.
	 */
	private String mMsgType = "";

	/**
	 * Backing list of the main adapter; index 0 is the newest message, which NewMsgTask uses as
	 * its anchor, and the last index is the anchor for HistoryMsgTask.
	 */
	private List<CommonMsg> mMsgList = new ArrayList<CommonMsg>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_msg_list);

		// Saved state is checked first, so a recreated activity keeps its category; otherwise the
		// category comes from the launching intent.
		if (savedInstanceState != null) {
			mMsgType = savedInstanceState.getString("msg_type");
		} else {
			Intent it = getIntent();
			if (it != null && it.getExtras() != null) {
				mMsgType = it.getExtras().getString("msg_type");
			}
		}

		init();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stored under the same key that onCreate reads back.
		outState.putSerializable("msg_type", mMsgType);
		super.onSaveInstanceState(outState);
	}

	private void init() {
		String title = "";
		// Only codes "1" to "3" get a title; any other code leaves the title empty.
		if ("1".equals(mMsgType)) {
			title = "致富理财";
		} else if ("2".equals(mMsgType)) {
			title = "科普知识";
		} else if ("3".equals(mMsgType)) {
			title = "农情动态";
		}

		((TextView) findViewById(R.id.msg_list_title)).setText(title);

		mSearchBtn = (ImageView) findViewById(R.id.msg_list_search_btn);
		mSearchBox = (EditText) findViewById(R.id.msg_list_search_box);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.msg_list_listview);
		mPullRefreshListView.setOnItemClickListener(this);
		// The adapter is built on this same list instance, so later addAll calls plus
		// notifyDataSetChanged are enough to update the screen.
		mMsgList = new ArrayList<CommonMsg>();
		mAdapter = new CommonMsgBaseAdapter(this, mMsgList);
		// Reaching the last row loads the next older page, unless a previous load already found
		// the end.
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// 下载历史消息
				if (!mIsHistoryMsgEnd) {
					listViewFooterViewClicked();
				}
			}
		});

		// The footer and header are attached to the inner ListView before setAdapter, then hidden
		// until a task has status to show.
		mFooterView = View.inflate(this, R.layout.listview_footer_layout, null);
		mPullRefreshListView.getRefreshableView().addFooterView(mFooterView);
		dismissFooterView();

		mHeaderView = View.inflate(this, R.layout.listview_header_layout, null);
		mPullRefreshListView.getRefreshableView().addHeaderView(mHeaderView);
		dismissHeaderView();

		mPullRefreshListView.setAdapter(mAdapter);
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						refresh();
					}
				});

		mSearchBtn.setOnClickListener(this);
		// Registers the search filter and starts the first load from the database.
		initData();
	}

	/**
	 * 初始化数据
	 */
	protected void initData() {
		// 为搜索框添加文本内容变化事件监听器
		mSearchBox.addTextChangedListener(new TextWatcher() {
			// 存储查询结果集
			private List<CommonMsg> mCommonMsgList = new ArrayList<CommonMsg>();

			private CommonMsgBaseAdapter mAdapter;

			// Non-empty text replaces the list with a filtered copy and disables pull-to-refresh;
			// empty text restores the full adapter, refresh and the activity's own click handler.
			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {

				if (!"".equals(s.toString()) && (s.toString()) != null) {
					mPullRefreshListView.setPullToRefreshEnabled(false);

					mCommonMsgList = new ArrayList<CommonMsg>();
					CommonMsg msg = null;

					// 查询帖子
					for (int i = 0; i < mMsgList.size(); i++) {
						msg = mMsgList.get(i);
						// Types "1" to "3" match on title and type "4" matches on prodName, by
						// substring with the query trimmed; for example, query " rice " matches
						// the title "rice prices". Messages of any other type never match.
						if ("1".equals(msg.type) || "2".equals(msg.type)
								|| "3".equals(msg.type)) {
							if (msg.title != null
									&& -1 != msg.title.indexOf(s.toString()
									.trim())) {
								mCommonMsgList.add(msg);
							}
						} else {
							if ("4".equals(msg.type)) {
								if (msg.prodName != null
										&& -1 != msg.prodName.indexOf(s
										.toString().trim())) {
									mCommonMsgList.add(msg);
								}
							}
						}
					}

					// A fresh adapter is built over the matches on every change; mMsgList itself
					// is never altered by filtering.
					mAdapter = new CommonMsgBaseAdapter(MsgListBaseActivity.this, mCommonMsgList);
					mPullRefreshListView.setAdapter(mAdapter);
					mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Positions 0 and 1 belong to the list's headers, so match i is at
							// position i+2. With 3 matches the footer is at position 5, and 5-1 >
							// 3 triggers loading older messages.
							if (position > 1) {
								if (position - 1 > mCommonMsgList.size()) {
									// 下载历史消息
									listViewFooterViewClicked();
								} else if (mCommonMsgList.size() >= position - 2) {
									CommonMsg msg = mCommonMsgList.get(position - 2);
									Bundle bundle = new Bundle();
									String columnName = "";
									if ("1".equals(mMsgType)) {
										columnName = "致富理财";
									} else if ("2".equals(mMsgType)) {
										columnName = "科普知识";
									} else if ("3".equals(mMsgType)) {
										columnName = "农情动态";
									}
									// The detail screen gets the column name plus the whole
									// message object, which is stored under the "msg_type" key.
									bundle.putString("msg_title", columnName);
									bundle.putSerializable("msg_type", msg);
									UIManagementModule.startActivity(
											MsgListBaseActivity.this,
											MsgDetailActivity.class, bundle);
								}
							}
						}
					});
				} else {
					// 显示所有贴子
					MsgListBaseActivity.this.mAdapter = new CommonMsgBaseAdapter(MsgListBaseActivity.this, mMsgList);
					mPullRefreshListView.setAdapter(MsgListBaseActivity.this.mAdapter);
					mPullRefreshListView.setPullToRefreshEnabled(true);
					// Puts back the activity's own handler, whose indexes refer to mMsgList
					// instead of the filtered matches.
					mPullRefreshListView.setOnItemClickListener(MsgListBaseActivity.this);
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {

			}

			public void afterTextChanged(Editable s) {

			}
		});

		// 加载默认消息
		new UpdateMsgTask().execute();
	}

	// 获取更新的消息
	public void refresh() {
		// A pull is ignored while a previous NewMsgTask is still running or while the list itself
		// is not visible.
		if (allowRefresh()) {
			mNewTask = new NewMsgTask().execute();
		}
	}

	protected boolean allowRefresh() {
		return Utility.isTaskStopped(mNewTask)
				&& mPullRefreshListView.getRefreshableView().getVisibility() == View.VISIBLE;
	}

	/**
	 * Reads the first page from the database with an empty anchor id. An empty or null result
	 * means nothing is cached yet, so it falls back to fetching with the loading dialog shown.
	 */
	class UpdateMsgTask extends AsyncTask<Void, Void, List<CommonMsg>> {

		@Override
		protected void onPreExecute() {
			showLoadingDlg();
		}

		@Override
		protected List<CommonMsg> doInBackground(Void... params) {
			List<CommonMsg> list = null;
			// Without a category no query runs, and the null result leads straight to NewMsgTask.
			if (mMsgType != null && !TextUtils.isEmpty(mMsgType)) {
				list = DatabaseManager.getInstance().getCommonMsg("", mMsgType,
						1, PAGE_LINES, DatabaseManager.QueryFlag.FORWARD);
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<CommonMsg> result) {
			dismissLoadingDlg();

			if (result == null || result.isEmpty()) {
				mIsUpdate = true;
				new NewMsgTask().execute();
			} else {
				// 不清空，直接添加到 ListView 数据后面
				mMsgList.addAll(result);
				mAdapter.notifyDataSetChanged();
			}

		}
	}

	/**
	 * Fetches messages newer than the first shown one. A ZHSQException is kept in mException
	 * during the background step and shown as a toast in onPostExecute; a false result from
	 * dao.get() returns null, and the header then shows the no-new-messages text.
	 */
	class NewMsgTask extends AsyncTask<Void, Void, List<CommonMsg>> {
		ZHSQException mException;

		@Override
		protected void onPreExecute() {
			if (mIsUpdate) {
				showLoadingDlg();
			}
		}

		@Override
		protected List<CommonMsg> doInBackground(Void... params) {
			String id = "";
			if (!mMsgList.isEmpty()) {
				// The newest shown message anchors the forward query; when the list is empty the
				// anchor stays "".
				id = mMsgList.get(0).id;
			}

			GetNongXinTongDao dao = new GetNongXinTongDao(GlobalContext
					.getInstance().getExternalCacheDir().getAbsolutePath());
            try {
                if (dao.get()) {
                    return DatabaseManager.getInstance().getCommonMsg(id, mMsgType, 1, PAGE_LINES,
                            DatabaseManager.QueryFlag.FORWARD);
                }
            } catch (ZHSQException e) {
                mException = e;
            }
            return null;
		}

		@Override
		protected void onPostExecute(List<CommonMsg> result) {
			// Stops the pull spinner whether the fetch succeeded, failed or found nothing.
			mPullRefreshListView.onRefreshComplete();
			if (mIsUpdate) {
				mIsUpdate = false;
				dismissLoadingDlg();
			}

			String err = "";
			if (mException != null) {
				err = mException.getMessage();
			}

			if (!TextUtils.isEmpty(err)) {
				Toast.makeText(MsgListBaseActivity.this, err, Toast.LENGTH_SHORT)
						.show();
			} else {
				// Pull-to-refresh stays off while the result text is shown; NewMsgEndTask turns it
				// back on.
				mPullRefreshListView.setPullToRefreshEnabled(false);
				String msg;
				if (result != null && !result.isEmpty()) {
					mMsgList.addAll(0, result);
					mAdapter.notifyDataSetChanged();

					String format = getString(R.string.new_msg_update_count);
					// The count of fetched rows fills the format string, for example 15 for a full
					// page.
					msg = String.format(format, result.size());
				} else {
					msg = getString(R.string.new_end_message);
				}
				showHeaderView(msg);

				// 启动一个任务，用于下载结束后，结束提示。
				new NewMsgEndTask().execute();
			}
		}
	}

	/**
	 * Sleeps two seconds off the UI thread, then hides the header and re-enables pulling on the UI
	 * thread.
	 */
	class NewMsgEndTask extends AsyncTask<Void, Void, Void> {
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
	 * listview footer view is clicked and start to load history messages
	 */
	protected void listViewFooterViewClicked() {
		// Only one older-page load can run at a time; further requests are dropped until it
		// finishes.
		if (Utility.isTaskStopped(mHistoryTask)) {
			mHistoryTask = new HistoryMsgTask().execute();
		}
	}

	protected void showFooterView() {
		// Shows the loading text with the spinning refresh view.
		TextView tv = (TextView) mFooterView.findViewById(R.id.listview_footer);
		tv.setVisibility(View.VISIBLE);
		tv.setText(getString(R.string.loading));

		View view = mFooterView.findViewById(R.id.refresh);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.refresh));
	}

	/**
	 * Shows fixed text from the given resource and stops and hides the spinner.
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
		mFooterView.findViewById(R.id.listview_footer)
				.setVisibility(View.GONE);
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
	 * The end flag is set in onPreExecute, before the two-second wait, so last-item events during
	 * the wait load nothing; the end message then disappears.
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
				Thread.sleep(2*1000);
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
	 * Loads the page older than the last shown message by querying BACKWARD from its id.
	 */
	class HistoryMsgTask extends AsyncTask<Void, Void, List<CommonMsg>> {
		private ZHSQException mException;

        @Override
		protected void onPreExecute() {
			showFooterView();
		}

        @Override
		protected List<CommonMsg> doInBackground(Void... params) {
			List<CommonMsg> commonMsg = null;
			// With no category or an empty list there is no anchor, so null is returned and the
			// footer asks the user to tap for older messages.
			if (mMsgType != null && !TextUtils.isEmpty(mMsgType) && !mMsgList.isEmpty()) {
				CommonMsg msg = mMsgList.get(mMsgList.size() - 1);
				String msgId = msg.id;

				commonMsg = DatabaseManager.getInstance().getCommonMsg(msgId,
						mMsgType, 1, PAGE_LINES, DatabaseManager.QueryFlag.BACKWARD);
			}


			return commonMsg;
		}

		@Override
		protected void onPostExecute(List<CommonMsg> result) {
			// 添加到listview adapter 数据中
			dismissFooterView();
			if(mException!=null){
				Toast.makeText(MsgListBaseActivity.this, mException.getMessage(), Toast.LENGTH_SHORT).show();
			}else {
				// Null means the query did not run (prompt to retry), an empty list means no older
				// messages remain, and anything else is appended to the end.
				if (result == null) {
					showInfoFooterView(R.string.click_to_load_older_message);
				} else if (result.isEmpty()) {
					new HistoryMsgEndTask().execute();
				} else {
					mMsgList.addAll(result);
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The same position rule as the filtered list: row i of mMsgList is at position i+2, and
		// positions past the data load older pages.
		if (position > 1) {
			if (position - 1 > mMsgList.size()) {
				// 下载历史消息
				listViewFooterViewClicked();
			} else if (mMsgList.size() >= position - 2) {
				CommonMsg msg = mMsgList.get(position - 2);
				Bundle bundle = new Bundle();
				bundle.putSerializable("msg_type", msg);
				if ("1".equals(mMsgType)) {
					bundle.putString("msg_title", "致富理财");
				} else if ("2".equals(mMsgType)) {
					bundle.putString("msg_title", "科普知识");
				} else if ("3".equals(mMsgType)) {
					bundle.putString("msg_title", "农情动态");
				}
				UIManagementModule.startActivity(MsgListBaseActivity.this,
						MsgDetailActivity.class, bundle);
			}
		}
	}

	/**
	 * The search button does nothing on click; filtering runs as the text changes.
	 */
	@Override
	public void onClick(View v) {
	}
}
