/*
 * Lets the user write either a new forum post or a comment on an existing post, depending on the
 * "msg_type" extra, and hands the saved item back to the screen that opened it. onCreate reads the
 * type and the post action, then init binds the views and sets up the screen for that type. The
 * commit button starts one of two background tasks. The post task first uploads the picture picked
 * through SelectPicActivity, if there is one, then submits the text with the server's file path.
 * The comment task submits the text together with mPostId. Both tasks add the logged-in user's
 * logo and nickname, store the item in the local database, and on success put it into the
 * launching intent, set RESULT_OK and finish.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.dao.AddForumCommentDao;
import com.qualatec.zhihuishequ.dao.AddForumPostDao;
import com.qualatec.zhihuishequ.dao.FileUploadDao;
import com.qualatec.zhihuishequ.data.AddForumCommentResult;
import com.qualatec.zhihuishequ.data.AddForumPostResult;
import com.qualatec.zhihuishequ.data.FileUploadResult;
import com.qualatec.zhihuishequ.data.ForumComment;
import com.qualatec.zhihuishequ.data.ForumPost;
import com.qualatec.zhihuishequ.data.User;
import com.qualatec.zhihuishequ.data.Village;
import com.qualatec.zhihuishequ.support.database.DatabaseManager;
import com.qualatec.zhihuishequ.support.file.FileManager;
import com.qualatec.zhihuishequ.support.utils.AppLogger;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

import java.util.HashMap;

/**
 * Screen for writing either a new post or a comment; the text and an optional picture are sent in
 * the background, and the saved post or comment goes back to the caller.
 */
public class ForumPostActivity extends BaseActivity implements TextWatcher,View.OnClickListener{

	
	private ImageView mPhoto;
	private ImageView mBrowse;
	private TextView  mTextCount;
	private Button 	  mCommit;
	private EditText  mEditBox;
	private TextView  mTitle;
	
	private GlobalContext mGlobalContext = GlobalContext.getInstance();
	
	// 主贴、评论,1为主帖，2为评论
	private String   mType;
	
	// 登录用户
	private User     mUser;
	// 当前小区
	private Village  mVillage;
	
	// 上个界面过来携带的数据
	private Intent   mLastIntent;
	
	// 发帖类型
	private String   mAction;
	/**
	 * Id of the post being commented on, read from the "post_id" extra in init; only the comment
	 * task uses it.
	 */
	private String   mPostId;
	
	/**
	 * Path of the compressed picture, set in onActivityResult; it stays null until a picture is
	 * picked, and then the post task skips the upload.
	 */
	private String 	 mPicPath;
	
