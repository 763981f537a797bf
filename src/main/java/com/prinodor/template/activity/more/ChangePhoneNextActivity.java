/*
 * Lets the user change the account's mobile number in two server round trips: request a
 * verification code for the new number, then submit that number with the code. The code and ok
 * button handlers validate input and start tagged async tasks; onTaskLoading does the work for
 * each tag and returns the raw response string, and onTaskFinish parses it by tag. Tag 1 sends the
 * code, tag 2 drives a 60-second resend countdown through the handler field, and tag 3 submits the
 * change. code must run before the countdown because it stores the button the handler updates.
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
import com.android.kit.utils.KitLog;
import com.prinodor.template.R;
import com.prinodor.template.base.YRootActivity;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.utils.ToastUtils;
import com.prinodor.template.utils.UserUtils;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

/**
 * 修改手机号-先输入新号码
 */
public class ChangePhoneNextActivity extends YRootActivity {

	private EditText editTextPhone;
	private EditText editTextCode;
	private Button codeButton;

	/**
	 * Receives countdown ticks from tag 2, where arg1 is the seconds left; at 0 it restores the
	 * button's clickability and label and unlocks the phone field.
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

		setYYContentView(R.layout.change_phone_next);

		setTitleText("修改手机号");

		editTextPhone = (EditText) findViewById(R.id.et_phone);
		editTextCode = (EditText) findViewById(R.id.et_code);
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
				// Only a data.success string that Boolean.valueOf reads as true counts as sent; a
				// missing data object throws here and ends in the catch.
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
			/** 修改手机号 */
			if (result == null) {
				ToastUtils.toastShort("修改手机号失败");
				return;
			}

			String resultString3 = (String) result;
			if (TextUtils.isEmpty(resultString3)) {
				ToastUtils.toastShort("修改手机号失败");
				return;
			}

			KitLog.err(resultString3);

			try {
				JSONObject jsonObject = new JSONObject(resultString3);
				Object data = jsonObject.opt("data");
				// The server's data may be an object carrying success or a plain message string,
				// and the string branch shows that message as the error.
				if (data instanceof JSONObject && ((JSONObject) data).has("success")
						&& Boolean.valueOf(((JSONObject) data).optString("success"))) {
					/** 修改手机号成功 */
					ToastUtils.toastShort("修改手机号成功");
					// Tag 3 signs with UserUtils.getMobile(), so the stored number is updated here
					// only after the server confirms the change.
					setResult(3);
					UserUtils.saveMobile(editTextPhone.getText().toString());
					finish();
				} else if (data instanceof String && !TextUtils.isEmpty((String) data)) {
					ToastUtils.toastShort((String) data);
				} else {
					ToastUtils.toastShort("修改手机号失败");
				}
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

			// The request's code field is getMD5Code over the number typed and the device IMEI.
			String code = BaseUtils.getMD5Code(editTextPhone.getText().toString(), BaseUtils.getIMEI(this));
			params.put("code", code);

			try {
				// Each caught failure posts a message code to baseHandler and falls through to
				// return null, which onTaskFinish reports as a send failure.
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
			/** 修改手机号 */
			YHttpClient httpClient0 = new YHttpClient();
			HashMap<String, String> params0 = new HashMap<String, String>();
			params0.put("new_mobile", editTextPhone.getText().toString());
			params0.put("verify_code", editTextCode.getText().toString());

			// Unlike tag 1, this signs with the currently stored mobile, not the new number being
			// submitted.
			String code0 = BaseUtils.getMD5Code(UserUtils.getMobile(), BaseUtils.getIMEI(this));
			params0.put("code", code0);

			try {
				return httpClient0.postString("https://api.example/open/user/change_mobile/", params0);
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

	/**
	 * 发送验证码
	 * 
	 * @param v
	 */
	public void code(View v) {
		codeButton = (Button) v;

		String phone = editTextPhone.getText().toString();
		if (TextUtils.isEmpty(phone)) {
			ToastUtils.toastShort("请输入接收验证码的手机号");
			return;
		}
		// Accepts exactly 11 characters that BaseUtils.isNumeric approves; empty, shorter or
		// longer input stops with a toast before any request.
		if (phone.length() != 11) {
			ToastUtils.toastShort("手机号码只能为11位");
			return;
		}

		if (!BaseUtils.isNumeric(phone)) {
			ToastUtils.toastShort("手机号码不能包含特殊字符");
			return;
		}

		/** 发送验证码 */
		showLoading("正在发送验证码…");
		runAsyncTask(this, 1);
	}

	/**
	 * 确定
	 * 
	 * @param v
	 */
	public void ok(View v) {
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
			ToastUtils.toastShort("手机验证码不能为空");
			return;
		}
		// Only the code's length is checked here, not that it is numeric.
		if (code.length() != 6) {
			ToastUtils.toastShort("手机验证码位数错误");
			return;
		}

		/** 修改手机号 */
		showLoading("正在修改手机号…");
		runAsyncTask(this, 3);
	}

}
