/*
 * Lets the user write a property-service request, attach an optional photo and submit it. init
 * reads the title and OnlineServicesType from the launching intent. The photo button opens
 * SelectPicActivity, and onActivityResult keeps the path of a compressed copy of the picked image.
 * Commit checks the text and runs CommitMsgTask. In the background, the task uploads the photo,
 * saves a local copy under the server's file name, posts the request, and stores the returned
 * message in the local database. On success, the message goes back to the caller as the "msg"
 * extra with RESULT_OK.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.dao.AddPropertyServicesDao;
import com.qualatec.zhihuishequ.dao.FileUploadDao;
import com.qualatec.zhihuishequ.data.AddPropertyServicesResult;
import com.qualatec.zhihuishequ.data.FileUploadResult;
import com.qualatec.zhihuishequ.data.PropertyServicesMsg;
import com.qualatec.zhihuishequ.data.User;
import com.qualatec.zhihuishequ.data.Village;
import com.qualatec.zhihuishequ.support.database.DatabaseManager;
import com.qualatec.zhihuishequ.support.file.FileManager;
import com.qualatec.zhihuishequ.support.utils.AppLogger;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

import java.util.HashMap;

public class PropertyServicesBaseCommitActivity extends BaseActivity implements TextWatcher, View.OnClickListener {
	
	/**
	 * Request code for the photo picker; onActivityResult matches it.
	 */
	public static final int SELECT_PHOTO = 1;
	
	private EditText mEditBox;
	private ImageView mPhoto;
	private Button mCommit;
	
	private TextView mTextCount;
	/**
	 * "-1" until init reads the extra; getString replaces it with null if the key is missing.
	 */
	private String mOnlineServicesType="-1";
	
	private GlobalContext mGlobalContext=GlobalContext.getInstance();
	
	private String mPicPath;
	/**
	 * Kept so the result can be added to the same intent and returned through setResult.
	 */
	private Intent mLastIntent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_property_services_commit);
		
		findViewById(R.id.property_msg_return).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				PropertyServicesBaseCommitActivity.this.finish();
			}
		});
		init();
	}
	
	//初始化界面
	protected void init() {
		//接收传递过来的参数
		mLastIntent=getIntent();
		// Callers must pass extras: views and listeners are bound only inside this block.
		if(mLastIntent!=null)
		{
			Bundle bundle=mLastIntent.getExtras();
			if(bundle!=null)
			{
				String indexTitle=bundle.getString("title");
				TextView commitTitle = (TextView)findViewById(R.id.property_services_commit_title);
				commitTitle.setText(indexTitle);
				mOnlineServicesType=bundle.getString("OnlineServicesType");
				mEditBox = (EditText)findViewById(R.id.property_services_commit_edit_box);
				mPhoto = (ImageView)findViewById(R.id.property_services_commit_take_photo);
				mTextCount = (TextView)findViewById(R.id.property_services_commit_text_count);
				mCommit = (Button)findViewById(R.id.property_services_commit_button);
				mEditBox.addTextChangedListener(this);
				
				
				mPhoto.setOnClickListener(this);
				mCommit.setOnClickListener(this);
			}
		}
	}
	
	public void afterTextChanged(Editable s) {
		
	}
	
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}
	
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Shows the typed length against 140, e.g. "12/140"; the limit is displayed here, not
		// enforced.
		mTextCount.setText(String.format("%d/140", s.length()));
	}

	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.property_services_commit_take_photo:
			Bundle bundle = new Bundle();
			bundle.putString("action", "take_pic");
			Intent intent = new Intent(this, SelectPicActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, SELECT_PHOTO);
			break;
		case R.id.property_services_commit_button:
			commitMsg();
			break;
		}
	}
	
	private void commitMsg() {
		String msg = mEditBox.getText().toString();
		// Empty or whitespace-only text shows a toast and starts no task.
		if (msg == null || "".equals(msg.trim())) {
			Toast.makeText(this, getResources().getString(R.string.empty_content_error), Toast.LENGTH_SHORT).show();
		} else {
			new CommitMsgTask().execute(new String[]{msg});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result from the picker changes mPicPath; a cancelled pick keeps any
		// earlier photo.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == SELECT_PHOTO) {
				mPicPath = data.getStringExtra("photo_path");
				// Replaces the picked path with the compressed image's path, which is the file
				// that gets uploaded and copied.
				mPicPath = FileManager.getCompressedImage(mPicPath);
				AppLogger.i("select pic:"+mPicPath);
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	class CommitMsgTask extends AsyncTask<String, Void, PropertyServicesMsg> {
		
		/**
		 * Runs on the UI thread before the background work; onPostExecute dismisses the dialog
		 * shown here.
		 */
		protected void onPreExecute() {
			hiddenInput();
			showLoadingDlg();
		}
		
		protected PropertyServicesMsg doInBackground(String... params) {
			String uploadPicPath = "";
			// Uploads only when a photo was chosen. A failed upload returns null at once, so no
			// request is posted without its image.
			if (mPicPath != null && !TextUtils.isEmpty(mPicPath)) {
				HashMap<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("file", "resFile");
				FileUploadDao uploadDao = new FileUploadDao(mPicPath, paramMap);
				FileUploadResult fileUploadResult=uploadDao.upload(null);
				if(fileUploadResult!=null && fileUploadResult.getError()==null)
				{
					uploadPicPath=fileUploadResult.result.result.uploadFilePath;
				}
				else
				{
					return null;
				}
			}
			// Saves a local copy named after the last segment of the server path, e.g.
			// "up/2/x.jpg" gives "x.jpg". PropertyServicesFeedBackActivity derives its file name
			// the same way from the message's imgUrl.
			if (!TextUtils.isEmpty(uploadPicPath)) {
				int pos = uploadPicPath.lastIndexOf("/");
				if (-1 != pos) {
					String picName = uploadPicPath.substring(pos+1, uploadPicPath.length());
					FileManager.saveToPicDir(mPicPath, picName);
				}
			}
			// Both the current user and the current village are dereferenced directly, so both
			// must be set before a submit.
			User zhusheUser = mGlobalContext.getCurrentUser();
			Village village = mGlobalContext.getCurrentVillage();
			// uploadPicPath stays "" when no photo was attached.
			AddPropertyServicesDao dao=new AddPropertyServicesDao(zhusheUser.mobileNo, village.districtId, zhusheUser.nickName, params[0],uploadPicPath,mOnlineServicesType);
			AddPropertyServicesResult commitResult=dao.commit();
			if(commitResult!=null&&commitResult.getError()==null)
			{
				PropertyServicesMsg propertyServicesMsg=commitResult.result.result;
				DatabaseManager dbmgr=DatabaseManager.getInstance();
				// A failed local save is only logged; the message is still returned as a success.
				if(!dbmgr.addPropertyServices(zhusheUser.userId, village.districtId, Long.valueOf(propertyServicesMsg.onlineServicesId).toString(), propertyServicesMsg))
				{
					AppLogger.e("保存物业服务消息到本地失败"+propertyServicesMsg.toString());
				}
				return propertyServicesMsg;
			}
			return null;
		}
		
		/**
		 * A null result covers both a failed upload and a failed commit; on success the message is
		 * returned to the caller and the screen closes.
		 */
		protected void onPostExecute(PropertyServicesMsg result) {
			PropertyServicesBaseCommitActivity.this.dismissLoadingDlg();
			if (result == null) {
				Toast.makeText(PropertyServicesBaseCommitActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(PropertyServicesBaseCommitActivity.this, "您所提交的信息已提交至物业管理员", Toast.LENGTH_SHORT).show();
				mLastIntent.putExtra("msg", result);
				PropertyServicesBaseCommitActivity.this.setResult(Activity.RESULT_OK, mLastIntent);
				PropertyServicesBaseCommitActivity.this.finish();
			}
		}
	}

}
