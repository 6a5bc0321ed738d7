/*
 * Builds the settings-style "more" menu, with every row routed through one onClick switch. Rows
 * for favorite villages, user info, password change and feedback go through the private
 * startActivity overload, which sends a guest to LoginActivity instead. Invite, update, help and
 * about open for anyone. The logout button acts as a login button when no user is present, and
 * onResume relabels it to match.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;
import com.qualatec.zhihuishequ.xmpp.Client;

/**
 * 更多，用于显示更多的操作
 * 
 */
public class MoreActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Several actions need a logged-in user (getCurrentUser() not null); the others open for anyone.
	 */
	private GlobalContext mGlobalContext = GlobalContext.getInstance();
	private Button more_logout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_more);

		init();
	}

	/**
	 * 初始化控件
	 */
	private void init() {
		findViewById(R.id.more_return).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MoreActivity.this.finish();
			}
		});
		findViewById(R.id.more_favorite_village).setOnClickListener(this);
		findViewById(R.id.inviteFriends).setOnClickListener(this);
		findViewById(R.id.more_user_info).setOnClickListener(this);
		findViewById(R.id.more_change_password).setOnClickListener(this);
		findViewById(R.id.more_update).setOnClickListener(this);
		findViewById(R.id.more_advice_feedback).setOnClickListener(this);
		findViewById(R.id.more_about).setOnClickListener(this);
		more_logout = (Button)findViewById(R.id.more_logout);
		more_logout.setOnClickListener(this);
		findViewById(R.id.more_help).setOnClickListener(this);
	}

	/**
	 * 登出
	 */
	private void logOut() {
		if (GlobalContext.getInstance().getCurrentUser() == null) {
			Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
		} else {
			// The session is cleared before MainActivity starts, so screens opened from there see
			// no current user. The XMPP client is disconnected only if an instance exists, and
			// then this screen finishes.
			mGlobalContext.logOut();
			sendExitMsg();
			Bundle bundle = new Bundle();
			bundle.putString("type", "logout");
			UIManagementModule.startActivity(this, MainActivity.class,null);
			Toast.makeText(getApplicationContext(), "成功退出", Toast.LENGTH_SHORT).show();
			
			Client client = Client.getInstance();
			if (client != null)
				client.disconnect();
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Recomputed on every resume, because the user may have logged in or out on a screen
		// started from here.
		more_logout.setText(((mGlobalContext.getCurrentUser() == null) ? "登录" : "退出当前账号"));
	}

	
	
	/**
	 * This overloads Activity.startActivity by parameter types rather than overriding it. With no
	 * current user, the target and bundle are dropped and LoginActivity opens instead.
	 */
	private void startActivity(Class<?>c,Bundle bundle){
		if(null == mGlobalContext.getCurrentUser()){
			UIManagementModule.startActivity(this, LoginActivity.class,null);
		}else{
			UIManagementModule.startActivity(this,c,bundle);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.more_favorite_village:
			startActivity(FavoriteVillageActivity.class,null);
			break;
		case R.id.inviteFriends:
			UIManagementModule.startActivity(this, InviteFriendsActivity.class,null);
			break;
		case R.id.more_user_info:
			// A logged-in user whose status is "5" gets a hint toast instead of the user page. A
			// guest falls through to startActivity and is sent to login.
			if(null != mGlobalContext.getCurrentUser() && mGlobalContext.getCurrentUser().status.equals("5")){
				Toast.makeText(this, getString(R.string.msg_hint), Toast.LENGTH_LONG).show();
			}else{
				startActivity(UserActivity.class,null);
			}
			break;
		case R.id.more_change_password:
			startActivity(ChangePasswordActivity.class,null);
			break;
		case R.id.more_update:
			UIManagementModule.startActivity(this, UpdateActivity.class,null);
			break;
		case R.id.more_advice_feedback:
			startActivity(FeedBackActivity.class,null);
			break;
		case R.id.more_help:
			UIManagementModule.startActivity(this,HelpActivity.class,null);
			break;
		case R.id.more_about:
			UIManagementModule.startActivity(this,AboutActivity.class,null);
			break;
		case R.id.more_logout:
			if (mGlobalContext.getCurrentUser() == null) {
				UIManagementModule.startActivity(this,LoginActivity.class,null);
			} else {
				logOut();
			}
			break;
		}
		
	}


}
