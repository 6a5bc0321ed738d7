/*
 * Keeps every live screen that extends this class in a static list, adding it in onCreate and
 * removing it in onDestroy, so that sendExitMsg can finish them all. Each screen also holds one
 * loading-dialog reference and a helper that hides the soft keyboard.
 */
package com.qualatec.zhihuishequ.ui.base;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.qualatec.zhihuishequ.R;

/**
 * 所有界面的基类：加载对话框、隐藏软键盘和退出程序
 */
public class BaseActivity extends Activity {
	/** 打开着的界面，sendExitMsg() 关闭它们 */
	private static final List<BaseActivity> sActivities = new ArrayList<BaseActivity>();

	private AlertDialog mLoadingDlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sActivities.add(this);
	}

	@Override
	protected void onDestroy() {
		sActivities.remove(this);
		// The dialog is dismissed here so it does not outlive the screen's window.
		dismissLoadingDlg();
		super.onDestroy();
	}

	public void showLoadingDlg() {
		// A dialog cancelled with the back key is no longer showing, so the next call builds a
		// fresh one.
		if (mLoadingDlg != null && mLoadingDlg.isShowing())
			return;
		// 作为标签页内容时，对话框建在外层界面上
		Activity context = getParent();
		if (context == null)
			context = this;
		View view = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
		mLoadingDlg = new AlertDialog.Builder(context).create();
		mLoadingDlg.setCancelable(true);
		mLoadingDlg.show();
		mLoadingDlg.getWindow().setContentView(view);
	}

	public void dismissLoadingDlg() {
		if (mLoadingDlg != null) {
			mLoadingDlg.dismiss();
			mLoadingDlg = null;
		}
	}

	public void hiddenInput() {
		View focus = getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * 关闭所有打开着的界面；之后才启动的界面不受影响
	 */
	public void sendExitMsg() {
		// Iterates over a copy because finishing a screen can make its onDestroy remove it from
		// this list during the loop; clearing afterwards empties the list at once, without waiting
		// for each onDestroy.
		for (BaseActivity activity : new ArrayList<BaseActivity>(sActivities)) {
			activity.finish();
		}
		sActivities.clear();
	}
}
