/*
 * Shows a paged list of commodities for one message type in a pull-to-refresh list, and opens a
 * detail screen when a row is tapped. CommodityListTask loads page one at start and again on each
 * "action.CommodityRefresh" broadcast. Reaching the bottom runs MoveTask for the next page, and
 * pulling down runs NewTask, which puts fresh page-one items at the top. Each fetch goes through
 * GetCommodityDao off the main thread and caches a thumbnail for every item before the list
 * updates. The tasks share mCommodityList, the static page counters and mIsMsgEnd; EndTask and
 * NewMsgEndTask clear the footer or header message after a delay and turn pulling back on.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.qualatec.zhihuishequ.dao.GetCommodityDao;
import com.qualatec.zhihuishequ.data.Commodity;
import com.qualatec.zhihuishequ.data.CommodityResult;
import com.qualatec.zhihuishequ.data.User;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.file.FileManager;
import com.qualatec.zhihuishequ.support.utils.AppLogger;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;
import com.qualatec.zhihuishequ.support.utils.Utility;
import com.qualatec.zhihuishequ.ui.adapter.CommodityMsgBaseAdapter;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own item-click listener for the list. The tasks below are inner classes, so
 * they read and write its fields directly from onPreExecute, doInBackground and onPostExecute.
 */
public class MerchantCommoditySaleListActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	protected PullToRefreshListView mPullRefreshListView;
	private static final int PAGE_SHOW_COUNT = 20;// 展示20条
	/**
	 * sPage and sTotalPage are static, so every instance shares them and they outlive the activity.
	 * CommodityListTask resets sPage to 1 on each full reload.
	 */
	private static int sPage = 1;
	private static int sTotalPage = 1;
	/**
	 * Read from the saved state or the launching intent and written back in onSaveInstanceState;
	 * the requests below take their area from MerchantSaleActivity.cityId and countyId.
	 */
	private String cityId;
	private String countryId;

    /**
     * Used here only to read the merchant_pic_url prefix in downloadPics.
     */
    protected GlobalContext mGlobalContext = GlobalContext.getInstance();
	/**
	 * Stays null until a task has data to show, so init gives the list a null adapter and each
	 * task creates one if it is still missing.
	 */
	private CommodityMsgBaseAdapter mAdapter;
	/**
	 * When this is null or empty, MoveTask and NewTask return without a request, while
	 * CommodityListTask sends it as it is.
	 */
	private String mMsgType = "";
	private List<Commodity> mCommodityList = new ArrayList<Commodity>();
	protected User mUser = GlobalContext.getInstance().getCurrentUser();
	/**
	 * Set by EndTask once a page past the last one is reached; only CommodityListTask clears it
	 * again.
	 */
	private boolean mIsMsgEnd = false;
	/**
	 * Set by refresh just before NewTask starts so NewTask shows the loading header; cleared in
	 * NewTask's onPostExecute.
	 */
	protected boolean mIsUpdate = false;

	/**
	 * Kept so allowRefresh and listViewFooterViewClicked can tell whether the previous task of the
	 * same kind has finished before starting another.
	 */
	protected AsyncTask mNewTask;
	protected AsyncTask mMoveTask;
	protected View mFooterView;
	protected View mHeaderView;
    private String TAG = MerchantCommoditySaleListActivity.class.getSimpleName();
	 public void onCreate(Bundle savedInstanceState)
	    {

	        super.onCreate(savedInstanceState);

	        setContentView(R.layout.act_merchant_pull_list);
	            // On recreation the values written by onSaveInstanceState are used instead of the
	            // intent extras.
	            if (savedInstanceState != null)
	            {
	                mMsgType = savedInstanceState.getString("msg_type");
	                cityId = savedInstanceState.getString("cityId");
	                countryId = savedInstanceState.getString("countryId");
	            }
	            else
	            {
	                Intent it = getIntent();
	                mMsgType = it.getStringExtra("msg_type");
	                cityId = it.getStringExtra("cityId");
	                countryId = it.getStringExtra("countryId");
	            }
	            IntentFilter intentFilter = new IntentFilter();
	            intentFilter
	                    .addAction("action.CommodityRefresh");
	            // This registration is paired with unregisterReceiver in onDestroy.
	            this.registerReceiver(mRefreshBroadcastReceiver, intentFilter);
	            init();
	    }

	    @Override
	    protected void onSaveInstanceState(Bundle outState)
	    {
	        super.onSaveInstanceState(outState);
	        outState.putString("msg_type", mMsgType);
	        outState.putString("cityId", cityId);
	        outState.putString("countryId", countryId);
	    }

	    /**
	     * 初始化listview
	     */
	    private void init()
	    {
	        mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.merchant_pull_refresh_listview);
	        mPullRefreshListView.setOnItemClickListener(this);
	        mCommodityList = new ArrayList<Commodity>();
	        mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener()
	        {

	            @Override
	            public void onLastItemVisible()
	            {
	                // Once EndTask has set mIsMsgEnd, reaching the bottom only shows the end
	                // message again, until CommodityListTask reloads the list from page 1.
	                if (!mIsMsgEnd)
	                {
	                    listViewFooterViewClicked();
	                }
	                else
	                {
	                    new EndTask().execute();
	                }
	            }
	        });
	        // Footer and header rows are added before setAdapter, which older Android ListView
	        // versions require. Both start hidden and appear only through the show methods below.
	        mFooterView = View.inflate(this, R.layout.listview_footer_layout,
	                null);
	        mPullRefreshListView.getRefreshableView().addFooterView(mFooterView);
	        dismissFooterView();
	        mHeaderView = View.inflate(this, R.layout.listview_header_layout,
	                null);
	        mPullRefreshListView.getRefreshableView().addHeaderView(mHeaderView);
	        dismissHeaderView();
	        // mAdapter is still null here; CommodityListTask sets the real adapter when the first
	        // page arrives.
	        mPullRefreshListView.setAdapter(mAdapter);
	        mPullRefreshListView
	                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
	                {
	                    public void onRefresh(
	                            PullToRefreshBase<ListView> refreshView)
	                    {

	                        refresh();/* 刷新 */
	                    }
	                });
	        initData();
	    }

	    /**
	     * Loads page one. The same task runs again for each refresh broadcast.
	     */
	    protected void initData()
	    {
	        new CommodityListTask().execute();
	    }

	    /**
	     * Hides both the footer text and its spinner and stops the animation. Used before each
	     * next-page result is shown and when EndTask's delay ends.
	     */
	    protected void dismissFooterView()
	    {
	        mFooterView.findViewById(R.id.refresh).setVisibility(View.GONE);
	        mFooterView.findViewById(R.id.refresh).clearAnimation();
	        mFooterView.findViewById(R.id.listview_footer).setVisibility(
	                View.GONE);
	    }

	    protected void dismissHeaderView()
	    {
	        mHeaderView.findViewById(R.id.listview_header)
	                .setVisibility(View.GONE);
	        mHeaderView.findViewById(R.id.refresh).setVisibility(View.GONE);
	        mHeaderView.findViewById(R.id.refresh).clearAnimation();
	    }

	    /**
	     * Shows only the text and leaves the spinner as it is, unlike the no-argument form below.
	     */
	    private void showHeaderView(String msg)
	    {
	        TextView tv = (TextView)mHeaderView.findViewById(R.id.listview_header);
	        tv.setVisibility(View.VISIBLE);
	        tv.setText(msg);
	    }

	    /**
	     * Loading state for the header: loading text plus the R.anim.refresh animation on the
	     * spinner, shown by NewTask while a pull refresh runs.
	     */
	    private void showHeaderView()
	    {
	        TextView tv = (TextView)mHeaderView.findViewById(R.id.listview_header);
	        tv.setVisibility(View.VISIBLE);
	        tv.setText(getString(R.string.loading));
	        View view = mHeaderView.findViewById(R.id.refresh);
	        view.setVisibility(View.VISIBLE);
	        view.startAnimation(AnimationUtils.loadAnimation(this,
	                R.anim.refresh));
	    }

	    @Override
	    public void onClick(View v)
	    {
	        switch (v.getId())
	        {
	            default:
	                break;
	        }
	    }

	    @Override
	    public void onResume()
	    {
	        super.onResume();
	    }

	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position,
	            long id)
	    {
	        // The code treats positions 0 and 1 as rows ahead of the data, so commodity i sits at
	        // position i + 2, and any position past the last commodity is the footer. With 20
	        // commodities they fill positions 2 to 21. Position 22 gives 22 - 1 = 21 > 20 and
	        // loads the next page, while position 21 opens commodity 19.
	        if (position > 1)
	        {
	            if (position - 1 > mCommodityList.size())
	                listViewFooterViewClicked();
	            else
	            {
	                if (mCommodityList.size() < position - 2)
	                    return;

	                Commodity commodity = mCommodityList.get(position - 2);

	                Bundle bundle = new Bundle();

	                bundle.putSerializable("msg_type", commodity);
	                UIManagementModule.startActivity(this, CommodityDetailActivity.class, bundle);

	            }
	        }
	      
	    }
	    /**
	     * Caches a thumbnail for an image path, running on the calling task's background thread.
	     * The file name is "120" plus the part after the last slash, so "a/b/c.jpg" becomes
	     * "120c.jpg". If that file exists nothing is fetched; otherwise the URL is the
	     * merchant_pic_url prefix, the path and "?s=120x120". Returns true for an empty path, an
	     * existing file or a successful download. Returns false when the path has no slash,
	     * FileManager gives no storage path or the download fails. Callers ignore the result.
	     */
	    private boolean downloadPics(String pic)
	    {
	        // 缩略图下载
	        boolean succ = false;
	        if (pic == null || TextUtils.isEmpty(pic))
	        {
	            succ = true;
	        }
	        else
	        {
	            int pos = pic.lastIndexOf("/");
	            if (-1 != pos)
	            {
	                String picName = "120" + pic.substring(pos + 1, pic.length());
	                if (FileManager.isFileExist(picName))
	                    succ = true;
	                else
	                {
	                    String picPath = FileManager.getFilePath(picName);
	                    if (picPath == null)
	                        AppLogger.e("没有挂载sdcard");
	                    else
	                    {
	                        String urlPrefix = mGlobalContext
	                                .getString(R.string.merchant_pic_url);
	                        FileDownloadDao downDao = new FileDownloadDao(
	                                urlPrefix + pic + "?s=120x120", picPath);
	                        if (downDao.download(null))
	                        {
	                            succ = true;
	                        }
	                    }
	                }
	            }
	        }
	        return succ;
	    }
	    /**
	     * Starts MoveTask only when no earlier MoveTask is still running, so two loads cannot both
	     * advance sPage.
	     */
	    protected void listViewFooterViewClicked()
	    {
	        if (Utility.isTaskStopped(mMoveTask))
	            mMoveTask = new MoveTask().execute();
	    }

	    protected void showFooterView()
	    {
	        TextView tv = (TextView)mFooterView.findViewById(R.id.listview_footer);
	        tv.setVisibility(View.VISIBLE);
	        tv.setText(getString(R.string.loading));
	        View view = mFooterView.findViewById(R.id.refresh);
	        view.setVisibility(View.VISIBLE);
	        view.startAnimation(AnimationUtils.loadAnimation(this,
	                R.anim.refresh));
	    }

	    /**
	     * Shows a fixed message with the spinner stopped and hidden. Used for the end-of-list and
	     * retry prompts.
	     */
	    protected void showInfoFooterView(int resId)
	    {
	        TextView tv = (TextView)mFooterView.findViewById(R.id.listview_footer);
	        tv.setVisibility(View.VISIBLE);
	        tv.setText(getString(resId));
	        View view = mFooterView.findViewById(R.id.refresh);
	        view.clearAnimation();
	        view.setVisibility(View.GONE);
	    }

	    /**
	     * Called on pull-down. mIsUpdate must be set before the task starts because NewTask's
	     * onPreExecute reads it.
	     */
	    public void refresh()
	    {
	        if (allowRefresh())
	        {
	            mIsUpdate = true;
	            mNewTask = new NewTask().execute();
	        }
	    }

	    /**
	     * Refresh is refused while a NewTask is still running or while the inner ListView is not
	     * visible.
	     */
	    protected boolean allowRefresh()
	    {
	        return Utility.isTaskStopped(mNewTask)
	                && mPullRefreshListView.getRefreshableView().getVisibility() == View.VISIBLE;
	    }

	    @Override
	    protected void onDestroy()
	    {
	        super.onDestroy();
	        this.unregisterReceiver(mRefreshBroadcastReceiver);
	    }

	    /***
	     * 获取商品集合任务
	     */
	    class CommodityListTask extends
	            AsyncTask<Void, Void, List<Commodity>>
	    {
	        ZHSQException mException;

	        @Override
	        protected void onPreExecute()
	        {
	            showLoadingDlg();
	        }

	        @Override
	        protected List<Commodity> doInBackground(Void... params)
	        {

	            // Each run is a new task instance, so mException reflects only this run.
	            List<Commodity> commoditys = null;
	            try
	            {
	                // Because sPage resets here, later MoveTask runs count on from page one,
	                // whatever page an earlier list had reached.
	                sPage = 1;
	                // Both id arguments are empty, so unlike NewTask and MoveTask this request
	                // does not depend on the current list.
	                GetCommodityDao listDao = new GetCommodityDao(mMsgType,
	                		MerchantSaleActivity.cityId,MerchantSaleActivity.countyId,
	                        sPage, PAGE_SHOW_COUNT, "", "");
	                CommodityResult result = listDao.get();
	                if (result != null && result.result.result != null)
	                {
	                    commoditys = result.result.result;
	                    for (int i = 0; i < commoditys.size(); i++)
	                    {
	                        Commodity commodity = commoditys.get(i);
	                        if (commodity.GOODS_IMG_URL != null
	                                && !TextUtils.isEmpty(commodity.GOODS_IMG_URL))
	                            downloadPics(commodity.GOODS_IMG_URL);

	                    }
	                      // Only the first Parameters entry is read. MoveTask compares sTotalPage
	                      // with sPage to detect the end.
	                      sTotalPage = result.Parameters.get(0).page.totalPage;
	                }
	                else if (result != null && result.getError() == null
	                        && result.result.result == null)
	                {
	                    commoditys = new ArrayList<Commodity>();
	                }
	                else
	                    commoditys = new ArrayList<Commodity>();
	            }
	            catch (ZHSQException e)
	            {
	                // Only a thrown ZHSQException counts as failure. onPostExecute then leaves the
	                // current list and adapter untouched.
	                mException = e;
	                commoditys = new ArrayList<Commodity>();
	            }

	            return commoditys;
	        }

	        @Override
	        protected void onPostExecute(List<Commodity> msgList)
	        {
	            dismissLoadingDlg();
	            if (mException != null)
	            {
	                Toast.makeText(
	                        MerchantCommoditySaleListActivity.this,
	                        "获取失败：" + mException.getMessage(),
	                        Toast.LENGTH_SHORT).show();
	                return;
	            }
	            else
	            {
	                // The same list object becomes mCommodityList and goes to the new adapter.
	                // mIsMsgEnd is cleared so scrolling to the bottom loads further pages again.
	                mCommodityList = msgList;
	                mIsMsgEnd = false;
	                mAdapter = new CommodityMsgBaseAdapter(
	                        MerchantCommoditySaleListActivity.this, msgList);
	                mPullRefreshListView.setAdapter(mAdapter);
	                mAdapter.notifyDataSetChanged();
	                // doInBackground never returns null, so only an empty page shows the no-data
	                // header.
	                if (msgList == null || msgList.size() == 0)
	                {
	                    showHeaderView("暂没有相关数据");
	                }
	            }
	        }
	    }

	    /**
	     * Shows the end-of-list footer, keeps it for five seconds off the main thread, then hides
	     * it and turns pulling back on. mIsMsgEnd is set in onPreExecute, before the delay, so any
	     * later scroll to the bottom starts another EndTask instead of MoveTask.
	     */
	    class EndTask extends AsyncTask<Void, Void, Void>
	    {
	        @Override
	        protected void onPreExecute()
	        {
	            mIsMsgEnd = true;
	            showInfoFooterView(R.string.new_end_message);
	        }

	        @Override
	        protected Void doInBackground(Void... params)
	        {
	            try
	            {
	                Thread.sleep(5000);
	            }
	            catch (InterruptedException e)
	            {
	                e.printStackTrace();
	            }

	            return null;
	        }

	        @Override
	        protected void onPostExecute(Void params)
	        {
	            dismissFooterView();
	            mPullRefreshListView.setPullToRefreshEnabled(true);
	        }
	    }

	    /**
	     * Loads the next page and appends it. sPage is advanced before the request and stepped
	     * back when no list comes back, so a failed attempt fetches the same page on retry.
	     */
	    class MoveTask extends
	            AsyncTask<Void, Void, List<Commodity>>
	    {
	        private ZHSQException mException;

	        @Override
	        protected void onPreExecute()
	        {
	            dismissHeaderView();
	            showFooterView();
	        }

	        @Override
	        protected List<Commodity> doInBackground(Void... params)
	        {

	            List<Commodity> commoditys = null;
	            // This return comes before ++sPage, so there is nothing to undo, and onPostExecute
	            // shows the click_to_load_older_message footer.
	            if (mMsgType == null || TextUtils.isEmpty(mMsgType))
	            {
	                return commoditys;
	            }

	            try
	            {
	                // The first item's GOODS_ID goes in the last argument here, while NewTask
	                // sends it in the argument before.
	                String commodityId = "";
	                if (!mCommodityList.isEmpty())
	                {
	                    commodityId = mCommodityList.get(0).GOODS_ID;
	                }

	                GetCommodityDao getDao = new GetCommodityDao(mMsgType,
	                		MerchantSaleActivity.cityId,MerchantSaleActivity.countyId,
	                        ++sPage, PAGE_SHOW_COUNT, "", commodityId);
	                CommodityResult result = getDao.get();

	                // A null result or one with an error leaves commoditys null, which the step
	                // below handles like a failed fetch.
	                if (result != null && result.result.result != null)
	                {
	                    commoditys = result.result.result;
	                    for (int i = 0; i < commoditys.size(); i++)
	                    {
	                        Commodity commodity = commoditys.get(i);
	                        if (commodity.GOODS_IMG_URL != null
	                                && !TextUtils.isEmpty(commodity.GOODS_IMG_URL))
	                            downloadPics(commodity.GOODS_IMG_URL);

	                    }
	                      sTotalPage = result.Parameters.get(0).page.totalPage;
	                }
	                else if (result != null && result.getError() == null
	                        && result.result.result == null)
	                    commoditys = new ArrayList<Commodity>();

	            }
	            catch (ZHSQException e)
	            {
	                e.printStackTrace();
	                // A thrown exception also leaves commoditys null, so sPage is stepped back
	                // before the toast is shown.
	                mException = e;
	            }
	            // 这一页没取到：重试时再取这一页
	            if (commoditys == null)
	                sPage--;

	            return commoditys;
	        }

	        @Override
	        protected void onPostExecute(List<Commodity> msgList)
	        {
	            dismissFooterView();
	            // On an exception only a toast appears and the footer stays hidden, so the next
	            // scroll to the bottom tries the same page again.
	            if (mException != null)
	            {
	                Toast.makeText(MerchantCommoditySaleListActivity.this,
	                        mException.getMessage(), Toast.LENGTH_SHORT).show();
	            }
	            else
	            {
	                if (msgList == null)
	                {
	                    showInfoFooterView(R.string.click_to_load_older_message);
	                }
	                else
	                {
	                    // The page just fetched lies past the last one (for example totalPage 3,
	                    // sPage now 4), so its list is not added and the end message is shown. Only
	                    // exact equality counts.
	                    if (sTotalPage == sPage-1)
	                    {
	                        new EndTask().execute();
	                    }
	                    else
	                    {
	                        // New rows go after the existing ones. An adapter is made here only if
	                        // none exists yet, for example after CommodityListTask failed.
	                        mCommodityList.addAll(msgList);
	                        if (mAdapter == null)
	                        {
	                            mAdapter = new CommodityMsgBaseAdapter(
	                                    MerchantCommoditySaleListActivity.this, mCommodityList);
	                            mPullRefreshListView.setAdapter(mAdapter);
	                        }
	                        mAdapter.notifyDataSetChanged();
	                    }

	                }
	            }
	        }
	    }
	    /**
	     * Header counterpart of EndTask: after two seconds off the main thread it hides NewTask's
	     * result message and turns pulling back on, which NewTask had turned off.
	     */
	    class NewMsgEndTask extends AsyncTask<Void, Void, Void>
	    {
	        @Override
	        protected void onPreExecute()
	        {}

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
	        protected void onPostExecute(Void params)
	        {
	            dismissHeaderView();
	            mPullRefreshListView.setPullToRefreshEnabled(true);
	        }
	    }
	    /**
	     * Pull-to-refresh fetch: asks for page one with the current first item's GOODS_ID and puts
	     * the returned items above the existing rows. It never changes sPage or sTotalPage, so
	     * next-page loading continues from where it was.
	     */
	    class NewTask extends
	            AsyncTask<Void, Void, List<Commodity>>
	    {
	        private ZHSQException mException;

	        @Override
	        protected void onPreExecute()
	        {

	            if (mIsUpdate)
	                showHeaderView();

	        }

	        @Override
	        protected List<Commodity> doInBackground(Void... params)
	        {

	            List<Commodity> commoditys = null;

	            // An empty type, a null result or an error result returns null, which
	            // onPostExecute shows as the end message rather than as an error.
	            if (mMsgType == null || TextUtils.isEmpty(mMsgType))
	            {
	                return commoditys;
	            }

	            try
	            {
	                String goodId = "";
	                if (!mCommodityList.isEmpty())
	                {
	                    goodId = mCommodityList.get(0).GOODS_ID;
	                }

	                GetCommodityDao getDao = new GetCommodityDao(mMsgType,
	                		MerchantSaleActivity.cityId,MerchantSaleActivity.countyId,
	                        1, PAGE_SHOW_COUNT, goodId, "");
	                CommodityResult result = getDao.get();

	                if (result != null && result.result.result != null)
	                {
	                    commoditys = result.result.result;
	                    for (int i = 0; i < commoditys.size(); i++)
	                    {
	                        Commodity commodity = commoditys.get(i);
	                        if (commodity.GOODS_IMG_URL != null
	                                && !TextUtils.isEmpty(commodity.GOODS_IMG_URL))
	                            downloadPics(commodity.GOODS_IMG_URL);

	                    }
	                }
	                else if (result != null && result.getError() == null
	                        && result.result.result == null)
	                    commoditys = new ArrayList<Commodity>();
	            }
	            catch (ZHSQException e)
	            {
	                e.printStackTrace();
	                mException = e;
	            }

	            return commoditys;
	        }

	        @Override
	        protected void onPostExecute(List<Commodity> msgList)
	        {
	            // onRefreshComplete runs before the exception check, so the pull gesture finishes
	            // even when the fetch failed.
	            mPullRefreshListView.onRefreshComplete();
	            if (mIsUpdate)
	            {
	                mIsUpdate = false;
	                dismissHeaderView();
	            }
	            if (mException != null)
	            {
	                Toast.makeText(MerchantCommoditySaleListActivity.this,
	                        mException.getMessage(), Toast.LENGTH_SHORT).show();
	            }
	            else
	            {
	                // Pulling stays off while the result message is shown; NewMsgEndTask turns it
	                // back on after its delay.
	                mPullRefreshListView.setPullToRefreshEnabled(false);

	                String msg;
	                if (msgList != null && !msgList.isEmpty())
	                {
	                    // Index 0 puts the new batch above the old rows. The count in
	                    // new_msg_update_count is this batch's size, so 3 new items give a format
	                    // argument of 3.
	                    mCommodityList.addAll(0, msgList);
	                    if (mAdapter == null)
	                    {
	                        mAdapter = new CommodityMsgBaseAdapter(
	                                MerchantCommoditySaleListActivity.this, mCommodityList);
	                        mPullRefreshListView.setAdapter(mAdapter);
	                    }
	                    mAdapter.notifyDataSetChanged();
	                    String format = getString(R.string.new_msg_update_count);
	                    msg = String.format(format, msgList.size());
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

	    /**
	     * Reloads from page one on each "action.CommodityRefresh" broadcast. The header is hidden
	     * first so an old message does not stay above the new list. A receiver registered this way
	     * is called on the main thread, where AsyncTask.execute must run.
	     */
	    private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver()
	    {
	        @Override
	        public void onReceive(Context context, Intent intent)
	        {
	            if (intent.getAction().equals("action.CommodityRefresh"))
	            {
	                dismissHeaderView();
	                new CommodityListTask().execute();

	            }
	        }
	    };

	    
}
