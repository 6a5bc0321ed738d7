/*
 * Lets the logged-in user change their password. The old password is checked locally against the
 * stored MD5 hash, the new one is entered twice, and a background task sends the change to the
 * server. validatePassword fills mOldPwd and mNewPwd with hex MD5 digests, so changePassword must
 * run it first, because the task reads those fields and the current user. On success the user
 * record is updated in the local database and the saved reset password is cleared. When a reset
 * password is saved, the old-password field is prefilled and locked.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.apache.commons.codec.digest.DigestUtils;
import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.dao.ModifyPasswordDao;
import com.qualatec.zhihuishequ.data.ModifyUserResult;
import com.qualatec.zhihuishequ.data.User;
import com.qualatec.zhihuishequ.support.database.DatabaseManager;
import com.qualatec.zhihuishequ.support.settinghelper.SettingUtility;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {
    private EditText oldPwd;
    private String   mOldPwd;
    private String   mNewPwd;
    private User     mUser;
    /**
     * Saved reset password; an empty string means there is none, and the old-password field stays
     * editable.
     */
    private String   passwd = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_change_password);
        init();
    }

    private void init() {
        mUser = GlobalContext.getInstance().getCurrentUser();
        findViewById(R.id.change_password_ok).setOnClickListener(this);

        //有保存的重置密码时预填旧密码并禁止编辑
        oldPwd = (EditText) findViewById(R.id.change_password_old);
        passwd = SettingUtility.getRestPassword();
        if (!passwd.equals("")) {
            oldPwd.setText(passwd);
            oldPwd.setEnabled(false);
        }
    }

    /**
     * Rejects empty input and anything under four characters, marking the field with an error and
     * focusing it; for example "abc" fails and "abcd" passes.
     */
    private boolean validateNewPassword(EditText editText) {
        boolean result = false;
        String pwd = editText.getEditableText().toString();
        if (TextUtils.isEmpty(pwd)) {
            editText.setError("密码不能为空");
            editText.requestFocus();
        } else if (pwd.length() < 4) {
            editText.setError("密码长度不能小于4个字符");
            editText.requestFocus();
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Returns true only when a user is logged in, the old password hashes to mUser.pwd, both new
     * entries pass validateNewPassword and their digests match. On success mOldPwd and mNewPwd
     * hold hex MD5 digests, not plain text.
     */
    private boolean validatePassword() {
        boolean result = false;
        // Without a user there is nothing to change, so the screen sends the user to login and
        // closes itself.
        if (mUser == null) {
            Toast.makeText(ChangePasswordActivity.this,
                           "您还未登录，请先登录",
                           Toast.LENGTH_SHORT).show();
            UIManagementModule.startActivity(ChangePasswordActivity.this,
                                             LoginActivity.class,
                                             null);
            finish();
        } else {
            EditText newPwd = (EditText) findViewById(R.id.change_password_new);
            EditText conPwd = (EditText) findViewById(R.id.change_password_confirm);

            String pwd = oldPwd.getEditableText().toString();
            if (TextUtils.isEmpty(pwd)) {
                oldPwd.setError("密码不能为空");
                oldPwd.requestFocus();
            } else {
                pwd = DigestUtils.md5Hex(pwd);
                // md5Hex yields lowercase hex, so this match works only if mUser.pwd is stored in
                // that same form.
                if (!mUser.pwd.equals(pwd)) {
                    oldPwd.setError("密码错误");
                    oldPwd.requestFocus();
                }else if(validateNewPassword(newPwd) && validateNewPassword(conPwd)){
                    String pwd1 = DigestUtils.md5Hex(newPwd.getEditableText().toString());
                    String pwd2 = DigestUtils.md5Hex(conPwd.getEditableText().toString());
                    // The digests of the two entries are compared; identical text always gives
                    // identical digests.
                    if (!pwd1.equals(pwd2)) {
                        conPwd.setError("两次输入密码不一致");
                        conPwd.requestFocus();
                    }else{
                        mOldPwd = pwd;
                        mNewPwd = pwd1;
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    private void changePassword() {
        if (validatePassword()) {
            // Order matters: the task reads index 0 as the user id, 1 as the old hash and 2 as the
            // new hash.
            String[] params = new String[3];
            params[0] = mUser.userId;
            params[1] = mOldPwd;
            params[2] = mNewPwd;
            new ChangePasswordTask().execute(params);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_password_ok:
                changePassword();
                break;
        }

    }

    class ChangePasswordTask extends AsyncTask<String, Void, ModifyUserResult> {
        @Override
        protected void onPreExecute() {
            showLoadingDlg();
        }

        @Override
        protected ModifyUserResult doInBackground(String... params) {
            // A user with status "5" is updated by mobile number and the new hash only, without
            // sending the old hash; other users send the id, old hash and new hash.
            if (mUser.status.equals("5")) {
                //状态为5时按手机号修改密码
                ModifyPasswordDao dao = new ModifyPasswordDao(mUser.mobileNo, params[2]);
                return dao.updateByMobile();
            } else {
                ModifyPasswordDao dao = new ModifyPasswordDao(params[0], params[1], params[2]);
                return dao.modify();
            }
        }

        @Override
        protected void onPostExecute(ModifyUserResult result) {
            dismissLoadingDlg();
            String error;
            // A null result counts as a failure. Otherwise a non-null error message from the
            // result means failure, and a null one means success.
            if (result == null)
                error = "修改密码失败";
            else
                error = result.getError();
            if (error != null) {
                Toast.makeText(ChangePasswordActivity.this, error, Toast.LENGTH_SHORT).show();
            } else {
                // The in-memory user keeps the new hash, so a later change on this screen compares
                // against it, and the database copy is updated to match.
                mUser.pwd = mNewPwd;
                DatabaseManager.getInstance().addOrUpdateAccount(mUser);

                SettingUtility.setRestPassword(""); //清除预填的密码
                Toast.makeText(ChangePasswordActivity.this,
                               "修改密码成功",
                               Toast.LENGTH_SHORT).show();
                finish();
            }

        }

    }
}
