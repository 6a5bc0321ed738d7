/*
 * Binds merchants to rows showing name, address, phone and a thumbnail read from the local file
 * cache. The thumbnail appears only when the cached file exists; otherwise the image stays blank,
 * because no default picture is set.
 */
package com.qualatec.zhihuishequ.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.Merchant;
import com.qualatec.zhihuishequ.support.file.FileManager;

import java.util.List;

/**
 * 商家列表：缩略图、商家名称、地址和电话
 */
public class MerchantAdapter extends BaseAdapter {

	private Context mContext;
	private List<Merchant> mMerchantList;

	public MerchantAdapter(Context context, List<Merchant> merchantList) {
		mContext = context;
		mMerchantList = merchantList;
	}

	@Override
	public int getCount() {
		return mMerchantList.size();
	}

	@Override
	public Object getItem(int position) {
		return mMerchantList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.merchant_sjxx_list_item, null);
		}
		Merchant merchant = mMerchantList.get(position);
		((TextView) convertView.findViewById(R.id.merchant_sjxx_list_name)).setText(merchant.COMP_NAME);
		((TextView) convertView.findViewById(R.id.merchant_sjxx_list_address)).setText(merchant.COMP_ADDRESS);
		((TextView) convertView.findViewById(R.id.merchant_sjxx_list_tel)).setText(merchant.LINKMAN_MOBILE_NO);

		// 缩略图已由列表界面下载，缓存名为 "120" 加地址最后一段，如 "a/b/c.jpg" 为 "120c.jpg"
		ImageView img = (ImageView) convertView.findViewById(R.id.merchant_sjxx_list_img);
		// Clearing first matters for recycled rows: without it, a merchant with no cached picture
		// would show the previous merchant's thumbnail.
		img.setImageDrawable(null);
		if (merchant.COMP_PIC_ADDR != null) {
			// A path with no slash is used whole, because lastIndexOf gives -1 and the substring
			// then starts at 0.
			String picName = "120" + merchant.COMP_PIC_ADDR.substring(merchant.COMP_PIC_ADDR.lastIndexOf("/") + 1);
			if (FileManager.isFileExist(picName)) {
				img.setImageURI(Uri.parse(FileManager.getFilePath(picName)));
			}
		}
		return convertView;
	}
}
