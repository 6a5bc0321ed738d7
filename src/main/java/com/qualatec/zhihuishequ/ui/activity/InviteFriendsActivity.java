/*
 * Sends an invitation text by SMS to phone numbers typed in or picked from contacts. Picking opens
 * SelectContactActivity for a result. On return, the selected entries are read from that class's
 * static individualsContacts list, written into the recipients field, and the list is set to null.
 * On confirm, every phone number found in the recipients text receives the message, then a toast
 * is shown and the screen closes.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.Contact;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 邀请好友
 * 
 */
public class InviteFriendsActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Request code that onActivityResult uses to recognise the return from the contact picker.
	 */
	static final int SELECT_CONTACT_ID = 200;
	private TextView content;
	private EditText recipients;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acty_invitefriends);
		initView();
	}

	private void initView() {
		findViewById(R.id.add_contact).setOnClickListener(this);
		findViewById(R.id.confim).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		content = (TextView) findViewById(R.id.embedded_text_editor);
		recipients = (EditText) findViewById(R.id.subject);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.add_contact:
			// 选择联系人
			Intent i = new Intent(this, SelectContactActivity.class);
			this.startActivityForResult(i, SELECT_CONTACT_ID);
			break;
		case R.id.confim:
			// 确定
			String msg = content.getText().toString();

			String text = recipients.getText().toString();
			// Matches 11-digit numbers starting with 1 followed by 3, 5 or 8. find() scans the
			// whole text, so "a<13812345678>,15912345678" yields two sends. With no match nothing
			// is sent, yet the toast still shows and the activity finishes.
			Pattern pattern = Pattern.compile("[1][358]\\d{9}");
			Matcher matcher = pattern.matcher(text);
			while (matcher.find()) {
				sendSMS(matcher.group(), msg);
			}

			Toast.makeText(this, "邀请已发送！", Toast.LENGTH_SHORT).show();
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SELECT_CONTACT_ID:

			// The list is read whatever the resultCode is; a null list leaves the recipients field
			// unchanged.
			if (SelectContactActivity.individualsContacts != null) {
				int s = SelectContactActivity.individualsContacts.size();
				StringBuffer number = new StringBuffer();
				for (int i = 0; i < s; i++) {
					Contact contact = SelectContactActivity.individualsContacts
							.get(i);
					if (contact.isSelect) {
						// A contact with an empty name contributes just "phone," to the list.
						if (contact.getName().equals("")) {
							number.append(contact.getPhone()).append(",");
						} else {
							// A named contact becomes "name<phone>,". The pattern later extracts the
							// phone back out of this text.
							number.append(contact.getName());
							number.append("<");
							number.append(contact.getPhone());
							number.append(">");

							number.append(",");
						}
					}
				}

				// The static list is cleared so that a later return does not reuse this selection.
				SelectContactActivity.individualsContacts = null;
				// 去掉末尾的逗号
				if (number.length() > 0) {
					// Replaces the field's text after dropping the trailing comma, e.g.
					// "a<n1>,n2," becomes "a<n1>,n2"; if nothing was selected the field is left as
					// it was.
					recipients.setText(number.substring(0, number.length() - 1));
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 给指定手机发送短信
	 * 
	 * @param phoneNumber
	 *            接受短信的手机号码
	 * @param content
	 *            发送短信的内容
	 */
	public void sendSMS(String phoneNumber, String content) {
		String SENT_SMS_ACTION = "SENT_SMS_ACTION";
		Intent sentIntent = new Intent(SENT_SMS_ACTION);
		// 创建发送意图
		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, sentIntent, 0);
		SmsManager smsManager = SmsManager.getDefault();
		// 长短信需要分割
		List<String> divideContents = smsManager.divideMessage(content);
		for (String text : divideContents) {
			smsManager.sendTextMessage(phoneNumber, null, text, sentPI, null);
		}
	}
}
