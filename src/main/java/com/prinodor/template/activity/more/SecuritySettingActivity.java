/*
 * Lets a logged-in user set an account password and posts it to the user-update endpoint. bind
 * validates both fields and starts task 1. onTaskLoading posts the status, a device-bound code and
 * the password hash, and onTaskFinish saves the returned user and closes the screen on success.
 * Guests see a registration layout instead, and after registration onActivityResult goes straight
 * to ChangePwdActivity when a password is already set.
 */
package com.prinodor.template.activity.more;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.kit.exception.NoNetworkException;
import com.android.kit.http.RequestParams;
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

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 安全设置
 */
public class SecuritySettingActivity extends YRootActivity {

    /**
     * Shown when UserUtils holds a mobile number, and noLoginLayout is shown otherwise.
     */
    private LinearLayout loginLayout;
    private LinearLayout noLoginLayout;
    private EditText pwdText;
    private EditText pwdTextSure;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setYYContentView(R.layout.security_setting);
        setTitleText("安全设置");
        loginLayout = (LinearLayout) findViewById(R.id.ll_login);
        noLoginLayout = (LinearLayout) findViewById(R.id.ll_no_login);
        pwdText = (EditText) findViewById(R.id.et_pwd);
        pwdTextSure = (EditText) findViewById(R.id.et_pwd_sure);
        if (TextUtils.isEmpty(UserUtils.getMobile())) {
            loginLayout.setVisibility(View.GONE);
            noLoginLayout.setVisibility(View.VISIBLE);
        } else {
            loginLayout.setVisibility(View.VISIBLE);
            noLoginLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTaskFinish(int tag, Object result) {
        switch (tag) {
        case 1:
            finishLoading();
            if (result == null) {
                ToastUtils.toastShort("绑定密码失败");
                return;
            }
            String text = (String) result;
            KitLog.err(text);
            if (TextUtils.isEmpty(text)) {
                ToastUtils.toastShort("绑定密码失败");
                return;
            }
            try {
                JSONObject jo = new JSONObject(text);
                JSONObject data = jo.optJSONObject("data");
                // Success needs a data object with success true; the returned user is stored
                // before the screen closes.
                if (data != null && data.optBoolean("success")) {
                    ToastUtils.toastShort("绑定密码成功");
                    JSONObject userObject = data.optJSONObject("user");
                    UserUtils.saveUserData(userObject);
                    finish();
                } else {
                    ToastUtils.toastShort("绑定密码失败");
                }
            } catch (JSONException e) {
                // Response text that is not valid JSON goes to the base handler as message 136.
                baseHandler.sendEmptyMessage(136);
            }
            break;
        }
    }

    @Override
    public Object onTaskLoading(int tag) {
        switch (tag) {
        case 1:
            YHttpClient client = new YHttpClient();
            RequestParams params = new RequestParams();
            params.put("mobile_os", "android");
            params.put("status", UserUtils.getStatus());
            String code = BaseUtils.getMD5Code(UserUtils.getMobile(), BaseUtils.getIMEI(this));
            params.put("code", code);
            // Only the lowercase MD5 hex of the field's text is sent, and the field is read at the
            // time the task runs.
            params.put("secret_code", Md5Util.getMD5LowerCase(pwdText.getText().toString()));
            String result = null;
            // Each failure sends a handler message and returns null, which onTaskFinish reports as
            // a failed bind.
            try {
                result = client.postString("https://api.example/open/user/update_user/", params);
            } catch (ClientProtocolException e) {
                baseHandler.sendEmptyMessage(17);
            } catch (IOException e) {
                baseHandler.sendEmptyMessage(17);
            } catch (NoNetworkException e) {
                baseHandler.sendEmptyMessage(68);
            }
            return result;
        }
        return null;
    }

    /**
     * Opens phone verification with request code 4.
     */
    public void regist(View view) {
        Intent intent = new Intent();
        intent.setClass(this, VerifyPhoneActivity.class);
        startActivityForResult(intent, 4);
    }

    /**
     * Checks in order that the password is present, is at most 40 characters, that the
     * confirmation is present and that both are equal. Only then does it start the task.
     */
    public void bind(View view) {
        String pwd = pwdText.getText().toString();
        String pwdSure = pwdTextSure.getText().toString();
        if (TextUtils.isEmpty(pwd)) {
            ToastUtils.toastShort("请输入绑定密码");
        } else if (pwd.length() > 40) {
            ToastUtils.toastShort("密码长度不得大于40");
        } else if (TextUtils.isEmpty(pwdSure)) {
            ToastUtils.toastShort("请输入确认密码");
        } else if (!pwd.equals(pwdSure)) {
            ToastUtils.toastShort("密码不一致，请重新输入");
        } else {
            runAsyncTask(this, 1);
            showLoading("正在绑定密码…");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (4 == requestCode) {
            // After registration, a password status of true hands over to ChangePwdActivity and
            // closes this screen. Otherwise only the login layouts are refreshed.
            if (Boolean.valueOf(UserUtils.getPWDStatus())) {
                Intent intent = new Intent();
                intent.setClass(this, ChangePwdActivity.class);
                startActivity(intent);
                finish();
            } else {
                if (TextUtils.isEmpty(UserUtils.getMobile())) {
                    loginLayout.setVisibility(View.GONE);
                    noLoginLayout.setVisibility(View.VISIBLE);
                } else {
                    loginLayout.setVisibility(View.VISIBLE);
                    noLoginLayout.setVisibility(View.GONE);
                }
            }
        }
    }
}
