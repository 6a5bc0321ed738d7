/*
 * Lets the user take or pick a photo and copies it into the app's cache. For the crop_image action
 * it also writes a centred square copy of at most 480 px a side. onClick launches either the
 * camera, with a file the activity owns, or the gallery. onActivityResult turns either result into
 * a file path and crops it if asked. It then finishes with that path, or shows a toast and stays
 * open. mPhotoFile carries state across the camera round trip and is saved and restored with the
 * instance state.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.support.utils.AppLogger;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 选择图片：拍照或从相册选取。action 为 "crop_image" 时（头像）再从中间裁成正方形。
 * 成功时返回 RESULT_OK，"photo_path" 为图片文件的路径
 */
public class SelectPicActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request codes that tell onActivityResult which launcher answered.
	 */
	private static final int TAKE_PHOTO = 1;
	private static final int PICK_PHOTO = 2;
	/** 裁剪后的最大边长 */
	private static final int CROP_SIZE = 480;

	private String mAction;
	/** 拍照时相机写入的文件 */
	private File mPhotoFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_select_pic);
		// Only "crop_image" changes behaviour; any other action, or none, keeps the full image.
		mAction = getIntent().getStringExtra("action");
		// 拍照期间本界面可能被回收
		if (savedInstanceState != null && savedInstanceState.getString("photo_file") != null) {
			mPhotoFile = new File(savedInstanceState.getString("photo_file"));
		}
		findViewById(R.id.select_pic_take_photo).setOnClickListener(this);
		findViewById(R.id.select_pic_pick_photo).setOnClickListener(this);
		findViewById(R.id.select_pic_cancel).setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (mPhotoFile != null) {
			outState.putString("photo_file", mPhotoFile.getPath());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.select_pic_take_photo:
				// Each shot gets a fresh file, and EXTRA_OUTPUT tells the camera to write there.
				mPhotoFile = newPhotoFile();
				Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
				startActivityForResult(camera, TAKE_PHOTO);
				break;
			case R.id.select_pic_pick_photo:
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
						PICK_PHOTO);
				break;
			case R.id.select_pic_cancel:
				setResult(RESULT_CANCELED);
				finish();
				break;
			}
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, getString(R.string.select_pic_no_app), Toast.LENGTH_SHORT).show();
		}
	}

	/** 新图片文件放在缓存目录（优先外部存储） */
	private File newPhotoFile() {
		// getExternalCacheDir returns null when external storage is unavailable, so the internal
		// cache is used instead.
		File dir = getExternalCacheDir();
		if (dir == null) {
			dir = getCacheDir();
		}
		return new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 取消拍照或选取时留在本界面，可以重选
		if (resultCode != RESULT_OK) {
			return;
		}
		String path = null;
		try {
			if (requestCode == TAKE_PHOTO && mPhotoFile != null) {
				// 不写 EXTRA_OUTPUT 的相机只在 "data" 中返回一张小图
				if (mPhotoFile.length() == 0 && data != null && data.getExtras() != null
						&& data.getExtras().get("data") instanceof Bitmap) {
					save((Bitmap) data.getExtras().get("data"), mPhotoFile);
				}
				// length() is also 0 for a missing file, so this covers a camera that never
				// created it.
				if (mPhotoFile.length() > 0) {
					path = mPhotoFile.getPath();
				}
			} else if (requestCode == PICK_PHOTO && data != null && data.getData() != null) {
				// Gallery content is copied through the content resolver into a file of our own,
				// since its URI may have no plain file path.
				File file = newPhotoFile();
				copy(getContentResolver().openInputStream(data.getData()), file);
				path = file.getPath();
			}
			if (path != null && "crop_image".equals(mAction)) {
				// The cropped image goes to another new file, and the uncropped one stays in the
				// cache.
				path = cropSquare(path);
			}
		} catch (IOException e) {
			AppLogger.e("选择图片失败：" + e.getMessage());
			// An IOException from save, copy or crop ends in the same failure toast as an empty
			// result.
			path = null;
		}
		if (path == null) {
			Toast.makeText(this, getString(R.string.select_pic_failed), Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("photo_path", path);
		setResult(RESULT_OK, intent);
		finish();
	}

	/** 从图片中间裁出正方形，边长大于 CROP_SIZE 时缩小；不是图片时返回 null */
	private String cropSquare(String srcPath) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, opts);
		// This pass only reads the bounds; a size of 0 or -1 means the file could not be read as
		// an image.
		int side = Math.min(opts.outWidth, opts.outHeight);
		if (side <= 0) {
			return null;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		// Picks the largest power of two that keeps the short side at least 480 after decoding.
		// For 3000x2000, a sample of 2 gives 1000 and 4 gives 500, while 8 would give 250, so 4 is
		// used.
		while (side / (opts.inSampleSize * 2) >= CROP_SIZE) {
			opts.inSampleSize *= 2;
		}
		Bitmap bm = BitmapFactory.decodeFile(srcPath, opts);
		if (bm == null) {
			return null;
		}
		// Re-measured from the decoded bitmap because sampling can round; the offsets centre the
		// square, so 750x500 gives an x offset of 125.
		side = Math.min(bm.getWidth(), bm.getHeight());
		Bitmap square = Bitmap.createBitmap(bm, (bm.getWidth() - side) / 2, (bm.getHeight() - side) / 2, side, side);
		// A side of 500 is scaled down to 480; a side of 480 or less is kept as it is.
		if (side > CROP_SIZE) {
			square = Bitmap.createScaledBitmap(square, CROP_SIZE, CROP_SIZE, true);
		}
		File file = newPhotoFile();
		save(square, file);
		return file.getPath();
	}

	private static void save(Bitmap bm, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			// Always writes JPEG at quality 90, whatever the source format.
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
	}

	private static void copy(InputStream in, File file) throws IOException {
		// A null stream becomes an IOException, so onActivityResult reports a failure.
		if (in == null) {
			throw new IOException("no data");
		}
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			out.close();
			in.close();
		}
	}
}
