/*
 * Collects one or two 11-digit phone numbers and a chosen service type, then sends them as one
 * text message to a fixed number and closes the screen. The OK button runs register, which first
 * calls verifyTel. verifyTel checks the input and also fills Tel1, Tel2 and radioButtonGroup,
 * which register then reads, so that call has to come first. The add and minus buttons show or
 * hide the second number's input row. Hiding the row clears the second number, so a hidden value
 * is not sent.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.qualatec.zhihuishequ.R;

public class registerQinQingTong extends Activity implements View.OnClickListener{
	EditText mPhone1;
	EditText mPhone2;
	ImageButton add;
	ImageButton minus;
	RadioGroup radioButtonGroup;
	/**
	 * verifyTel copies both numbers from the fields, and register joins them after the code with a
	 * comma, so an empty second number leaves a trailing comma, as in code + "12345678901,".
	 */
	String Tel1="";
	String Tel2="";
	String smscode="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_register_qqt);
		init();
	}
	private void init() {
		findViewById(R.id.reg_ok).setOnClickListener(this);
		findViewById(R.id.reg_cancel).setOnClickListener(this);
		mPhone1=(EditText) findViewById(R.id.posision_phone1);
		mPhone2=(EditText) findViewById(R.id.posision_phone2);

		add=(ImageButton) findViewById(R.id.add_phone);
		minus=(ImageButton) findViewById(R.id.minus_phone);
		add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				findViewById(R.id.inputText2).setVisibility(View.VISIBLE);
			}
		});
		minus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				findViewById(R.id.inputText2).setVisibility(View.GONE);
				mPhone2.setText("");
			}
		});
		
	}
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.reg_ok:
			register();
			break;
		case R.id.reg_cancel:
			finish();
			break;
		}
	}
	private void register() {
		if(!verifyTel())
			return;
		else
		{
			// The checked radio button picks the message prefix that goes before the numbers.
			switch(radioButtonGroup.getCheckedRadioButtonId())
			{
			case R.id.coarse_positioning:
				smscode="ktqqt#";
				break;
			case R.id.fine_positioning:
				smscode="ktqqt10#";
				break;
			default:
				break;
			}
			SmsManager smsManager=SmsManager.getDefault();
			// An empty broadcast intent is passed as the sent callback, and nothing in this class
			// receives it.
			PendingIntent pi=PendingIntent.getBroadcast(this, 0, new Intent(), 0);
			smsManager.sendTextMessage("10086",null, smscode+Tel1+","+Tel2, pi, null);
			mPhone1.setText("");
			mPhone2.setText("");
			Toast.makeText(this, "注册短信发送成功发送至10086！", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	private boolean verifyTel() {
		boolean checked = false;
		radioButtonGroup = (RadioGroup)findViewById(R.id.RadioButtonGroup);
		// RadioGroup returns -1 when no button is checked.
		if (radioButtonGroup.getCheckedRadioButtonId() == -1)
        {
            //没有选中时
        	Toast.makeText(this, "请选择订购业务类型", Toast.LENGTH_SHORT).show();
        }
        else
        {
            Tel1 = mPhone1.getText().toString();
            Tel2 = mPhone2.getText().toString();
            // This check fails only when both numbers are blank, so one number is enough. A
            // non-blank number must have exactly 11 characters after trimming, so 10 digits fails
            // and an empty field passes.
            if(TextUtils.isEmpty(Tel1.trim())&&TextUtils.isEmpty(Tel2))
            {
            	Toast.makeText(this, "手机号码不能为空，至少输入一个手机号码", Toast.LENGTH_SHORT).show();
            	mPhone1.requestFocus();
            }
            else if(Tel1.trim().length()!=11&&Tel1.trim().length()>0)
            {
            	Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            	mPhone1.requestFocus();
            	
            }
            else if(Tel2.trim().length()!=11&&Tel2.trim().length()>0)
            {
            	Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            	mPhone2.requestFocus();
            }
   	        else
   	        	checked = true;
        }
        // The result is false after any warning toast, so register returns without sending
        // anything.
        return checked;
}	}
