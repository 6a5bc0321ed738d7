/*
 * Lists merchants of one type in a pull-to-refresh list and pages through them with
 * GetMerchantDao, 15 at a time. MerchantListTask loads page 1 and replaces the list and adapter.
 * MoveTask fetches the next page when the last row becomes visible and appends it. EndTask shows
 * an end-of-list notice once the page count is passed. The tasks share the static page counters
 * and mIsMsgEnd. A broadcast with action "action.MerchantRefresh", received between onCreate and
 * onDestroy, reloads from page 1. Each merchant's picture is cached as a prefixed thumbnail file
 * before the rows are shown.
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
import com.qualatec.zhihuishequ.dao.GetMerchantDao;
import com.qualatec.zhihuishequ.data.Merchant;
import com.qualatec.zhihuishequ.data.MerchantResult;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.file.FileManager;
import com.qualatec.zhihuishequ.support.utils.AppLogger;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;
import com.qualatec.zhihuishequ.support.utils.Utility;
import com.qualatec.zhihuishequ.ui.adapter.MerchantAdapter;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class MerchantListActivity extends BaseActivity implements
        AdapterView.OnItemClickListener,View.OnClickListener {
    protected GlobalContext mGlobalContext = GlobalContext.getInstance();
    private MerchantAdapter mAdapter;
    /**
     * This is the type id sent to GetMerchantDao. It is restored under "msg_type", and MoveTask
     * fetches nothing while it is null or empty.
     */
    private String mMsgType="";
    /**
     * This is passed on to MerchantDetailActivity as "msg_content" with each tapped merchant.
     */
    private String mMsgTypeName="";
    private List<Merchant> mMerchantList = new ArrayList<Merchant>();
    private String TAG = MerchantListActivity.class.getSimpleName();
    /**
     * EndTask sets this to true and a successful MerchantListTask sets it back to false. While it
     * is true, reaching the bottom only replays the end notice.
     */
    private boolean mIsMsgEnd=false;
    /**
     * These are kept so that refresh and listViewFooterViewClicked can check through
     * Utility.isTaskStopped that no earlier run is still going before they start another.
     */
    protected AsyncTask mNewTask;
    protected AsyncTask mMoveTask;
    protected View mFooterView;
    protected View mHeaderView;
    protected PullToRefreshListView mPullRefreshListView;
    /**
     * These are static, so every instance shares them and they outlive the activity.
     * MerchantListTask starts again from page 1.
     */
    private static int sPage = 1;
    private static int sTotalPage=1;
    /**
     * This is the page size passed to every GetMerchantDao request.
     */
    private static final int PAGE_SHOW_COUNT = 15;
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_merchant_pull_list);

        if (savedInstanceState != null) {
            mMsgType = savedInstanceState.getString("msg_type");
            mMsgTypeName = savedInstanceState.getString("msg_content");
        } else {
            Intent it = this.getIntent();
            mMsgType = it.getStringExtra("msg_type");
            mMsgTypeName = it.getStringExtra("msg_content");
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.MerchantRefresh");
        // Registered here and unregistered in onDestroy, so refresh broadcasts are handled only
        // while the activity exists.
        registerReceiver(mRefreshBroadcastReceiver, intentFilter);
       initView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("msg_type", mMsgType);
        outState.putString("msg_content", mMsgTypeName);
    }

    private void initView() {

        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.merchant_pull_refresh_listview);
        mPullRefreshListView.setOnItemClickListener(this);
        mMerchantList = new ArrayList<Merchant>();

        mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            public void onLastItemVisible() {
                // Once the end is reached, scrolling to the bottom only replays the end notice and
                // does not request more, until MerchantListTask reloads the list from page 1.
                if(!mIsMsgEnd){
                    listViewFooterViewClicked();
                }else{
                    new EndTask().execute();
                }

            }
        });
        mFooterView = View.inflate(this, R.layout.listview_footer_layout, null);
        // The header and footer are added before setAdapter, which older ListView versions
        // require.
        mPullRefreshListView.getRefreshableView().addFooterView(mFooterView);
        dismissFooterView();
        mHeaderView = View.inflate(this, R.layout.listview_header_layout, null);
        mPullRefreshListView.getRefreshableView().addHeaderView(mHeaderView);
        dismissHeaderView();
        // mAdapter is still null here. A list task installs the real adapter when it returns.
        mPullRefreshListView.setAdapter(mAdapter);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh();
            }
        });
        // The pull gesture is turned off after the listener is attached, so refresh() runs only
        // when called directly.
        mPullRefreshListView.setPullToRefreshEnabled(false);
        initData();
    }

    protected void listViewFooterViewClicked() {
        // This starts a next-page load only when no MoveTask is running, so repeated last-item
        // callbacks cannot request the same page twice.
        if (Utility.isTaskStopped(mMoveTask)) {
            mMoveTask = new MerchantListActivity.MoveTask().execute();
        }
    }


    protected void initData() {
        new MerchantListTask().execute();
    }

    private void showHeaderView(String msg) {
        TextView tv = (TextView) mHeaderView.findViewById(R.id.listview_header);
        tv.setVisibility(View.VISIBLE);
        tv.setText(msg);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        // Row positions include two leading header rows, so position 2 maps to list index 0.
        // Positions 0 and 1 are ignored.
        if (position > 1) {

            // With 15 merchants, positions 2 to 16 are rows, and position 17 gives 17 - 1 = 16 >
            // 15. That tap, the footer, loads the next page instead of opening a detail.
            if (position - 1 > mMerchantList.size()) {
                listViewFooterViewClicked();
            } else {
                if (mMerchantList.size() >= position - 2) {
                    Merchant merchant = mMerchantList.get(position - 2);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("msg_type", merchant);
                    bundle.putString("msg_content", mMsgTypeName);
                    UIManagementModule.startActivity(this, MerchantDetailActivity.class, bundle);
                }

            }
        }
    }

    protected void dismissFooterView() {
        mFooterView.findViewById(R.id.refresh).setVisibility(View.GONE);
        mFooterView.findViewById(R.id.refresh).clearAnimation();
        mFooterView.findViewById(R.id.listview_footer).setVisibility(View.GONE);
    }

    protected void dismissHeaderView() {
        mHeaderView.findViewById(R.id.listview_header).setVisibility(View.GONE);
    }

    public void refresh(){
        if (allowRefresh()) {
            mNewTask = new MerchantListActivity.MerchantListTask().execute();
        }
    }
    protected boolean allowRefresh() {
        // A reload is allowed only when no MerchantListTask started through refresh is running and
        // the list view is visible.
        return Utility.isTaskStopped(mNewTask) && mPullRefreshListView.getRefreshableView().getVisibility() == View.VISIBLE;
    }

    protected void showFooterView() {
        TextView tv = (TextView) mFooterView.findViewById(R.id.listview_footer);
        tv.setVisibility(View.VISIBLE);
        tv.setText(getString(R.string.loading));
        View view = mFooterView.findViewById(R.id.refresh);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.refresh));
    }

    protected void showInfoFooterView(int resId) {
        TextView tv = (TextView) mFooterView.findViewById(R.id.listview_footer);
        tv.setVisibility(View.VISIBLE);
        tv.setText(getString(resId));
        View view = mFooterView.findViewById(R.id.refresh);
        view.clearAnimation();
        view.setVisibility(View.GONE);
    }
    /**
     * This shows the end notice for about two seconds on a background thread, then hides the
     * footer. mIsMsgEnd stays true after it finishes.
     */
    class EndTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            mIsMsgEnd = true;
            showInfoFooterView(R.string.new_end_message);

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

    private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // This reload runs unconditionally, not through refresh, so it does not check
            // allowRefresh.
            if (intent.getAction().equals("action.MerchantRefresh")) {
                dismissHeaderView();
                new MerchantListTask().execute();
            }
        }
    };
    class MoveTask extends AsyncTask<Void, Void, List<Merchant>> {
        private ZHSQException mException;

        @Override
        protected void onPreExecute() {
            dismissHeaderView();
            showFooterView();
        }

        @Override
        protected List<Merchant> doInBackground(Void... params) {
            List<Merchant> result =null;
            // Without a type there is no request. The null result then steps sPage back, so the
            // counter is unchanged for that call.
            if(mMsgType!=null&&!TextUtils.isEmpty(mMsgType)){
                try{
                    // ++sPage runs before the request. Example: sPage 1 requests page 2 and leaves sPage
                    // at 2; a page not fetched steps sPage back below, so a retry asks for it again.
                    GetMerchantDao listDao = new GetMerchantDao(mMsgType,MerchantSaleActivity.cityId,MerchantSaleActivity.countyId,++sPage,PAGE_SHOW_COUNT);
                    MerchantResult listResult = listDao.get();
                    // Each returned merchant's thumbnail is downloaded here on the worker thread
                    // before the page is handed to the UI. The total page count comes from the
                    // first Parameters entry.
                    if (listResult != null && listResult.result.result != null) {
                        result = listResult.result.result;
                        Merchant merchant=null;
                        for(int i=0;i<result.size();i++){
                            merchant =result.get(i);
                            if(merchant.COMP_PIC_ADDR!=null&&!TextUtils.isEmpty(merchant.COMP_PIC_ADDR)){
                                downloadPics(merchant.COMP_PIC_ADDR);
                            }
                        }
                        sTotalPage = listResult.Parameters.get(0).page.totalPage;
                    } else if (listResult != null && listResult.getError() == null
                            && listResult.result.result == null) {
                        result = new ArrayList<Merchant>();
                    }
                }catch(ZHSQException e){
                    e.printStackTrace();
                    mException = e;
                }
                // This also covers the exception path, so a failed or unparsed page leaves sPage
                // where it was before this call.
                if (result == null) {
                    sPage--;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<Merchant> result) {

            dismissFooterView();
            if (mException != null) {

                Toast.makeText(MerchantListActivity.this, mException.getMessage(),
                        Toast.LENGTH_SHORT).show();
            } else {
                // When no rows came back without an exception, the footer asks the user to tap to
                // load again, and the tap goes through onItemClick.
                if (result == null) {
                    showInfoFooterView(R.string.click_to_load_older_message);
                } else if(sTotalPage==sPage-1){
                    new EndTask().execute();
                }else {

                    // This appends to the same list the adapter holds, so notifyDataSetChanged
                    // shows the new rows without a new adapter.
                    mMerchantList.addAll(result);
                    if (mAdapter == null) {
                        // 第一页没取到时还没有适配器
                        mAdapter = new MerchantAdapter(MerchantListActivity.this, mMerchantList);
                        mPullRefreshListView.setAdapter(mAdapter);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        }

    }
    class MerchantListTask extends AsyncTask<Void, Void, List<Merchant>> {
        ZHSQException mException;

        @Override
        protected void onPreExecute() {
            showLoadingDlg();
        }

        @Override
        protected List<Merchant> doInBackground(Void... params) {
            List<Merchant> result = null;

            try {
                // The shared counter is reset before the request, so later MoveTasks continue from
                // page 2.
                sPage = 1;
                GetMerchantDao listDao = new GetMerchantDao(mMsgType, MerchantSaleActivity.cityId, MerchantSaleActivity.countyId, sPage, PAGE_SHOW_COUNT);
                MerchantResult listResult = listDao.get();
                if (listResult != null && listResult.result.result != null) {
                    result = listResult.result.result;
                    Merchant merchant = null;
                    for (int i = 0; i < result.size(); i++) {
                        merchant = result.get(i);
                        if (merchant.COMP_PIC_ADDR != null&&!TextUtils.isEmpty(merchant.COMP_PIC_ADDR)) {
                            downloadPics(merchant.COMP_PIC_ADDR);
                        }
                    }
                    sTotalPage = listResult.Parameters.get(0).page.totalPage;
                } else if (listResult != null && listResult.getError() == null
                        && listResult.result.result == null) {
                    result = new ArrayList<Merchant>();
                } else {
                    result = new ArrayList<Merchant>();
                }
            } catch (ZHSQException e) {
                // The list is replaced only when no exception was thrown. On failure a toast is
                // shown and the existing rows and adapter stay.
                mException = e;
                result = new ArrayList<Merchant>();
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<Merchant> result) {
            dismissLoadingDlg();
            if (mException != null) {
                Toast.makeText(MerchantListActivity.this, "获取失败："+mException.getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                // This replaces the list and rebuilds the adapter, and clears mIsMsgEnd so that
                // scrolling can load more pages again.
                mMerchantList=result;
                mIsMsgEnd = false;
                mAdapter = new MerchantAdapter(MerchantListActivity.this,
                        result);
                mPullRefreshListView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                // An empty first page shows a text notice in the header row rather than an empty
                // list.
                if (result == null || result.size() <= 0) {
                    showHeaderView("暂没有相关数据");
                }

            }
        }

    }

    /**
     * Returns false only when no storage path is available or the download fails. It returns true
     * for an empty address or an already cached file.
     */
    private boolean downloadPics(String picAddr) {
        if ((picAddr != null) && !TextUtils.isEmpty(picAddr)) {
            int pos = picAddr.lastIndexOf("/");
            String picName = picAddr.substring(pos + 1, picAddr.length());
            // The cache name is the last path segment prefixed with "120". For "x/shop.png" it is
            // "120shop.png", kept apart from the bare-named file that MerchantDetailActivity
            // caches for the same address.
            picName = 120 + picName;
            if (!FileManager.isFileExist(picName)) {
                String picPath = FileManager.getFilePath(picName);
                if (picPath == null) {
                    AppLogger.e("没有挂载sdcard");
                    return false;
                } else {
                   String path = mGlobalContext.getString(R.string.merchant_pic_path);
                    String urlPrefix = mGlobalContext.getString(R.string.merchant_pic_url);
                    // The request adds the query "?s=120x120" to the address under the merchant
                    // picture URL and path.
                    FileDownloadDao dao = new FileDownloadDao(urlPrefix + path + picAddr + "?s=120x120", picPath);
                    if (!dao.download(null)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This matches the registration in onCreate. Without it the receiver would stay registered
        // after the activity is gone.
        this.unregisterReceiver(mRefreshBroadcastReceiver);
    }
}
