/*
 * Lists questionnaires for the current user and district, newest first, and opens a tapped one in
 * GovernMsgAskTicketActivity. initData attaches the adapter and runs UpdateAskTicketTask to load
 * the first page from the local database. If that page is empty, it runs NewAskTicketTask, which
 * asks the server for tickets newer than the first item, stores them in the database and puts them
 * at the front. Pull-to-refresh runs the same server task, and tapping the footer loads older
 * tickets from the database through HistoryAskTicketTask. A search box swaps in a title-filtered
 * adapter and restores the full one when cleared.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Toast;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.dao.GetAskTicketDao;
import com.qualatec.zhihuishequ.data.AskTicket;
import com.qualatec.zhihuishequ.data.GetAskTicketResult;
import com.qualatec.zhihuishequ.support.database.DatabaseManager;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;
import com.qualatec.zhihuishequ.support.utils.Utility;
import com.qualatec.zhihuishequ.ui.adapter.GovernMsgAskTicketAdapter;

import java.util.ArrayList;
import java.util.List;

public class GovernMsgAskTicketListActivity extends GovernMsgBaseActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener {
    
    /**
     * Extra key under which a tapped AskTicket is passed; GovernMsgAskTicketActivity reads the
     * same key.
     */
    public static final String ASK_TICKET = "ASK_TICKET";

    private GovernMsgAskTicketAdapter mAdapter;
    
    /**
     * Newest first: server results are inserted at index 0 and database history is appended. Index
     * 0 therefore gives the newest id and the last index the oldest.
     */
    private List<AskTicket> mAskTicketList = new ArrayList<AskTicket>();
    
    /**
     * Fetches tickets from the server; the loading dialog appears only when mIsUpdate is set,
     * which UpdateAskTicketTask does when the database had nothing.
     */
    class NewAskTicketTask extends AsyncTask<Void, Void, GetAskTicketResult> {
        ZHSQException mException;
        
        @Override
        protected void onPreExecute() {
            if (mIsUpdate) {
                showLoadingDlg();
            }
        }
        
        @Override
        protected GetAskTicketResult doInBackground(Void ...params) {
            GetAskTicketResult result = null;
            if (mUser != null && mVillage != null) {
                // An empty id is sent when the list is empty; otherwise the newest known qsId is
                // sent.
                String askTicketId = "";
                if (!mAskTicketList.isEmpty()) {
                    AskTicket ticket = mAskTicketList.get(0);
                    askTicketId = ticket.qsId;
                }
                GetAskTicketDao dao = new GetAskTicketDao(mUser.userId, mVillage.districtId, 
                        askTicketId);
                try {
                    result = dao.get();
                } catch (ZHSQException e) {
                    mException = e;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(GetAskTicketResult result) {
            // Clears the flag so later refreshes show no dialog.
            if (mIsUpdate) {
                mIsUpdate = false;
                dismissLoadingDlg();
            }
            // Ends the pull indicator on every outcome, errors included.
            mPullRefreshListView.onRefreshComplete();
            String err = null;
            // Error priority: a thrown exception's message first, then a fixed message for a null
            // result, then the server's own error text.
            if (mException != null) {
                err = mException.getMessage();
            } else {
                if (result == null || result.getError() != null) {
                    if (result == null) {
                        err = "获取问券信息失败";
                    } else {
                        err = result.getError();
                    }
                } else {
                    // 一次只让刷新一次
                    mPullRefreshListView.setPullToRefreshEnabled(false);
                    // New tickets are saved for this user and district before being put first, so
                    // later database reads see them. The header shows the count: 3 new tickets
                    // fill the format with 3.
                    List<AskTicket> list = result.result.result;
                    String msg;
                    if (list != null && !list.isEmpty()) {
                        // 放置在数据库中
                        DatabaseManager db = DatabaseManager.getInstance();
                        db.addOrUpdateAskTicket(mUser.userId, mVillage.districtId, list);
                        
                        mAskTicketList.addAll(0, list);
                        mAdapter.notifyDataSetChanged();
                        
                        String format = getString(R.string.new_msg_update_count);
                        msg = String.format(format, list.size());
                    } else {
                        msg = getString(R.string.new_end_message);
                    }
                    showHeaderView(msg);
                    new NewMsgEndTask().execute();
                    
                    // Returning here keeps the toast below for the failure paths only.
                    return;
                }
            }
            Toast.makeText(GovernMsgAskTicketListActivity.this, err, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Pages older tickets from the local database, starting after the oldest one shown; the server
     * is not contacted.
     */
    class HistoryAskTicketTask extends AsyncTask<Void, Void, List<AskTicket>> {
        @Override
        protected void onPreExecute() {
            showFooterView();
        }
        
        @Override
        protected List<AskTicket> doInBackground(Void ...params) {
            List<AskTicket> list = null;
            if (mUser != null && mVillage != null) {
                if (!mAskTicketList.isEmpty()) {
                    AskTicket ticket = mAskTicketList.get(mAskTicketList.size() - 1);
                    // Long.valueOf needs qsId to be a decimal number and normalises it, so "007"
                    // is passed as "7".
                    String qsId = Long.valueOf(ticket.qsId).toString();
                    DatabaseManager dbManager = DatabaseManager.getInstance();
                    list = dbManager.getAskTicket(mUser.userId, mVillage.districtId, qsId, 
                            1, PAGE_LINES);
                }
            }
            return list;
        }
        
        @Override
        protected void onPostExecute(List<AskTicket> result) {
            dismissFooterView();
            // A null result means no user, no village or an empty list, and the footer offers
            // another load. An empty result means there are no older tickets, and
            // HistoryMsgEndTask takes over.
            if (result == null) {
                showInfoFooterView(R.string.click_to_load_older_message);
            } else if (result.isEmpty()) {
                new HistoryMsgEndTask().execute();
            } else {
                mAskTicketList.addAll(result);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * First load from the local database with no starting id, capped at PAGE_LINES rows.
     */
    class UpdateAskTicketTask extends AsyncTask<Void, Void, List<AskTicket>> {
        @Override
        protected void onPreExecute() {
            showLoadingDlg();
        }

        @Override
        protected List<AskTicket> doInBackground(Void ...params) {
            List<AskTicket> list = null;
            if (mUser != null && mVillage != null) {
                DatabaseManager dbManager = DatabaseManager.getInstance();
                
                list = dbManager.getAskTicket(mUser.userId, mVillage.districtId, null, 
                        1, PAGE_LINES);
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<AskTicket> result) {
            dismissLoadingDlg();
            // With nothing cached locally, this falls back to the server and shows the loading
            // dialog.
            if (result == null || result.isEmpty()) {
                mIsUpdate = true;
                new NewAskTicketTask().execute();
            } else {
                mAskTicketList.addAll(result);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void initData() {
        // Filtering builds a separate list and adapter of matches; mAskTicketList and the main
        // adapter are left untouched.
        mSearchBox.addTextChangedListener(new TextWatcher() {
            // Shadows the activity's mAdapter, which is why the clearing branch names
            // GovernMsgAskTicketListActivity.this.mAdapter explicitly.
            private GovernMsgAskTicketAdapter mAdapter;
            private List<AskTicket> mTicketList = new ArrayList<AskTicket>();
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!"".equals(s.toString()) && s.toString() != null) {
                    // Pull-to-refresh stays off while a filter is shown, because a refresh changes
                    // mAskTicketList, not the filtered list on screen.
                    mPullRefreshListView.setPullToRefreshEnabled(false);
                    mTicketList = new ArrayList<AskTicket>();
                    for (int i = 0; i < mAskTicketList.size(); i++) {
                        AskTicket ticket = mAskTicketList.get(i);
                        // Case-sensitive substring match against the trimmed text; input of only
                        // spaces trims to "" and matches every title.
                        int pos = ticket.qsTitle.indexOf(s.toString().trim());
                        if (-1 != pos) {
                            mTicketList.add(ticket);
                        }
                    }
                    mAdapter = new GovernMsgAskTicketAdapter(GovernMsgAskTicketListActivity.this, 
                            mTicketList);
                    mPullRefreshListView.setAdapter(mAdapter);
                    mPullRefreshListView.setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, 
                                int position, long id) {
                            // Uses the same position mapping as onItemClick, but indexes the
                            // filtered list.
                            if (position <= 1) {
                                // 点击header view
                            } else if (position - 1 > mTicketList.size()) {
                                // 点击mFooterView
                                listViewFooterViewClicked();
                            } else {
                                if (mTicketList.size() >= position - 2) {
                                    AskTicket ticket = mTicketList.get(position - 2);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable(ASK_TICKET, ticket);
                                    UIManagementModule.startActivity(GovernMsgAskTicketListActivity.this, 
                                            GovernMsgAskTicketActivity.class, bundle);
                                }
                            }
                        }
                    });
                } else {
                    // Empty text restores an adapter over the full list, turns pull-to-refresh
                    // back on and routes taps to the activity again.
                    GovernMsgAskTicketListActivity.this.mAdapter = new GovernMsgAskTicketAdapter(
                                GovernMsgAskTicketListActivity.this, mAskTicketList);
                    mPullRefreshListView.setAdapter(GovernMsgAskTicketListActivity.this.mAdapter);
                    mPullRefreshListView.setPullToRefreshEnabled(true);
                    mPullRefreshListView.setOnItemClickListener(GovernMsgAskTicketListActivity.this);
                }
            }
            
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        
        mAdapter = new GovernMsgAskTicketAdapter(this, mAskTicketList);
        mPullRefreshListView.setAdapter(mAdapter);
        
        // Local data loads first; on this path the server is queried only when the database
        // returns nothing.
        new UpdateAskTicketTask().execute();
    }

    @Override
    public void refresh() {
        // allowRefresh decides whether a server fetch may start; the running task is kept in
        // mNewTask.
        if (allowRefresh()) {
            mNewTask = new NewAskTicketTask().execute();
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Positions 0 and 1 are header rows, so ticket i sits at position i + 2. With 3 tickets,
     * positions 2 to 4 open tickets 0 to 2, and position 5 (5 − 1 > 3) is the footer, which loads
     * older tickets.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position <= 1) {
            // 点击header view
        } else if (position - 1 > mAskTicketList.size()) {
            // 点击mFooterView
            listViewFooterViewClicked();
        } else {
            if (mAskTicketList.size() >= position - 2) {
                AskTicket ticket = mAskTicketList.get(position - 2);
                Bundle bundle = new Bundle();
                bundle.putSerializable(ASK_TICKET, ticket);
                UIManagementModule.startActivity(this, GovernMsgAskTicketActivity.class
                        , bundle);
            }
        }
    }

    @Override
    protected void listViewFooterViewClicked() {
        // Starts a history load only after the previous one has stopped, so two pages are never
        // fetched at once.
        if (Utility.isTaskStopped(mHistoryTask)) {
            mHistoryTask = new HistoryAskTicketTask().execute();
        }
    }
}