	/**
	 * Request code sent with startActivityForResult and matched again in onActivityResult.
	 */
	public static final int SELECT_PHOTO = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_forum_post);
		
		// After a recreation the saved state is read instead of the intent, but init then reads
		// "msg_type" from the intent extras again, so mType ends up with the intent's value
		// whenever the intent has extras.
		if (savedInstanceState != null){
			mType   = savedInstanceState.getString("msg_type");
			mAction = savedInstanceState.getString("post_type");
		} else {
			Intent it = getIntent();
			mType   = it.getStringExtra("msg_type");
			mAction = it.getStringExtra("post_type");
		}
		
		init();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// onCreate reads both back after a recreation
		outState.putString("msg_type", mType);
		outState.putString("post_type", mAction);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Views are bound and listeners attached only when the launching intent carries extras;
	 * without extras the layout shows but none of its buttons respond.
	 */
	protected void init() {
		mUser	 = mGlobalContext.getCurrentUser();
		mVillage = mGlobalContext.getCurrentVillage();
		
		mLastIntent = getIntent();
		if (mLastIntent != null){
			Bundle bundle = mLastIntent.getExtras();
			if (bundle != null){
				mEditBox   = (EditText)  findViewById(R.id.forum_post_edit_box);	
				mPhoto     = (ImageView) findViewById(R.id.forum_post_take_photo);
				mTextCount = (TextView)  findViewById(R.id.forum_post_text_count);
				mCommit    = (Button)    findViewById(R.id.forum_post_btn);
				mBrowse    = (ImageView) findViewById(R.id.forum_post_browse);
				mTitle     = (TextView)  findViewById(R.id.forum_post_title);
				
				//主帖/评论,2表示回复
				mType = bundle.getString("msg_type");
				// 评论所属帖子的ID
				mPostId = bundle.getString("post_id");
				// Comments carry no picture, so "2" hides both picture buttons, while "1" shows
				// only the camera button; mBrowse stays hidden until a picture is chosen. Any
				// other value keeps the layout's own title and visibility.
				if("2".equals(mType)){
					mPhoto.setVisibility(View.GONE);
					mBrowse.setVisibility(View.GONE);
					mTitle.setText("评论");
				}
				else if("1".equals(mType)){
					mPhoto.setVisibility(View.VISIBLE);
					mBrowse.setVisibility(View.GONE);
					mTitle.setText("发帖");
				}
				
				mEditBox.addTextChangedListener(this);
				
				mPhoto.setOnClickListener(this);
				mBrowse.setOnClickListener(this);
				mCommit.setOnClickListener(this);
			}
		}
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Only displays the count; for example, 12 characters gives "12/140". Nothing here stops
		// input past 140.
		mTextCount.setText(String.format("%d/140",s.length()));
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.forum_post_btn:
			commitMsg();
			break;
		case R.id.forum_post_take_photo:
			{
				Bundle bundle = new Bundle();
				bundle.putString("action", "take_pic");
				Intent intent = new Intent(this, SelectPicActivity.class);
				intent.putExtras(bundle);
				
				startActivityForResult(intent, SELECT_PHOTO);
			}
			break;
		case R.id.forum_post_browse:
			{
				// The preview opens only after a picture has been picked.
				if (mPicPath != null && !TextUtils.isEmpty(mPicPath)){
					Bundle bundle = new Bundle();
					bundle.putString("pic_path", mPicPath);
					UIManagementModule.startActivity(this, SinglePicActivity.class, bundle);	
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Blank or whitespace-only text only shows an error toast. Any other text is sent untrimmed,
	 * and every type except "2", including null, goes through the post task.
	 */
	private void commitMsg(){
		String msg=mEditBox.getText().toString();
		if(null!=msg&&!"".equals(msg.trim())){
			if ("2".equals(mType)){
				new CommitCommentTask().execute(msg);
			}else{
				new CommitPostTask().execute(msg);
			}
		}else{
			Toast.makeText(ForumPostActivity.this,
					getResources().getString(R.string.empty_content_error),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		// A cancelled pick leaves mPicPath as it was.
		if(resultCode == RESULT_OK){
			switch(requestCode){
			case SELECT_PHOTO:
				{
					mPicPath = data.getStringExtra("photo_path");
					// The compressed copy replaces the picked path, so both the upload and the
					// preview use the compressed file.
					mPicPath = FileManager.getCompressedImage(mPicPath);
					
					AppLogger.i("select pic:" + mPicPath);
					
					mBrowse.setVisibility(View.VISIBLE);
					
					Log.i("ForumPostActivity", "最终选择的图片=" + mPicPath);
				}
				break;
			default:
				break;
		       }
		   }
		super.onActivityResult(requestCode, resultCode, data);
		}
	
	class CommitPostTask extends AsyncTask<String, Void, ForumPost>{

		@Override
		protected void onPreExecute() {		
			hiddenInput();
			showLoadingDlg();
		}

		@Override
		protected ForumPost doInBackground(String... params) {
			ForumPost post = null;
			
			String uploadPicPath = "";
			// 提交图片
			if (mPicPath != null && !TextUtils.isEmpty(mPicPath)){	
				// If the upload fails, with a null result or an error, the task returns null
				// before committing, so no post is sent without its picture.
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("file", "resFile");
				FileUploadDao dao = new FileUploadDao(mPicPath, map);
				FileUploadResult result = dao.upload(null);
				if (result == null || result.getError() != null){
					return post;
				}
				
				uploadPicPath = result.result.result.uploadFilePath;
			}
			
			// The local picture is copied into the picture directory under the server's file name;
			// for example, a path ending in "/abc.jpg" gives picName "abc.jpg". A path with no "/"
			// skips the copy.
			if (!TextUtils.isEmpty(uploadPicPath)){
				int pos = uploadPicPath.lastIndexOf("/");
				if (-1 != pos){
					String picName = uploadPicPath.substring(pos+1, uploadPicPath.length());
					FileManager.saveToPicDir(mPicPath, picName);	
				}
			
			}
			
			// uploadPicPath is still "" when no picture was chosen.
			AddForumPostDao dao = new AddForumPostDao(mUser.userId,mVillage.districtId,params[0],uploadPicPath,mAction);
			AddForumPostResult commitResult = dao.commit();
			if (commitResult != null && commitResult.getError() == null){
				post = commitResult.result.result;
				post.userLog = mUser.userLogo;
				post.nickName = mUser.nickName; 
				// A failed local save is only logged; the post still counts as submitted and is
				// returned.
				if (!DatabaseManager.getInstance().addOrUpdateForumPost(mUser.userId, mVillage.districtId, post.invitationId, post)){
					AppLogger.e("保存发帖信息到本地失败" + post.toString());
				}
			}
			
			return post;
		}

		@Override
		protected void onPostExecute(ForumPost result) {
			dismissLoadingDlg();
			if(result == null){
				Toast.makeText(ForumPostActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(ForumPostActivity.this, "提交成功", Toast.LENGTH_SHORT).show();		
				// The launching intent is reused as the result, so the caller gets its own extras
				// back plus "post".
				mLastIntent.putExtra("post", result);
				setResult(RESULT_OK, mLastIntent);
				finish();
			}
		}
		
	}

	/**
	 * 提交评论（AddForumCommentDao），保存到本地后把评论交回帖子详情界面
	 */
	class CommitCommentTask extends AsyncTask<String, Void, ForumComment>{

		@Override
		protected void onPreExecute() {
			hiddenInput();
			showLoadingDlg();
		}

		@Override
		protected ForumComment doInBackground(String... params) {
			// Comments have no picture step and go straight to the commit, using mPostId from
			// init.
			AddForumCommentDao dao = new AddForumCommentDao(mUser.userId, mVillage.districtId, params[0], mPostId);
			AddForumCommentResult commitResult = dao.commit();
			if (commitResult == null || commitResult.getError() != null){
				return null;
			}
			ForumComment comment = commitResult.result.result;
			comment.userLog = mUser.userLogo;
			comment.nickName = mUser.nickName;
			// As with posts, a failed local save is only logged and the comment is still returned.
			if (!DatabaseManager.getInstance().addOrUpdateForumComment(mUser.userId, mVillage.districtId, mPostId, comment.commentsId, comment)){
				AppLogger.e("保存评论到本地失败" + comment.commentsId);
			}
			return comment;
		}

		@Override
		protected void onPostExecute(ForumComment result) {
			dismissLoadingDlg();
			if(result == null){
				Toast.makeText(ForumPostActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(ForumPostActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
				// The caller reads the new comment from the "comment" extra of its own launching
				// intent.
				mLastIntent.putExtra("comment", result);
				setResult(RESULT_OK, mLastIntent);
				finish();
			}
		}
	}

}
