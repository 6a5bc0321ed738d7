/*
 * Shows a fixed grid of nine service shortcuts. Each tap goes either to the in-app browser, with a
 * page address and a title, or to another activity. The adapter and the click listener both index
 * the parallel title and icon arrays by grid position, so the two arrays, getCount and the switch
 * cases must stay aligned. Position 8 depends on whether a user is logged in: the adapter hides
 * its icon and label, and the click handler ignores taps on it, when there is no current user.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.User;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

public class BianminActivity extends BaseActivity {

	/**
	 * Parallel to itemIcons: entry i of each array describes grid cell i. The title is also passed
	 * on as the browser page title.
	 */
	private String[] itemTitles = { "掌上山西", "公交查询", "违章查询", "手机营业厅", "龙城电影惠", "龙城单车", "手机支付", "亲情通","政务信息" };
	private int[] itemIcons = { R.drawable.menu_zssx, R.drawable.menu_gjcx, R.drawable.menu_wzcx, R.drawable.nemu_sjyyt, R.drawable.nemu_lcdyh, R.drawable.nemu_lcdc, R.drawable.nemu_znaf,
			R.drawable.nemu_qqt,R.drawable.nemu_zwxx };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_bianmin);
		findViewById(R.id.browser_return).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// The adapter and listener are field initializers, so they already exist when onCreate
		// wires them here.
		GridView gv_main = (GridView) findViewById(R.id.gv_main);
		gv_main.setAdapter(gridBaseAdapter);
		gv_main.setOnItemClickListener(gridOnItemClickListener);
		// A transparent selector removes the default highlight drawn behind a pressed cell.
		gv_main.setSelector(new ColorDrawable(Color.TRANSPARENT));
	}

	private BaseAdapter gridBaseAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused, so the code below resets visibility and height each time;
			// a reused view may still carry the state of another position.
			if (convertView == null) {
				convertView = LayoutInflater.from(BianminActivity.this).inflate(R.layout.act_bianmin_item, null);
			}
			ImageView iv_item = (ImageView) convertView.findViewById(R.id.iv_item);
			TextView tv_item = (TextView) convertView.findViewById(R.id.tv_item);
			iv_item.setImageResource(itemIcons[position]);
			tv_item.setText(itemTitles[position]);
			// The user is read on each bind, so the ninth cell reflects the login state at the
			// moment the grid last bound it.
			User user = GlobalContext.getInstance().getCurrentUser();
			// Hiding the children keeps the cell's slot, so the other eight items keep their
			// places and only the contents disappear.
			if(position == 8 && user ==null){
				iv_item.setVisibility(View.GONE);
				tv_item.setVisibility(View.GONE);
			}else{
				iv_item.setVisibility(View.VISIBLE);
				tv_item.setVisibility(View.VISIBLE);
			}

			// Each cell takes a third of the grid height, giving three rows of three for nine
			// items; for example, a 900 px tall grid gives 300 px cells. The height is 0 while the
			// grid is not yet laid out.
			int itemHeight = parent.getHeight() / 3;
			AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) convertView.getLayoutParams();
			// A cell inflated without a parent has no layout params, so new ones are created
			// before the height is set.
			if (layoutParams == null) {
				layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			}
			layoutParams.height = itemHeight;
			convertView.setLayoutParams(layoutParams);
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// Ids and items are not used; the click listener works from the position alone.
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public int getCount() {
			// Fixed at nine to match the two arrays; a larger count would index past their ends.
			return 9;
		}
	};
	private AdapterView.OnItemClickListener gridOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions 0 to 6 open web pages through go2BrowserActivity; 7 and 8 open native
			// screens.
			switch (position) {
				case 0:
					go2BrowserActivity("http://wap.sx.monternet.com/sxfc/index.html", itemTitles[position]);
					break;
				case 1:
					go2BrowserActivity("http://m.8684.cn/taiyuan_bus", itemTitles[position]);
					break;
				case 2:
					go2BrowserActivity("http://221.180.20.236/sxjt/wap/weizhang/weizhang_index.action;jsessionid=AC007313640926E4EEFA718565D3BC41?version=3&columnid=&portaltype=1&backurl=http://taiyuan.wap.wxcs.cn/pub/m/search?searchKey=%E8%BF%9D%E7%AB%A0&resourceid=SV140000000966&areacode=140100&usessionid=&sticket=&pagetype=2",
							itemTitles[position]);
					break;
				case 3:
					go2BrowserActivity("http://wap.sx.10086.cn", itemTitles[position]);
					break;
				case 4:
					go2BrowserActivity("http://wap.piaodaren.com/?sticket=&areacode=140100&resName=爱电影&portaltype=1&columnid=&areaId=140100&version=3&jumpType=1&usessionid=&areaName=taiyuan&resCode=SV140000000766&resourceid=SV140000000766&backurl=http%3A%2F%2Ftaiyuan.wap.wxcs.cn%2Fpub%2Fm%2Fsearch%3FsearchKey%3D%25E7%2594%25B5%25E5%25BD%25B1", itemTitles[position]);
					break;
				case 5:
					go2BrowserActivity("http://wxcs.cn/SQZRRRr", itemTitles[position]);
					break;
				case 6:
					go2BrowserActivity("http://p.10086.cn/", itemTitles[position]);
					break;
				case 7:
					UIManagementModule.startActivity(BianminActivity.this, QinQingTongGuideActivity.class, null);
					break;
				case 8:
					// Checked again at tap time, because the cell is only hidden, not removed, and
					// the login state may differ from when the cell was bound.
					User user = GlobalContext.getInstance().getCurrentUser();
					if(user!=null){
						UIManagementModule.startActivity(BianminActivity.this, GovernMsgActivity.class, null);
					}
					break;
				default:
					break;
			}
		}

	};

	/**
	 * Packs the address under "url" and the title under "title", the same keys BrowserActivity
	 * reads back.
	 */
	private void go2BrowserActivity(String url, String title) {
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putString("title", title);
		UIManagementModule.startActivity(BianminActivity.this, BrowserActivity.class, bundle);
	}
}
