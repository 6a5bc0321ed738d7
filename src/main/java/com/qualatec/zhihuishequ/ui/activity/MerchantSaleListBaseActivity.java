/*
 * Shows the merchant_sale_list_base layout. onCreate does nothing beyond setting that content
 * view.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import com.qualatec.zhihuishequ.R;

public class MerchantSaleListBaseActivity extends Activity {
	
	@Override  
    public void onCreate(Bundle savedInstanceState){   
       super.onCreate(savedInstanceState);
       setContentView(R.layout.merchant_sale_list_base);
    }

}
