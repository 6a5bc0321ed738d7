/*
 * Shows a pull-to-refresh list of forum posts for one community, in one of four modes picked by
 * the "msg_type" string, and lets the user add and delete posts. On create, UpdatePostTask reads a
 * page of cached posts from DatabaseManager and, if it finds none, starts NewPostTask to fetch
 * them from the server. Pulling down runs NewPostTask for posts newer than the first one, and
 * reaching the last row runs HistoryPostTask for older ones. Both server tasks store their results
 * in the database and download the post images before the UI thread merges them into mPostList,
 * the list the adapter shows. Delete mode collects post ids in mDelPostId, and DeletePostTask
 * sends them to the server before processDeleteOk drops them locally.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.dao.DeleteForumPostDao;
import com.qualatec.zhihuishequ.dao.FileDownloadDao;
import com.qualatec.zhihuishequ.dao.GetForumPostDao;
import com.qualatec.zhihuishequ.data.CommonResult;
import com.qualatec.zhihuishequ.data.ForumPost;
import com.qualatec.zhihuishequ.data.GetForumPostResult;
import com.qualatec.zhihuishequ.data.User;
import com.qualatec.zhihuishequ.data.Village;
import com.qualatec.zhihuishequ.support.database.DatabaseManager;
import com.qualatec.zhihuishequ.support.file.FileManager;
import com.qualatec.zhihuishequ.support.utils.AppLogger;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;
import com.qualatec.zhihuishequ.support.utils.Utility;
import com.qualatec.zhihuishequ.ui.adapter.ForumPostListAdapter;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ForumBaseActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{

    /**
     * Request code used to start ForumPostActivity; onActivityResult matches it before inserting
     * the returned post.
     */
    public static final int FORUM_POST_CODE = 0;

    /**
     * Extra key for the post type passed to ForumPostActivity, set to "1" or "2" in onClick.
     */
    public static final String ACTION_TYPE = "post_type";

    /**
     * Page size passed as the count to every database and server query; every query shown also
     * passes page 1.
     */
    private static final int PAGE_SHOW_COUNT = 15;

    private GlobalContext mGlobalContext = GlobalContext.getInstance();

    private ImageView mLeftDelete;

    private ImageView mRightDelete;

    private ImageView mCancel;

    private TextView mGuide;

    private ImageView mPost;

    /**
     * Sent as is to GetForumPostDao. It is "0" by default, and init switches it to "1" for types
     * "2" and "4".
     */
    private String mIsMyPost = "0";

    private TextView mTitle;

    protected View mFooterView;

    protected View mHeaderView;

    private User mUser;

    private PullToRefreshListView mPullRefreshListView;

    private ForumPostListAdapter mAdapter;

    /**
     * Posts in display order. The tasks use index 0 as the newest known post and the last entry as
     * the oldest, and these two are their paging anchors.
     */
    private List<ForumPost> mPostList = new ArrayList<ForumPost>();

    /**
     * The "msg_type" value, "1" to "4", restored from saved state or the launching intent. It
     * drives the title, the buttons, the server post type and the login checks.
     */
    private String mType;

    /**
     * Set once HistoryPostTask finds no older posts. After that, reaching the last row no longer
     * loads history, and nothing in this class clears the flag again.
     */
    private boolean mIsHistoryMsgEnd = false;

    /**
     * True when UpdatePostTask starts NewPostTask, so that NewPostTask shows the loading dialog
     * and later dismisses it. NewPostTask clears the flag when it finishes.
     */
    protected boolean mIsUpdate = false;

    /**
     * Kept so that refresh starts a new fetch only when the previous NewPostTask has stopped.
     */
    private AsyncTask mNewTask;

    /**
     * Kept so that listViewFooterViewClicked starts a new HistoryPostTask only when the previous
     * one has stopped.
     */
    private AsyncTask mHistoryTask;

    /**
     * The confirmation popup from showDeleteDlg. Its OK and cancel buttons call back into onClick.
     */
    private PopupWindow mDlg;

    /**
     * Ids of the posts ticked for deletion. Because this is a set, ticking the same post twice
     * keeps a single entry.
     */
    private HashSet<Long> mDelPostId = new HashSet<Long>();

    private Village mVillage;

    /**
     * True while delete mode is on. In this mode an item click toggles the row's tick instead of
     * opening the post.
     */
    private boolean mIsDelete = false;

    private RelativeLayout mSelectAllLayout;

    private CheckBox mSelectAllCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_forum_list);

        // Saved state takes precedence over the intent, so the mode survives recreation;
        // onSaveInstanceState writes the same key.
        if (savedInstanceState != null)
        {
            mType = savedInstanceState.getString("msg_type");
        }
        else
        {
            Intent intent = getIntent();
            mType = intent.getStringExtra("msg_type");
        }

        init();

        // Types "3" and "4" need a signed-in user. Without one, no initial load runs and the list
        // stays empty.
        if (mGlobalContext.getCurrentUser() != null || (!"3".equals(mType) && !"4".equals(mType)))
        {
            new UpdatePostTask().execute();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putString("msg_type", mType);
        super.onSaveInstanceState(outState);
    }

    private void init()
    {

        // The user and village are read once, here. The tasks read mVillage later and return null
        // when it is missing, which ends in the failure toast.
        mUser = mGlobalContext.getCurrentUser();
        mVillage = mGlobalContext.getCurrentVillage();
        mSelectAllLayout = (RelativeLayout) findViewById(R.id.forum_list_select);
        mSelectAllCheckBox = (CheckBox) findViewById(R.id.forum_list_select_checkbox);
        mSelectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked)
            {
                // Ticking select-all marks every row in the adapter and adds every post id to
                // mDelPostId. Unticking clears both.
                mAdapter.setDeleteAllFlag(checked);
                mAdapter.notifyDataSetChanged();

                updateDelPost(checked);
            }
        });
        mGuide = (TextView) findViewById(R.id.forum_guide);
        mTitle = (TextView) findViewById(R.id.forum_title);
        mLeftDelete = (ImageView) findViewById(R.id.forum_delete_left_btn);
        mRightDelete = (ImageView) findViewById(R.id.forum_delete_right_btn);
        mCancel = (ImageView) findViewById(R.id.forum_cancel_btn);
        mPost = (ImageView) findViewById(R.id.forum_post_btn);

        // For types "1" to "4" the chain below sets the title again, and that value is the one
        // shown. For example, type "2" ends with the same title as type "1".
        if ("1".equals(mType) || "3".equals(mType))
        {
            mTitle.setText("上班拼车");
        }
        else if ("2".equals(mType) || "4".equals(mType))
        {
            mTitle.setText("农业杂谈");
        }

        mGuide.setOnClickListener(this);
        mPost.setOnClickListener(this);
        mLeftDelete.setOnClickListener(this);
        mRightDelete.setOnClickListener(this);
        mCancel.setOnClickListener(this);

        // Types "2" and "4" also show the left delete button and set mIsMyPost to "1", while types
        // "1" and "3" show only the post button. Any other value leaves the layout's visibility as
        // it is and keeps mIsMyPost at "0".
        if ("1".equals(mType))// 拼车
        {
            mTitle.setText("上班拼车");
            mPost.setVisibility(View.VISIBLE);
            mLeftDelete.setVisibility(View.GONE);
            mRightDelete.setVisibility(View.GONE);
            mCancel.setVisibility(View.GONE);
        }
        else if ("2".equals(mType))// 拼车
        {
            mTitle.setText("上班拼车");
            mPost.setVisibility(View.VISIBLE);
            mLeftDelete.setVisibility(View.VISIBLE);
            mRightDelete.setVisibility(View.GONE);
            mCancel.setVisibility(View.GONE);
            mIsMyPost = "1";
        }
        else if ("3".equals(mType))// 农业杂谈
        {
            mTitle.setText("农业杂谈");
            mPost.setVisibility(View.VISIBLE);
            mLeftDelete.setVisibility(View.GONE);
            mRightDelete.setVisibility(View.GONE);
            mCancel.setVisibility(View.GONE);
        }
        else if ("4".equals(mType))// 农业杂谈
        {
            mTitle.setText("农业杂谈");
            mPost.setVisibility(View.VISIBLE);
            mLeftDelete.setVisibility(View.VISIBLE);
            mRightDelete.setVisibility(View.GONE);
            mCancel.setVisibility(View.GONE);
            mIsMyPost = "1";
        }

        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.forum_listview);
        mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener()
        {

            @Override
            public void onLastItemVisible()
            {
                // Once the end of history has been reached, scrolling to the bottom does nothing.
                if (mIsHistoryMsgEnd) return;
                listViewFooterViewClicked();
            }

        });

        // The footer and header are added before setAdapter and hidden at once. They stay in the
        // list as rows, which is why onItemClick shifts its positions.
        mFooterView = View.inflate(this, R.layout.listview_footer_layout, null);
        mPullRefreshListView.getRefreshableView().addFooterView(mFooterView);
        dismissFooterView();

        mHeaderView = View.inflate(this, R.layout.listview_header_layout, null);
        mPullRefreshListView.getRefreshableView().addHeaderView(mHeaderView);
        dismissHeaderView();

        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
        {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView)
            {
                refresh();
            }
        });
        mPullRefreshListView.setOnItemClickListener(this);

        // The adapter is given mPostList. Every edit to that list below is followed by
        // notifyDataSetChanged on the UI thread.
        mAdapter = new ForumPostListAdapter(this, mPostList);
        mPullRefreshListView.setAdapter(mAdapter);
    }

    /**
     * Starts HistoryPostTask only when Utility.isTaskStopped reports the last one as stopped, so
     * repeated hits at the bottom or on the footer don't stack up requests.
     */
    protected void listViewFooterViewClicked()
    {
        if (Utility.isTaskStopped(mHistoryTask))
        {
            mHistoryTask = new HistoryPostTask().execute();
        }
    }

    public void refresh()
    {
        // For types "3" and "4" with no signed-in user, the pull gesture is ended at once so the
        // refresh indicator does not stay up.
        if (("3".equals(mType) || "4".equals(mType)) && mGlobalContext.getCurrentUser() == null)
        {
            mPullRefreshListView.onRefreshComplete();
            return;
        }

        if (allowRefresh())
        {
            mNewTask = new NewPostTask().execute();
        }
    }

    protected boolean allowRefresh()
    {
        // A refresh is allowed only when the previous NewPostTask has stopped and the inner list
        // view is visible.
        return Utility.isTaskStopped(mNewTask) && mPullRefreshListView.getRefreshableView().getVisibility() == View.VISIBLE;
    }

    private void showFooterView()
    {
        // The footer shows the loading text together with the spinning refresh view while older
        // posts are fetched.
        TextView tv = (TextView) mFooterView.findViewById(R.id.listview_footer);
        tv.setVisibility(View.VISIBLE);
        tv.setText(getString(R.string.loading));

        View view = mFooterView.findViewById(R.id.refresh);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.refresh));
    }

    /**
     * msg is a string resource id. The spinner is stopped and hidden so that only the text stays,
     * for example the tap-to-retry or end-of-history message.
     */
    private void showInfoFooterView(int msg)
    {
        TextView tv = (TextView) mFooterView.findViewById(R.id.listview_footer);
        tv.setVisibility(View.VISIBLE);
        tv.setText(getString(msg));

        View view = mFooterView.findViewById(R.id.refresh);
        view.clearAnimation();
        view.setVisibility(View.GONE);
    }

    protected void dismissFooterView()
    {
        mFooterView.findViewById(R.id.refresh).setVisibility(View.GONE);
        mFooterView.findViewById(R.id.refresh).clearAnimation();
        mFooterView.findViewById(R.id.listview_footer).setVisibility(View.GONE);
    }

    private void showHeaderView(String msg)
    {
        // Takes literal text rather than a resource id, because NewPostTask passes a formatted
        // count.
        TextView tv = (TextView) mHeaderView.findViewById(R.id.listview_header);
        tv.setVisibility(View.VISIBLE);
        tv.setText(msg);
    }

    protected void dismissHeaderView()
    {
        mHeaderView.findViewById(R.id.listview_header).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.forum_guide:
                UIManagementModule.startActivity(this, ForumGuideActivity.class, null);
                break;
            case R.id.forum_post_btn:
                // Posting needs a signed-in user; otherwise the login screen opens instead. The
                // new post comes back through onActivityResult under FORUM_POST_CODE.
                User user = mGlobalContext.getCurrentUser();
                if (user == null)
                {
                    UIManagementModule.startActivity(this, LoginActivity.class, null);
                }
                else
                {
                    Bundle bundle = new Bundle();
                    // The action type is "1" for the carpool tabs ("1" and "2") and "2" for the
                    // others, as NewPostTask and HistoryPostTask map them to server types.
                    bundle.putString("msg_type", "1");
                    String type = "2";
                    if ("1".equals(mType) || "2".equals(mType))
                    {
                        type = "1";
                    }
                    bundle.putString(ACTION_TYPE, type);
                    UIManagementModule.startActivityForResult(this, ForumPostActivity.class, bundle, FORUM_POST_CODE);
                }
                break;
            case R.id.forum_delete_left_btn:
                // Entering delete mode requires login. It swaps the post, left delete and guide
                // controls for confirm and cancel, shows select-all, puts the adapter into delete
                // display and switches pull-to-refresh off.
                if (mGlobalContext.getCurrentUser() == null)
                {
                    UIManagementModule.startActivity(this, LoginActivity.class, null);
                }
                else
                {
                    mPost.setVisibility(View.GONE);
                    mLeftDelete.setVisibility(View.GONE);
                    mRightDelete.setVisibility(View.VISIBLE);
                    mCancel.setVisibility(View.VISIBLE);
                    mGuide.setVisibility(View.GONE);
                    mSelectAllLayout.setVisibility(View.VISIBLE);
                    mIsDelete = true;

                    mAdapter.setShowDeleteFlag(true);
                    mPullRefreshListView.setPullToRefreshEnabled(false);
                }
                break;
            case R.id.forum_delete_right_btn:
                // The confirm button only opens the popup. The actual delete starts from the
                // popup's OK button, handled in the property_services_delete_dlg_ok case.
                showDeleteDlg();
                break;
            case R.id.forum_cancel_btn:
                mPost.setVisibility(View.VISIBLE);
                mLeftDelete.setVisibility(View.VISIBLE);
                mRightDelete.setVisibility(View.GONE);
                mCancel.setVisibility(View.GONE);
                mGuide.setVisibility(View.VISIBLE);
                mSelectAllLayout.setVisibility(View.GONE);
                // Leaving delete mode drops the ticks and turns pull-to-refresh back on.
                mIsDelete = false;
                mSelectAllCheckBox.setChecked(false);
                mAdapter.setDeleteAllFlag(false);
                mDelPostId.clear();
                mAdapter.setShowDeleteFlag(false);
                mAdapter.notifyDataSetChanged();
                mPullRefreshListView.setPullToRefreshEnabled(true);
                break;
            case R.id.property_services_delete_dlg_ok:
                deletePost();
                break;
            case R.id.property_services_delete_dlg_cancel:
                mDlg.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Fetches one image path into local storage unless it is already there. The file name is the
     * text after the last "/", so "a/b/c.jpg" gives "c.jpg", and the URL is the download_img_url
     * string followed by the whole path. Returns true for an empty path or a file already present,
     * false for a path without "/" or when FileManager gives no path, and otherwise the result of
     * FileDownloadDao.download. The callers in this class ignore the result.
     */
    private boolean downloadPics(String imgNameTail)
    {

        if (imgNameTail == null || TextUtils.isEmpty(imgNameTail))
        {
            return true;
        }

        int pos = imgNameTail.lastIndexOf("/");
        if (-1 == pos) return false;

        String fileName = imgNameTail.substring(pos + 1, imgNameTail.length());

        boolean isDownload = FileManager.isFileExist(fileName);
        if (isDownload) return true;

        String filePath = FileManager.getFilePath(fileName);

        if (filePath == null)
        {
            AppLogger.e("没有挂载sdcard");
            return false;
        }
        else
        {
            String pre = mGlobalContext.getString(R.string.download_img_url);
            FileDownloadDao img_dao = new FileDownloadDao(pre + imgNameTail, filePath);
            return img_dao.download(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case FORUM_POST_CODE:
                // On RESULT_OK the post from the "post" extra is put at index 0 as the newest.
                // Nothing is written to the database here.
                if (RESULT_OK == resultCode)
                {
                    Bundle extras = data.getExtras();
                    ForumPost newPost = (ForumPost) extras.getSerializable("post");
                    if (mPostList == null)
                    {
                        mPostList = new ArrayList<ForumPost>();
                    }
                    mPostList.add(0, newPost);
                    mAdapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    private void deletePost()
    {
        // An empty selection shows a toast and leaves the popup open. Otherwise the popup is
        // closed and DeletePostTask starts.
        if (mDelPostId.isEmpty())
        {
            Toast.makeText(this, "待删除的帖子不能为空", Toast.LENGTH_SHORT).show();
        }
        else
        {
            mDlg.dismiss();
            new DeletePostTask().execute();
        }
    }

    /**
     * Runs on the UI thread after the server has accepted the delete. Each selected id is removed
     * from the database and compared as a string with invitationId in mPostList, and then the
     * selection is cleared. Delete mode itself stays on until cancel is pressed.
     */
    private void processDeleteOk()
    {
        Iterator<Long> i = mDelPostId.iterator();
        while (i.hasNext())
        {
            long id = i.next().longValue();

            // 把此帖子从数据库中删除
            DatabaseManager.getInstance().deleteForumPost(null, Long.valueOf(id).toString());

            // 把此帖子从列表中删除
            for (int j = 0; j < mPostList.size(); ++j)
            {
                ForumPost post = mPostList.get(j);
                if (Long.valueOf(id).toString().equals(post.invitationId))
                {
                    mPostList.remove(j);
                }
            }

        }
        mDelPostId.clear();
        mAdapter.setDeleteAllFlag(false);
        mAdapter.notifyDataSetChanged();
        Toast.makeText(this, "删除帖子成功", Toast.LENGTH_SHORT).show();

    }

    private void showDeleteDlg()
    {
        // A new PopupWindow is built on each call and centered over forum_list_main. mDlg keeps
        // the latest one so that OK and cancel can dismiss it.
        RelativeLayout view = (RelativeLayout) View.inflate(this, R.layout.property_services_delete_dlg, null);
        view.findViewById(R.id.property_services_delete_dlg_ok).setOnClickListener(this);
        view.findViewById(R.id.property_services_delete_dlg_cancel).setOnClickListener(this);
        mDlg = new PopupWindow(view, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        mDlg.showAtLocation((View) findViewById(R.id.forum_list_main), Gravity.CENTER, 0, 0);
    }

    /**
     * Loads the page older than the last post in mPostList and appends it. The footer shows
     * loading from onPreExecute until onPostExecute.
     */
    class HistoryPostTask extends AsyncTask<Void, Void, List<ForumPost>>
    {

        @Override
        protected void onPreExecute()
        {
            showFooterView();
        }

        @Override
        protected List<ForumPost> doInBackground(Void... params)
        {

            // Null means failure. An empty list is returned when there are no posts yet, because
            // there is nothing to page from, and onPostExecute treats it as the end of history.
            if (mPostList == null) return null;
            if (mVillage == null) return null;
            if (mPostList.isEmpty()) return new ArrayList<ForumPost>();

            // 获取当前用户
            User user = mGlobalContext.getCurrentUser();
            String userId = null;
            if (user != null)
            {
                userId = user.userId;
            }

            // 社区ID
            String communityId = mVillage.districtId;

            // 帖子类型
            String type = "2";
            if ("1".equals(mType) || "2".equals(mType))
            {
                type = "1";
            }

            // 获取当前最小帖子id
            String invitationId = mPostList.get(mPostList.size() - 1).invitationId;

            // 先从数据库中获取数据
            List<ForumPost> result = DatabaseManager.getInstance().getForumPost(userId, communityId, invitationId, DatabaseManager.QueryFlag.BACKWARD, 1, PAGE_SHOW_COUNT);
            // A non-empty cached page skips the server entirely, so no images are downloaded for
            // it.
            if (result != null && !result.isEmpty())
            {
                return result;
            }

            // 从服务器拉取信息
            if (userId == null) userId = "1";
            GetForumPostDao dao = new GetForumPostDao(userId, communityId, invitationId, "forward", type, mIsMyPost, Integer.valueOf(1).toString(), Integer.valueOf(PAGE_SHOW_COUNT).toString());
            GetForumPostResult resp = dao.get();
            if (resp != null)
            {
                // Posts received are cached under the same user id that was sent to the server.
                // Their userLog and pic images are downloaded before the list is returned.
                if (resp.result.result != null)
                {
                    List<ForumPost> posts = resp.result.result;

                    // 将帖子信息更新到数据库中
                    DatabaseManager.getInstance().addOrUpdateForumPost(userId, communityId, resp.result.result);

                    // 下载图片
                    for (int i = 0; i < posts.size(); ++i)
                    {
                        ForumPost post = posts.get(i);
                        if (post.userLog != null && !TextUtils.isEmpty(post.userLog))
                        {
                            downloadPics(post.userLog);
                        }
                        if (post.pic != null && !TextUtils.isEmpty(post.pic))
                        {
                            downloadPics(post.pic);
                        }
                    }

                    return resp.result.result;
                }
                else if (resp.getError() == null && resp.result.result == null)
                {
                    return new ArrayList<ForumPost>();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<ForumPost> result)
        {
            // There are three outcomes. Null shows a toast and a tap-to-retry footer, an empty
            // list marks the end of history, and a page is appended after the current oldest post.
            dismissFooterView();
            if (result == null)
            {
                Toast.makeText(ForumBaseActivity.this, "获取帖子失败", Toast.LENGTH_SHORT).show();
                showInfoFooterView(R.string.click_to_load_older_message);
            }
            else if (result.isEmpty())
            {
                new HistoryMsgEndTask().execute();
            }
            else
            {
                mPostList.addAll(result);
                mAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Marks history as finished at once and shows the end message in the footer. It then sleeps
     * about two seconds on a background thread before hiding the footer.
     */
    class HistoryMsgEndTask extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected void onPreExecute()
        {
            mIsHistoryMsgEnd = true;
            showInfoFooterView(R.string.older_end_message);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                Thread.sleep(2000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            dismissFooterView();
        }

    }

    /**
     * Fetches the posts newer than the first one in mPostList, or the first page when the list is
     * empty, and puts them at the top.
     */
    class NewPostTask extends AsyncTask<Void, Void, List<ForumPost>>
    {

        @Override
        protected void onPreExecute()
        {
            if (mIsUpdate) showLoadingDlg();
        }

        @Override
        protected List<ForumPost> doInBackground(Void... params)
        {
            if (mVillage == null) return null;

            // 获取当前用户
            User user = mGlobalContext.getCurrentUser();

            // 获取社区ID
            String communityId = mVillage.districtId;

            // The server query needs a user id, so "1" is sent when nobody is signed in.
            String userId = "1";
            if (user != null)
            {
                userId = user.userId;
            }

            // 获取当前最大帖子ID
            String invitationId = null;
            if (!mPostList.isEmpty())
            {
                invitationId = mPostList.get(0).invitationId;
            }

            String type = "2";
            if ("1".equals(mType) || "2".equals(mType))
            {
                type = "1";
            }

            GetForumPostDao dao;
            // Without an anchor id, the request sends a null id and direction. With one, it asks
            // for "backward" from that id.
            if (invitationId == null)
            {
                dao = new GetForumPostDao(userId, communityId, null, null, type, mIsMyPost, Integer.valueOf(1).toString(), Integer.valueOf(PAGE_SHOW_COUNT).toString());
            }
            else
            {
                dao = new GetForumPostDao(userId, communityId, invitationId, "backward", type, mIsMyPost, Integer.valueOf(1).toString(), Integer.valueOf(PAGE_SHOW_COUNT).toString());
            }

            GetForumPostResult resp = dao.get();
            if (resp != null)
            {
                if (resp.result.result != null)
                {
                    List<ForumPost> posts = resp.result.result;
                    // 将帖子信息更新到数据库中
                    DatabaseManager.getInstance().addOrUpdateForumPost(userId, communityId, resp.result.result);

                    // 下载图片
                    for (int i = 0; i < posts.size(); ++i)
                    {
                        ForumPost post = posts.get(i);
                        if (post.userLog != null && !TextUtils.isEmpty(post.userLog))
                        {
                            downloadPics(post.userLog);
                        }
                        if (post.pic != null && !TextUtils.isEmpty(post.pic))
                        {
                            downloadPics(post.pic);
                        }
                    }
                    return resp.result.result;
                }
                else if (resp.getError() == null && resp.result.result == null)
                {
                    return new ArrayList<ForumPost>();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<ForumPost> result)
        {
            // Always ends the pull gesture, and closes the loading dialog when UpdatePostTask
            // opened it for this run.
            mPullRefreshListView.onRefreshComplete();

            if (mIsUpdate)
            {
                mIsUpdate = false;
                dismissLoadingDlg();
            }

            if (result == null)
            {
                Toast.makeText(ForumBaseActivity.this, "获取帖子失败", Toast.LENGTH_SHORT).show();
            }
            else
            {
                // Pull-to-refresh stays off while the header message shows, and NewMsgEndTask
                // turns it back on after about two seconds.
                mPullRefreshListView.setPullToRefreshEnabled(false);

                String msg;
                if (result.isEmpty())
                {
                    msg = getString(R.string.new_end_message);
                }
                else
                {

                    // Each post is inserted at index 0 in turn, so the received order is reversed
                    // at the top. For example, result [a, b, c] over the old list [x] gives [c, b,
                    // a, x], and the header reads new_msg_update_count formatted with 3.
                    for (int i = 0; i < result.size(); ++i)
                    {
                        mPostList.add(0, result.get(i));
                    }
                    mAdapter.notifyDataSetChanged();
                    String format = getString(R.string.new_msg_update_count);
                    msg = String.format(format, result.size());
                }
                showHeaderView(msg);
                new NewMsgEndTask().execute();
            }
        }

    }

    /**
     * Sleeps about two seconds in the background, then hides the count header and turns
     * pull-to-refresh back on.
     */
    class NewMsgEndTask extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                Thread.sleep(2000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            dismissHeaderView();
            mPullRefreshListView.setPullToRefreshEnabled(true);
        }

    }

    /**
     * Performs the first load from the local database only, and falls back to the server when the
     * cache is empty.
     */
    class UpdatePostTask extends AsyncTask<Void, Void, List<ForumPost>>
    {

        @Override
        protected void onPreExecute()
        {
            showLoadingDlg();
        }

        @Override
        protected List<ForumPost> doInBackground(Void... params)
        {
            if (mVillage == null) return null;

            // 拼车帖子不按用户过滤
            String userId = null;
            // Types other than "1" and "2" use the signed-in user's id, or null when nobody is
            // signed in.
            if (!"1".equals(mType) && !"2".equals(mType))
            {
                User user = mGlobalContext.getCurrentUser();
                if (user != null)
                {
                    userId = user.userId;
                }
            }

            // 先从数据库中获取数据
            return DatabaseManager.getInstance().getForumPost(userId, mVillage.districtId, 1, PAGE_SHOW_COUNT);
        }

        @Override
        protected void onPostExecute(List<ForumPost> result)
        {
            dismissLoadingDlg();
            // If the cache gives no posts, mIsUpdate is set so that NewPostTask keeps the loading
            // dialog up while it asks the server.
            if (result != null && !result.isEmpty())
            {
                mPostList.addAll(result);
                mAdapter.notifyDataSetChanged();
            }
            else
            {
                // 数据库中没有数据时从服务器拉取
                mIsUpdate = true;
                new NewPostTask().execute();
            }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> adapterview, View view, int position, long l)
    {
        // The code treats positions 0 and 1 as non-post rows, so post i sits at position i + 2.
        // With 10 posts, the posts take positions 2 to 11, and a click at position 12 gives 12 - 1
        // > 10, which loads older posts. Outside delete mode the post opens in
        // ForumPostDetailActivity under the "msg_type" key. In delete mode the row's checkbox is
        // toggled, and the adapter flag and mDelPostId follow its new state.
        if (position > 1)
        {
            if (position - 1 > mPostList.size())
            {
                listViewFooterViewClicked();
            }
            else
            {
                if (mIsDelete == false)
                {
                    ForumPost post = mPostList.get(position - 2);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("msg_type", post);
                    UIManagementModule.startActivity(this, ForumPostDetailActivity.class, bundle);
                }
                else
                {
                    if (position == -1) return;

                    ForumPostListAdapter.ViewHolder holder = (ForumPostListAdapter.ViewHolder) view.getTag();
                    holder.mCheckBox.toggle();

                    mAdapter.setDeleteFlag(position - 2, holder.mCheckBox.isChecked());

                    updateDelPost(holder.mCheckBox.isChecked(), position - 2);
                }
            }
        }
    }

    /**
     * pos is an index into mPostList. The post's invitationId must parse as a long, or
     * Long.valueOf throws NumberFormatException.
     */
    private void updateDelPost(boolean isChecked, int pos)
    {
        if (isChecked)
        {
            mDelPostId.add(Long.valueOf(mPostList.get(pos).invitationId));
        }
        else
        {
            mDelPostId.remove(Long.valueOf(mPostList.get(pos).invitationId));
        }
    }

    /**
     * Ticking adds the id of every post currently in the list. Unticking clears the whole
     * selection, including ticks made row by row.
     */
    private void updateDelPost(boolean isDel)
    {
        if (isDel)
        {
            for (int i = 0; i < mPostList.size(); ++i)
            {
                ForumPost post = mPostList.get(i);
                mDelPostId.add(Long.valueOf(post.invitationId));

            }
        }
        else
        {
            mDelPostId.clear();
        }
    }

    /**
     * Sends every selected id as a decimal string in one DeleteForumPostDao request.
     */
    class DeletePostTask extends AsyncTask<Void, CommonResult, CommonResult>
    {
        @Override
        protected void onPreExecute()
        {
            showLoadingDlg();
        }

        @Override
        protected CommonResult doInBackground(Void... params)
        {
            ArrayList<String> delPostId = new ArrayList<String>();
            Iterator<Long> i = mDelPostId.iterator();
            while (i.hasNext())
            {
                long id = i.next().longValue();

                delPostId.add(Long.valueOf(id).toString());
            }

            DeleteForumPostDao dao = new DeleteForumPostDao(delPostId);
            return dao.delete();
        }

        @Override
        protected void onPostExecute(CommonResult result)
        {
            dismissLoadingDlg();
            // A null result or an error shows a toast and keeps the selection, so confirming again
            // retries the same ids. Success goes on to processDeleteOk.
            if (result == null || result.getError() != null)
            {
                Toast.makeText(ForumBaseActivity.this, "删除帖子失败", Toast.LENGTH_SHORT).show();
            }
            else
            {
                processDeleteOk();
            }
        }

    }
}
