/*
 * Shows a pageable list of property-service messages of one type, chosen by the subclass through
 * the constructor, and lets the user refresh, page back, open or delete them. onCreate builds the
 * views in init and runs UpdateMsgTask for the first page of 15, taken from the local database or,
 * when that is empty, from the server and then cached. Pull-to-refresh runs NewMsgTask for
 * messages newer than the top item, and reaching the last row runs HistoryMsgTask for messages
 * older than the bottom item; both ask the database before the server. mMsgList is shared by the
 * adapter, the tasks and the click handlers, and mDelMsgId collects the ids picked in delete mode
 * for DeleteMsgTask.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.dao.DeletePropertyServicesDao;
import com.qualatec.zhihuishequ.dao.FileDownloadDao;
import com.qualatec.zhihuishequ.dao.GetPropertyServicesDao;
import com.qualatec.zhihuishequ.dao.ModifyPropertyServicesDao;
import com.qualatec.zhihuishequ.data.CommonResult;
import com.qualatec.zhihuishequ.data.GetPropertyServicesResult;
import com.qualatec.zhihuishequ.data.PropertyServicesMsg;
import com.qualatec.zhihuishequ.data.User;
import com.qualatec.zhihuishequ.data.Village;
import com.qualatec.zhihuishequ.support.database.DatabaseManager;
import com.qualatec.zhihuishequ.support.file.FileManager;
import com.qualatec.zhihuishequ.support.utils.AppLogger;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;
import com.qualatec.zhihuishequ.support.utils.Utility;
import com.qualatec.zhihuishequ.ui.adapter.PropertyServicesBaseAdapter;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses supply the service type through the constructor and the action behind the pending
 * button; all list, paging and delete behaviour lives here.
 */
public abstract class PropertyServicesBaseListActivity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener {

	/**
	 * Passed as the page size to each database and server query.
	 */
	private static final int PAGE_LINES = 15;

	/**
	 * Request code checked in onActivityResult; a result under it that carries a msg extra is
	 * added to the top of the list.
	 */
	protected static final int COMMIT_MSG = 410205;

	private PullToRefreshListView mPullRefreshListView;

	protected View mFooterView;

	protected View mHeaderView;

	private PropertyServicesBaseAdapter mAdapter;

	/**
	 * Kept so refresh can skip starting a second refresh while Utility reports the previous one
	 * running.
	 */
	private AsyncTask mNewTask;

	/**
	 * Kept so listViewFooterViewClicked loads only one history page at a time.
	 */
	private AsyncTask mHistoryTask;

	// 删除按钮
	protected ImageView mLeftDel;

	protected ImageView mRightDel;

	protected ImageView mCancel;

	protected ImageView mPending;

	protected RelativeLayout mSelectLayout;

	protected CheckBox mSelectCheckBox;

	/**
	 * Message last tapped; set in startFeedBackActivity and read later by
	 * ModifyMsgTask.onPostExecute to update it and pass it on.
	 */
	private PropertyServicesMsg mCurMsg;

	protected RelativeLayout mGuideLayout;

	protected TextView mGuideText;

	protected ImageView mGuideImg;

	/**
	 * Service type passed to every query and local delete; the constructor overwrites the default.
	 */
	private String mOnlineServicesType = "-1";

	private GlobalContext mGlobalContext = GlobalContext.getInstance();

	/**
	 * Newest message at index 0, oldest at the end; NewMsgTask reads index 0 and HistoryMsgTask
	 * the last index as paging anchors.
	 */
	protected List<PropertyServicesMsg> mMsgList = new ArrayList<PropertyServicesMsg>();

	/**
	 * Ids of messages picked for deletion; a set, so select-all after single picks adds no
	 * duplicates.
	 */
	private HashSet<Long> mDelMsgId = new HashSet<Long>();
	/**
	 * True while the delete-mode toolbar shows; onItemClick then toggles row checks instead of
	 * opening feedback.
	 */
	private boolean mIsDelete = false;

	/**
	 * Set once HistoryMsgTask finds nothing older; from then on the last-item listener stops
	 * paging, though a footer tap still can.
	 */
	private boolean mIsHistoryMsgEnd = false;

