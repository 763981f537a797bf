/*
 * Lets the user pick a head picture by camera or gallery, crops it to 200 by 200 through
 * CropImageActivity, shows it, and uploads it together with the mobile number and status of the
 * UserBean passed in under "user". Every image path goes through the one file from
 * SCacheFile.getHeadPicture(): the camera writes it, a gallery pick is saved into it, the cropper
 * is given its path, and the cropped result is decoded from that same path and sent. Request codes
 * 1, 2 and 3 mark camera, gallery and crop results. Every exit finishes with result code 1; only a
 * successful upload adds the saved user to the result.
 */
package com.prinodor.template.activity.regist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.android.kit.exception.NoNetworkException;
import com.android.kit.http.RequestParams;
import com.android.kit.utils.KitLog;
import com.prinodor.template.R;
import com.prinodor.template.base.YRootActivity;
import com.prinodor.template.bean.UserBean;
import com.prinodor.template.cache.SCacheFile;
import com.prinodor.template.cropBitmap.CropImageActivity;
import com.prinodor.template.cropBitmap.CropImageIntentBuilder;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.utils.BitmapUtils;
import com.prinodor.template.utils.ToastUtils;
import com.prinodor.template.utils.UserUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadLogoActivity extends YRootActivity {
	private ImageView imageView;
	/**
	 * The bitmap last decoded from the gallery or after cropping; ok() refuses to upload while it
	 * is null, though the request sends the file rather than this bitmap.
	 */
	private Bitmap photo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setYYContentView(R.layout.upload_logo);
		// The left button is hidden, yet back still runs leftClick and leaves with result 1.
		leftButton.setVisibility(View.INVISIBLE);
		setTitleText("上传头像");
		imageView = (ImageView) findViewById(R.id.iv_logo);
	}

	@Override
	public void rightClick(View view) {
		// Skips the upload and returns result 1 with no data, so RegistActivity keeps its own
		// user.
		setResult(1);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (1 == requestCode) {
			// 拍照返回，裁剪头像
			if (SCacheFile.getHeadPicture().exists()) {
				CropImageIntentBuilder cropImage = new CropImageIntentBuilder(200, 200, null);
				startActivityForResult(cropImage.getIntent(this, SCacheFile.getHeadPicture().getPath()), 3);
			}
		} else if (3 == requestCode) {
			// 裁剪返回
			if (resultCode == CropImageActivity.RESULT_CROPPED) {
				photo = BitmapFactory.decodeFile(SCacheFile.getHeadPicture().getPath());
				if (photo != null) {
					imageView.setImageBitmap(photo);
				} else {
					ToastUtils.toastShort("获取图片失败");
				}
			}
		} else if (2 == requestCode) {
			// 相册返回
			if (data != null) {
				Uri originalUri = data.getData();
				if (originalUri != null) {
					try {
						photo = BitmapUtils.decodeUri(this, originalUri);
					} catch (FileNotFoundException e) {
						ToastUtils.toastShort("获取图片失败");
						return;
					}
					if (photo != null) {
						// The gallery image is written into the head picture file so the cropper
						// works on the same path as in the camera flow.
						BaseUtils.saveBitmap(photo, SCacheFile.getHeadPicture());
						CropImageIntentBuilder cropImage = new CropImageIntentBuilder(200, 200, null);
						startActivityForResult(cropImage.getIntent(this, SCacheFile.getHeadPicture().getPath()), 3);
					} 
				}
			}

		}
	}

	public void logo(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		// Index 2, cancel, falls to the default branch and only closes the dialog.
		String[] items = new String[] { "拍照", "相册", "取消" };
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
				case 0:
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					File file = SCacheFile.getHeadPicture();
					if (file.exists()) {
						file.delete();
					}
					Uri uri = Uri.fromFile(file);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					// Starting the capture fails when no app handles the intent; this is reported
					// with a toast instead of crashing.
					try {
						startActivityForResult(intent, 1);
					} catch (Exception e) {
						ToastUtils.toastShort("无法使用相机拍照功能");
					}
					break;
				case 1:
					Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
					getAlbum.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(getAlbum, 2);
					break;
				default:
					break;
				}
			}
		});
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public void ok(View view) {
		if (photo == null) {
			ToastUtils.toastShort("请选择需要上传的头像");
		} else {
			// Tag 1 selects the upload branch in onTaskLoading and onTaskFinish.
			runAsyncTask(this, 1);
			showLoading("正在上传头像…");
		}
	}

	@Override
	public void onTaskFinish(int tag, Object result) {
		finishLoading();
		switch (tag) {
		case 1:
			if (result == null) {
				ToastUtils.toastShort("上传信息失败");
				return;
			}
			String info = (String) result;
			KitLog.err(info);
			if (TextUtils.isEmpty(info)) {
				ToastUtils.toastShort("上传信息失败");
				return;
			}
			try {
				JSONObject data = new JSONObject(info).optJSONObject("data");
				if (data == null) {
					ToastUtils.toastShort("上传信息失败");
					return;
				}

				boolean success = data.optBoolean("success");
				if (success) {
					// The server's user object is saved and returned with result 1, and
					// RegistActivity reads it under the "user" extra.
					UserBean ub = UserUtils.saveUserData(data.optJSONObject("user"));
					Intent intent = new Intent();
					intent.putExtra("user", ub);
					setResult(1, intent);
					finish();
				} else {
					ToastUtils.toastShort("上传信息失败");
				}

			} catch (JSONException e) {
				baseHandler.sendEmptyMessage(136);
			}
			break;
		}
	}

	@Override
	public Object onTaskLoading(int tag) {
		switch (tag) {
		case 1:
			YHttpClient httpClient = new YHttpClient();
			// The user is read from the starting intent on each upload, so this screen must be
			// started with a "user" extra.
			UserBean ub = (UserBean) getIntent().getSerializableExtra("user");
			RequestParams params = new RequestParams();
			params.put("mobile", ub.mobile);
			params.put("mobile_os", "android");
			params.put("status", ub.status);
			try {
				params.put("picture", SCacheFile.getHeadPicture());
			} catch (FileNotFoundException e1) {
				// 头像文件已不在，不上传，按上传失败处理
				return null;
			}
			String code = BaseUtils.getMD5Code(ub.mobile, BaseUtils.getIMEI(this));
			params.put("code", code);
			try {
				return httpClient.postString("https://api.example/open/user/update_user/", params);
			} catch (ClientProtocolException e) {
				// Transport failures post to baseHandler and return null, so onTaskFinish also
				// shows the failure toast.
				baseHandler.sendEmptyMessage(17);
			} catch (IOException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
			break;
		}
		return null;
	}

	@Override
	public void onBackPressed() {
		leftClick(leftButton);
	}

	@Override
	public void leftClick(View v) {
		setResult(1);
		finish();
	}
}
