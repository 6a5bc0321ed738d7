/*
 * Shows the village square screen, a list whose rows are built by VillageSquareListAdapter, plus a
 * return button that closes the screen. Tapping a row maps its position to a target activity, and
 * for most rows to a Bundle of extras, which UIManagementModule.startActivity then launches.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;
import com.qualatec.zhihuishequ.ui.adapter.VillageSquareListAdapter;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

public class VillageSquareActivity extends BaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_village_square);
		init();
	}
	
	/**
	 * Wires the views to the inflated layout, so it must run after setContentView in onCreate;
	 * called earlier, findViewById would return null and the casts and listener calls would fail.
	 */
	private void init() {
		findViewById(R.id.village_square_return).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView list = (ListView) findViewById(R.id.village_square_list);
		VillageSquareListAdapter listAdapter = new VillageSquareListAdapter(this);
		list.setAdapter(listAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows are matched by fixed index, so reordering the adapter's rows changes which
				// screen each opens. Position 0 opens the forum with msg_type "1", position 1
				// opens the mall with no extras, and positions 2 to 5 open BrowserActivity with a
				// title and url. Any position above 5 does nothing.
				if(AdapterView.INVALID_POSITION != position) {
					if(position == 0) {
						Bundle bundle = new Bundle();
						bundle.putString("msg_type", "1");
						UIManagementModule.startActivity(VillageSquareActivity.this, ForumActivity.class, bundle);
					} else if(1 == position) {
						UIManagementModule.startActivity(VillageSquareActivity.this, SaleMallActivity.class, null);
					} else if(2 == position) {	// 智能安防
						Bundle bundle = new Bundle();
						bundle.putString("title", "智能安防");
						bundle.putString("url", "http://wap.yjt.10086.cn/");
						UIManagementModule.startActivity(VillageSquareActivity.this, BrowserActivity.class, bundle);
					} else if(3 == position) {	// 亲情通
						Bundle bundle = new Bundle();
						bundle.putString("title", "亲情通");
						bundle.putString("url", "http://qqt.mlocso.com/wap/");
						UIManagementModule.startActivity(VillageSquareActivity.this, BrowserActivity.class, bundle);
					} else if(4 == position) {	// 移动专区
						Bundle bundle = new Bundle();
						bundle.putString("title", "移动专区");
						bundle.putString("url", "http://www.sx.10086.cn/");
						UIManagementModule.startActivity(VillageSquareActivity.this, BrowserActivity.class, bundle);
					} else if(5 == position) {
						Bundle bundle = new Bundle();
						bundle.putString("title", "移动专区");
						bundle.putString("url", "http://www.sx.10086.cn/");
						UIManagementModule.startActivity(VillageSquareActivity.this, BrowserActivity.class, bundle);
					}
				}
			}
		});
	}
}
