/*
 * Resets the account password after confirming the phone number with an SMS code. code validates
 * the number and starts tag 1 to request a code; a successful reply locks the phone field and
 * starts tag 2, whose 61 ticks reach the handler field; bind validates number, code and new
 * password before tag 3 posts the change. onTaskLoading returns raw response strings, and
 * onTaskFinish parses each by tag and closes the screen on a confirmed reset.
 */
package com.prinodor.template.activity.more;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.kit.exception.NoNetworkException;
import com.prinodor.template.R;
import com.prinodor.template.base.YRootActivity;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.utils.Md5Util;
import com.prinodor.template.utils.ToastUtils;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

/**
 * 修改密码
 */
public class ChangePwdActivity extends YRootActivity {

	private EditText editTextPhone;
	private EditText editTextCode;
	private Button codeButton;
	private EditText editTextPWD;

	/**
	 * Relabels codeButton with the seconds left on each countdown tick, and on the tick with arg1
	 * 0 re-enables the button and the phone field locked after a successful send.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.arg1 == 0) {
				codeButton.setClickable(true);
				editTextPhone.setEnabled(true);
				codeButton.setText("发送验证码");
			} else {
				codeButton.setText("发送验证码(" + msg.arg1 + ")");
			};
			super.handleMessage(msg);
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setYYContentView(R.layout.change_pwd);

		setTitleText("修改密码");

		editTextPhone = (EditText) findViewById(R.id.et_phone);
		editTextCode = (EditText) findViewById(R.id.et_code);
		editTextPWD = (EditText) findViewById(R.id.et_pwd_new);
	}

	/**
	 * 关闭
	 * 
	 * @param v
	 */
	public void close(View v) {
		finish();
	}

	/**
	 * 重新绑定
	 * 
	 * @param v
	 */
	public void bind(View v) {
		// Checks run in order phone, code, password, and the first failure shows its toast and
		// returns without starting any task.
		String phone = editTextPhone.getText().toString();
		if (TextUtils.isEmpty(phone)) {
			ToastUtils.toastShort("请输入接收验证码的手机号");
			return;
		}
		if (phone.length() != 11) {
			ToastUtils.toastShort("手机号码只能为11位");
			return;
		}

		if (!BaseUtils.isNumeric(phone)) {
			ToastUtils.toastShort("手机号码不能包含特殊字符");
			return;
		}

		String code = editTextCode.getText().toString();
		if (TextUtils.isEmpty(code)) {
			ToastUtils.toastShort("请输入手机验证码");
			return;
		}
		if (code.length() != 6) {
			ToastUtils.toastShort("验证码只能为6位");
			return;
		}

		// The code must be exactly six characters that BaseUtils.isNumeric accepts.
		if (!BaseUtils.isNumeric(code)) {
			ToastUtils.toastShort("验证码为纯数字组成");
			return;
		}

		String pwd = editTextPWD.getText().toString();
		// The new password is only checked for being non-empty; no length or content rule applies.
		if (TextUtils.isEmpty(pwd)) {
			ToastUtils.toastShort("请输入绑定密码");
			return;
		}

		showLoading("正在重新绑定…");
		runAsyncTask(this, 3);
	}

	/**
	 * 发送验证码
	 * 
	 * @param v
	 */
	public void code(View v) {
		// Storing the clicked view here is what gives the handler and onTaskFinish a button to
		// update, so this must run before tag 1 or 2 touches codeButton.
		codeButton = (Button) v;

		String phone = editTextPhone.getText().toString();
		if (TextUtils.isEmpty(phone)) {
			ToastUtils.toastShort("请输入接收验证码的手机号");
			return;
		}
		if (phone.length() != 11) {
			ToastUtils.toastShort("手机号码只能为11位");
			return;
		}

		if (!BaseUtils.isNumeric(phone)) {
			ToastUtils.toastShort("手机号码不能包含特殊字符");
			return;
		}

		showLoading("正在发送验证码…");
		runAsyncTask(this, 1);
	}

