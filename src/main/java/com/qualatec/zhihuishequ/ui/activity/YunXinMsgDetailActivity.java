/*
 * Shows one news item: the summary passed in under the key "msg_type" fills the title and date at
 * once, then YunXinDetailTask fetches the full record in the background, replaces mMsg with it,
 * fills the body text and starts YunXinPicTask. That second task downloads the detail picture into
 * local storage under the last segment of its URL, unless a file of that name is already there,
 * and then shows it. Tapping the picture opens SinglePicActivity with the same local path, so the
 * click handler and the download must derive the file name the same way. mMsg is the state all
 * three share, and it survives recreation through onSaveInstanceState.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.dao.FileDownloadDao;
import com.qualatec.zhihuishequ.dao.GetYunXinDetailDao;
import com.qualatec.zhihuishequ.data.CommonMsg;
import com.qualatec.zhihuishequ.data.User;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.file.FileManager;
import com.qualatec.zhihuishequ.support.utils.AppLogger;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

public class YunXinMsgDetailActivity extends BaseActivity{

	private TextView mTitle;
	
	private TextView mTime;
	
	private ImageView mImg;
	
	private TextView mContent;
	
	/**
	 * Starts as the summary from the list screen and is replaced by the fetched detail record once
	 * YunXinDetailTask succeeds; whichever it holds is what gets saved across recreation.
	 */
	private CommonMsg mMsg;
	
	/***************************************
	Life Cycle of Each State:
	Simply initiate the activity & show the content
	****************************************/
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_yunxin_msg_detail);
		// After recreation the saved copy wins over the intent extra, so a detail record already
		// fetched is kept rather than the original summary.
		if (savedInstanceState != null) {
			mMsg = (CommonMsg) savedInstanceState.getSerializable("msg_type");
		} else {
			mMsg = (CommonMsg) getIntent().getSerializableExtra("msg_type");
		}
		init();
	};
	
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("msg_type", mMsg);
		super.onSaveInstanceState(outState);
	};
	

	private void init() {
		findViewById(R.id.yunxin_msg_detail_return).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				YunXinMsgDetailActivity.this.finish();
			}
		});
		mTitle = (TextView) findViewById(R.id.yunxin_msg_detail_title);
		mTime = (TextView) findViewById(R.id.yunxin_msg_detail_time);
		mImg = (ImageView) findViewById(R.id.yunxin_msg_detail_img);
		mContent = (TextView) findViewById(R.id.yunxin_msg_detail_content);
		
		// The title is set only here from the summary; the detail task does not set it again.
		if (mMsg.title != null) {
			mTitle.setText(mMsg.title);
		}
		// time is read as at least eight characters laid out as year (4), month (2) and day (2),
		// and is shown joined by hyphens, so characters after the eighth are dropped and a shorter
		// string throws from substring.
		if (mMsg.time != null) {
			String year = mMsg.time.substring(0, 4);
			String month = mMsg.time.substring(4, 6);
			String day = mMsg.time.substring(6, 8);
			mTime.setText(year + "-" + month + "-" + day);
		}
		
		mImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mMsg != null) {
					// The file name is everything after the last slash, e.g. a URL ending in
					// "/a/b.jpg" gives "b.jpg"; a URL with no slash opens nothing.
					if (mMsg.detailImgUrl != null && !TextUtils.isEmpty(mMsg.detailImgUrl)) {
						int pos = mMsg.detailImgUrl.lastIndexOf("/");
						if (-1 != pos) {
							String picName = mMsg.detailImgUrl.substring(pos + 1, mMsg.detailImgUrl.length());
							String picPath = FileManager.getFilePath(picName);
							Bundle bundle = new Bundle();
							bundle.putString("pic_path", picPath);
							UIManagementModule.startActivity(YunXinMsgDetailActivity.this, SinglePicActivity.class, bundle);
						}
					}
				}
			}
		});
		
		// The fetch starts on every creation, including after recreation, so the detail request is
		// sent again even when mMsg already holds the fetched record.
		new YunXinDetailTask().execute();
	}
	
	
	/**
	 * 获取时讯详情
	 */
	class YunXinDetailTask extends AsyncTask<Void, Void, Void> {

		ZHSQException mException;
		
		CommonMsg mYunXinMsg;
		
		@Override
		protected void onPreExecute() {
			showLoadingDlg();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Without a current user, a fixed fallback number is sent in place of the mobile
			// number.
			User user = GlobalContext.getInstance().getCurrentUser();
			String tel = "10000000000";
			if (user != null) {
				tel = user.mobileNo;
			}
			GetYunXinDetailDao dao = new GetYunXinDetailDao(tel, mMsg.id);
			try {
				// The exception is kept for onPostExecute to report on the main thread, since
				// views cannot be touched here.
				mYunXinMsg = dao.get();
			} catch (ZHSQException e) {
				mException = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissLoadingDlg();
			if (mException != null) {
				Toast.makeText(YunXinMsgDetailActivity.this, "获取时讯详情失败：" + mException.getMessage(), Toast.LENGTH_SHORT).show();
			} else {
				// A null detail with no error keeps the summary in mMsg, so the body still shows
				// its content and no picture is downloaded.
				if (mYunXinMsg != null) {
					// The assignment must come before the picture task starts, because that task
					// reads detailImgUrl from mMsg.
					mMsg = mYunXinMsg;
					// 下载图片
					new YunXinPicTask().execute();
				}
				mContent.setText(mMsg.content);
				if (mMsg.time != null) {
					String year = mMsg.time.substring(0, 4);
					String month = mMsg.time.substring(4, 6);
					String day = mMsg.time.substring(6, 8);
					mTime.setText(year + "-" + month + "-" + day);
				}
			}
		}
	}
	
	class YunXinPicTask extends AsyncTask<Void, Void, Void> {
	
		ZHSQException mException;
		
		@Override
		protected void onPreExecute() {
			showLoadingDlg();
		}
	
		@Override
		protected Void doInBackground(Void... params) {
			if (mMsg.detailImgUrl != null) {
				int pos = mMsg.detailImgUrl.lastIndexOf("/");
				if (-1 != pos) {
					String picName = mMsg.detailImgUrl.substring(pos + 1, mMsg.detailImgUrl.length());
					// An existing file of the same name is reused without downloading, whatever
					// URL it came from.
					if (!FileManager.isFileExist(picName)) {
						String picPath = FileManager.getFilePath(picName);
						// picPath is null when external storage is not mounted, and the download
						// is then skipped.
						if (picPath == null) {
							AppLogger.e("没有挂载sdcard");
						} else {
							FileDownloadDao dao = new FileDownloadDao(mMsg.detailImgUrl, picPath);
							// A failed download is only logged; no message is shown to the user.
							if (!dao.download(null)) {
								AppLogger.e("获取图片失败：" + mMsg.detailImgUrl);
							}
						}
					}
				}
			}
			return null;
		}
	
		@Override
		protected void onPostExecute(Void result) {
			dismissLoadingDlg();
			if (mException != null) {
				Toast.makeText(YunXinMsgDetailActivity.this, "获取时讯详情失败：" + mException.getMessage(), Toast.LENGTH_SHORT).show();
			} else {
				if (mMsg.detailImgUrl != null) {
					int pos = mMsg.detailImgUrl.lastIndexOf("/");
					if (-1 != pos) {
						String picName = mMsg.detailImgUrl.substring(pos + 1, mMsg.detailImgUrl.length());
						String picPath = FileManager.getFilePath(picName);
						// Without external storage the path is null and no picture is shown.
						if (picPath != null) {
							mImg.setImageURI(Uri.parse(picPath));
						}
					}
				}
			}
		}
	}
}
