/*
 * Hosts six message-category tabs in a TabHost, each running GovernMsgBaseActivity with a
 * different integer "msg_type" extra, from 4 to 9 in tab order. A row of six radio buttons serves
 * as the tab bar. Each button is matched to a tab tag through its view id. When a button becomes
 * checked it gets the selected background and switches to its tab; when unchecked its background
 * is cleared.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qualatec.zhihuishequ.R;

public class GovernMsgZwtzActivity extends TabActivity implements
		CompoundButton.OnCheckedChangeListener {
	/**
	 * Tags that tie each tab to its button. They only need to be distinct and to be used through
	 * the same constant in initTabHost and onCheckedChanged.
	 */
	private static final String GOVERN_MSG_SQZA = "ZQZA";
	private static final String GOVERN_MSG_RKJH = "RKJH";
	private static final String GOVERN_MSG_WSFY = "WSFY";
	private static final String GOVERN_MSG_LDJY = "LDJY";
	private static final String GOVERN_MSG_WHJY = "WHJY";
	private static final String GOVERN_MSG_GGTY = "GGTY";
	TabHost mTabHost;
	PullToRefreshListView mSqzaListView,mRkjhListView,mWsfyListView,mLdjyListView,mWhjyListView,mGgtyListView;
	RadioButton mSqza, mRkjh, mWsfy, mLdjy, mWhjy, mGgty;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_government_msg_zwtz);
		init();
	}

	private void init() {
		// The tabs must exist first, because checking the first button in initNavigationBar fires
		// onCheckedChanged, which calls setCurrentTabByTag on mTabHost.
		initTabHost();
		initNavigationBar();
	}

	private void initNavigationBar() {
		mSqza = (RadioButton) findViewById(R.id.govern_msg_zwtz_sqza);
		mSqza.setOnCheckedChangeListener(this);
		// Every button's label is drawn with fake bold through its Paint.
		mSqza.getPaint().setFakeBoldText(true);
		// This fires onCheckedChanged for the first button, which highlights it and selects the
		// GOVERN_MSG_SQZA tab as the starting page.
		mSqza.setChecked(true);
		mRkjh = (RadioButton) findViewById(R.id.govern_msg_zwtz_rkjh);
		mRkjh.setOnCheckedChangeListener(this);
		mRkjh.getPaint().setFakeBoldText(true);
		mWsfy = (RadioButton) findViewById(R.id.govern_msg_zwtz_wsfy);
		mWsfy.setOnCheckedChangeListener(this);
		mWsfy.getPaint().setFakeBoldText(true);
		mLdjy = (RadioButton) findViewById(R.id.govern_msg_zwtz_ldjy);
		mLdjy.setOnCheckedChangeListener(this);
		mLdjy.getPaint().setFakeBoldText(true);
		mWhjy = (RadioButton) findViewById(R.id.govern_msg_zwtz_whjy);
		mWhjy.setOnCheckedChangeListener(this);
		mWhjy.getPaint().setFakeBoldText(true);
		mGgty = (RadioButton) findViewById(R.id.govern_msg_zwtz_ggty);
		mGgty.setOnCheckedChangeListener(this);
		mGgty.getPaint().setFakeBoldText(true);
	}

	private void initTabHost() {
		mTabHost = getTabHost();
		// 社区治安
		Bundle bundle0 = new Bundle();
		// The msg_type extra is what distinguishes the tabs; the following tabs use 5, 6, 7, 8 and
		// 9 in order.
		bundle0.putInt("msg_type", 4);
		// Each tab's content is its own launch of GovernMsgBaseActivity. The intent and spec
		// variables are reassigned for each tab after the previous one has been added.
		Intent intent = new Intent().setClass(this,
				GovernMsgBaseActivity.class).putExtras(bundle0);
		TabHost.TabSpec spec = mTabHost.newTabSpec(GOVERN_MSG_SQZA)
				.setIndicator("").setContent(intent);
		mTabHost.addTab(spec);

		// 人口计划
		Bundle bundle1 = new Bundle();
		bundle1.putInt("msg_type", 5);
		intent = new Intent().setClass(this, GovernMsgBaseActivity.class)
				.putExtras(bundle1);
		spec = mTabHost.newTabSpec(GOVERN_MSG_RKJH).setIndicator("")
				.setContent(intent);
		mTabHost.addTab(spec);

		// 卫生防疫
		Bundle bundle2 = new Bundle();
		bundle2.putInt("msg_type", 6);
		intent = new Intent().setClass(this, GovernMsgBaseActivity.class)
				.putExtras(bundle2);
		spec = mTabHost.newTabSpec(GOVERN_MSG_WSFY).setIndicator("")
				.setContent(intent);
		mTabHost.addTab(spec);

		// 劳动就业
		Bundle bundle3 = new Bundle();
		bundle3.putInt("msg_type", 7);
		intent = new Intent().setClass(this, GovernMsgBaseActivity.class)
				.putExtras(bundle3);
		spec = mTabHost.newTabSpec(GOVERN_MSG_LDJY).setIndicator("")
				.setContent(intent);
		mTabHost.addTab(spec);

		// 文化教育
		Bundle bundle4 = new Bundle();
		bundle4.putInt("msg_type", 8);
		intent = new Intent().setClass(this, GovernMsgBaseActivity.class)
				.putExtras(bundle4);
		spec = mTabHost.newTabSpec(GOVERN_MSG_WHJY).setIndicator("")
				.setContent(intent);
		mTabHost.addTab(spec);

		// 公共体育
		Bundle bundle5 = new Bundle();
		bundle5.putInt("msg_type", 9);
		intent = new Intent().setClass(this, GovernMsgBaseActivity.class)
				.putExtras(bundle5);
		spec = mTabHost.newTabSpec(GOVERN_MSG_GGTY).setIndicator("")
				.setContent(intent);
		mTabHost.addTab(spec);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// For a view id outside the six cases, btn stays null and the method does nothing.
		RadioButton btn = null;
		String tag = "";
		switch (buttonView.getId()) {
		case R.id.govern_msg_zwtz_sqza:
			btn = mSqza;
			tag = GOVERN_MSG_SQZA;
			break;
		case R.id.govern_msg_zwtz_rkjh:
			btn = mRkjh;
			tag = GOVERN_MSG_RKJH;
			break;
		case R.id.govern_msg_zwtz_wsfy:
			btn = mWsfy;
			tag = GOVERN_MSG_WSFY;
			break;
		case R.id.govern_msg_zwtz_ldjy:
			btn = mLdjy;
			tag = GOVERN_MSG_LDJY;
			break;
		case R.id.govern_msg_zwtz_whjy:
			btn = mWhjy;
			tag = GOVERN_MSG_WHJY;
			break;

		case R.id.govern_msg_zwtz_ggty:
			btn = mGgty;
			tag = GOVERN_MSG_GGTY;
			break;
		}
		if (btn != null) {
			// The radio circle and padding are removed on every call, checked or not, so only the
			// background shows the selection state.
			btn.setButtonDrawable(android.R.color.transparent);
			btn.setPadding(0, 0, 0, 0);
			if (isChecked) {
				btn.setBackgroundResource(R.drawable.govern_msg_zwtz_selected_bg);
				// The tag set above picks the tab, e.g. checking govern_msg_zwtz_ldjy shows the
				// tab created with msg_type 7.
				mTabHost.setCurrentTabByTag(tag);
			} else {
				// Resource id 0 removes the background.
				btn.setBackgroundResource(0);
			}
		}
	}
}