	@Override
	public void onTaskFinish(int tag, Object result) {
		finishLoading();

		switch (tag) {
		case 1:
			/** 发送验证码 */
			if (result == null) {
				ToastUtils.toastShort("发送验证码失败");
				return;
			}

			String resultString1 = (String) result;
			if (TextUtils.isEmpty(resultString1)) {
				ToastUtils.toastShort("发送验证码失败");
				return;
			}

			try {
				JSONObject jsonObject = new JSONObject(resultString1);
				JSONObject data = jsonObject.optJSONObject("data");
				// Only a data.success string that Boolean.valueOf reads as true counts as sent; if
				// data is absent this call throws and the catch posts 136 to baseHandler.
				Boolean success = Boolean.valueOf(data.optString("success"));
				if (success) {
					// 验证码发送成功
					codeButton.setClickable(false);
					editTextPhone.clearFocus();
					editTextPhone.setEnabled(false);
					ToastUtils.toastShort("验证码发送成功");
					runAsyncTask(this, 2);
				} else
					ToastUtils.toastShort("验证码发送失败");
			} catch (Exception e) {
				baseHandler.sendEmptyMessage(136);
			}
			break;

		case 3:
			/** 重新绑定密码 */
			if (result == null) {
				ToastUtils.toastShort("重新绑定密码失败");
				return;
			}

			String resultString3 = (String) result;
			if (TextUtils.isEmpty(resultString3)) {
				ToastUtils.toastShort("重新绑定密码失败");
				return;
			}

			System.err.println(resultString3);

			try {
				JSONObject jsonObject = new JSONObject(resultString3);
				JSONObject data = jsonObject.optJSONObject("data");

				// Same success rule as tag 1; anything not read as true shows the failure toast
				// and keeps the screen open for another attempt.
				Boolean success = Boolean.valueOf(data.optString("success"));
				if (success) {
					// 重新绑定密码成功
					ToastUtils.toastShort("重新绑定密码成功");
					finish();
				} else
					ToastUtils.toastShort("重新绑定密码失败");
			} catch (Exception e) {
				baseHandler.sendEmptyMessage(136);
			}

			break;
		}
	}

	@Override
	public Object onTaskLoading(int tag) {
		switch (tag) {
		case 1:
			/** 发送验证码 */
			YHttpClient httpClient = new YHttpClient();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("mobile", editTextPhone.getText().toString());
			String code = BaseUtils.getMD5Code(editTextPhone.getText().toString(), BaseUtils.getIMEI(this));
			params.put("code", code);

			try {
				return httpClient.getString("https://api.example/open/user/request_verify/", params);
			} catch (ClientProtocolException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (IOException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
			break;
		case 2:
			/** 60秒后可重新发送验证码 */
			for (int i = 60; i >= 0; i--) {
				try {
					Message message = new Message();
					message.what = 2;
					message.arg1 = i;
					handler.sendMessage(message);
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
			break;
		case 3:
			/** 重新绑定密码 */
			YHttpClient httpClient0 = new YHttpClient();
			HashMap<String, String> params0 = new HashMap<String, String>();
			params0.put("mobile", editTextPhone.getText().toString());
			params0.put("verify_code", editTextCode.getText().toString());

			// This signature adds the typed verification code as a third input next to the phone
			// number and IMEI, unlike the two-input signature sent with tag 1.
			String code0 = BaseUtils.getMD5Code(editTextPhone.getText().toString(), BaseUtils.getIMEI(this),
					editTextCode.getText().toString());
			params0.put("code", code0);

			// The password is sent as the value Md5Util.getMD5LowerCase derives from it, not as
			// the typed text.
			params0.put("new_secret_code", Md5Util.getMD5LowerCase(editTextPWD.getText().toString()));

			try {
				// On a caught failure a message code goes to baseHandler, 17 for protocol or IO
				// errors and 68 for no network, and the method returns null, which onTaskFinish
				// reports as a failed reset.
				return httpClient0.postString("https://api.example/open/user/change_secret/", params0);
			} catch (ClientProtocolException e) {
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

}
