/*
 * Hosts four tabs, each an activity, and switches between them through four radio buttons whose
 * check events select a tab by its tag. Two tabs run GovernMsgBaseActivity and tell it apart by an
 * int extra under "msg_type" (3 and 2). The other two tabs run their own activities. The tab
 * indicators are blank, so the radio buttons are the only visible navigation.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.qualatec.zhihuishequ.R;

public class GovernMsgActivity extends TabActivity implements
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Tab tags; onCheckedChanged maps each radio button id to one of them.
	 */
	private static final String GOVERN_MSG_ZCCX = "ZCCX";
	private static final String GOVERN_MSG_WQDC = "WQDC";
	private static final String GOVERN_MSG_SQYL = "SQYL";
	private static final String GOVERN_MSG_ZWTZ = "ZWTZ";
	private TabHost mTabHost;
	/**
	 * Extra key under which the int type is passed to GovernMsgBaseActivity.
	 */
	public static final String MSG_TYPE = "msg_type";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_government_msg);

		findViewById(R.id.government_msg_return).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		initNavigationBar();
		initTabHost();
	}

	private void initNavigationBar() {
		// All four buttons get this listener and fake-bold text, and only the first is checked
		// here.
		RadioButton button = (RadioButton) findViewById(R.id.govern_msg_zccx);
		button.setOnCheckedChangeListener(this);
		button.getPaint().setFakeBoldText(true);
		button.setChecked(true);
		button = (RadioButton) findViewById(R.id.govern_msg_wqdc);
		button.setOnCheckedChangeListener(this);
		button.getPaint().setFakeBoldText(true);
		button = (RadioButton) findViewById(R.id.govern_msg_sqyl);
		button.setOnCheckedChangeListener(this);
		button.getPaint().setFakeBoldText(true);
		button = (RadioButton) findViewById(R.id.govern_msg_zwtz);
		button.setOnCheckedChangeListener(this);
		button.getPaint().setFakeBoldText(true);

	}

	private void initTabHost() {
		mTabHost = getTabHost();
		

		// ZCCX
		Bundle data = new Bundle();
		// The first tab gets type 3, and the third tab uses the same activity with type 2.
		data.putInt(MSG_TYPE, 3);
		Intent intent = new Intent().setClass(this,
				GovernMsgBaseActivity.class).putExtras(data);
		// Each indicator is an empty string, so the tab strip shows no labels.
		mTabHost.addTab(mTabHost
				.newTabSpec(GOVERN_MSG_ZCCX)
				.setIndicator(
						"")
				.setContent(intent));

		// WQDC
		intent = new Intent().setClass(this, GovernMsgAskTicketListActivity.class);
		mTabHost.addTab(mTabHost
				.newTabSpec(GOVERN_MSG_WQDC)
				.setIndicator(
						"")
				.setContent(intent));

		// SQYL
		data = new Bundle();
		data.putInt(MSG_TYPE, 2);
		intent = new Intent().setClass(this,
				GovernMsgBaseActivity.class).putExtras(data);
		mTabHost.addTab(mTabHost
				.newTabSpec(GOVERN_MSG_SQYL)
				.setIndicator(
						"")
				.setContent(intent));
		
		// ZWTZ
		intent = new Intent().setClass(this,
				GovernMsgZwtzActivity.class);
		mTabHost.addTab(mTabHost
				.newTabSpec(GOVERN_MSG_ZWTZ)
				.setIndicator(
						"")
				.setContent(intent));

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		// Only check events switch tabs; the callback for a button being unchecked does nothing.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.govern_msg_zccx:
				mTabHost.setCurrentTabByTag(GOVERN_MSG_ZCCX);
				break;
			case R.id.govern_msg_wqdc:
				mTabHost.setCurrentTabByTag(GOVERN_MSG_WQDC);
				break;
			case R.id.govern_msg_sqyl:
				mTabHost.setCurrentTabByTag(GOVERN_MSG_SQYL);
				break;
			case R.id.govern_msg_zwtz:
				mTabHost.setCurrentTabByTag(GOVERN_MSG_ZWTZ);
				break;
			default:
				break;
			}
		}

	}

}
