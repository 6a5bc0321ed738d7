/*
 * Lists news items and pages through them. On start MsgListTask asks GetYunXinListDao for the next
 * window beginning at the offset kept in size, advances size by the rows received and appends them
 * through the adapter; pulling up at the end of the list repeats this. The other tasks work on the
 * local database through mMsgList: NewMsgTask syncs through GetNongXinTongDao and prepends rows
 * newer than the first item, HistoryMsgTask appends rows older than the last when mMsgType is
 * non-empty, and two delay tasks show a header or footer notice for two seconds before hiding it.
 * Tapping a row opens YunXinMsgDetailActivity with that item.
 */
package com.qualatec.zhihuishequ.ui.activity;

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
import com.qualatec.zhihuishequ.dao.GetNongXinTongDao;
import com.qualatec.zhihuishequ.dao.GetYunXinListDao;
import com.qualatec.zhihuishequ.data.CommonMsg;
import com.qualatec.zhihuishequ.data.User;
import com.qualatec.zhihuishequ.data.Village;
import com.qualatec.zhihuishequ.support.database.DatabaseManager;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;
import com.qualatec.zhihuishequ.support.utils.Utility;
import com.qualatec.zhihuishequ.ui.adapter.YunXinMsgAdapter;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Title: 时讯
 */
public class YunXinMsgListActivity extends BaseActivity implements AdapterView.OnItemClickListener,View.OnClickListener{
	
    public static final String BACKWARD = "backward";
    public static final String FORWARD = "forward";
    /**
     * Number of rows asked of the local database per query in the update, newer and older tasks;
     * the server window in MsgListTask uses its own count of 20.
     */
    protected static final int PAGE_LINES = 15;
    
	/**
	 * View
	 */
	protected View mHeaderView;
	protected View mFooterView;
	protected PullToRefreshListView mPullRefreshListView;
	private YunXinMsgAdapter mAdapter;

	/**
	 * data
	 */
	protected GlobalContext mGlobalContext = GlobalContext.getInstance();
	/**
	 * mUser and mVillage are read once when the activity object is built, so a later change of
	 * current user is not seen through them; the tasks read the current user again themselves.
	 */
	protected User mUser = GlobalContext.getInstance().getCurrentUser();
	protected Village mVillage = GlobalContext.getInstance().getCurrentVillage();

	/**
	 * Task
	 */
	protected AsyncTask mNewTask;
	/**
	 * Handle of the last older-list task, checked before a footer tap starts another.
	 */
	protected AsyncTask mHistoryTask;
	
	/**
	 * Set when UpdateMsgTask hands over to NewMsgTask, so that NewMsgTask shows and later
	 * dismisses the loading dialog; onPostExecute clears it again.
	 */
	protected boolean mIsUpdate = false;
	
    private boolean mIsHistoryMsgEnd = false;
    
    private String mMsgType = "";
    
    /**
     * Backing list handed to the adapter; tasks that change it directly call notifyDataSetChanged
     * afterwards.
     */
    private List<CommonMsg> mMsgList = new ArrayList<CommonMsg>();
    
    /***************************************
     Life Cycle of Each State:
     Simply initiate the activity & show the content
     ****************************************/

     @Override
     public void onCreate(Bundle savedInstanceState) {
     	super.onCreate(savedInstanceState);
     	
     	setContentView(R.layout.act_yunxin_msg_list);
     	// The adapter is built over mMsgList before init, because init attaches it to the list
     	// view.
     	mAdapter = new YunXinMsgAdapter(YunXinMsgListActivity.this, mMsgList);
		
     	init();
     }
     
