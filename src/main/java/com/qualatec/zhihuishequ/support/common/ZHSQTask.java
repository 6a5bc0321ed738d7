/*
 * Base AsyncTask for the app's background work. Subclasses store a failure in mException, and when
 * the task is cancelled its message is shown as a short toast through the application context.
 */
package com.qualatec.zhihuishequ.support.common;

import android.os.AsyncTask;
import android.widget.Toast;

import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.support.error.ZHSQException;

/**
 * @param <params> 输入的参数类型
 * @param <progress> 进度类型
 * @param <result> 结果类型
 */
public abstract class ZHSQTask<params, progress, result> extends AsyncTask<params, progress, result> {

	protected ZHSQException mException;

	@Override
	protected void onCancelled(Object result) {
		if(mException != null){
			Toast.makeText(GlobalContext.getInstance(), mException.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

}
