/*
 * Runs a two-step phone verification screen: the user enters an 11-digit number to request a code,
 * then types the 6-digit code to verify it. Clicks check the input and start task 1 (request) or
 * task 3 (verify); onTaskLoading builds and sends each request, and onTaskFinish parses the JSON
 * reply. A successful request locks the phone field, reveals the code area and starts task 2, a
 * 60-second countdown sent to handler, which relabels the send button and unlocks it at zero. A
 * successful verify stores the user and friend ids, then either opens RegistActivity for a user
 * with no name or finishes with result code 1 carrying the user.
 */
package com.prinodor.template.activity.regist;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.kit.exception.NoNetworkException;
import com.android.kit.utils.KitLog;
import com.umeng.analytics.MobclickAgent;
import com.prinodor.template.R;
import com.prinodor.template.base.YRootActivity;
import com.prinodor.template.bean.UserBean;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.utils.ToastUtils;
import com.prinodor.template.utils.UserUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerifyPhoneActivity extends YRootActivity implements View.OnClickListener {
	private EditText editText;
	private EditText verifyCode;
	private Button sendCode;
	private Button ok;
	private LinearLayout layout;
	/**
	 * Filled by a successful verify reply or by RegistActivity's result; leftClick always returns
	 * whatever it holds to the caller.
	 */
	private UserBean ub;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setYYContentView(R.layout.verify_phone);
		setTitleText("手机验证");
		editText = (EditText) findViewById(R.id.et_ver_phone);
		editText.requestFocus();
		verifyCode = (EditText) findViewById(R.id.et_ver_code);
		sendCode = (Button) findViewById(R.id.btn_send_code);
		ok = (Button) findViewById(R.id.btn_ok);
		ok.setOnClickListener(this);
		sendCode.setOnClickListener(this);
		layout = (LinearLayout) findViewById(R.id.verify_container);
		// The code entry area starts hidden and is first shown, with a fade-in, only after a code
		// has been sent.
		layout.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send_code:
			String phone = editText.getText().toString();
			if (TextUtils.isEmpty(phone)) {
				ToastUtils.toastShort("请输入接收验证码的手机号");
				return;
			}
			// Checks run in order: empty, length, digits. The first failure shows its message and
			// stops, so only a value like 12345678901 reaches task 1.
			if (phone.length() != 11) {
				ToastUtils.toastShort("手机号码只能为11位");
				return;
			}
			if (!BaseUtils.isNumeric(phone)) {
				ToastUtils.toastShort("手机号码不能包含特殊字符");
				return;
			}
			startTask(1);
			break;
		case R.id.btn_ok:
			String code = verifyCode.getText().toString();
			if (TextUtils.isEmpty(code)) {
				ToastUtils.toastShort("请输入手机验证码");
				return;
			}
			if (code.length() != 6) {
				ToastUtils.toastShort("验证码只能为6位");
				return;
			}
			if (!BaseUtils.isNumeric(code)) {
				ToastUtils.toastShort("验证码为纯数字组成");
				return;
			}
			// The analytics event is logged only once the code passes all three checks, just
			// before verification starts.
			MobclickAgent.onEvent(this, "mobile-verify");
			startTask(3);
			break;
		}
	}

	@Override
	public void onTaskFinish(int tag, Object result) {
		// Loading is dismissed first for every tag, including the failures that return early
		// below.
		finishLoading();
		switch (tag) {
		case 1:
			// A null result means onTaskLoading caught a network error, after posting its own
			// message, or the request gave nothing back.
			if (result == null) {
				ToastUtils.toastShort("发送验证码失败");
				return;
			}
			String text = (String) result;
			if (TextUtils.isEmpty(text)) {
				ToastUtils.toastShort("发送验证码失败");
				return;
			}
			try {
				JSONObject json = new JSONObject(text);
				// "success" is read as a string; Boolean.valueOf gives true only for "true",
				// ignoring case. A reply without a "data" object counts as a failure.
				JSONObject data = json.optJSONObject("data");
				Boolean success = data != null && Boolean.valueOf(data.optString("success"));
				if (success) {
					// Locking the send button and the number keeps the later verify request on the
					// number the code was sent to; the countdown's final message unlocks them.
					sendCode.setClickable(false);
					editText.clearFocus();
					editText.setClickable(false);
					editText.setEnabled(false);
					ToastUtils.toastShort("验证码发送成功");
					// isShown is false only before the first success, so a resend after the
					// countdown does not replay the fade.
					if (!layout.isShown()) {
						AlphaAnimation anim = new AlphaAnimation(0.1f, 1.0f);
						anim.setDuration(3000);
						anim.setFillAfter(true);
						layout.startAnimation(anim);
						layout.setVisibility(View.VISIBLE);
					}
					verifyCode.requestFocus();
					runAsyncTask(this, 2);
				} else {
					ToastUtils.toastShort("验证码发送失败");
				}
			} catch (JSONException e) {
				baseHandler.sendEmptyMessage(136);
			}
			break;
		case 3:
			if (result == null) {
				ToastUtils.toastShort("验证手机号失败");
				return;
			}
			String result1 = (String) result;
			if (TextUtils.isEmpty(result1)) {
				ToastUtils.toastShort("验证手机号失败");
				return;
			}
			try {
				JSONObject json = new JSONObject(result1);
				JSONObject jb = json.optJSONObject("data");
				// A reply counts as verified only if data holds a non-null id.
				if (jb == null || jb.isNull("id")) {
					ToastUtils.toastShort("验证手机号失败");
				} else {
					ub = UserUtils.saveUserData(jb);
					JSONArray array = jb.optJSONArray("friends");
					if (array != null && array.length() > 0) {
						int size = array.length();
						// Friend ids go into a set, so duplicates in the array are stored once; a
						// missing or empty array leaves the saved ids untouched.
						Set<String> set = new HashSet<String>();
						for (int i = 0; i < size; i++) {
							String id = array.optString(i);
							set.add(id);
						}
						UserUtils.saveFriendsId(set);
					}
					// A user without a name must register first; break skips leftClick so this
					// screen stays open until RegistActivity returns (see onActivityResult).
					if (TextUtils.isEmpty(ub.name)) {
						Intent intent = new Intent();
						intent.setClass(this, RegistActivity.class);
						intent.putExtra("user", ub);
						startActivityForResult(intent, 3);
						break;
					}
					// leftClick ignores its argument, so passing rightButton still finishes with
					// result 1 and the saved user.
					leftClick(rightButton);
				}
			} catch (JSONException e) {
				baseHandler.sendEmptyMessage(136);
			}
			break;
		}
		// Runs after every handled tag except the early returns above, which skip it.
		super.onTaskFinish(tag, result);
	}

	@Override
	public Object onTaskLoading(int tag) {
		switch (tag) {
		case 1:
			YHttpClient client = new YHttpClient();
			HashMap<String, String> params = new HashMap<String, String>();
			// The code sent is built by BaseUtils.getMD5Code from the number and the device IMEI,
			// while the number itself is also sent as is.
			params.put("mobile", editText.getText().toString());
			String imei = BaseUtils.getIMEI(this);
			String code = BaseUtils.getMD5Code(
					editText.getText().toString(), imei);
			params.put("code", code);
			try {
				return client.getString("https://api.example/open/user/request_verify/", params);
			} catch (ClientProtocolException e) {
				// Each error posts a message to baseHandler and falls through to return null,
				// which onTaskFinish reports as a failed send.
				baseHandler.sendEmptyMessage(17);
			} catch (IOException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
			break;
		case 2:
			// Counts the resend button down from 60, one step per second
			int time = 60;
			// Counting from 60 down to 0 sends 61 messages about a second apart; the last carries
			// arg1 0, which handler treats as the end.
			while (time >= 0) {
				try {
					Message msg = new Message();
					msg.what = 2;
					msg.arg1 = time;
					handler.sendMessage(msg);
					time--;
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// The interruption comes from sleep after time was already decremented, so
					// continuing skips only the wait, not a step.
					continue;
				}
			}
			break;
		case 3:
			YHttpClient client1 = new YHttpClient();
			HashMap<String, String> params1 = new HashMap<String, String>();
			params1.put("mobile", editText.getText().toString());
			String mobile = editText.getText().toString();
			String deviceId = BaseUtils.getIMEI(this);
			String verifyCode1 = verifyCode.getText().toString();
			// Unlike task 1, the hash also covers the typed code, and the device id and code are
			// sent beside it.
			String code1 = BaseUtils.getMD5Code(mobile, deviceId, verifyCode1);
			params1.put("code", code1);
			String imei1 = BaseUtils.getIMEI(this);
			params1.put("device_id", imei1);
			params1.put("verify_code", verifyCode.getText().toString());
			try {
				return client1.getString("https://api.example/open/user/verify/", params1);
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

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 0 restores the inputs locked by a successful send; any other value shows the
			// seconds left in the button label, such as 42.
			if (msg.arg1 == 0) {
				sendCode.setClickable(true);
				editText.setClickable(true);
				editText.setEnabled(true);
				sendCode.setText("发送验证码");
			} else {
				sendCode.setText("发送验证码(" + msg.arg1 + ")");
			}
			super.handleMessage(msg);
		};
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		KitLog.e(TAG, "result from regist page");
		// Only result code 1 from the registration page (request 3) closes this screen; any other
		// result leaves it open for another try.
		if (requestCode == 3) {
			if (resultCode == 1) {
				KitLog.e(TAG, "finishi this page");
				// When RegistActivity returns no data, the user saved from the verify reply is
				// passed on instead.
				if (data != null)
					ub = (UserBean) data.getSerializableExtra("user");
				leftClick(leftButton);
			}
		}
	}
	
	@Override
	public void leftClick(View view) {
		Intent intent = new Intent();
		intent.putExtra("user", ub);
		setResult(1, intent);
		finish();
	}
}