     private void init() {
     	findViewById(R.id.yunxin_msg_list_return).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				YunXinMsgListActivity.this.finish();
			}
		});
    	mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.yunxin_msg_listview);
        mPullRefreshListView.setOnItemClickListener(this);
        mFooterView = View.inflate(this, R.layout.listview_footer_layout, null);
        // Footer and header are added before setAdapter and hidden right away; they stay in the
        // list as rows, which is why onItemClick shifts positions.
        mPullRefreshListView.getRefreshableView().addFooterView(mFooterView);
        dismissFooterView();
        mHeaderView = View.inflate(this, R.layout.listview_header_layout, null);
        mPullRefreshListView.getRefreshableView().addHeaderView(mHeaderView);
        dismissHeaderView();
        // 设置刷新模式
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // 设置数据适配器
        mPullRefreshListView.setAdapter(mAdapter);
        // 设置刷新监听
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // With PULL_FROM_END this fires when the user pulls up at the bottom, so it loads
                // the next page; onRefreshComplete follows at once, so the indicator closes
                // without waiting for the task.
                refresh();
                mPullRefreshListView.onRefreshComplete();
            }
        });
        initData();
     }
     
     protected void initData() {
    	 // This first load is not stored in mNewTask, so allowRefresh does not see it as running.
    	 new MsgListTask().execute();
     }
     
     
     /***************************************
     Event Response Methods:
     1. Initiate the listeners
     2. Logics about response once an event happens.
     ****************************************/
    public void refresh() {
        // A refresh is ignored while the previous one is still running, as reported by
        // Utility.isTaskStopped, or while the list is not visible.
        if (allowRefresh()) {
            mNewTask = new MsgListTask().execute();
        }
    }

    protected boolean allowRefresh() {
        return Utility.isTaskStopped(mNewTask)
                && mPullRefreshListView.getRefreshableView().getVisibility() == View.VISIBLE;
    }
	
    protected void listViewFooterViewClicked() {
        // A footer tap while an older-list task is still running does nothing.
        if (Utility.isTaskStopped(mHistoryTask)) {
            mHistoryTask = new HistoryMsgTask().execute();
        }
    }
    
    protected void showFooterView() {
        TextView tv = (TextView) mFooterView.findViewById(R.id.listview_footer);
        tv.setVisibility(View.VISIBLE);
        tv.setText(getString(R.string.loading));
        View view = mFooterView.findViewById(R.id.refresh);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.refresh));
    }

    /**
     * Shows a fixed notice in the footer and stops the spinner, unlike showFooterView, which keeps
     * it spinning beside the loading text.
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
    	mHeaderView.findViewById(R.id.listview_header).setVisibility(View.GONE);;
    }

	@Override
	public void onClick(View v) {
		
	}

	/**
	 * 最新时讯列表中的事件响应
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions 0 and 1 are rows ahead of the data, so the data index is position minus 2.
        // With three items, positions 2 to 4 open items 0 to 2, and position 5 gives 5 - 1 = 4 >
        // 3, which is taken as the footer.
        if (position > 1) {
            if (position - 1 > mMsgList.size()) {
                // We click the FooterView
            	listViewFooterViewClicked();
            } else if (mMsgList.size() >= position - 2) {
            	// 点击列表项查看详情
            	CommonMsg msg = mMsgList.get(position - 2);
            	Bundle bundle = new Bundle();
            	// The item travels as a Serializable under "msg_type", the key the detail screen
            	// reads.
            	bundle.putSerializable("msg_type", msg);
            	UIManagementModule.startActivity(this, YunXinMsgDetailActivity.class, bundle);
            }
        }
	}
    
    
    /***************************************
     Async Task:
     ****************************************/
	int size = 0;
	/**
	 * 获取时讯列表
	 */
	class MsgListTask extends AsyncTask<Void, Void, List<CommonMsg>> {

		Exception mException;
		
		@Override
		protected void onPreExecute() {
			showLoadingDlg();
		}

		@Override
		protected List<CommonMsg> doInBackground(Void... params) {
			User user = GlobalContext.getInstance().getCurrentUser();
			String tel = "10000000000";
			if (user != null) {
				tel = user.mobileNo;
			}
			List<CommonMsg> list = null;
			try {
				// The window runs from size to size + 20, e.g. size 0 asks for "0" to "20"; if 15
				// rows come back, size becomes 15 and the next pull asks for "15" to "35".
				list = (new GetYunXinListDao(tel, size + "", (size + 20) + "")).get(false);
				size += list.size();
			} catch (Exception e) {
				mException = e;
				// On any failure null is returned and size is left as it was, so the next pull
				// asks for the same window again.
				list = null;
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<CommonMsg> result) {
			dismissLoadingDlg();
			if (mException != null) {
				Toast.makeText(YunXinMsgListActivity.this, "获取焦点图片失败：" + mException.getMessage(), Toast.LENGTH_SHORT).show();
			} else {
				if (result != null) {
					// Rows are handed to the adapter's addEndList rather than added to mMsgList
					// here.
					mAdapter.addEndList(result);
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	class UpdateMsgTask extends AsyncTask<Void, Void, List<CommonMsg>> {
		
		@Override
		protected void onPreExecute() {
			showLoadingDlg();
		}
		
		@Override
		protected List<CommonMsg> doInBackground(Void... params) {
			List<CommonMsg> inMsg = null;
        	if (mMsgType != null && !TextUtils.isEmpty(mMsgType)) {
        		// Reads the first page of stored items for mMsgType, with an empty id as the
        		// anchor.
        		inMsg = DatabaseManager.getInstance().getCommonMsg("", mMsgType, 1, PAGE_LINES, DatabaseManager.QueryFlag.FORWARD);
			}
			return inMsg;
		}
		
		@Override
		protected void onPostExecute(List<CommonMsg> result) {
			dismissLoadingDlg();
			if (result != null && !result.isEmpty()) {
				mMsgList.addAll(result);
				mAdapter.notifyDataSetChanged();
			} else {
				// An empty or null result falls through to a server sync, run under the loading
				// dialog because mIsUpdate is now set.
				mIsUpdate = true;
				new NewMsgTask().execute();
			}
		}
	}

    /**
     * 获取最新的消息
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
        	List<CommonMsg> inMsg = null;
        	String id = "";
        	// The first item is the newest shown, and its id anchors the FORWARD query; an empty
        	// list sends an empty id.
        	if (!mMsgList.isEmpty()) {
        		id = mMsgList.get(0).id;
        	}
			GetNongXinTongDao dao = new GetNongXinTongDao(getExternalCacheDir().getAbsolutePath());
			boolean isSuccess = false;
			try {
				// Database rows are read only when the sync reports success; a false result with
				// no exception yields null, which is shown as the no-new-messages notice.
				isSuccess = dao.get();
				if (isSuccess) {
					inMsg = DatabaseManager.getInstance().getCommonMsg(id, mMsgType, 1, PAGE_LINES, DatabaseManager.QueryFlag.FORWARD);
				}
			} catch (ZHSQException e) {
				mException = e;
			}
			return inMsg;
        }

        @Override
        protected void onPostExecute(List<CommonMsg> result) {
            // Finish refreshing and close the progress dialog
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
                Toast.makeText(YunXinMsgListActivity.this, err, Toast.LENGTH_SHORT).show();
            } else {
				// Pull is turned off while the header notice is up, and NewMsgEndTask turns it
				// back on two seconds later.
				mPullRefreshListView.setPullToRefreshEnabled(false);
				String msg;
				if (result == null || result.isEmpty()) {
					msg = getString(R.string.new_end_message);
				} else {
					// Prepend the new rows.
					mMsgList.addAll(0, result);
					// Update the adapter to the list view
					mAdapter.notifyDataSetChanged();

					// The resource is a format string filled with the number of new rows, e.g. 4
					// new rows puts 4 into its placeholder.
					String format = getString(R.string.new_msg_update_count);
					msg = String.format(format, result.size());
				}
				// Show the update result in the header view.
				showHeaderView(msg);
				new NewMsgEndTask().execute();
            }
        }
    }

    /**
     * Show "Got the latest message tips" at headerview of PullToRefreshListView after fetch
     * the new messages
     */
    class NewMsgEndTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The wait runs off the main thread so the UI is not blocked; onPostExecute then
                // hides the notice and re-enables pull.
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

    /**
     * Fetch the older message.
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
        	if (mMsgType != null && !TextUtils.isEmpty(mMsgType)) {
        		// The last item is the oldest shown and anchors the BACKWARD query, so mMsgList
        		// must be non-empty whenever mMsgType is set.
        		CommonMsg msg = mMsgList.get(mMsgList.size() - 1);
				String msgId = msg.id;
				// 本地数据库获取更早的时讯
				commonMsg = DatabaseManager.getInstance().getCommonMsg(msgId, mMsgType, 1, PAGE_LINES, DatabaseManager.QueryFlag.BACKWARD);
			}
            return commonMsg;
        }

        @Override
        protected void onPostExecute(List<CommonMsg> result) {
        	dismissFooterView();
        	
            if (mException != null) {
                Toast.makeText(YunXinMsgListActivity.this, mException.getMessage(), Toast.LENGTH_SHORT).show();
            } else if(result == null) {
            	// null means no query was made, and the footer offers to load again; an empty list
            	// means the database has nothing older.
            	showInfoFooterView(R.string.click_to_load_older_message);
            } else if (result.isEmpty()) {
                new HistoryMsgEndTask().execute();
            } else {
            	mMsgList.addAll(result);
            	mAdapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Show "no more history" tips at footerview of PullToRefreshListView after fetch
     * the older messages
     */
    class HistoryMsgEndTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Marks the end of history and shows the notice at once; the two-second wait runs in
            // the background before the footer is hidden.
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
}
