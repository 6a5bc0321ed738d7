/*
 * Shows the community discussion guide screen by setting the act_forum_guide layout, with no other
 * behavior.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.os.Bundle;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

/**
 * 社区讨论的引导页面
 */
public class ForumGuideActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_forum_guide);
	}
}
