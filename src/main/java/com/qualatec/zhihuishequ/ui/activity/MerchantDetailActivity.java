/*
 * Shows one merchant's name, description, mobile number, address and type name, and loads its
 * picture in the background. onCreate restores the Merchant and type name from saved state, or
 * else from the launching intent, under the same keys that onSaveInstanceState writes. init then
 * binds the views and starts PicTask. PicTask downloads the picture into local storage when no
 * cached copy exists, and onPostExecute then shows it from that file path. Tapping the phone icon
 * calls the number shown on screen.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.content.Intent;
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
import com.qualatec.zhihuishequ.data.Merchant;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.file.FileManager;
import com.qualatec.zhihuishequ.support.utils.AppLogger;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

public class MerchantDetailActivity extends BaseActivity {
    /**
     * Filled in onCreate before init runs. init and PicTask both dereference it, so the caller
     * must supply a Merchant under "msg_type".
     */
    private Merchant merchant;
    private TextView tv_name, tv_desc, tv_address, tv_type,tv_mobile;


    private ImageView imageView;
    private ImageView imageViewPhone;
    private GlobalContext mGlobalContext = GlobalContext.getInstance();
    private String typeName;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_merchant_detail);

        // A recreated activity restores the merchant from the bundle and does not read the intent
        // again.
        if (savedInstanceState != null) {
            merchant = (Merchant) savedInstanceState
                    .getSerializable("msg_type");
            typeName = savedInstanceState.getString("msg_content");
        } else {
            Intent it = this.getIntent();
            merchant = (Merchant) it.getSerializableExtra("msg_type");
            typeName = it.getStringExtra("msg_content");
        }
        init();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("msg_type", merchant);
        outState.putString("msg_content", typeName);
    }

    private void init() {
        imageView = (ImageView) findViewById(R.id.merchant_detail_img);
        imageViewPhone = (ImageView) findViewById(R.id.merchant_detail_phone);
        tv_name = (TextView) findViewById(R.id.merchant_detail_name);
        tv_desc = (TextView) findViewById(R.id.merchant_detail_desc);
        tv_type = (TextView) findViewById(R.id.merchant_detail_type);
        tv_address=(TextView) findViewById(R.id.merchant_detail_address);
        tv_mobile=(TextView) findViewById(R.id.merchant_detail_mobile);

        // Runs in the background while the loading dialog is up. The text fields below are filled
        // at once, without waiting for the picture.
        new PicTask().execute();
        tv_name.setText(merchant.COMP_NAME);
        tv_desc.setText(merchant.COMP_DESC);
        tv_mobile.setText(merchant.LINKMAN_MOBILE_NO);
        tv_type.setText(typeName);
        tv_address.setText(merchant.COMP_ADDRESS);
        findViewById(R.id.merchant_detail_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                MerchantDetailActivity.this.finish();
            }
        });
        imageViewPhone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The number is read back from the view, so the call goes to whatever
                // LINKMAN_MOBILE_NO put there. A blank or all-space value does nothing.
                String mobile = (String) tv_mobile.getText();
                if (mobile.trim().length() > 0) {
                    // ACTION_CALL places the call without a dialer confirmation step, and the
                    // platform allows it only with the CALL_PHONE permission.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Neither method here assigns mException, so onPostExecute takes the branch that shows the
     * picture, or the placeholder when there is no address.
     */
    class PicTask extends AsyncTask<Void, Void, Void> {
        ZHSQException mException;

        @Override
        protected void onPreExecute() {
            showLoadingDlg();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String picName = null;
            if (merchant.COMP_PIC_ADDR != null) {
                // The cache name is everything after the last slash. For "a/b/c.jpg" it is
                // "c.jpg", and an address with no slash gives -1 + 1 = 0, so the whole string is
                // used.
                int pos = merchant.COMP_PIC_ADDR.lastIndexOf("/");
                picName = merchant.COMP_PIC_ADDR.substring(pos + 1, merchant.COMP_PIC_ADDR.length());
                if (!FileManager.isFileExist(picName)) {
                    String picPath = FileManager.getFilePath(picName);
                    // A null path means no storage is mounted, so nothing is downloaded and
                    // onPostExecute also finds no path.
                    if (picPath == null) {
                        AppLogger.e("没有挂载sdcard");
                    } else {
                        String urlPrefix = mGlobalContext.getString(R.string.download_img_url);
                        String path = mGlobalContext.getString(R.string.merchant_pic_path);
                        // The remote URL is the download prefix, then the merchant picture path,
                        // then the full COMP_PIC_ADDR. The local file uses only the last segment.
                        FileDownloadDao dao = new FileDownloadDao(urlPrefix + path + merchant.COMP_PIC_ADDR, picPath);
                        if (!dao.download(null)) {
                            AppLogger.e("获取图片失败：" + merchant.COMP_PIC_ADDR);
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
                Toast.makeText(MerchantDetailActivity.this, "获取图片失败：" + mException.getMessage(), Toast.LENGTH_SHORT);
            } else {
                // Merchants built by MerchantDetailBaseActivity do not set COMP_PIC_ADDR here, so
                // they reach this branch if it is null.
                if (merchant.COMP_PIC_ADDR == null) {
                    imageView.setImageResource(R.drawable.img_load_big);
                } else {
                    // The name is derived the same way as in doInBackground, so this resolves to
                    // the file that was just downloaded or already cached.
                    int pos = merchant.COMP_PIC_ADDR.lastIndexOf("/");
                    String picName = merchant.COMP_PIC_ADDR.substring(pos + 1, merchant.COMP_PIC_ADDR.length());
                    String picPath = FileManager.getFilePath(picName);
                    // Without mounted storage there is no path, and the placeholder stays.
                    if (picPath != null) {
                        imageView.setImageURI(Uri.parse(picPath));
                    }
                }
            }
        }

    }

}
