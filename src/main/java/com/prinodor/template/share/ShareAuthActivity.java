/*
 * Collects an account and password, posts them with the channel's app key and redirect address to
 * the channel's authorize url, and reads a "code" from the JSON answer. The request is made in
 * onTaskLoading, started with startTask(AUTH_CODE). onTaskFinish then either toasts a failure, or
 * stores the code in the channel's static ShareTokenUtil field and returns result 10.
 */
package com.prinodor.template.share;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.kit.exception.NoNetworkException;
import com.prinodor.template.R;
import com.prinodor.template.base.YRootActivity;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.ToastUtils;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微博授权: signs in to Sina or Tencent Weibo (extra share_channel) and keeps the authorization
 * code in ShareTokenUtil; it then returns result 10 with the extras share_channel and share_msg it
 * was started with, and the caller exchanges the code for a token (ShareUtils.getAccessToken).
 */
public class ShareAuthActivity extends YRootActivity implements View.OnClickListener {
	private static final int AUTH_CODE = 1;
	private ShareChannels channel;
	private EditText accountText, passwordText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setYYContentView(R.layout.share_auth);
		// Any channel other than SINA is treated as Tencent here and in every request below.
		channel = (ShareChannels) getIntent().getSerializableExtra("share_channel");
		setTitleText(channel == ShareChannels.SINA ? "新浪微博授权" : "腾讯微博授权");
		accountText = (EditText) findViewById(R.id.et_account);
		passwordText = (EditText) findViewById(R.id.et_password);
		findViewById(R.id.btn_auth).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (TextUtils.isEmpty(accountText.getText()) || TextUtils.isEmpty(passwordText.getText())) {
			ToastUtils.toastShort("请输入帐号和密码");
		} else {
			startTask(AUTH_CODE);
		}
	}

	@Override
	public Object onTaskLoading(int tag) {
		HashMap<String, String> params = new HashMap<String, String>();
		// Only the client id differs by channel; redirect_uri and response_type=code are the same
		// for both.
		params.put("client_id", channel == ShareChannels.SINA ? ShareUtils.SINA_APP_KEY : ShareUtils.TENCENT_APP_KEY);
		params.put("redirect_uri", ShareUtils.REDIRECT_URL);
		params.put("response_type", "code");
		params.put("userId", accountText.getText().toString());
		params.put("passwd", passwordText.getText().toString());
		try {
			return new YHttpClient().postString(channel == ShareChannels.SINA ? ShareUtils.SINA_AUTHORIZE
					: ShareUtils.TENCENT_AUTHORIZE, params);
		} catch (ClientProtocolException e) {
			// Network failures send a message to baseHandler and fall through to return null, so
			// onTaskFinish shows 授权失败 as well.
			baseHandler.sendEmptyMessage(17);
		} catch (IOException e) {
			baseHandler.sendEmptyMessage(17);
		} catch (NoNetworkException e) {
			baseHandler.sendEmptyMessage(68);
		}
		return null;
	}

	@Override
	public void onTaskFinish(int tag, Object result) {
		finishLoading();
		String code = "";
		try {
			// A null result, an answer that isn't JSON, or one without "code" all leave code
			// empty.
			code = result == null ? "" : new JSONObject((String) result).optString("code");
		} catch (JSONException e) {
		}
		if (TextUtils.isEmpty(code)) {
			ToastUtils.toastShort("授权失败");
			return;
		}
		if (channel == ShareChannels.SINA) {
			ShareTokenUtil.sina_auth_code = code;
		} else {
			ShareTokenUtil.tencent_auth_code = code;
		}
		// putExtras copies every extra this screen was started with, so the caller gets
		// share_channel and share_msg back unchanged.
		setResult(10, new Intent().putExtras(getIntent()));
		finish();
	}
}
