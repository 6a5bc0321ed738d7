/*
 * Shows one commodity's prices, name, description, validity dates, contact number and address,
 * plus its picture fetched from the server. The Commodity arrives as a serializable extra, or from
 * saved state after recreation, under the same key that onSaveInstanceState writes. PicTask
 * downloads the picture to local storage only when no file with that name exists yet.
 * onPostExecute then rebuilds the local path from the name and shows the image. Tapping the phone
 * icon places a call to the number shown in the mobile field.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.dao.FileDownloadDao;
import com.qualatec.zhihuishequ.data.Commodity;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.file.FileManager;
import com.qualatec.zhihuishequ.support.utils.AppLogger;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

public class CommodityDetailActivity extends BaseActivity {
    /**
     * Set in onCreate before init runs; init and PicTask both read it without a null check.
     */
    private Commodity  commodity;
    private ImageView  iv_titleImg;
    private ImageView  iv_phoneImg;
    private TextView   tv_sale_price, tv_price, tv_name, tv_detail_desc, tv_detail_xfts, tv_mobile, tv_address;

    private GlobalContext mGlobalContext = GlobalContext.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_commodity_detail);
        if (savedInstanceState != null)
            commodity = (Commodity) savedInstanceState.getSerializable("msg_type");
        else
            commodity = (Commodity) getIntent().getSerializableExtra("msg_type");
        init();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("msg_type", commodity);
    }

    private void init() {
        findViewById(R.id.commdity_detail_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        iv_titleImg = (ImageView) findViewById(R.id.commdity_detail_img);
        iv_phoneImg = (ImageView) findViewById(R.id.commdity_detail_phone);
        tv_sale_price = (TextView) findViewById(R.id.commdity_detail_sale_price);
        tv_price = (TextView) findViewById(R.id.commdity_detail_price);
        tv_name = (TextView) findViewById(R.id.commdity_detail_name);
        tv_detail_desc = (TextView) findViewById(R.id.commdity_detail_desc);
        tv_detail_xfts = (TextView) findViewById(R.id.commdity_detail_xfts);
        tv_mobile = (TextView) findViewById(R.id.commdity_detail_mobile);
        tv_address = (TextView) findViewById(R.id.commdity_detail_address);

        tv_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);// 设置中划线

        iv_phoneImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads back the text set from LINKMAN_MOBILE_NO and ignores a blank number.
                // ACTION_CALL dials directly rather than opening the dialer, which on Android
                // needs the CALL_PHONE permission.
                String mobile = (String) tv_mobile.getText();
                if (mobile.trim().length() > 0) {
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
                    startActivity(intent);
                }
            }
        });

        // The task starts before the text fields are filled, but its result is applied on the main
        // thread after init returns, so this order does not change what is shown.
        new PicTask().execute();

        tv_sale_price.setText("¥ " + commodity.GOODS_DISCOUNT);
        tv_price.setText("¥ " + commodity.GOODS_PRICE);
        tv_name.setText(commodity.GOODS_NAME);
        tv_detail_desc.setText(commodity.GOODS_DESC);
        tv_mobile.setText(commodity.LINKMAN_MOBILE_NO);
        // START_DATE alone decides whether the range is shown. Each date keeps only its first ten
        // characters, so a value shaped like yyyy-MM-dd HH:mm:ss is cut to its yyyy-MM-dd part.
        tv_detail_xfts.setText(commodity.START_DATE == null ? "" : (commodity.START_DATE.substring(0, 10) + " 至 " + commodity.END_DATE.substring(0, 10)));
        tv_address.setText(commodity.COMP_ADDRESS);

    }

    class PicTask extends AsyncTask<Void, Void, Void> {
        ZHSQException mException;

        protected void onPreExecute() {
            showLoadingDlg();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (commodity.GOODS_IMG_URL != null) {
                // The file name is the part after the last slash; for example "img/goods/a.jpg"
                // gives "a.jpg". An address with no slash is skipped entirely.
                int pos = commodity.GOODS_IMG_URL.lastIndexOf("/");
                if (-1 != pos) {
                    String picName = commodity.GOODS_IMG_URL.substring(pos + 1, commodity.GOODS_IMG_URL.length());
                    // Files are cached by name only, so two addresses ending in the same name
                    // share one local file.
                    if (!FileManager.isFileExist(picName)) // 没有文件才下载
                    {
                        String picPath = FileManager.getFilePath(picName);
                        if (picPath == null) {
                            AppLogger.e("没有挂载sdcard");
                        } else {
                            // The stored address is relative; the download URL is the prefix from
                            // resources followed by that address.
                            String urlPrefix = mGlobalContext.getString(R.string.download_img_url);
                            FileDownloadDao dao = new FileDownloadDao(urlPrefix + commodity.GOODS_IMG_URL, picPath);
                            if (!dao.download(null)) {
                                AppLogger.e("获取图片失败：" + commodity.GOODS_IMG_URL);
                            }
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissLoadingDlg();

            if (mException != null) {
                Toast.makeText(CommodityDetailActivity.this,
                               "获取图片失败：" + mException.getMessage(),
                               Toast.LENGTH_SHORT);
            } else {
                // Without an address the large placeholder is set; otherwise the local path is
                // rebuilt from the file name the same way doInBackground built it.
                if (commodity.GOODS_IMG_URL == null) {
                    iv_titleImg.setImageResource(R.drawable.img_load_big);
                } else {
                    int pos = commodity.GOODS_IMG_URL.lastIndexOf("/");
                    if (-1 != pos) {
                        String picName = commodity.GOODS_IMG_URL.substring(pos + 1, commodity.GOODS_IMG_URL.length());
                        String picPath = FileManager.getFilePath(picName);
                        if (picPath != null) { // 没有挂载sdcard时保留占位图
                            iv_titleImg.setImageURI(Uri.parse(picPath));
                        }
                    }
                }
            }
        }
    }
}
