/*
 * Hosts two embedded tabs, goods details and merchant details, under a pair of radio buttons that
 * act as the navigation bar. Both tab intents carry the caller's extras. The merchant tab's
 * "msg_type" is replaced with a Merchant built from the Commodity the caller passed.
 * onCheckedChanged switches tabs when a button becomes checked. The merchant button also opens
 * MerchantSaleActivity as a separate screen.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.Commodity;
import com.qualatec.zhihuishequ.data.Merchant;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;

public class MerchantDetailBaseActivity extends TabActivity implements
        CompoundButton.OnCheckedChangeListener{

    String TAG = MerchantDetailBaseActivity.class.getSimpleName();
    private static final String SALE_MALL_SPXX = "SPXX";  //商品信息
    private static final String SALE_MALL_SJXX = "SJXX";  //商家信息
    private TabHost mTabhost;

    /**
     * No code in this class assigns it, so the "msg_type" string sent to MerchantSaleActivity is
     * null.
     */
    private String mType;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_merchant_detail_base);

        initNavigationBar();
        initTabHost();
    }
    private void initTabHost(){
        mTabhost = getTabHost();

        //商品信息
        // Each child tab gets the caller's extras: the goods tab reads the caller's Commodity under
        // "msg_type", the merchant tab a Merchant made from that goods' merchant fields.
        Intent intent = new Intent().setClass(this,
                CommodityDetailActivity.class).putExtras(getIntent());
        // The indicator is empty because the radio buttons, not the tab widget, select the tab.
        TabHost.TabSpec spec = mTabhost.newTabSpec(SALE_MALL_SPXX).setIndicator(
                "").setContent(intent);
        mTabhost.addTab(spec);

        //商家信息
        Intent intent1 = new Intent().setClass(this,
                MerchantDetailActivity.class).putExtras(getIntent());
        // If no Commodity is present, the merchant tab gets the caller's "msg_type" extra
        // unchanged.
        Commodity commodity = (Commodity) getIntent().getSerializableExtra("msg_type");
        if (commodity != null) {
            // Only name, address and mobile are copied, so the merchant tab shows no description
            // or picture address from the goods.
            Merchant merchant = new Merchant();
            merchant.COMP_NAME = commodity.COMP_NAME;
            merchant.COMP_ADDRESS = commodity.COMP_ADDRESS;
            merchant.LINKMAN_MOBILE_NO = commodity.LINKMAN_MOBILE_NO;
            intent1.putExtra("msg_type", merchant);
        }
        TabHost.TabSpec spec1 = mTabhost.newTabSpec(SALE_MALL_SJXX).setIndicator(
                ""
        ).setContent(intent1);
        mTabhost.addTab(spec1);
    }
    private void initNavigationBar(){
        // Fake bold text is set on the button's paint, so both labels render bold whether or not
        // they are checked.
        RadioButton rb = (RadioButton) findViewById(R.id.merchant_detail_column_spxx);
        rb.setOnCheckedChangeListener(this);
        rb.getPaint().setFakeBoldText(true);
        rb.setChecked(true);
        rb = (RadioButton) findViewById(R.id.merchant_detail_column_sjxx);
        rb.setOnCheckedChangeListener(this);
        rb.getPaint().setFakeBoldText(true);
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            switch (buttonView.getId()) {
                case R.id.merchant_detail_column_spxx:
                    mTabhost.setCurrentTabByTag(SALE_MALL_SPXX);
                    break;
                case R.id.merchant_detail_column_sjxx:
                    // This switches to the goods tab, not the merchant tab, and then starts
                    // MerchantSaleActivity with PAGE_TYPE set to the string "2".
                    mTabhost.setCurrentTabByTag(SALE_MALL_SPXX);

                    Bundle bundle = new Bundle();
                    bundle.putString("msg_type", mType);
                    bundle.putString(MerchantSaleActivity.PAGE_TYPE,2+"");
                    UIManagementModule.startActivity(this,
                            MerchantSaleActivity.class, bundle);
                    break;
            }
        }
    }
}
