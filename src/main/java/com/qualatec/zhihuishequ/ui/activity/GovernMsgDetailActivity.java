/*
 * Shows one GovernMsg record. It displays a title, the date part of the send time, and either text
 * content or a locally stored picture, depending on the record's send mode. The record comes from
 * the saved-state bundle when the activity is recreated, and from the launching intent otherwise,
 * under the key "govern_msg". onSaveInstanceState writes it back under the same key, so a rebuilt
 * screen restores the same record. Tapping the picture opens SinglePicActivity with the stored
 * file's path.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.GovernMsg;
import com.qualatec.zhihuishequ.support.file.FileManager;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

import java.io.File;

public class GovernMsgDetailActivity extends BaseActivity {
	private TextView mTitle;
	private TextView mTime;
	private ImageView mImg;
	private TextView mContent;
	private GovernMsg mMsg;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_government_msg_detail);
		// A non-null bundle means the activity is being recreated, so the saved copy is used
		// instead of the intent extra.
		if(savedInstanceState!=null){
			mMsg = (GovernMsg) savedInstanceState.getSerializable("govern_msg");
		}else{
			mMsg = (GovernMsg) this.getIntent().getSerializableExtra("govern_msg");
		}
		
		// init reads mMsg, so it must run after mMsg is assigned above.
		init();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("govern_msg", mMsg);
		super.onSaveInstanceState(outState);
	}
	private void init(){
		mTitle = (TextView)findViewById(R.id.govern_msg_detail_title);
		mTime = (TextView)findViewById(R.id.govern_msg_detail_time);
		mImg = (ImageView)findViewById(R.id.govern_msg_detail_img);
		mContent = (TextView)findViewById(R.id.govern_msg_detail_content);
		mImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Only picture messages (sendMode "2") react to taps. The file name is the text
				// after the last "/" in smContent, so "a/b/pic.jpg" gives "pic.jpg". The viewer
				// opens only if FileManager reports that this file exists.
				if("2".equals(mMsg.sendMode)){
					
					int pos = mMsg.smContent.lastIndexOf("/");
					if(-1!=pos){
						String picName = mMsg.smContent.substring(pos+1,mMsg.smContent.length());
						if(FileManager.isFileExist(picName)){
							String picPath =  FileManager.getFilePath(picName);
							Bundle bundle = new Bundle();
			        		bundle.putString("pic_path", picPath);
			        		UIManagementModule.startActivity(GovernMsgDetailActivity.this, SinglePicActivity.class, bundle);
						}
					}
				}
				
				
			}
		});
		
		// Only the text before the first space is shown, so "x y" displays "x". A value without a
		// space is shown whole, and null or empty clears the field.
		if(mMsg.sendTime!=null&&!TextUtils.isEmpty(mMsg.sendTime)){
			int index = mMsg.sendTime.indexOf(" ");
			if(-1!=index){
				mTime.setText(mMsg.sendTime.subSequence(0, index));
			}else{
				mTime.setText(mMsg.sendTime);
			}
			
		}else{
			mTime.setText("");
		}
		
		// Mode "1" is text: the image is hidden and smTitle plus smContent, indented by two
		// spaces, are shown. Mode "2" is a picture titled with smTheme. Any other mode leaves
		// visibility and texts as the layout defines them.
		if("1".equals(mMsg.sendMode)){
			mImg.setVisibility(View.GONE);
			mContent.setVisibility(View.VISIBLE);
			mTitle.setText(mMsg.smTitle);
			if(mMsg.smContent!=null){
				mContent.setText("  "+mMsg.smContent);
			}
		}else if("2".equals(mMsg.sendMode)){
			mImg.setVisibility(View.VISIBLE);
			mContent.setVisibility(View.GONE);
			mTitle.setText(mMsg.smTheme);
			
			// The file name is extracted the same way as in the click handler, here splitting on
			// File.separator. The image is set only when the file exists; otherwise the ImageView
			// keeps its layout default.
			int pos = mMsg.smContent.lastIndexOf(File.separator);
			if(-1!=pos){
				String picName = mMsg.smContent.substring(pos+1,mMsg.smContent.length());
				if(FileManager.isFileExist(picName)){
					String picPath =  FileManager.getFilePath(picName);
					mImg.setImageURI(Uri.parse(picPath));
				}
			}
		}
	}
}
