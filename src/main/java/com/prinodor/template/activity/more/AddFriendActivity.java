/*
 * Looks up another user by an 11-digit phone number and, when one is found, opens that user's
 * profile screen. The search button handler validates the field and starts task 1. onTaskLoading
 * builds the request from the field's current text and a signature code. onTaskFinish turns the
 * reply's data member into a UserBean, a server message toast, or a generic failure toast.
 */
package com.prinodor.template.activity.more;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.kit.exception.NoNetworkException;
import com.android.kit.utils.KitLog;
import com.prinodor.template.R;
import com.prinodor.template.activity.user.UserInfoPagerActivity;
import com.prinodor.template.base.YRootActivity;
import com.prinodor.template.bean.UserBean;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.utils.ToastUtils;
import com.prinodor.template.utils.UserUtils;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 添加好友(通过手机号码)
 * 
 */
public class AddFriendActivity extends YRootActivity {
	private EditText editText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setYYContentView(R.layout.add_friend);
		setTitleText(R.string.add_friend);
		editText = (EditText) findViewById(R.id.et_friend_phone);

	}

	/**
	 * Checks run in order and stop at the first failure: empty, then a length other than 11 (for
	 * example 10 digits), then any non-digit. Only input that passes all three shows the loading
	 * state and starts task 1, the case handled by both task callbacks.
	 */
	public void search(View v) {
		String friendPhone = editText.getText().toString();
		if (TextUtils.isEmpty(friendPhone)) {
			ToastUtils.toastShort("请输入好友手机号");
		} else if (friendPhone.length() != 11) {
			ToastUtils.toastShort("好友手机号只能为11位");
		} else if (!BaseUtils.isNumeric(friendPhone)) {
			ToastUtils.toastShort("手机号码不能包含特殊字符");
		} else {
			showLoading("正在查找好友…");
			runAsyncTask(this, 1);
		}
	}

	@Override
	public Object onTaskLoading(int taskId) {
		switch (taskId) {
		case 1:
			YHttpClient httpClient = new YHttpClient();
			HashMap<String, String> params = new HashMap<String, String>();
			// 生成code
			String code = BaseUtils.getMD5Code(editText.getText().toString(),
					BaseUtils.getIMEI(this));
			// The field is read again here rather than passed from search, so the request uses
			// whatever the field holds when this runs. The code value is built with MD5 from the
			// phone and the device IMEI.
			params.put("code", code);
			params.put("friend_mobile", editText.getText().toString());
			try {
				return httpClient
						.getString(
								"https://api.example/open/user/user_info/",
								params);
			} catch (ClientProtocolException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (IOException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
			// On any caught failure a message goes to baseHandler and control falls through to
			// return null, which onTaskFinish reports as a failed lookup.
			break;

		default:
			break;
		}
		return null;
	}

	@Override
	public void onTaskFinish(int taskId, Object result) {
		switch (taskId) {
		case 1:
			finishLoading();
			if (result == null) {
				ToastUtils.toastShort("查询好友失败");
			} else {
				String jsonString = (String) result;
				KitLog.err(jsonString);
				if (TextUtils.isEmpty(jsonString)) {
					ToastUtils.toastShort("查询好友失败");
				} else {
					KitLog.err(result);
					try {
						JSONObject json = new JSONObject(jsonString);
						Object data = json.opt("data");
						// The type of data decides the outcome. A JSON object is a found user,
						// converted and passed as the "user" extra; a string is a server message
						// shown as is; anything else, or nothing, is a generic failure.
						if (data != null && data instanceof JSONObject) {
							Intent intent = new Intent();
							intent.setClass(AddFriendActivity.this,
									UserInfoPagerActivity.class);

							UserBean user = UserUtils
									.json2User((JSONObject) data);

							intent.putExtra("user", user);

							startActivity(intent);
						} else if (data instanceof String) {
							ToastUtils.toastShort((String) data);
						} else {
							ToastUtils.toastShort("查询好友失败");
						}
					} catch (JSONException e) {
						baseHandler.sendEmptyMessage(136);
					}
				}
			}

			break;

		default:
			break;
		}
	}
}
