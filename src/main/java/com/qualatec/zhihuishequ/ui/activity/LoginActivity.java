/*
 * Runs the login screen: it checks the phone and password fields, hashes the password as MD5 hex
 * and runs LoginTask, which calls the static login() on a background thread and then opens
 * MainActivity or ChangePasswordActivity. login() fetches the account, adjusts the current village
 * against the user's favourites and houses, and saves the user to GlobalContext and the local
 * database. Password retrieval runs ForgetPasswordTask, which either sets a random password for
 * the device's own number or asks the server to send one, then starts TimerTask to lock the
 * retrieval links for 30 seconds. The otherNumber and pwdNum fields carry the retrieval outcome
 * over to the later login.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.commons.codec.digest.DigestUtils;
import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.dao.AddFavoriteVillageDao;
import com.qualatec.zhihuishequ.dao.ForgetPasswordDao;
import com.qualatec.zhihuishequ.dao.LoginDao;
import com.qualatec.zhihuishequ.dao.ModifyPasswordDao;
import com.qualatec.zhihuishequ.dao.PhoneNumberLocalDao;
import com.qualatec.zhihuishequ.data.AddFavoriteVillageResult;
import com.qualatec.zhihuishequ.data.ForgetPasswordResult;
import com.qualatec.zhihuishequ.data.House;
import com.qualatec.zhihuishequ.data.LoginResult;
import com.qualatec.zhihuishequ.data.ModifyUserResult;
import com.qualatec.zhihuishequ.data.User;
import com.qualatec.zhihuishequ.data.Village;
import com.qualatec.zhihuishequ.data.WeatherInfo;
import com.qualatec.zhihuishequ.services.NetTask;
import com.qualatec.zhihuishequ.support.database.DatabaseManager;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.settinghelper.SettingUtility;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private boolean mIsLogOut = false;
    private boolean mIsDeleteAccount = false;

    private TextView mRetrievePwd;
    private TextView mForgetPwd;
    private EditText mPassword;
    private GlobalContext mGlobalContext;
    private ServiceConnection mServiceConnection;

    /**
     * Read from the saved state or the "type" intent extra. A non-empty value makes a successful
     * login pass mWeather to MainActivity under the "weather" key.
     */
    private String mType = "";
    private WeatherInfo mWeather;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_login);

        // Saved state takes precedence over the launching intent, so the value survives
        // recreation, such as a rotation.
        if (savedInstanceState != null) {
            mType = savedInstanceState.getString("type");
        } else {
            mType = getIntent().getStringExtra("type");
        }

        mGlobalContext = GlobalContext.getInstance();

        init();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("type", mType);
        super.onSaveInstanceState(outState);
    }

    private void init() {
        mRetrievePwd = (TextView) findViewById(R.id.login_retrieve_password);
        // Light text marks the link as usable. TimerTask switches it to the dark colour while
        // retrieval is locked and restores this colour afterwards.
        mRetrievePwd.setTextColor(getResources().getColor(android.R.color.primary_text_light));
        mRetrievePwd.setOnClickListener(this);

        mForgetPwd = (TextView) findViewById(R.id.login_forget_password);
        mForgetPwd.setOnClickListener(this);

        mPassword = (EditText) findViewById(R.id.login_password);

        findViewById(R.id.login_login).setOnClickListener(this);
        findViewById(R.id.login_register).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_retrieve_password:
            case R.id.login_forget_password:
                retrievePassword();
                break;

            case R.id.login_register:
                register();
                break;

            case R.id.login_login:
                login();
                break;
        }
    }

    /**
     * 找回密码
     */
    private void retrievePassword() {
        String phone = ((EditText) findViewById(R.id.login_phone)).getText().toString();
        // Only an empty field is rejected here. Any non-empty text, whatever its length, goes to
        // ForgetPasswordTask.
        if ("".equals(phone)) {
            ((EditText) findViewById(R.id.login_phone)).requestFocus();
            Toast.makeText(this, "电话号码不能为空", Toast.LENGTH_SHORT).show();
        } else {
            String[] params = {phone};
            new ForgetPasswordTask().execute(params);
        }
    }

    /**
     * 登录
     */
    private void login() {
        String phone = ((EditText) findViewById(R.id.login_phone)).getText().toString();
        String password = ((EditText) findViewById(R.id.login_password)).getText().toString();
        if (TextUtils.isEmpty(phone)) {
            ((EditText) findViewById(R.id.login_phone)).requestFocus();
            Toast.makeText(this, "电话号码不能为空", Toast.LENGTH_SHORT).show();
        } else if (11 != phone.length()) {
            ((EditText) findViewById(R.id.login_phone)).requestFocus();
            Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(password)) {
            ((EditText) findViewById(R.id.login_password)).requestFocus();
            Toast.makeText(this, "密码长度必须为4-20个字符", Toast.LENGTH_SHORT).show();
        } else if (password.length() < 4) {
            ((EditText) findViewById(R.id.login_password)).requestFocus();
            Toast.makeText(this, "密码长度必须为4-20个字符", Toast.LENGTH_SHORT).show();
        } else {
            // The password leaves the device only as a 32-character lowercase hex MD5. login()
            // stores this same hash in user.pwd.
            password = DigestUtils.md5Hex(password);
            String[] params = {phone, password};
            new LoginTask().execute(params);
        }
    }

    /**
     * 注册
     */
    private void register() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("register_select_village", true);
        UIManagementModule.startActivity(this, SelectCountryActivity.class, bundle);
        // Finishing here means Back from the village picker does not return to this screen.
        finish();
    }

    class LoginTask extends AsyncTask<String, Object, String> {

        @Override
        protected void onPreExecute() {
            hiddenInput();
            showLoadingDlg();
        }

        @Override
        protected String doInBackground(String... params) {
            // A null result means success. Any other string, including the message of a
            // ZHSQException thrown by login(), is shown as a toast.
            String result = null;
            try {
                result = login(mGlobalContext, params[0], params[1]);
            } catch (ZHSQException e) {
                result = e.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(final String result) {
            dismissLoadingDlg();
            // this activity can be finished if login success and it can be started another activity

            if (result != null) {
                Toast.makeText(LoginActivity.this, result, Toast.LENGTH_SHORT).show();
            } else {
                // getCurrentUser() returns the user that login() just stored with setUser().
                // MsgTask runs only when that user's status is not "5".
                if (!mGlobalContext.getCurrentUser().status.equals("5"))
                    new MsgTask().execute();
                Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                // otherNumber is true when ForgetPasswordTask generated the password locally. The
                // plain text still in the field is saved through setRestPassword before
                // ChangePasswordActivity opens.
                if (otherNumber) {
                    Bundle bundle = new Bundle();
                    SettingUtility.setRestPassword(((EditText) findViewById(R.id.login_password)).getText().toString());
                    UIManagementModule.startActivity(LoginActivity.this, ChangePasswordActivity.class, bundle);
                } else {
                    if (null != mType && !TextUtils.isEmpty(mType)) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("weather", mWeather);
                        UIManagementModule.startActivity(LoginActivity.this, MainActivity.class, bundle);
                    } else
                        UIManagementModule.startActivity(LoginActivity.this, MainActivity.class, null);
                }
                // The background service starts only on success, after the next activity is
                // launched and before this one finishes.
                mGlobalContext.startXmppService();// 登录成功后启动后台服务
                finish();
            }
        }
    }

    /**
     * Set to true on a background thread whenever ForgetPasswordTask takes the device-number
     * branch, even when the server update fails. The shown code never sets it back to false.
     */
    private boolean otherNumber = false;

    /**
     * 获取密码任务，异步执行网络请求操作
     */
    class ForgetPasswordTask extends AsyncTask<String, Object, String> {

        @Override
        protected void onPreExecute() {
            hiddenInput();
            showLoadingDlg();
        }

        @Override
        protected String doInBackground(String... params) {
            String error;

            PhoneNumberLocalDao localDao = new PhoneNumberLocalDao(params[0]);
            // A non-null value from get() selects the device-number path below. A null value falls
            // through to asking the server to send the password.
            error = localDao.get();

            if (error != null) {
                String selfNumber = getTelNumber();
                // 只为本机号码设新密码；取不到本机号码时不设
                if (params[0].equals(selfNumber)) {
                    // Four distinct digits, kept in plain text so onPostExecute can fill the
                    // password field. Only their MD5 hex is sent with the update.
                    pwdNum = random(4);
                    ModifyPasswordDao dao = new ModifyPasswordDao(params[0], DigestUtils.md5Hex(pwdNum));
                    ModifyUserResult result = dao.updateByMobile();

                    // The three outcomes map to onPostExecute's checks: a missing result or status
                    // "0" give error text, and any other status gives "", which counts as success.
                    if (result == null || result.result == null) {
                        error = "获取密码失败";
                    } else if (result.result.status.equals("0")) {
                        error = "请确认号码是否注册，如果没有请申请注册";
                    } else {
                        error = "";
                    }
                    otherNumber = true;

                } else {
                    error = "亲，该手机号码与本机号码不匹配，无法进行登录，请输入本机号获取密码";
                }
            } else {
                ForgetPasswordDao dao = new ForgetPasswordDao(params[0]);
                ForgetPasswordResult retrieved = dao.retrievePassword();
                // A non-null result passes on its own getError() value, which onPostExecute treats
                // as success when it is null or "".
                error = retrieved == null ? "获取密码失败" : retrieved.getError();
            }

            return error;
        }

        @Override
        protected void onPostExecute(String result) {
            dismissLoadingDlg();
            if (result == null || result.equals("")) {
                // On the server-send path pwdNum keeps its earlier value, initially "", so the
                // field is cleared unless a password was generated before.
                mPassword.setText(pwdNum);
                if (otherNumber) {
                    Toast.makeText(LoginActivity.this, "密码已成功获取，请直接登录", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(LoginActivity.this, "密码已发送，请注意查收信息", Toast.LENGTH_SHORT).show();
                }
                // THREAD_POOL_EXECUTOR lets the 30-second countdown run in parallel instead of
                // waiting behind other tasks on the default serial executor.
                new TimerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // 获取密码失败
                if (result == null) result = "获取密码失败";
                Toast.makeText(LoginActivity.this, result, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 限制获取密码时间
     */
    class TimerTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            mForgetPwd.setClickable(false);
            mRetrievePwd.setClickable(false);
            mRetrievePwd.setTextColor(getResources().getColor(android.R.color.primary_text_dark));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each pass sleeps one second and then publishes 29 - i, so the label counts 29 down
            // to 0 over about 30 seconds. An interrupt is only logged and the loop keeps going.
            for (int i = 0; i < 30; i++) {
                try {
                    Thread.sleep(1000);
                    publishProgress(29 - i);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... number) {
            mRetrievePwd.setText("获取密码(" + number[0] + ")");
        }

        @Override
        protected void onPostExecute(Void result) {
            mForgetPwd.setClickable(true);
            mRetrievePwd.setClickable(true);
            mRetrievePwd
                    .setTextColor(getResources().getColor(android.R.color.primary_text_light));
            mRetrievePwd.setText("获取密码");
        }
    }

    /**
     * Returns null on success or an error message. A ZHSQException from LoginDao is rethrown to
     * the caller, and LoginTask turns it into a message.
     */
    public static String login(GlobalContext globalContext, String tel, String pwd)
            throws ZHSQException {
        String error = null;
        LoginDao dao = new LoginDao(tel, pwd);
        LoginResult loginResult = null;
        try {
            loginResult = dao.login();
        } catch (ZHSQException e) {
            throw e;
        }
        if (null == loginResult) {
            error = "登录失败，请检查网络";
        } else if (null != loginResult.getError()) {
            error = loginResult.getError();
        } else {
            // The user object is filled with the house list and the hashed password before it is
            // stored.
            User user = loginResult.result.result.user;
            user.houseList = loginResult.result.result.house;
            user.pwd = pwd;
            List<Village> favList = loginResult.result.result.favorite;
            if (null == favList) {
                favList = new ArrayList<Village>();
            }

            Village village = globalContext.getCurrentVillage();
            if (null != village) {
                // add to favoriter
                int i = 0;
                // After this loop, i equals favList.size() when no favourite matches. For example,
                // with 3 favourites and no match, i ends at 3.
                for ( ; favList != null && i < favList.size(); i++) {
                    Village v = favList.get(i);
                    if (v.districtId.equals(village.districtId)) {
                        break;
                    }
                }
                List<House> houseList = user.houseList;
                if (null == houseList) {
                    houseList = new ArrayList<House>();
                }
                int j = 0;
                for (; houseList != null && j < houseList.size(); j++) {
                    House house = houseList.get(j);
                    if (house.distId.equals(village.districtId)) {
                        break;
                    }
                }

                // The server is asked to add the current village, with "0" as the last argument,
                // only when it matches neither a favourite nor a house. On success it is also
                // appended locally. On failure the method returns before the user is stored.
                if (i >= favList.size() && j >= houseList.size()) {
                    AddFavoriteVillageDao favoriteDao = new AddFavoriteVillageDao(user.userId,
                            village.districtId, "0");
                    AddFavoriteVillageResult favoriteResult = favoriteDao.add();
                    if (favoriteResult != null && favoriteResult.getError() == null) {
                        favList.add(village);
                    } else {
                        return "添加我关注的小区失败";
                    }
                }
                // This runs whether or not the village was just added, so the current village
                // always becomes the default favourite.
                SettingUtility.setDefaltFavoriteVillageId(village.districtId);
            } else {
                // check house list
                List<House> houseList = user.houseList;
                // With no current village, the first house's district is chosen. Only if that
                // leaves none does the first favourite become current.
                if (null != houseList && houseList.size() > 0) {
                    House house = houseList.get(0);
                    Village houseVillage = new Village();
                    houseVillage.districtId = house.distId;
                    houseVillage.districtName = house.distName;
                    houseVillage.districtType = house.distType;
                    globalContext.setCurrentVillage(houseVillage);
                }

                if (null == globalContext.getCurrentVillage() && null != favList
                        && favList.size() > 0) {
                    village = favList.get(0);
                    globalContext.setCurrentVillage(village);
                }

            }

            // update local database
            if (!DatabaseManager.getInstance().updateFavoriteVillage(user.userId, favList)) {
                // Returning here skips setUser(), so GlobalContext keeps its previous user.
                return "更新本地用户关注小区失败";
            }

            // The user is stored in memory before the account is written. If addOrUpdateAccount
            // fails, the user is already set but setFavoriteVillage() is skipped.
            globalContext.setUser(user);
            SettingUtility.setDefaultAccountId(user.userId);
            if (!DatabaseManager.getInstance().addOrUpdateAccount(user)) {
                return "更新本地用户信息失败";
            }
            globalContext.setFavoriteVillage(favList);
        }
        return error;
    }

    // get telephone number
    private String getTelNumber() {
        TelephonyManager telephonyMgr;
        telephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The result depends on the SIM and can be null or empty. The caller then reports a
        // mismatch, because equals() with null is false.
        return telephonyMgr.getLine1Number();
    }

    class MsgTask extends AsyncTask<String, Object, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            String error = "";
            // NetTask.run() executes on this task's worker thread. The returned "" is not used by
            // onPostExecute.
            new NetTask(LoginActivity.this).run();
            return error;
        }

        @Override
        protected void onPostExecute(String msg) {
        }
    }

    //返回随机数
    private String pwdNum = "";

    /**
     * Digits never repeat, so at most ten can be produced, which is why n is limited to 1..10.
     * bitField marks used digits, bit k for digit k.
     */
    private String random(int n) {
        if (n < 1 || n > 10)
            throw new IllegalArgumentException("cannot random " + n + " bit number");
        SecureRandom ran = new SecureRandom();
        // A single digit cannot repeat, so the loop below is skipped.
        if (n == 1)
            return String.valueOf(ran.nextInt(10)); // 如果仅仅是一位的话，直接随机返回
        int bitField = 0;
        char[] chs = new char[n];
        for (int i = 0; i < n; i++) {
            while (true) {
                int k = ran.nextInt(10);
                // A digit already marked in bitField is redrawn. For example, draws of 7, 7, 2, 5,
                // 0 give "7250".
                if ((bitField & (1 << k)) == 0) {
                    bitField |= 1 << k;
                    chs[i] = (char) (k + '0');
                    break;
                }
            }
        }
        return new String(chs);
    }
}
