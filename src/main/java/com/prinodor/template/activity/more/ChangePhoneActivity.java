/*
 * Verifies the user's currently bound phone number and password before moving on to the screen
 * that changes the number. onCreate shows one of two layouts depending on whether a mobile number
 * is stored; without one, regist sends the user to phone verification, and the layouts are
 * evaluated again on return. next validates the fields and starts task 1, which posts the phone,
 * the hashed password and a signature code. A successful reply opens ChangePhoneNextActivity, and
 * its result code 3 closes this screen too.
 */
package com.prinodor.template.activity.more;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.kit.exception.NoNetworkException;
import com.android.kit.utils.KitLog;
import com.prinodor.template.R;
import com.prinodor.template.activity.regist.VerifyPhoneActivity;
import com.prinodor.template.base.YRootActivity;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.utils.Md5Util;
import com.prinodor.template.utils.ToastUtils;
import com.prinodor.template.utils.UserUtils;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

/**
 * 
 * 第一步，验证更改
 * 
 */
public class ChangePhoneActivity extends YRootActivity {

	private LinearLayout loginLayout;
	private LinearLayout noLoginLayout;
	private EditText editTextPhone;
	private EditText editTextPwd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setYYContentView(R.layout.change_phone);
		setTitleText("修改手机号");
		loginLayout = (LinearLayout) findViewById(R.id.ll_login);
		noLoginLayout = (LinearLayout) findViewById(R.id.ll_no_login);
		editTextPhone = (EditText) findViewById(R.id.et_phone);
		editTextPwd = (EditText) findViewById(R.id.et_pwd);
		// An empty stored mobile number shows the no-login layout. The same check is repeated in
		// onActivityResult after request 4.
		if (TextUtils.isEmpty(UserUtils.getMobile())) {
			loginLayout.setVisibility(View.GONE);
			noLoginLayout.setVisibility(View.VISIBLE);
		} else {
			loginLayout.setVisibility(View.VISIBLE);
			noLoginLayout.setVisibility(View.GONE);
		}

	}

	@Override
	public Object onTaskLoading(int taskId) {
		switch (taskId) {
		case 1:
			YHttpClient httpClient = new YHttpClient();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("mobile", editTextPhone.getText().toString());
			// The password is sent only as its lowercase MD5 hash. The same hash is also one input
			// to code, together with the phone and the IMEI.
			params.put("secret_code", Md5Util.getMD5LowerCase(editTextPwd
					.getText().toString()));
			// 生成code
			String code = BaseUtils.getMD5Code(editTextPhone.getText()
					.toString(), BaseUtils.getIMEI(this), Md5Util
					.getMD5LowerCase(editTextPwd.getText().toString()));
			params.put("code", code);
			try {
				return httpClient.postString(
						"https://api.example/open/user/verify_secret/",
						params);
			} catch (ClientProtocolException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (IOException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
			break;

		default:
			break;
		}
		// Reached after a caught failure, whose message goes to baseHandler, and for unknown ids;
		// onTaskFinish treats null as a failed verification.
		return null;
	}

	@Override
	public void onTaskFinish(int taskId, Object result) {
		finishLoading();
		switch (taskId) {
		case 1:
			KitLog.err(result);
			if (result == null) {
				ToastUtils.toastShort("手机验证失败");
			} else {
				String jsonString = (String) result;
				if (TextUtils.isEmpty(jsonString)) {
					ToastUtils.toastShort("手机验证失败");
				} else {
					try {
						JSONObject json = new JSONObject(jsonString);
						Object data = json.opt("data");
						if (data != null && data instanceof JSONObject) {
							JSONObject objectData = (JSONObject) data;
							// A missing success flag counts as false, so the next step opens only
							// when the server reports success.
							boolean success = objectData.optBoolean("success");
							if (success) {
								ToastUtils.toastShort("验证成功");
								Intent intent = new Intent();
								intent.setClass(ChangePhoneActivity.this,
										ChangePhoneNextActivity.class);
								startActivityForResult(intent, 5);
							} else {
								ToastUtils.toastShort("手机验证失败");
							}
						} else if (data instanceof String) {
							ToastUtils.toastShort((String) data);
						} else {
							ToastUtils.toastShort("手机验证失败");
						}
					} catch (Exception e) {
						baseHandler.sendEmptyMessage(136);
					}
				}
			}
			break;

		default:
			break;
		}
	}

	public void next(View view) {
		String phone = editTextPhone.getText().toString();
		if (TextUtils.isEmpty(phone)) {
			ToastUtils.toastShort("请输已经绑定的手机号");
		} else if (phone.length() != 11) {
			ToastUtils.toastShort("已经绑定的手机号只能为11位");
		} else if (!BaseUtils.isNumeric(phone)) {
			ToastUtils.toastShort("手机号码不能包含特殊字符");
		} else {
			String pwd = editTextPwd.getText().toString();
			// The password only has to be non-empty, while the phone gets the same three checks as
			// the add-friend search: non-empty, 11 characters, digits only.
			if (TextUtils.isEmpty(pwd)) {
				ToastUtils.toastShort("请输已经绑定的密码");
			} else {
				startTask(1);
			}
		}
	}

	public void regist(View view) {
		Intent intent = new Intent();
		intent.setClass(this, VerifyPhoneActivity.class);
		startActivityForResult(intent, 4);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (4 == requestCode) {
			if (TextUtils.isEmpty(UserUtils.getMobile())) {
				loginLayout.setVisibility(View.GONE);
				noLoginLayout.setVisibility(View.VISIBLE);
			} else {
				loginLayout.setVisibility(View.VISIBLE);
				noLoginLayout.setVisibility(View.GONE);
			}
		} else if (5 == requestCode) {
			// Request 5 is the next step. Only result code 3 from it finishes this activity; any
			// other result leaves the user here.
			if (resultCode == 3) {
				finish();
			}
		}
	}
}
