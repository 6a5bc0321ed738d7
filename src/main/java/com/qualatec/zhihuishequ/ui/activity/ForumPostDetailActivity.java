/*
 * Shows one forum post, passed in as a serialized extra or restored from saved state, with its
 * avatar, picture, vote counts and a pull-to-refresh list of comments. Opening reads the first
 * page of comments from the local database, and if that page is empty it runs a network fetch
 * through NewCommentTask. Pulling down fetches comments newer than the first list item and puts
 * them at the top. Scrolling to the end loads comments older than the last item, from the cache if
 * it has any and otherwise from the network. Network pages are written to the database and their
 * avatars downloaded before they are returned, and all tasks read and change the shared
 * newest-first mCommentList.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.dao.FileDownloadDao;
import com.qualatec.zhihuishequ.dao.GetForumCommentDao;
import com.qualatec.zhihuishequ.data.ForumComment;
import com.qualatec.zhihuishequ.data.ForumPost;
import com.qualatec.zhihuishequ.data.GetForumCommentResult;
import com.qualatec.zhihuishequ.data.PropertyServicesMsg;
import com.qualatec.zhihuishequ.data.User;
import com.qualatec.zhihuishequ.data.Village;
import com.qualatec.zhihuishequ.support.database.DatabaseManager;
import com.qualatec.zhihuishequ.support.file.FileManager;
import com.qualatec.zhihuishequ.support.utils.AppLogger;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;
import com.qualatec.zhihuishequ.support.utils.Utility;
import com.qualatec.zhihuishequ.ui.adapter.ForumPostDetailListAdapter;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ForumPostDetailActivity extends BaseActivity {

	/**
	 * Page size for every cache query and server request; it is passed to the DAO as the string
	 * "15".
	 */
	public static final int PAGE_SHOW_COUNT = 15;
	// 写评论的请求码
	private static final int COMMENT_CODE = 1;

	/**
	 * Supplies the current user and village; the comment button checks this directly instead of
	 * mUser, so a login made after opening is seen.
	 */
	private GlobalContext mGlobalContext = GlobalContext.getInstance();
	/**
	 * mUser and mVillage are read once in init; their ids key both the comment cache and the
	 * server requests.
	 */
	private User mUser;
	private Village mVillage;
	/**
	 * Task handles checked with Utility.isTaskStopped, so a new history load or refresh starts
	 * only when the previous one has stopped.
	 */
	private AsyncTask mHistoryTask;
	private AsyncTask mNewTask;
	private Intent mLastIntent;
	
	private ImageView mUserLogo;
	private TextView mNickName;
	private TextView mContent;
	private ImageView mImg;
	private TextView mTime;
	private TextView mStep;
	private TextView mLaud;
	private TextView mCommentCount;
	private ForumPost mPost;
	private PullToRefreshListView mPullRefreshListView;
	private ForumPostDetailListAdapter mAdapter;
	protected View mFooterView;
	/**
	 * Set once older comments run out, which stops last-item-visible from starting more history
	 * loads.
	 */
	private boolean mIsHistoryMsgEnd = false;
	/**
	 * Backs the adapter directly. Index 0 is the newest comment and the end is the oldest, and the
	 * refresh and history anchors are read from these two ends.
	 */
	private List<ForumComment> mCommentList = new ArrayList<ForumComment>();
	/**
	 * True while a NewCommentTask started by UpdateCommentTask is running, so that task knows to
	 * close the loading dialog left open.
	 */
	private boolean mIsUpdate = false;
	protected View mHeaderView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_forum_post_detail);
		// Saved state is checked first so that a recreated activity gets the same post; the key
		// matches onSaveInstanceState. init needs mPost to be non-null.
		if (savedInstanceState != null)
		{
			mPost = (ForumPost) savedInstanceState.getSerializable("msg_type");
		}
		else
		{
			mPost = (ForumPost) getIntent().getSerializableExtra("msg_type");
		}
		init();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("msg_type", mPost);
		super.onSaveInstanceState(outState);
	}

	protected void init() {
		mUser = mGlobalContext.getCurrentUser();
		mVillage = mGlobalContext.getCurrentVillage();
		
		mUserLogo = (ImageView) findViewById(R.id.forum_post_detail_avatar);
		mNickName = (TextView) findViewById(R.id.forum_post_detail_nickname);
		mContent = (TextView) findViewById(R.id.forum_post_detail_content);
		mImg = (ImageView) findViewById(R.id.forum_post_detail_img);
		mTime = (TextView) findViewById(R.id.forum_post_detail_time);
		mStep = (TextView) findViewById(R.id.forum_post_detail_step);
		mLaud = (TextView) findViewById(R.id.forum_post_detail_laud);
		mCommentCount = (TextView) findViewById(R.id.forum_post_detail_comment);
		
		// Points the avatar at a local file named after the last path segment, e.g. "x/y/u1.png"
		// gives "u1.png"; nothing here downloads it.
		if (mPost.userLog!=null){
			int index = mPost.userLog.lastIndexOf(File.separator);
			if (-1 != index)
			{
				String picName = mPost.userLog.substring(index + 1,
						mPost.userLog.length());
				String picPath = FileManager.getFilePath(picName);
				mUserLogo.setImageURI(Uri.parse(picPath));
			}			
		}
		mNickName.setText(mPost.nickName);
		mContent.setText(mPost.content);
		// The picture view is made visible only when the path contains a separator; a tap opens
		// SinglePicActivity with the local path.
		if (mPost.pic!=null){
			int index = mPost.pic.lastIndexOf(File.separator);
			if (-1 != index)
			{
				final String picName = mPost.pic.substring(index + 1,
						mPost.pic.length());
				final String picPath = FileManager.getFilePath(picName);
				mImg.setImageURI(Uri.parse(picPath));
				mImg.setVisibility(View.VISIBLE);
				mImg.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Bundle data = new Bundle();
						data.putString("pic_path", picPath);
						UIManagementModule.startActivity(ForumPostDetailActivity.this,
								SinglePicActivity.class, data);
					}
				});
			}			
		}
		if (mPost.createDate!=null){
			mTime.setText(mPost.createDate);
		}
		// Each count is shown with a leading space and is left untouched when null.
		if (mPost.upNumber!=null){
			mLaud.setText(" "+mPost.upNumber);
		}
		if (mPost.downNumber!=null){
			mStep.setText(" "+mPost.downNumber);
		}
		if (mPost.postCount!=null){
			mCommentCount.setText(" "+mPost.postCount);
		}
		
		// Comment button: it sends users who are not logged in to LoginActivity; otherwise it
		// opens ForumPostActivity with type "2" and this post's id, and onActivityResult receives
		// the new comment.
		findViewById(R.id.forum_post_detail_comment_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 评论要登录，同发帖
						if (mGlobalContext.getCurrentUser() == null) {
							UIManagementModule.startActivity(ForumPostDetailActivity.this, LoginActivity.class, null);
							return;
						}
						Bundle data = new Bundle();
						data.putString("msg_type", "2");
						data.putString("post_id", mPost.invitationId);
						UIManagementModule.startActivityForResult(ForumPostDetailActivity.this,
								ForumPostActivity.class, data, COMMENT_CODE);

					}
				});

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.forum_post_detail_listview);
		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						// Each scroll to the end starts a history load until the end flag is set.
						if (!mIsHistoryMsgEnd)
						{
							listViewFooterViewClicked();
						}
					}
				});

		// Footer and header views are added before setAdapter, which older ListView versions
		// require, and both start hidden.
		mFooterView = View.inflate(this, R.layout.listview_footer_layout, null);
		mPullRefreshListView.getRefreshableView().addFooterView(mFooterView);
		dismissFooterView();

		mHeaderView = View.inflate(this, R.layout.listview_header_layout, null);
		mPullRefreshListView.getRefreshableView().addHeaderView(mHeaderView);
		dismissHeaderView();

		// The adapter holds mCommentList itself, so changing the list and calling
		// notifyDataSetChanged updates the screen.
		mAdapter = new ForumPostDetailListAdapter(this,
				mCommentList);
		mPullRefreshListView.setAdapter(mAdapter);
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						refresh();
					}
				});
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}
		});
		
		// 打开时加载评论（评论按登录用户缓存和请求，未登录时不加载）
		if (mUser != null) {
			new UpdateCommentTask().execute();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 新评论放在列表最前面
		if (requestCode == COMMENT_CODE && resultCode == RESULT_OK) {
			// Putting the new comment at index 0 also makes it the anchor for the next refresh in
			// NewCommentTask.
			mCommentList.add(0, (ForumComment) data.getSerializableExtra("comment"));
			mAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void listViewFooterViewClicked() {
		if (Utility.isTaskStopped(mHistoryTask))
		{
			mHistoryTask = new HistoryCommentTask().execute();
		}
	}

	public void refresh() {
		// 未登录时不加载评论（同打开时），下拉动画立即结束
		if (mUser == null) {
			mPullRefreshListView.onRefreshComplete();
			return;
		}
		// A refresh runs only when the previous refresh task has stopped and the list view is
		// visible.
		if (allowRefresh())
		{
			mNewTask = new NewCommentTask().execute();
		}
	}

	protected boolean allowRefresh() {
		return Utility.isTaskStopped(mNewTask)
				&& mPullRefreshListView.getRefreshableView().getVisibility() == View.VISIBLE;
	}

	/**
	 * Footer in its loading state, with a text and a spinning indicator.
	 */
	private void showFooterView() {
		TextView tv = (TextView) mFooterView
				.findViewById(R.id.listview_footer);
		tv.setVisibility(View.VISIBLE);
		tv.setText(getString(R.string.loading));

		View view = mFooterView.findViewById(R.id.refresh);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.refresh));
	}

	/**
	 * Footer showing a static message, with the indicator's animation stopped and the indicator
	 * hidden.
	 */
	private void showInfoFooterView(int resId) {
		TextView tv = (TextView) mFooterView
				.findViewById(R.id.listview_footer);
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
	private void showHeaderView(String msg) {
		TextView tv = (TextView) mHeaderView.findViewById(R.id.listview_header);
		tv.setVisibility(View.VISIBLE);
		tv.setText(msg);
	}

	protected void dismissHeaderView() {
		mHeaderView.findViewById(R.id.listview_header)
				.setVisibility(View.GONE);
	}
	/**
	 * Returns true when pic is null or empty, when the file is already stored locally, or when the
	 * download succeeds. Returns false when the path has no '/', no storage path is available or
	 * the download fails. For "img/a.jpg" the local name is "a.jpg" and the URL is the
	 * download_img_url prefix followed by "img/a.jpg".
	 */
	private boolean downloadPics(String pic)
	{
		boolean result = false;
		if (pic != null
				&& !TextUtils.isEmpty(pic))
		{
			int pos = pic.lastIndexOf("/");
			if (-1 != pos)
			{
				String picName = pic.substring(pos + 1, pic.length());
				if (FileManager.isFileExist(picName))
				{
					result = true;
				}
				else
				{
					String picPath = FileManager.getFilePath(picName);
					if (picPath == null)
					{
						AppLogger.e("没有挂载sdcard");
					}
					else
					{
						String urlPrefix = mGlobalContext
								.getString(R.string.download_img_url);
						FileDownloadDao dao = new FileDownloadDao(urlPrefix
								+ pic, picPath);
						if (dao.download(null))
						{
							result = true;
						}
					}
				}
			}
			
		} else {
			result = true;
		}
		return result;
	}

	class CommitMsgTask extends AsyncTask<String, Void, PropertyServicesMsg> {
		@Override
		protected void onPreExecute() {
			hiddenInput();
			showLoadingDlg();
		}

		@Override
		protected PropertyServicesMsg doInBackground(String... params) {

			return null;
		}

		@Override
		protected void onPostExecute(PropertyServicesMsg result) {
			dismissLoadingDlg();
			if (result == null)
			{
				Toast.makeText(ForumPostDetailActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(ForumPostDetailActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
				mLastIntent.putExtra("msg", result);
				setResult(RESULT_OK, mLastIntent);
				finish();
			}
		}

	}

	/**
	 * Shows the end-of-history message in the footer for about two seconds, then hides the footer.
	 */
	class HistoryMsgEndTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// Set on the UI thread before the sleep, so last-item callbacks stop starting loads
			// right away.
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

	/**
	 * Loads the page of comments older than the last one in the list and appends it.
	 */
	class HistoryCommentTask extends
			AsyncTask<Void, Void, List<ForumComment>> {
		@Override
		protected void onPreExecute() {
			showFooterView();
		}

		@Override
		protected List<ForumComment> doInBackground(Void... params) {
			List<ForumComment> result = null;
			if (mCommentList==null)
			{
				return result;
			}
			// An empty list returns an empty page, which onPostExecute treats as the end of
			// history.
			if (mCommentList.isEmpty())
			{
				return new ArrayList<ForumComment>();
			}
			String postId = mPost.invitationId;
			// Anchors on the last, oldest loaded comment.
			String commentId = mCommentList.get(mCommentList.size()-1).commentsId;

			// The local cache is asked first for comments older than the anchor; any cached rows
			// are returned without a network call.
			result = DatabaseManager
					.getInstance()
					.getForumComment(mUser.userId, mVillage.districtId,
							postId, commentId, DatabaseManager.QueryFlag.BACKWARD, 1, PAGE_SHOW_COUNT);
			// Cached rows are used as they are.
			if (result != null && !result.isEmpty())
			{

			}
			else
			{
				// On a cache miss, the server is asked for page 1 of PAGE_SHOW_COUNT comments
				// relative to the same anchor.
				GetForumCommentDao dao = new GetForumCommentDao(
						mVillage.districtId, mUser.userId, postId, commentId,
						"forward", 1+"", Integer.valueOf(PAGE_SHOW_COUNT).toString());
				GetForumCommentResult ret = dao.get();
				// Three outcomes: a list is cached, its avatars fetched and then returned; an
				// error-free null list becomes an empty page meaning no more comments; anything
				// else returns null, meaning failure.
				if (ret != null && ret.result.result != null)
				{
					List<ForumComment> msgs = ret.result.result;
					// Storing the page before returning lets later cache queries find it without a
					// network call.
					DatabaseManager.getInstance().addOrUpdateForumComment(
							mUser.userId, mVillage.districtId, postId,
							msgs);
					for (int i = 0; i < msgs.size(); i++)
					{
						ForumComment msg = msgs.get(i);
						if (msg.userLog != null
								&& !TextUtils.isEmpty(msg.userLog))
						{
							downloadPics(msg.userLog);
						}
					}
					result = ret.result.result;
				}
				else if (ret != null && ret.getError() == null
						&& ret.result.result == null)
				{
					result = new ArrayList<ForumComment>();
				}
				else
				{
					result = null;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<ForumComment> result) {
			// Null shows a toast and a tap-to-retry footer. An empty page starts the end task.
			// Otherwise the page is appended after the oldest comment.
			dismissFooterView();
			if (result == null)
			{
				Toast.makeText(ForumPostDetailActivity.this, "获取评论失败", Toast.LENGTH_SHORT).show();
				showInfoFooterView(R.string.click_to_load_older_message);
			}
			else
			{
				if (result.isEmpty())
				{
					new HistoryMsgEndTask().execute();
				}
				else
				{
					mCommentList.addAll(result);
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Leaves the header message up for about two seconds, then hides it and turns pull-to-refresh
	 * back on.
	 */
	class NewMsgEndTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected Void doInBackground(Void... values) {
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

	/**
	 * First load: reads page 1 from the cache. If that page is empty, it falls back to a network
	 * fetch, leaving the loading dialog open for NewCommentTask to close.
	 */
	class UpdateCommentTask extends
			AsyncTask<Void, Void, List<ForumComment>> {
		@Override
		protected void onPreExecute() {
			showLoadingDlg();
		}

		@Override
		protected List<ForumComment> doInBackground(Void... params) {
			return DatabaseManager
					.getInstance()
					.getForumComment(mUser.userId, mVillage.districtId,
							mPost.invitationId,
							1, PAGE_SHOW_COUNT);
		}

		@Override
		protected void onPostExecute(List<ForumComment> result) {
			if (result == null || result.isEmpty())
			{
				// The flag is set before execute so that NewCommentTask's onPostExecute sees it
				// and dismisses the dialog.
				mIsUpdate = true;
				new NewCommentTask().execute();
			}
			else
			{
				dismissLoadingDlg();
				mCommentList.addAll(result);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Fetches comments newer than the first list item from the server, caches them and puts them
	 * at the top.
	 */
	class NewCommentTask extends AsyncTask<Void, Void, List<ForumComment>> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected List<ForumComment> doInBackground(Void... params) {
			List<ForumComment> result = null;
			String postId = mPost.invitationId;
			String commentId = null;
			// Anchors on the newest comment. With an empty list, no anchor or direction is sent,
			// so the server's first page is requested.
			if (!mCommentList.isEmpty())
			{
				commentId = mCommentList.get(0).commentsId;
			}
			GetForumCommentDao dao = null;
			if (commentId == null)
			{
				dao = new GetForumCommentDao(
						mVillage.districtId, mUser.userId, postId, null,
						null, 1+"", Integer.valueOf(PAGE_SHOW_COUNT).toString());
			}
			else
			{
				dao = new GetForumCommentDao(
						mVillage.districtId, mUser.userId, postId, commentId,
						"backward", 1+"", Integer.valueOf(PAGE_SHOW_COUNT).toString());
			}
			
			GetForumCommentResult ret = dao.get();
			// Same outcomes as the history fetch: a list is cached and returned, an error-free
			// null becomes empty, and anything else leaves null.
			if (ret != null && ret.result.result != null)
			{
				List<ForumComment> msgs = ret.result.result;
				DatabaseManager.getInstance().addOrUpdateForumComment(
						mUser.userId, mVillage.districtId, mPost.invitationId,
						msgs);
				for (int i = 0; i < msgs.size(); i++)
				{
					ForumComment msg = msgs.get(i);
					if (msg.userLog != null
							&& !TextUtils.isEmpty(msg.userLog))
					{
						downloadPics(msg.userLog);
					}
				}
				
				result = ret.result.result;
			}
			else if (ret != null && ret.getError() == null
					&& ret.result.result == null)
			{
				result = new ArrayList<ForumComment>();
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<ForumComment> result) {
			// The pull animation is ended whatever the outcome.
			mPullRefreshListView.onRefreshComplete();
			if (mIsUpdate)
			{
				mIsUpdate = false;
				dismissLoadingDlg();
			}
			if (result == null)
			{
				Toast.makeText(ForumPostDetailActivity.this, "获取评论失败", Toast.LENGTH_SHORT).show();
			}
			else
			{
				String msg = null;
				// Pull is turned off while the header message shows; NewMsgEndTask turns it back
				// on.
				mPullRefreshListView.setPullToRefreshEnabled(false);
				if (!result.isEmpty())
				{
					// Each item is inserted at index 0, so a result of [A,B,C] ends up on top as
					// C,B,A, and C becomes the next refresh anchor.
					for (int i = 0; i < result.size(); i++){
						mCommentList.add(0,result.get(i));
					}
					mAdapter.notifyDataSetChanged();
					String str = getString(R.string.new_msg_update_count);
					// The count fills the string's format, e.g. 3 new comments gives the message
					// built from 3.
					msg = String.format(str, result.size());
				}
				else
				{
					msg = getString(R.string.new_end_message);
				}
				
				showHeaderView(msg);
				new NewMsgEndTask().execute();
			}
		}
	}

	
}
