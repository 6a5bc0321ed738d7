/*
 * Shows one CommonMsg in detail under a column title, taking both from saved state when recreated
 * and from the launching Intent otherwise. init fills the header and then picks one of two panels.
 * Type "4" shows a listing with location, quantity, prices, contact and expiry date, and any other
 * type shows plain content.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.CommonMsg;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

public class MsgDetailActivity extends BaseActivity {
	private ImageView mImg;
	private TextView mTitle, mTime, mContent;
	private String mMsgTitle;
	private CommonMsg mMsg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_common_msg_detail);
		if (savedInstanceState != null) {
			mMsgTitle = savedInstanceState.getString("msg_title");
			// The "msg_type" key carries the whole serialized message, not a type code. init
			// dereferences mMsg, so the launcher must supply this extra.
			mMsg = (CommonMsg) savedInstanceState.getSerializable("msg_type");
		} else {
			Intent it = getIntent();
			mMsgTitle = it.getStringExtra("msg_title");
			mMsg = (CommonMsg) it.getSerializableExtra("msg_type");
		}
		init();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("msg_title", mMsgTitle);
		outState.putSerializable("msg_type", mMsg);
		super.onSaveInstanceState(outState);
	}

	private void init() {
		((TextView) findViewById(R.id.common_msg_detail_column))
				.setText(mMsgTitle);

		mTitle = (TextView) findViewById(R.id.common_msg_detail_title);

		mTime = (TextView) findViewById(R.id.common_msg_detail_time);

		// Only the text before the first space is shown, so "day time" displays "day". A time with
		// no space leaves the view with its layout text.
		if (mMsg.time != null && !TextUtils.isEmpty(mMsg.time)) {
			int index = mMsg.time.indexOf(" ");
			if (-1 != index)
				mTime.setText(mMsg.time.subSequence(0, index));
		}
		mTitle.setText(mMsg.title);
		// Putting the constant first keeps a null type from throwing and sends it to the
		// plain-content branch.
		if("4".equals(mMsg.type)){
			findViewById(R.id.common_msg_detail_ctrl1).setVisibility(View.GONE);
			findViewById(R.id.common_msg_detail_ctrl2).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.common_msg_detail_location)).setText(mMsg.location);
			((TextView) findViewById(R.id.common_msg_detail_quantity)).setText(mMsg.quantity);
			((TextView) findViewById(R.id.common_msg_detail_unit)).setText(mMsg.unit);
			((TextView) findViewById(R.id.common_msg_detail_price_high)).setText(mMsg.priceHigh);
			((TextView) findViewById(R.id.common_msg_detail_price_low)).setText(mMsg.priceLow);
			((TextView) findViewById(R.id.common_msg_detail_value_unit)).setText(mMsg.valueUnit);
			((TextView) findViewById(R.id.common_msg_detail_contact_person)).setText(mMsg.contactPerson);
			((TextView) findViewById(R.id.common_msg_detail_contact_phone)).setText(mMsg.contactPhone);
			((TextView) findViewById(R.id.common_msg_detail_expdate)).setText(mMsg.expDate);
		}else{
			findViewById(R.id.common_msg_detail_ctrl1).setVisibility(View.VISIBLE);
			findViewById(R.id.common_msg_detail_ctrl2).setVisibility(View.GONE);
			((TextView) findViewById(R.id.common_msg_detail_content)).setText(mMsg.content);
		}
	}
}
