/*
 * Lets the user choose a new head photo. show opens a choice dialog, built once and reused,
 * offering camera, gallery or cancel. Each choice closes the dialog and starts another activity
 * for a result. The host activity receives the outcome in its own onActivityResult under the
 * request codes below, because this class handles no results.
 */
package com.pritarel.ebalance.image;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pritarel.ebalance.R;

public class HeadPhotoPicker implements View.OnClickListener {
	/**
	 * The host activity's onActivityResult must match these codes to tell the sources apart.
	 */
	public static final int REQUEST_PICK = 2106; // 选择图片
	public static final int REQUEST_CAMERA = 2107; // 拍照
	public static final int REQUEST_CROP = 2108; // 裁剪

	public static final String NO_SD_CARD_MESSAGE = "SD卡不存在，无法设置头像";

	private Dialog dialog = null;
	private Activity activity = null;

	public HeadPhotoPicker(Activity activity) {
		this.activity = activity;
	}

	public void show() {
		// 先看SDCard是否挂载上, 如果没有上, 则不给上传照片
		if (DeviceUtils.hasSdCard()) {
			// createDialog does nothing after its first call, so the same dialog and listeners are
			// reused.
			createDialog();
			dialog.show();
		} else {
			showToast(NO_SD_CARD_MESSAGE);
		}
	}

	private void createDialog() {
		if (dialog == null) {
			dialog = new Dialog(activity, R.style.MyDialog);// 创建自定义样式dialog
			dialog.setContentView(R.layout.head_set_choice);
			dialog.setCanceledOnTouchOutside(true);

			TextView photo_pic_text = (TextView) dialog
					.findViewById(R.id.take_pictures);
			TextView select_cancel_text = (TextView) dialog
					.findViewById(R.id.select_cancel);
			TextView select_photo_text = (TextView) dialog
					.findViewById(R.id.select_photo);

			photo_pic_text.setOnClickListener(this);
			select_cancel_text.setOnClickListener(this);
			select_photo_text.setOnClickListener(this);
		}

	}

	public void showToast(String str) {
		Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.take_pictures:
			takePicture();
			break;
		case R.id.select_photo:
			selectPhoto();
			break;
		case R.id.select_cancel:
			// Cancel only closes the dialog; dialog is set here because listeners are attached
			// only after it is built.
			dialog.dismiss();
			break;
		default:
			break;
		}
	}

	public void takePicture() {
		if (dialog != null) {
			dialog.dismiss();
		}
		openCamera();
	}

	public void selectPhoto() {
		if (dialog != null) {
			dialog.dismiss();
		}
		openGallery();
	}

	/*
	 * 打开相机
	 */
	public void openCamera() {
		// Storage is checked again because openCamera is public and can be called without going
		// through show.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			// 申请相机权限时使用的requestCode
			int CAMERA_REQUEST_CODE = 4;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 判断安卓的版本是不是6.0以上
				if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { // 判断申请的权限有没有被允许
					// When permission is missing, only the request is made and the camera does not
					// open; the activity gets request code 4 in onRequestPermissionsResult and has
					// to call openCamera again.
					activity.requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA_REQUEST_CODE); // 请求权限
				} else {
					// No output URI is set, so the camera app returns a small bitmap in the result
					// intent's extras.
					Intent openCameraIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					activity.startActivityForResult(openCameraIntent,
							REQUEST_CAMERA);
				}

			} else { //当安卓版本小于6.0以下的时候执行
				Intent openCameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				activity.startActivityForResult(openCameraIntent, REQUEST_CAMERA);
			}

		} else {
			Toast.makeText(activity, "请确认已经插入SD卡",
					Toast.LENGTH_LONG).show();
		}
	}

	/*
	 * 打开相册
	 */
	public void openGallery() {
		// Unlike openCamera, this runs no permission or storage check of its own.
		Intent openAlbumIntent = new Intent(Intent.ACTION_PICK);
		openAlbumIntent.setType("image/*");
		activity.startActivityForResult(openAlbumIntent, REQUEST_PICK);
	}
}