	/**
	 * Package-private, so only subclasses in this package can pass the type.
	 */
	PropertyServicesBaseListActivity(String onlineServicesType) {
		mOnlineServicesType = onlineServicesType;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_property_services_list);

		init();

		// Loads the first page once the views and the empty adapter exist.
		new UpdateMsgTask().execute();
	}

	void setOnlineServicesType(int type) {

	}

	@Override
	public void onResume() {
		super.onResume();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	protected void init() {
		// 获取ListView
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.property_services_listview);
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// Automatic paging stops once the oldest message has been reached.
				if (!mIsHistoryMsgEnd) {
					listViewFooterViewClicked();
				}
			}
		});
		// Header and footer views are attached before the adapter and start hidden; the show and
		// dismiss methods later only toggle their children.
		mFooterView = View.inflate(this, R.layout.listview_footer_layout, null);
		mPullRefreshListView.getRefreshableView().addFooterView(mFooterView);
		dismissFooterView();
		mHeaderView = View.inflate(this, R.layout.listview_header_layout, null);
		mPullRefreshListView.getRefreshableView().addHeaderView(mHeaderView);
		dismissHeaderView();

		// 设置下拉刷新事件
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				PropertyServicesBaseListActivity.this.refresh();
			}
		});

		// 设置ListView item点击事件
		mPullRefreshListView.setOnItemClickListener(this);
		// An adapter over the empty list, so refresh and delete mode work before a first load
		// succeeds.
		mAdapter = new PropertyServicesBaseAdapter(this, mMsgList);
		mPullRefreshListView.setAdapter(mAdapter);

		mLeftDel = (ImageView) findViewById(R.id.property_services_delete_left_btn);
		mRightDel = (ImageView) findViewById(R.id.property_services_delete_right_btn);
		mCancel = (ImageView) findViewById(R.id.property_services_cancel_btn);
		mPending = (ImageView) findViewById(R.id.property_services_pending_btn);
		mLeftDel.setOnClickListener(this);
		mRightDel.setOnClickListener(this);
		mCancel.setOnClickListener(this);
		mPending.setOnClickListener(this);

		mSelectLayout = (RelativeLayout) findViewById(R.id.property_services_select);
		mSelectLayout.setVisibility(View.GONE);
		mSelectCheckBox = (CheckBox) findViewById(R.id.property_services_select_checkbox);
		mSelectCheckBox.setOnCheckedChangeListener(this);

		mGuideLayout = (RelativeLayout) findViewById(R.id.property_services_guide);
		mGuideText = (TextView) findViewById(R.id.property_services_guide_text);
		mGuideImg = (ImageView) findViewById(R.id.property_services_guide_img);
		mGuideLayout.setVisibility(View.VISIBLE);
		mGuideLayout.setOnClickListener(this);
		mGuideText.setOnClickListener(this);
		mGuideImg.setOnClickListener(this);
	}

	public void refresh() {

		if (this.allowRefresh()) {
			// 获取物业服务消息
			mNewTask = new NewMsgTask().execute();
		}

	}

	protected boolean allowRefresh() {
		// True only when Utility reports no refresh task running and the list itself is visible;
		// subclasses may override to add conditions.
		return Utility.isTaskStopped(mNewTask) && mPullRefreshListView.getRefreshableView().getVisibility()==View.VISIBLE;
	}

	protected void listViewFooterViewClicked() {
		// Scrolls or taps while a history page is loading are ignored.
		if (Utility.isTaskStopped(mHistoryTask)) {
			mHistoryTask = new HistoryMsgTask().execute();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.property_services_guide_img:
		case R.id.property_services_guide:
		case R.id.property_services_guide_text:
			UIManagementModule.startActivity(this, PropertyServicesGuideActivity.class, null);
			break;
		// Leaves delete mode: restores the normal toolbar and pull modes, then reloads the first
		// page, which replaces the adapter. mDelMsgId is not cleared here; entering delete mode
		// again clears it.
		case R.id.property_services_cancel_btn:
			mLeftDel.setVisibility(View.VISIBLE);
			mCancel.setVisibility(View.GONE);
			mPending.setVisibility(View.VISIBLE);
			mRightDel.setVisibility(View.GONE);
			mSelectLayout.setVisibility(View.GONE);
			mGuideLayout.setVisibility(View.VISIBLE);
			mIsDelete = false;
			mAdapter.setShowDeleteFlag(false);
			mPullRefreshListView.setPullToRefreshEnabled(true);
			mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

			new UpdateMsgTask().execute();
			break;
		// Enters delete mode with nothing selected: the select-all box, adapter flags and
		// mDelMsgId are reset, and pulling is turned off while rows are being picked.
		case R.id.property_services_delete_left_btn:
			mLeftDel.setVisibility(View.GONE);
			mCancel.setVisibility(View.VISIBLE);
			mPending.setVisibility(View.GONE);
			mRightDel.setVisibility(View.VISIBLE);
			mSelectLayout.setVisibility(View.VISIBLE);
			// If the box was checked, this also fires onCheckedChanged, which clears the same
			// state.
			mSelectCheckBox.setChecked(false);
			mGuideLayout.setVisibility(View.GONE);
			mAdapter.setDeleteAllFlag(false);
			mAdapter.notifyDataSetChanged();
			updateDelMsg(false);
			mIsDelete = true;
			mAdapter.setShowDeleteFlag(true);
			mPullRefreshListView.setPullToRefreshEnabled(false);
			break;
		case R.id.property_services_delete_right_btn:
			deleteMsg();
			break;
		case R.id.property_services_pending_btn:
			onStartCommitActivity();
			break;
		// Handled the same as the right delete button.
		case R.id.property_services_delete_dlg_ok:
			deleteMsg();
			break;
		default:
			break;
		}
	}

	private void deleteMsg() {
		// An empty selection is rejected locally without a server call.
		if (mDelMsgId.isEmpty()) {
			Toast.makeText(this, "待删除的消息不能为空", Toast.LENGTH_SHORT).show();
		} else {
			new DeleteMsgTask().execute();
		}
	}

	private void updateDelMsg(boolean isDel) {
		// true selects every message loaded so far; false empties the selection. Messages loaded
		// afterwards are not added.
		if (isDel) {
			for (int i = 0; i < mMsgList.size(); ++i) {
				PropertyServicesMsg msg = mMsgList.get(i);
				mDelMsgId.add(msg.onlineServicesId);
			}
		} else {
			mDelMsgId.clear();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Select-all drives both the row checks in the adapter and the id set.
		mAdapter.setDeleteAllFlag(isChecked);
		mAdapter.notifyDataSetChanged();
		updateDelMsg(isChecked);
	}

	/**
	 * Runs only after the server accepted the delete: each id is removed from the local database
	 * for this service type and from mMsgList, then the selection is reset. Delete mode stays on
	 * until the cancel button is pressed.
	 */
	private void processDeleteOk() {

		long id;
		for (Iterator<Long> i = mDelMsgId.iterator(); i.hasNext();) {
			id = i.next();
			DatabaseManager.getInstance().deletePropertyServices(Long.valueOf(id).toString(), this.mOnlineServicesType);

			for (int j = 0; j < mMsgList.size(); ++j) {
				PropertyServicesMsg msg = mMsgList.get(j);
				if (id == msg.onlineServicesId) {
					mMsgList.remove(j);
				}
			}
		}
		mDelMsgId.clear();
		mAdapter.setDeleteAllFlag(false);
		mAdapter.notifyDataSetChanged();
		Toast.makeText(this, "删除消息成功", Toast.LENGTH_SHORT).show();
	}

	class DeleteMsgTask extends AsyncTask<Void, CommonResult, CommonResult> {

		@Override
		protected void onPreExecute() {
			showLoadingDlg();
		}

		@Override
		protected CommonResult doInBackground(Void... params) {
			// The set is copied into strings for the DAO; its iteration order is unspecified.
			ArrayList<String> idList = new ArrayList<String>();

			for (Iterator<Long> i = mDelMsgId.iterator(); i.hasNext();) {
				idList.add(i.next().toString());
			}
			DeletePropertyServicesDao dao = new DeletePropertyServicesDao(idList);
			return dao.delete();
		}

		@Override
		protected void onPostExecute(CommonResult result) {
			dismissLoadingDlg();
			// A non-null result without an error counts as success; anything else leaves list,
			// database and selection unchanged.
			if (result != null && result.getError() == null) {
				processDeleteOk();
			} else {
				Toast.makeText(PropertyServicesBaseListActivity.this, "删除消息失败", Toast.LENGTH_SHORT).show();
			}
		}

	}

	class UpdateMsgTask extends AsyncTask<Void, Void, List<PropertyServicesMsg>> {

		@Override
		protected void onPreExecute() {
			showLoadingDlg();
		}

		@Override
		protected List<PropertyServicesMsg> doInBackground(Void... params) {
			User user = mGlobalContext.getCurrentUser();
			Village village = mGlobalContext.getCurrentVillage();
			// Local database first: page 1 of this type.
			List<PropertyServicesMsg> msgList = DatabaseManager.getInstance().getPropertyServices(user.userId,
					village.districtId, mOnlineServicesType, 1, PAGE_LINES);

			// The server is asked only when nothing is cached, and its page is stored so later
			// loads read it locally.
			if (msgList == null || msgList.isEmpty()) {
				GetPropertyServicesDao dao = new GetPropertyServicesDao(user.userId, village.districtId,
						mOnlineServicesType, null, null, null, 1, PAGE_LINES);

				GetPropertyServicesResult result = dao.get();
				// Three outcomes: messages (pictures fetched, then cached and returned), an
				// error-free reply without messages (empty list, nothing to show), or anything
				// else (null, shown as a failure toast).
				if (result != null && result.result.result != null) {
					downloadPics(result.result.result);
					DatabaseManager.getInstance().addOrUpdatePropertyServices(user.userId, village.districtId,
							result.result.result);
					msgList = result.result.result;
				} else if (result != null && result.getError() == null && result.result.result == null) {
					msgList = new ArrayList<PropertyServicesMsg>();
				} else {
					msgList = null;
				}
			}
			return msgList;
		}

		@Override
		protected void onPostExecute(List<PropertyServicesMsg> result) {
			dismissLoadingDlg();
			if (result == null) {
				Toast.makeText(PropertyServicesBaseListActivity.this, "获取物业服务消息失败", Toast.LENGTH_SHORT).show();
			} else {
				// The list and adapter are replaced, not merged. After a failed load the empty
				// ones from init() stay.
				mMsgList = result;
				mAdapter = new PropertyServicesBaseAdapter(PropertyServicesBaseListActivity.this, mMsgList);
				mPullRefreshListView.setAdapter(mAdapter);
			}
		}
	}

	class NewMsgTask extends AsyncTask<Void, Void, List<PropertyServicesMsg>> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected List<PropertyServicesMsg> doInBackground(Void... params) {
			User user = mGlobalContext.getCurrentUser();
			Village village = mGlobalContext.getCurrentVillage();
			List<PropertyServicesMsg> resultList = null;
			GetPropertyServicesResult result = null;

			// With nothing loaded this behaves like UpdateMsgTask; otherwise the newest message's
			// id anchors the query.
			if (mMsgList == null || mMsgList.isEmpty()) {
				List<PropertyServicesMsg> msgList = DatabaseManager.getInstance().getPropertyServices(user.userId,
						village.districtId, mOnlineServicesType, 1, PAGE_LINES);
				if (msgList != null && !msgList.isEmpty()) {
					return msgList;
				} else {
					GetPropertyServicesDao dao = new GetPropertyServicesDao(user.userId, village.districtId,
							mOnlineServicesType, null, null, null, 1, PAGE_LINES);
					result = dao.get();
				}
			} else {
				// Example: if index 0 has id 120, the database is asked for FORWARD rows from 120
				// and, only if it has none, the server for "backward" from 120.
				String onlineServicesId = Long.valueOf(mMsgList.get(0).onlineServicesId).toString();
				List<PropertyServicesMsg> msgList = DatabaseManager.getInstance().getPropertyServices(user.userId,
						village.districtId, onlineServicesId, DatabaseManager.QueryFlag.FORWARD, mOnlineServicesType,
						1, PAGE_LINES);
				if (msgList != null && !msgList.isEmpty()) {
					return msgList;
				} else {
					GetPropertyServicesDao dao = new GetPropertyServicesDao(user.userId, village.districtId,
							mOnlineServicesType, onlineServicesId, "backward", null, 1, PAGE_LINES);
					result = dao.get();
				}
			}

			// Same three-way handling as UpdateMsgTask: cached list, empty list, or null for
			// failure.
			if (result != null && result.result.result != null) {
				downloadPics(result.result.result);
				DatabaseManager.getInstance().addOrUpdatePropertyServices(user.userId, village.districtId,
						result.result.result);
				resultList = result.result.result;
			} else if (result != null && result.getError() == null && result.result.result == null) {
				resultList = new ArrayList<PropertyServicesMsg>();
			} else {
				resultList = null;
			}

			return resultList;
		}

		@Override
		protected void onPostExecute(List<PropertyServicesMsg> result) {
			// Ends the pull indicator whether or not the load worked.
			mPullRefreshListView.onRefreshComplete();
			if (result == null) {
				Toast.makeText(PropertyServicesBaseListActivity.this, "获取物业服务消息失败", Toast.LENGTH_SHORT).show();
			} else {
				// Pulling stays off while the header message shows; NewMsgEndTask turns it back
				// on.
				mPullRefreshListView.setPullToRefreshEnabled(false);
				String msg;
				if (!result.isEmpty()) {
					// 把result里的消息合并到mMsgList中。
					for (int i = 0; i < result.size(); i++) {
						// Each item is inserted at index 0 in turn, so a result [a, b] ends as [b,
						// a, old items].
						mMsgList.add(0, result.get(i));
					}
					mAdapter.notifyDataSetChanged();
					String format = getString(R.string.new_msg_update_count);
					// For example, 3 new messages format the resource string with 3.
					msg = String.format(format, result.size());
				} else {
					msg = getString(R.string.new_end_message);
				}
				
				showHeaderView(msg);
				new NewMsgEndTask().execute();
			}
		}
	}

	// 修改信息状态，并增加跳转
	class ModifyMsgTask extends AsyncTask<PropertyServicesMsg, Void, CommonResult> {

		@Override
		protected void onPreExecute() {
			showLoadingDlg();
		}

		@Override
		protected CommonResult doInBackground(PropertyServicesMsg... params) {
			// Only the first argument is used; one id is sent to the server.
			PropertyServicesMsg msg = params[0];

			ArrayList<Long> idList = new ArrayList<Long>();
			idList.add(msg.onlineServicesId);
			ModifyPropertyServicesDao dao = new ModifyPropertyServicesDao(idList);
			return dao.commit();
		}

		@Override
		protected void onPostExecute(CommonResult result) {
			dismissLoadingDlg();
			// On failure the server's error text is shown when present.
			if (result == null || result.getError() != null) {
				String err = null;
				if (result == null) {
					err = "修改消息状态失败";
				} else {
					err = result.getError();
				}
				Toast.makeText(PropertyServicesBaseListActivity.this, err, Toast.LENGTH_SHORT).show();
			} else {
				// 更新数据库
				User user = mGlobalContext.getCurrentUser();
				Village village = mGlobalContext.getCurrentVillage();
				ArrayList<PropertyServicesMsg> msgList = new ArrayList<PropertyServicesMsg>();
				// After the server accepts, the tapped message gets status "4" in memory and in
				// the database.
				mCurMsg.isRead = "4";
				msgList.add(mCurMsg);
				if (!DatabaseManager.getInstance().addOrUpdatePropertyServices(user.userId, village.districtId, msgList)) {
					Toast.makeText(PropertyServicesBaseListActivity.this, "保存消息失败", Toast.LENGTH_SHORT).show();
				}
				mAdapter.notifyDataSetChanged();
			}
			// Feedback opens after success and after failure alike, with mCurMsg as the msg extra.
			Bundle bundle = new Bundle();
			bundle.putSerializable("msg", mCurMsg);
			UIManagementModule.startActivity(PropertyServicesBaseListActivity.this, PropertyServicesFeedBackActivity.class,
					bundle);
		}
	}

	/**
	 * Called by the pending button; a result returned under COMMIT_MSG is handled by
	 * onActivityResult.
	 */
	public abstract void onStartCommitActivity();

	/**
	 * 点击ListView Item将跳转到反馈页面， 如果此Item是未读消息， 则先将此消息设置为已阅读状态：4
	 * 
	 * @param position
	 */
	private void startFeedBackActivity(int position) {

		// Adapter position 2 is mMsgList index 0.
		if (mMsgList.size() >= (position - 2)) {
			mCurMsg = mMsgList.get(position - 2);
			// Statuses "1", "2" and "3" are changed on the server first; any other status opens
			// feedback at once.
			if ("1".equals(mCurMsg.isRead) || "2".equals(mCurMsg.isRead) || "3".equals(mCurMsg.isRead)) {
				ModifyMsgTask task = new ModifyMsgTask();
				task.execute(mCurMsg);
			} else {
				Bundle bundle = new Bundle();
				bundle.putSerializable("msg", mCurMsg);
				UIManagementModule.startActivity(this, PropertyServicesFeedBackActivity.class, bundle);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions 0 and 1 are not messages. Example with 15 messages: position 17 gives 16 > 15
		// and loads history, while position 16 opens the message at index 14.
		if (position <= 1) {
			return;
		} else if (position - 1 > mMsgList.size()) {
			listViewFooterViewClicked();
		} else if (!mIsDelete) {
			startFeedBackActivity(position);
		} else {
			PropertyServicesBaseAdapter.ViewHolder holder;
			if (position != -1) {
				// The row's ViewHolder holds its checkbox; the toggled state goes to the adapter
				// and to the id set.
				holder = (PropertyServicesBaseAdapter.ViewHolder) view.getTag();
				holder.mCheck.toggle();
				mAdapter.setDeleteFlag(position - 2, holder.mCheck.isChecked());
				updateDelMsg(holder.mCheck.isChecked(), position - 2);
			}
		}
	}

	/**
	 * Adds or removes one id; removing an id that isn't in the set does nothing.
	 */
	private void updateDelMsg(boolean isChecked, int pos) {
		if (isChecked) {
			mDelMsgId.add(mMsgList.get(pos).onlineServicesId);
		} else {
			mDelMsgId.remove(mMsgList.get(pos).onlineServicesId);
		}
	}

	/**
	 * Fetches missing images to local files before messages are cached. The file name is the text
	 * after the last slash, e.g. a/b/c.jpg gives c.jpg; URLs without a slash and files already
	 * present are skipped. A missing storage path or a failed download stops the loop with false,
	 * and the messages are still cached and shown.
	 */
	private boolean downloadPics(List<PropertyServicesMsg> msgList) {
		for (int i = 0; i < msgList.size(); ++i) {
			PropertyServicesMsg msg = msgList.get(i);
			if (msg.imgUrl == null) {
				continue;
			}
			int pos = msg.imgUrl.lastIndexOf("/");
			if (-1 == pos) {
				continue;
			}
			String picName = msg.imgUrl.substring(pos + 1, msg.imgUrl.length());

			if (FileManager.isFileExist(picName)) {
				continue;
			}
			String picPath = FileManager.getFilePath(picName);
			if (picPath == null) {
				AppLogger.e("没有挂载sdcard");
				return false;
			}

			String urlPrefix = mGlobalContext.getString(R.string.download_img_url);
			// The path in imgUrl is appended to the configured download prefix.
			FileDownloadDao downloadDao = new FileDownloadDao(urlPrefix + msg.imgUrl, picPath);
			if (!downloadDao.download(null)) {
				return false;
			}
		}
		return true;
	}

	// 显示底部View的方法
	private void showFooterView() {
		// Loading state: text plus a spinning refresh animation.
		TextView tv = (TextView) mFooterView.findViewById(R.id.listview_footer);
		tv.setVisibility(View.VISIBLE);
		tv.setText(getString(R.string.loading));
		View view = mFooterView.findViewById(R.id.refresh);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.refresh));
	}

	/**
	 * Static text in place of the animation.
	 */
	private void showInfoFooterView(int resId) {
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

	// 显示顶部View的方法
	private void showHeaderView(String msg) {
		TextView tv = (TextView) mHeaderView.findViewById(R.id.listview_header);
		tv.setVisibility(View.VISIBLE);
		tv.setText(msg);
	}

	protected void dismissHeaderView() {
		mHeaderView.findViewById(R.id.listview_header).setVisibility(View.GONE);
	}

	/**
	 * Keeps the new-message count visible for two seconds, then hides it and allows pulling again.
	 */
	class NewMsgEndTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The wait runs on the background thread, so the UI stays responsive.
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
	 * Marks history as finished before the wait, so onLastItemVisible stops paging at once; the
	 * end text is cleared after two seconds.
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

	class HistoryMsgTask extends AsyncTask<Void, Void, List<PropertyServicesMsg>> {

		@Override
		protected void onPreExecute() {
			showFooterView();
		}

		@Override
		protected List<PropertyServicesMsg> doInBackground(Void... params) {
			List<PropertyServicesMsg> resultList = null;
			// An empty list has no anchor id, so it is reported as "nothing older" without a
			// query.
			if (mMsgList == null) {
				return null;
			} else if (mMsgList.isEmpty()) {
				// 列表为空：没有更早的消息
				return new ArrayList<PropertyServicesMsg>();
			} else {
				User user = mGlobalContext.getCurrentUser();
				Village village = mGlobalContext.getCurrentVillage();
				// The oldest loaded id anchors the query: BACKWARD locally, "forward" on the
				// server.
				String onlineServicesId = Long.valueOf(mMsgList.get(mMsgList.size() - 1).onlineServicesId).toString();
				List<PropertyServicesMsg> msgList = DatabaseManager.getInstance().getPropertyServices(user.userId,
						village.districtId, onlineServicesId, DatabaseManager.QueryFlag.BACKWARD, mOnlineServicesType,
						1, PAGE_LINES);
				if (msgList != null && !msgList.isEmpty()) {
					resultList = msgList;
				} else {
					GetPropertyServicesResult result = null;
					GetPropertyServicesDao dao = new GetPropertyServicesDao(user.userId, village.districtId,
							mOnlineServicesType, onlineServicesId, "forward", null, 1, PAGE_LINES);
					result = dao.get();
					if (result != null && result.result.result != null) {
						downloadPics(result.result.result);
						DatabaseManager.getInstance().addOrUpdatePropertyServices(user.userId, village.districtId,
								result.result.result);
						resultList = result.result.result;
					} else if (result != null && result.getError() == null && result.result.result == null) {
						resultList = new ArrayList<PropertyServicesMsg>();
					} else {
						resultList = null;
					}
				}
			}
			return resultList;
		}

		@Override
		protected void onPostExecute(List<PropertyServicesMsg> result) {
			// Failure leaves a footer text inviting a tap, which reaches listViewFooterViewClicked
			// through onItemClick; an empty page ends history paging.
			dismissFooterView();
			if (result == null) {
				Toast.makeText(PropertyServicesBaseListActivity.this, "获取物业服务消息失败", Toast.LENGTH_SHORT).show();
				showInfoFooterView(R.string.click_to_load_older_message);
			} else if (result.isEmpty()) {
				new HistoryMsgEndTask().execute();
			} else {
				// Older messages go to the end, keeping newest-first order.
				mMsgList.addAll(result);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for COMMIT_MSG with a msg extra is used.
		if (resultCode == RESULT_OK && requestCode == COMMIT_MSG) {
			PropertyServicesMsg msg = (PropertyServicesMsg) data.getSerializableExtra("msg");
			if (msg != null) {
				mMsgList.add(0, msg);
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
