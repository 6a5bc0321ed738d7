/*
 * Shows each commodity in the list as a row with a locally stored picture, a name, a description
 * and an address. The discount price sits beside the original price, which is struck through.
 * getView reuses row views through a ViewHolder kept in the view's tag, and updateUI fills that
 * holder for the given position.
 */
package com.qualatec.zhihuishequ.ui.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.Commodity;
import com.qualatec.zhihuishequ.support.file.FileManager;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import java.util.List;

/**
 * 描述: 商家页面的商家商品信息, 商品的适配器
 */
public class CommodityMsgBaseAdapter extends BaseAdapter {

    private Context mContext;
    private List<Commodity> mComList;

    public CommodityMsgBaseAdapter(Context context, List<Commodity> commodityList) {
        mContext = context;
        mComList = commodityList;
    }

    /**
     * The list must not be null, because its size is read directly.
     */
    @Override
    public int getCount() {
        return mComList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a newly inflated row gets a new holder, and a recycled row reads its holder back
        // from the tag.
        if(convertView == null) {
            convertView = View.inflate(mContext, R.layout.merchant_spxx_list_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        updateUI(position, holder);
        return convertView;
    }

    /**
     * The picture file name is "120" plus the text after the last slash of GOODS_IMG_URL, so
     * ".../goods/p1.jpg" gives "120p1.jpg". If the URL is null, has no slash or FileManager
     * returns no path, the image is not set and a recycled row keeps its previous picture. Both
     * prices get a "¥ " prefix.
     */
    private void updateUI(int position, ViewHolder holder) {
        Commodity commodity = mComList.get(position);
        if(commodity.GOODS_IMG_URL != null) {
            int index = commodity.GOODS_IMG_URL.lastIndexOf("/");
            if(-1 != index) {
                String picName = "120" + commodity.GOODS_IMG_URL.substring(index + 1, commodity.GOODS_IMG_URL.length());
                String path = FileManager.getFilePath(picName);
                if(path != null) {
                    holder.mImageView.setImageURI(Uri.parse(path));        //商品图片
                }else {
                    AppLogger.e("没有挂载sdcard");
                }
            }
        }
        holder.tvPrice.setText("¥ " + commodity.GOODS_PRICE);
        holder.tvSalePrice.setText("¥ " + commodity.GOODS_DISCOUNT);
        holder.tvSjxx.setText(commodity.COMP_ADDRESS);
        holder.tvBrief.setText(commodity.GOODS_DESC);
        holder.tvName.setText(commodity.GOODS_NAME);
    }

    /**
     * The holder is built once per inflated row, so the strike-through is applied then and stays
     * through reuse.
     */
    public class ViewHolder {
        public ImageView mImageView;    //商品图片
        public TextView tvName;         //商品名称
        public TextView tvBrief;        //商品简要
        public TextView tvSjxx;         //商家信息
        public TextView tvSalePrice;    //商品折扣价
        public TextView tvPrice;        //商品价格
        public ViewHolder(View view) {
            mImageView = (ImageView) view.findViewById(R.id.merchant_spxx_list_img);
            tvName = (TextView) view.findViewById(R.id.merchant_spxx_list_name);
            tvBrief = (TextView) view.findViewById(R.id.merchant_spxx_list_brief);
            tvSjxx = (TextView) view.findViewById(R.id.merchant_spxx_list_sjxx);
            tvSalePrice = (TextView) view.findViewById(R.id.merchant_spxx_list_sale_price);
            tvPrice = (TextView) view.findViewById(R.id.merchant_spxx_list_price);
            tvPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);   //中间划线
        }
    }
}
