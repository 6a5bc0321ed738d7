/*
 * Shows one submitted property-service message with its content, date, optional photo and reply.
 * The message comes from the "msg" intent extra or, after recreation, from saved state;
 * onSaveInstanceState writes it back under the same key. The photo is read only from a local file
 * named after the last segment of imgUrl, and tapping it opens SinglePicActivity with that file's
 * path.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.PropertyServicesMsg;
import com.qualatec.zhihuishequ.support.file.FileManager;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;
import com.qualatec.zhihuishequ.support.utils.Utility;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

/**
 * 物业服务回复
 *
 */
public class PropertyServicesFeedBackActivity extends BaseActivity {
	
	private PropertyServicesMsg mMsg;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_property_services_feedback);
		// Saved state wins over the intent, so a recreated screen restores the message it held.
		if (savedInstanceState != null) {
			mMsg = (PropertyServicesMsg)savedInstanceState.getSerializable("msg");
		} else {
			mMsg = (PropertyServicesMsg)getIntent().getSerializableExtra("msg");
		}
		init();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("msg", mMsg);
		super.onSaveInstanceState(outState);
	}
	
	private void init() {
		((TextView)findViewById(R.id.property_services_feedback_content)).setText("\t"+mMsg.content);
		((TextView)findViewById(R.id.property_services_feedback_date)).setText(mMsg.createDate);
		
		ImageView img = (ImageView)findViewById(R.id.property_services_feedback_img);
		// With no image URL the view is hidden, so its click listener cannot be reached.
		if(mMsg.imgUrl==null||TextUtils.isEmpty(mMsg.imgUrl)){
			img.setVisibility(View.GONE);
		}else{
			int pos = mMsg.imgUrl.lastIndexOf("/");
			if (-1 != pos) {
				String picName = mMsg.imgUrl.substring(pos+1, mMsg.imgUrl.length());
				if (FileManager.isFileExist(picName)) {
					String picPath = FileManager.getFilePath(picName);
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// The first decode reads only the dimensions. computeSampleSize then picks a
					// subsampling factor for a budget of about 128*128 pixels before the real
					// decode.
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(picPath, opts);
					opts.inSampleSize = Utility.computeSampleSize(opts, -1, 128 * 128);
					opts.inJustDecodeBounds = false;
					// An OutOfMemoryError or any other decode failure leaves the image empty
					// instead of ending the activity.
					try {
						Bitmap bmp = BitmapFactory.decodeFile(picPath, opts);
						img.setImageBitmap(bmp);
					} catch (OutOfMemoryError e) {
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		// Opens the full-size viewer only when the local copy exists; otherwise the tap does
		// nothing.
		img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				int pos = mMsg.imgUrl.lastIndexOf("/");
				if (-1 != pos) {
					String picName = mMsg.imgUrl.substring(pos+1, mMsg.imgUrl.length());
					if (FileManager.isFileExist(picName)) {
						String picPath = FileManager.getFilePath(picName);
						Bundle bundle = new Bundle();
						bundle.putString("pic_path", picPath);
						UIManagementModule.startActivity(PropertyServicesFeedBackActivity.this, SinglePicActivity.class, bundle);
					}
				}
					
				
			}
		});
		// A null reply hides the whole reply section; an empty string would still show it.
		if (mMsg.reply == null) {
			findViewById(R.id.property_services_feedback_reply_layout).setVisibility(View.GONE);
		} else {
			((TextView)findViewById(R.id.property_services_feedback_reply)).setText(mMsg.reply);
		}
	}
}
