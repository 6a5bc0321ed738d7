/*
 * Shows the city names in a grid whose cells are each a third of the grid's height. Tapping a cell
 * opens MerchantSaleActivity with that city's name and its entry in cityIds at the same index,
 * under "cityName" and "cityId", and the return button closes the screen.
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
import android.widget.TextView;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

public class SelectCityActivity extends BaseActivity{
	/**
	 * Holds the same string as the literal "cityId" key that the click listener writes into the
	 * bundle.
	 */
	public static String CITY = "cityId";
	private String[] citys = {
			"太原市", 
			"大同市", 
			"阳泉市", 
			"长治市" ,
			"晋城市", 
			"朔州市", 
			"普中市", 
			"运城市", 
			"沂州市", 
			"临汾市",
			"吕梁市"};
	
	/**
	 * Matched to citys by index, since the click listener reads the same position from both
	 * arrays; the two must keep the same length and order.
	 */
	private String[] cityIds = {
			"101",
			"大同市",
			"阳泉市",
			"长治市" ,
			"晋城市",
			"朔州市", 
			"普中市", 
			"运城市", 
			"沂州市", 
			"临汾市",
			"吕梁市"};
	/**
	 * getItem and getItemId carry no data; the click listener indexes the arrays by position
	 * directly.
	 */
	private BaseAdapter baseAdapter = new BaseAdapter() {
		
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			if(convertView == null) {
				convertView = LayoutInflater.from(SelectCityActivity.this).inflate(R.layout.act_select_city_item, null);
			}
			final TextView tv_item = (TextView) convertView.findViewById(R.id.tv_item);
			tv_item.setText(citys[position]);
			
			// 每个格子高度为父视图的三分之一
			int height = parent.getHeight()/3;
			AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) convertView.getLayoutParams();
			// A view inflated with a null parent has no layout params, so GridView-compatible ones
			// are created before the height is set.
			if(layoutParams == null) {
				layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			}
			layoutParams.height = height;
			convertView.setLayoutParams(layoutParams);
			
			return convertView;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public int getCount() {
			return citys.length;
		}
	};
	
	private AdapterView.OnItemClickListener cityOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Bundle data = new Bundle();
			data.putString("cityName", citys[position]);
			data.putString("cityId", cityIds[position]);
			UIManagementModule.startActivity(SelectCityActivity.this, MerchantSaleActivity.class, data);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_select_city);
		
		findViewById(R.id.city_browser_return).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		GridView city_main = (GridView) findViewById(R.id.city_main);
		city_main.setAdapter(baseAdapter);
		city_main.setOnItemClickListener(cityOnItemClickListener);
		// A transparent selector hides the default highlight drawn behind a pressed cell.
		city_main.setSelector(new ColorDrawable(Color.TRANSPARENT));
	}
}
