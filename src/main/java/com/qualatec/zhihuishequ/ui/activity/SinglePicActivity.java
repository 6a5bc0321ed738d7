/*
 * Decodes the file named by the pic_path extra at a size close to the screen and shows it; tapping
 * the image closes the screen. A missing or unreadable file shows a toast and finishes.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

/**
 * 全屏显示 "pic_path" 指定的图片文件，点击返回
 */
public class SinglePicActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_single_pic);
		ImageView photo = (ImageView) findViewById(R.id.iv_photo);
		photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String path = getIntent().getStringExtra("pic_path");
		// A null path skips decoding and takes the same exit as a file that cannot be decoded.
		Bitmap bm = path == null ? null : decode(path);
		if (bm == null) {
			Toast.makeText(this, getString(R.string.single_pic_none), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		photo.setImageBitmap(bm);
	}

	/** 按屏幕大小缩小后解码，文件不是图片时返回 null */
	private Bitmap decode(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		DisplayMetrics dm = getResources().getDisplayMetrics();
		opts.inSampleSize = 1;
		// Doubles the sample while both halved sides still cover the screen. For 8000x6000 on
		// 1080x1920, a sample of 2 passes, but at 4 the height of 1500 is below 1920, so the
		// sample is 2.
		while (opts.outWidth / (opts.inSampleSize * 2) >= dm.widthPixels
				&& opts.outHeight / (opts.inSampleSize * 2) >= dm.heightPixels) {
			opts.inSampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}
}
