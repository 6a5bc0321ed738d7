/*
 * Runs the update check off the main thread: the installed versionCode and app_id go to
 * GetVersionDao, and onPostExecute then shows a failure toast, an up-to-date toast or a dialog
 * offering the new version. Accepting the dialog starts download, which saves the package in the
 * picture cache folder while a progress dialog is shown. When the download succeeds, offerInstall
 * hands the file to the package installer. Every UI step runs in onPostExecute or in a click
 * listener on the main thread, and each one uses the context that was passed to checkAppUpdate.
 */
package com.qualatec.zhihuishequ.support.common;

import java.io.File;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.dao.FileDownloadDao;
import com.qualatec.zhihuishequ.dao.GetVersionDao;
import com.qualatec.zhihuishequ.data.GetVersionResult;
import com.qualatec.zhihuishequ.data.Version;
import com.qualatec.zhihuishequ.support.file.FileDownloaderHttpHelper;
import com.qualatec.zhihuishequ.support.file.FileManager;

/**
 * 版本更新：查询新版本，提示用户，下载安装包并提示安装
 */
public class UpdateManager {
	/**
	 * Created lazily under the class lock in getUpdateManager; the instance keeps no state between
	 * checks.
	 */
	private static UpdateManager sUpdateManager;

	private UpdateManager() {
	}

	public static synchronized UpdateManager getUpdateManager() {
		if (sUpdateManager == null)
			sUpdateManager = new UpdateManager();
		return sUpdateManager;
	}

	/**
	 * 查询新版本，有新版本时弹出提示框
	 * 
	 * @param showLatest 已是最新版本或查询失败时是否提示用户
	 */
	public void checkAppUpdate(final Context context, final boolean showLatest) {
		new AsyncTask<Void, Void, GetVersionResult>() {
			@Override
			protected GetVersionResult doInBackground(Void... params) {
				int versionCode;
				try {
					// If the app's own package info cannot be read, the check ends as a failure
					// with a null result.
					versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					return null;
				}
				return new GetVersionDao(String.valueOf(versionCode), context.getString(R.string.app_id)).get();
			}

			@Override
			protected void onPostExecute(GetVersionResult result) {
				// Three cases count as failure: no result at all, a DAO error, or an empty version
				// body.
				if (result == null || result.getError() != null || result.result.result == null) {
					if (showLatest)
						Toast.makeText(context, R.string.update_check_failed, Toast.LENGTH_SHORT).show();
				} else if ("3".equals(result.result.result.flag)) {
					if (showLatest)
						Toast.makeText(context, R.string.update_latest, Toast.LENGTH_SHORT).show();
				} else {
					showNewVersion(context, result.result.result);
				}
			}
		}.execute();
	}

	private void showNewVersion(final Context context, final Version version) {
		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.update_new_version, version.verName))
				.setMessage(version.versm)
				.setPositiveButton(R.string.update_download, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						download(context, version);
					}
				}).setNegativeButton(R.string.update_later, null).show();
	}

	private void download(final Context context, Version version) {
		// The name includes verId, so each version downloads to its own file; verId 12 gives
		// zhihuishequ_12.apk. A null path means external storage is not mounted.
		final String path = FileManager.getFilePath("zhihuishequ_" + version.verId + ".apk");
		if (path == null) {
			Toast.makeText(context, R.string.update_no_storage, Toast.LENGTH_SHORT).show();
			return;
		}
		final String url = version.verUrl;
		final ProgressDialog progressDlg = new ProgressDialog(context);
		progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDlg.setMessage(context.getString(R.string.update_downloading));
		// Not cancelable, because the download task has no cancel path; the dialog stays until
		// onPostExecute dismisses it.
		progressDlg.setCancelable(false);
		progressDlg.show();
		new AsyncTask<Void, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return new FileDownloadDao(url, path).download(new FileDownloaderHttpHelper.DownloadListener() {
					@Override
					public void pushProgress(int total, int downloaded) {
						// Called on the worker thread; publishProgress hands the values to
						// onProgressUpdate on the main thread.
						publishProgress(total, downloaded);
					}
				});
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				// values[0] is the total and values[1] the bytes downloaded so far, in the order
				// pushProgress passes them; the total is -1 when the server sends no length.
				progressDlg.setMax(values[0]);
				progressDlg.setProgress(values[1]);
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				progressDlg.dismiss();
				if (ok)
					offerInstall(context, new File(path));
				else
					Toast.makeText(context, R.string.update_download_failed, Toast.LENGTH_SHORT).show();
			}
		}.execute();
	}

	private void offerInstall(final Context context, final File apk) {
		new AlertDialog.Builder(context).setMessage(R.string.update_download_done)
				.setPositiveButton(R.string.update_install, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// Uri.fromFile gives a file URI for the downloaded package, which the
						// installer opens by its MIME type.
						intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
						// NEW_TASK lets the install screen start even when the context is not an
						// Activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}).setNegativeButton(R.string.update_later, null).show();
	}
}
