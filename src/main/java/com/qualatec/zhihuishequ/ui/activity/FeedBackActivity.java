/*
 * Collects free-text feedback, shows a live character count, and submits the text with the user id
 * and app version code. Submitting first checks that the text is not empty and reads versionCode;
 * either failure toasts and stops. CommitFeedBackTask then hides the keyboard, shows a loading
 * dialog and sends the data through FeedBackDao in the background. On success it thanks the user
 * and closes the page; on failure it shows the error and stays, so the text can be resent.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.dao.FeedBackDao;
import com.qualatec.zhihuishequ.data.FeedBackResult;
import com.qualatec.zhihuishequ.data.User;
import com.qualatec.zhihuishequ.support.utils.AppLogger;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

/**
 * 意见反馈页面
 */
public class FeedBackActivity extends BaseActivity implements OnClickListener,
		TextWatcher {

	/**
	 * Shows the current length as "n/140".
	 */
	private TextView mTextCount;
	private EditText mAdvice;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_feedback);

		findViewById(R.id.property_msg_return).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						FeedBackActivity.this.finish();
					}
				});

		init();
	}

	private void init() {
		mAdvice = (EditText) findViewById(R.id.feedback_advice);
		// The activity itself is the watcher; only onTextChanged does any work.
		mAdvice.addTextChangedListener(this);

		mTextCount = (TextView) findViewById(R.id.feedback_text_count);

		findViewById(R.id.feedback_ok).setOnClickListener(this);
	}

	private void commitFeedBack() {
		// The user is read at submit time, and its userId becomes the first task parameter.
		User user = GlobalContext.getInstance().getCurrentUser();
		String feedback = mAdvice.getEditableText().toString();
		// TextUtils.isEmpty rejects null or zero-length text only; whitespace-only feedback
		// passes.
		if (TextUtils.isEmpty(feedback)) {
			Toast.makeText(FeedBackActivity.this, "反馈信息不能为空",
					Toast.LENGTH_SHORT).show();
			mAdvice.requestFocus();
			return;
		}

		int verCode;
		try {
			// versionCode of this app's own package; if the lookup fails, nothing is submitted.
			verCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			AppLogger.e(e.getMessage());
			Toast.makeText(FeedBackActivity.this, "获取版本信息失败",
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The order must match FeedBackDao's constructor: user id, version code as a string, the
		// constant "1", then the text.
		String[] params = { user.userId,
				Integer.valueOf(verCode).toString(), "1", feedback };
		new CommitFeedBackTask().execute(params);
	}

	class CommitFeedBackTask extends AsyncTask<String, Void, FeedBackResult> {

		@Override
		protected void onPreExecute() {
			// The keyboard is hidden before the loading dialog appears.
			hiddenInput();
			showLoadingDlg();
		}

		@Override
		protected FeedBackResult doInBackground(String... params) {
			FeedBackDao dao = new FeedBackDao(params[0], params[1], params[2],
					params[3]);
			return dao.commit();
		}

		@Override
		protected void onPostExecute(FeedBackResult result) {
			dismissLoadingDlg();

			String error = null;
			// A null result means the call itself failed; otherwise a non-null getError marks
			// failure, and only a null error counts as success.
			if (null == result) {
				error = "提交反馈失败";
			} else {
				error = result.getError();
			}

			if (null != error) {
				Toast.makeText(FeedBackActivity.this, error, Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(FeedBackActivity.this, "反馈已提交，谢谢您的意见！",
						Toast.LENGTH_SHORT).show();
				// The page finishes only on success.
				FeedBackActivity.this.finish();
			}
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Recounts the full text after every edit; for example, 12 characters show "12/140".
		mTextCount.setText(String.format("%d/140", s.length()));
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the submit button is routed here; the back button has its own listener.
		case R.id.feedback_ok:
			commitFeedBack();
			break;
		}
	}
}
