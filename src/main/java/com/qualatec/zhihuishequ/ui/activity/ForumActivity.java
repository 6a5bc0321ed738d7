/*
 * Hosts two tabs, both running ForumBaseActivity, and gives each a "msg_type" extra derived from
 * the page's own "msg_type": "1" yields tabs "1" and "2", "2" yields "3" and "4", and any other
 * value sends no extra. Two radio buttons act as the tab bar, and checking one switches the
 * TabHost by tag. The type is taken from saved state when present, otherwise from the launching
 * intent, and is saved again on every state save.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.qualatec.zhihuishequ.R;

/**
 * 咨询求助页面
 */
public class ForumActivity extends TabActivity implements
		OnCheckedChangeListener {
	/** 主页面TAG */
	private static final String MAIN_PAGE_LABEL = "MAIN_PAGE";
	/** 我的贴子的TAG */
	private static final String MY_POST_LABEL = "MY_POST";

	private TabHost mTabHost;
	/**
	 * Selects the message types for both tabs and is read only by initTabHost.
	 */
	private String mType = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_forum);

		// Saved state takes priority, so a recreated page keeps its type.
		if (null != savedInstanceState) {
			mType = savedInstanceState.getString("msg_type");
		} else {
			mType = this.getIntent().getStringExtra("msg_type");
		}

		// Must run before initNavigationBar, because checking the main button there triggers
		// onCheckedChanged, which uses mTabHost.
		initTabHost();
		initNavigationBar();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stored under the same key that onCreate reads back.
		outState.putSerializable("msg_type", mType);
		super.onSaveInstanceState(outState);
	}

	private void initNavigationBar() {
		RadioButton forum_main_page = (RadioButton) findViewById(R.id.forum_main_page);
		forum_main_page.setOnCheckedChangeListener(this);
		forum_main_page.getPaint().setFakeBoldText(true);
		// Checking the button after attaching the listener fires onCheckedChanged, which selects
		// the main tab.
		forum_main_page.setChecked(true);

		RadioButton forum_my_post = (RadioButton) findViewById(R.id.forum_my_post);
		forum_my_post.setOnCheckedChangeListener(this);
		forum_my_post.getPaint().setFakeBoldText(true);
	}

	private void initTabHost() {
		mTabHost = this.getTabHost();

		// 根据页面类型确定各标签页的消息类型
		Bundle bundle = new Bundle();
		if ("1".equals(mType)) {
			bundle.putString("msg_type", "1");
		} else if ("2".equals(mType)) {
			bundle.putString("msg_type", "3");
		}
		Intent intent = new Intent().setClass(ForumActivity.this,
				ForumBaseActivity.class).putExtras(bundle);
		TabSpec spec = mTabHost.newTabSpec(MAIN_PAGE_LABEL).setIndicator("")
				.setContent(intent);
		mTabHost.addTab(spec);

		// A new Bundle keeps the second tab's extra separate from the first tab's.
		bundle = new Bundle();
		if ("1".equals(mType)) {
			bundle.putString("msg_type", "2");
		} else if ("2".equals(mType)) {
			bundle.putString("msg_type", "4");
		}
		intent = new Intent().setClass(ForumActivity.this,
				ForumBaseActivity.class).putExtras(bundle);
		spec = mTabHost.newTabSpec(MY_POST_LABEL).setIndicator("")
				.setContent(intent);
		mTabHost.addTab(spec);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the newly checked button acts; the callback for a button becoming unchecked is
		// ignored.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.forum_main_page:
				mTabHost.setCurrentTabByTag(MAIN_PAGE_LABEL);
				break;
			case R.id.forum_my_post:
				mTabHost.setCurrentTabByTag(MY_POST_LABEL);
				break;
			}
		}
	}
}
