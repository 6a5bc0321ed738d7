/*
 * Registers a new account by phone number and password, with an SMS verification code when the
 * number needs one. onCreate restores the from-main flag, the chosen village and a preset mobile
 * number, taking them from saved state or else from the launching intent. Leaving the phone field
 * runs CheckTelLocalTask, and its result sets isSXYD, which decides whether the code field is
 * shown and required. The get-code button runs GetVerifyCodeTask, which on success starts a
 * 120-second TimerTask countdown. The OK button runs RegisterTask, which stores mRegisterResult
 * for processRegisterOk to save the account and the favorite village.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.dao.PhoneNumberLocalDao;
import com.qualatec.zhihuishequ.dao.RegisterDao;
import com.qualatec.zhihuishequ.dao.VerificationCodeDao;
import com.qualatec.zhihuishequ.data.RegisterResult;
import com.qualatec.zhihuishequ.data.User;
import com.qualatec.zhihuishequ.data.VerificationCodeResult;
import com.qualatec.zhihuishequ.data.Village;
import com.qualatec.zhihuishequ.support.database.DatabaseManager;
import com.qualatec.zhihuishequ.support.settinghelper.SettingUtility;
import com.qualatec.zhihuishequ.support.utils.MD5Util;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

public class RegisterActivity extends BaseActivity implements OnClickListener {
	/**
	 * Extra and saved-state key: when true, a successful registration only finishes; when false,
	 * MainActivity is started with SELECT_VILLAGE set.
	 */
	public final static String IS_FROM_MAIN = "is_from_main";
	public final static String SELECT_VILLAGE = "register_select_village";

	EditText mTel;
	EditText mPwd;
	EditText mConfirmPwd;
	TextView mGetCode;
	EditText mVeriCode;
	private boolean mIsFromMain = false;
	/**
	 * Written on a background thread by GetVerifyCodeTask from the server result, and only when
	 * the server reported no error.
	 */
	String mCode;
	GlobalContext mGlobalContext;
	/**
	 * Set on the background thread by RegisterTask and read afterwards on the UI thread by
	 * processRegisterOk, which takes its first user entry.
	 */
	RegisterResult mRegisterResult;

	/**
	 * Optional village passed in; its districtId goes with the registration request, and after
	 * success it is stored as the new user's favorite.
	 */
	private Village village;
	/**
	 * When non-empty, this number is prefilled into the phone field, and verifyTel rejects any
	 * other number.
	 */
	private String addVillageMobile = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_register);

		// Saved state wins over the intent, so a recreated activity keeps the village and preset
		// number it started with.
		if (savedInstanceState != null) {
			mIsFromMain = savedInstanceState.getBoolean(IS_FROM_MAIN, false);
			village = (Village) savedInstanceState.getSerializable("village");
			addVillageMobile = savedInstanceState.getString("ADD_VILLAGE_MOBILE");
		} else {
			Intent intent = getIntent();
			mIsFromMain = intent.getBooleanExtra(IS_FROM_MAIN, false);
			village = (Village) intent.getSerializableExtra("village");
			addVillageMobile = intent.getStringExtra("ADD_VILLAGE_MOBILE");
		}

		mGlobalContext = GlobalContext.getInstance();

		init();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read in onCreate, or state is lost on recreation.
		outState.putBoolean(IS_FROM_MAIN, mIsFromMain);
		outState.putSerializable("village", village);
		outState.putString("ADD_VILLAGE_MOBILE", addVillageMobile);
		super.onSaveInstanceState(outState);
	}

	private void init() {
		mTel = (EditText) findViewById(R.id.register_tel);

		mPwd = (EditText) findViewById(R.id.register_password);
		mConfirmPwd = (EditText) findViewById(R.id.register_comfirm_password);

		mVeriCode = (EditText) findViewById(R.id.register_verification_code);
		mGetCode = (TextView) findViewById(R.id.register_get_code);
		mGetCode.setOnClickListener(this);

		findViewById(R.id.register_cancel).setOnClickListener(this);
		findViewById(R.id.register_ok).setOnClickListener(this);

		// 离开手机号输入框时检查号码归属，决定是否需要验证码
		mTel.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The lookup starts each time focus leaves the field, even if the text is
				// unchanged or empty.
				if (hasFocus == false) {
					new CheckTelLocalTask().execute(mTel.getText().toString()
							.trim());
				}
			}
		});
		// A null or empty preset leaves the phone field as the layout defines it.
		if (addVillageMobile != null && !addVillageMobile.equals(""))
			mTel.setText(addVillageMobile);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_get_code:
			getVerifyCode();
			break;
		case R.id.register_cancel:
			finish();
			break;
		case R.id.register_ok:
			register();
			break;
		}
	}

	/**
	 * Checks run in order, and the first failure shows a toast and refocuses the phone field: not
	 * empty after trimming, exactly 11 characters after trimming, then equal to the preset number
	 * if one exists. For example, " 1380013800 " trims to 10 characters and is rejected.
	 */
	private boolean verifyTel() {
		boolean valid = false;

		String tel = mTel.getText().toString();
		if (TextUtils.isEmpty(tel.trim())) {
			Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
			mTel.requestFocus();
		} else if (11 != tel.trim().length()) {
			Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
			mTel.requestFocus();
		} else if (addVillageMobile != null && !addVillageMobile.equals("")
				&& !addVillageMobile.equals(mTel.getText().toString().trim())) {
			Toast.makeText(this, "手机号码必需与申请小区号一致", Toast.LENGTH_SHORT)
					.show();
			mTel.requestFocus();
		} else
			valid = true;

		return valid;
	}

	/**
	 * Both fields are trimmed first. The empty message appears only when both are empty. An empty
	 * password alone fails the length test (0 < 4), and an empty confirmation alone fails the
	 * match test. Only the lower bound of 4 is tested.
	 */
	private boolean verifyPassword() {
		boolean valid = false;

		String pwd = mPwd.getText().toString().trim();
		String confirmPwd = mConfirmPwd.getText().toString().trim();

		if (TextUtils.isEmpty(pwd) && TextUtils.isEmpty(confirmPwd)) {
			mPwd.requestFocus();
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
		} else if (pwd.length() < 4) {
			mPwd.requestFocus();
			Toast.makeText(this, "密码长度必须为4-20个字符", Toast.LENGTH_SHORT).show();
		} else if (!pwd.equals(confirmPwd)) {
			mConfirmPwd.requestFocus();
			Toast.makeText(this, "两次输入密码不一致", Toast.LENGTH_SHORT).show();
		} else
			valid = true;

		return valid;
	}


	/**
	 * Defaults to true, so a code is required until CheckTelLocalTask reports otherwise; it is
	 * only written on the UI thread.
	 */
	private boolean isSXYD = true;

	class CheckTelLocalTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			showLoadingDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			PhoneNumberLocalDao dao = new PhoneNumberLocalDao(params[0]);
			String res = dao.get();
			// Mapping null to an empty string lets onPostExecute call equals safely; a null lookup
			// then counts as the case that shows the code field.
			if (res == null)
				res = "";
			return res;
		}

		@Override
		protected void onPostExecute(String res) {
			dismissLoadingDlg();
			// Only this exact text hides the code input and clears it, so register() stops
			// demanding a code; any other result, including an empty one, shows the input again.
			if (res.equals("仅支持山西移动用户")) {
				isSXYD = false;
				mVeriCode.setVisibility(View.GONE);
				mGetCode.setVisibility(View.GONE);
				mVeriCode.setText("");
			} else {
				isSXYD = true;
				mVeriCode.setVisibility(View.VISIBLE);
				mGetCode.setVisibility(View.VISIBLE);
			}

		}
	}

	private void getVerifyCode() {
		if (verifyTel()) {
			String[] params = { mTel.getText().toString().trim() };
			new GetVerifyCodeTask().execute(params);
		}
	}

	private void register() {
		if (verifyTel() && verifyPassword()) {
			String code = mVeriCode.getText().toString().trim();
			// A code is required only while isSXYD is true; otherwise whatever the field holds,
			// usually empty, is sent.
			if ( isSXYD&& (TextUtils.isEmpty(code))) {
				mVeriCode.setError("请输入验证码");
			} else {
				// The hash is taken from the untrimmed password text, while verifyPassword
				// compared trimmed values; processRegisterOk hashes the same untrimmed text.
				String pwd = MD5Util.getMD5String(mPwd.getText().toString());
				// The order is phone, password hash, code, which matches the order RegisterDao
				// receives them in doInBackground.
				String[] params = { mTel.getText().toString().trim(), pwd,
						mVeriCode.getText().toString() };
				new RegisterTask().execute(params);
			}
		}
	}

	class RegisterTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			hiddenInput();
			showLoadingDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			RegisterDao registerDao = new RegisterDao(params[0], params[1],
					params[2], village != null ? village.districtId : "");
			mRegisterResult = registerDao.register();

			// A null message means success; a non-null message is the failure text shown by
			// onPostExecute.
			String message = null;
			if (mRegisterResult == null) {
				message = "网络有问题，连不上";
			} else if (mRegisterResult.getError() != null) {
				message = mRegisterResult.getError();
			} else if (mRegisterResult.result.result == null) {
				message = "注册失败";
			} else {
				User user = mRegisterResult.result.result.get(0);

				// Runs on the background thread: the village is given type "1" and becomes the
				// current village only if the favorite write succeeds.
				if (village != null) {
					village.type = "1";
					if (DatabaseManager.getInstance()
							.addOrUpdateFavoriteVillage(user.userId, village)) {
						mGlobalContext.setCurrentVillage(village);
					}
				}

				// getError() was already found to be null in the earlier branch, so this sets
				// message to null, which signals success.
				message = mRegisterResult.getError();
			}
			return message;
		}

		@Override
		protected void onPostExecute(String msg) {
			dismissLoadingDlg();

			if (msg != null) {
				// These two exact server messages, for an already registered number, get the login
				// hint instead of the generic failure toast.
				if (msg.equals("该手机号已注册") || msg.equals("该手机号已经是正式平台用户")) {
					Toast.makeText(RegisterActivity.this,
							getString(R.string.login_msg), Toast.LENGTH_LONG)
							.show();
				} else
					Toast.makeText(RegisterActivity.this, "注册失败：" + msg,
							Toast.LENGTH_LONG).show();
			} else {
				// If saving fails, processRegisterOk has already shown its own toast, and the
				// activity stays open.
				if (processRegisterOk()) {
					Toast.makeText(RegisterActivity.this,
							getString(R.string.regist_ok), Toast.LENGTH_LONG)
							.show();

					Bundle bundle = new Bundle();
					// From the main screen the activity only finishes; otherwise MainActivity is
					// opened with SELECT_VILLAGE set before finishing.
					if (mIsFromMain) {
						bundle.putBoolean(IS_FROM_MAIN, true);
					} else {
						bundle.putBoolean(SELECT_VILLAGE, true);
						UIManagementModule.startActivity(RegisterActivity.this,
								MainActivity.class, bundle);
					}
					mGlobalContext.startXmppService();// 注册成功后启动后台服务

					finish();
				}
			}
		}
	}

	class GetVerifyCodeTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			hiddenInput();
			showLoadingDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			// Any non-null lookup result is returned as the failure text and no code is requested;
			// only a null lookup goes on to the server.
			PhoneNumberLocalDao dao = new PhoneNumberLocalDao(params[0]);
			String res = dao.get();
			if (res == null) {
				VerificationCodeDao codeDao = new VerificationCodeDao(params[0]);
				VerificationCodeResult result = codeDao.getCode();
				// A null server result gives a fixed failure text; otherwise the error text is
				// returned, which is null on success.
				if (result == null)
					res = "从服务器获取数据异常";
				else {
					if (result.getError() == null)
						mCode = result.result.result;
					res = result.getError();
				}
			}
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			dismissLoadingDlg();

			// A null result means the code was sent.
			if (result != null)
				Toast.makeText(RegisterActivity.this,
						"获取验证码失败：" + result, Toast.LENGTH_LONG)
						.show();
			else {
				Toast.makeText(RegisterActivity.this, "验证码已通过短信发送至您的手机",
						Toast.LENGTH_SHORT).show();

				// The countdown runs on THREAD_POOL_EXECUTOR so it doesn't wait behind other
				// AsyncTasks on the default serial executor.
				Integer[] params = { 120 };
				new TimerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			}
		}
	}

	/**
	 * Shows the phone-number lookup text as a toast; a null result shows nothing.
	 */
	class PhoneNumberLocalTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			hiddenInput();
			showLoadingDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			PhoneNumberLocalDao dao = new PhoneNumberLocalDao(params[0]);
			return dao.get();
		}

		@Override
		protected void onPostExecute(String result) {
			dismissLoadingDlg();
			if (result != null)
				Toast.makeText(RegisterActivity.this, result,
						Toast.LENGTH_SHORT).show();

		}
	}

	class TimerTask extends AsyncTask<Integer, Integer, Void> {

		@Override
		protected void onPreExecute() {
			// The button is disabled for the whole countdown, which stops repeated code requests.
			mGetCode.setClickable(false);
			mGetCode.setTextColor(getResources().getColor(
					android.R.color.primary_text_dark));
		}

		@Override
		protected Void doInBackground(Integer... params) {
			// Progress is published after each one-second sleep, counting down from N to 1. With
			// 120, the label first shows 120 after one second and shows 1 after 120 seconds, and
			// then onPostExecute restores it. An interrupt is only logged, and the loop goes on.
			for (int i = 0; i < params[0]; i++) {
				try {
					Thread.sleep(1000);
					publishProgress(params[0] - i);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			mGetCode.setText("获取验证码(" + progress[0] + ")");
		}

		@Override
		protected void onPostExecute(Void result) {
			mGetCode.setClickable(true);
			mGetCode.setTextColor(getResources().getColor(
					android.R.color.primary_text_light));
			mGetCode.setText("获取验证码");
		}
	}

	/**
	 * Returns true only when the account is saved and, if a current village exists, the favorite
	 * village is saved too. It stores the first returned user with the password hash and status
	 * "5", and sets it as the default account. The village comes from GlobalContext, which
	 * RegisterTask may just have updated. If the village write fails, false is returned even
	 * though the account is already saved.
	 */
	private boolean processRegisterOk() {
		boolean okEnabled = false;

		// 保存帐户信息。
		User user = mRegisterResult.result.result.get(0);
		user.pwd = MD5Util.getMD5String(mPwd.getText().toString());
		user.status = "5";

		if (!DatabaseManager.getInstance().addOrUpdateAccount(user)) {
			Toast.makeText(this, "写入用户信息失败", Toast.LENGTH_SHORT).show();
		} else {
			SettingUtility.setDefaultAccountId(user.userId);

			//保存常用社区信息。
			GlobalContext globalContext = GlobalContext.getInstance();

			Village village = globalContext.getCurrentVillage();
			if (village != null) {
				village.type = "1";
				if (!DatabaseManager.getInstance().addOrUpdateFavoriteVillage(user.userId, village)) {
					Toast.makeText(this, "写入小区信息失败", Toast.LENGTH_SHORT).show();
					return okEnabled;
				} else {
					SettingUtility.setDefaltFavoriteVillageId(village.districtId);
				}
			}

			okEnabled = true;
		}

		return okEnabled;
	}
}
