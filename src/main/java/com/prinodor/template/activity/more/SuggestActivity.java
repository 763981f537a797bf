/*
 * Collects feedback text and a contact and posts them, together with the device model, to the
 * feedback endpoint. A submit button placed in the title bar's right area validates the text and
 * starts task 1. onTaskFinish then checks the response for data.success before closing the screen.
 */
package com.prinodor.template.activity.more;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.kit.exception.NoNetworkException;
import com.android.kit.utils.KitLog;
import com.prinodor.template.Device;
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
 * 用户反馈
 */
public class SuggestActivity extends YRootActivity {
    /**
     * Feedback text, which must be non-empty before submitting.
     */
    private EditText mEditText = null;
    /**
     * Contact field, sent even when it is empty.
     */
    private EditText mContactEditText = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setYYContentView(R.layout.suggest);
        setTitleText("用户反馈");
        // The base class's right area is made visible so it can hold the submit button.
        rightLayout.setVisibility(View.VISIBLE);
        initRight();
        mEditText = (EditText) findViewById(R.id.et_suggest_conent);
        mEditText.requestFocus();
        mContactEditText = (EditText) findViewById(R.id.et_contact);
    }

    private void initRight() {
        rightLayout.removeAllViews();
        // inflate with a non-null root attaches the layout and returns the root, so the background
        // and click listener below apply to rightLayout itself.
        View rightView = getLayoutInflater().inflate(R.layout.right_dot, rightLayout);
        rightView.setBackgroundResource(R.drawable.button_back_bg);
        TextView tv = (TextView) rightView.findViewById(R.id.add_friend);
        tv.setText("提交");
        ImageView v = (ImageView) rightView.findViewById(R.id.greeting_count);
        v.setVisibility(View.GONE);
        rightView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String text = mEditText.getText().toString();
                // Empty feedback only shows a toast. Otherwise the loading indicator appears and
                // task 1 starts.
                if (TextUtils.isEmpty(text)) {
                    ToastUtils.toastShort( "请填写意见或建议");
                } else {
                    showLoading();
                    runAsyncTask(SuggestActivity.this, 1);
                }
            }
        });
    }

    @Override
    public void onTaskFinish(int tag, Object result) {
        // Loading is hidden for every tag before the result is inspected.
        finishLoading();
        switch (tag) {
        case 1:
            KitLog.err(result);
            String text = (String) result;
            // Null or empty text, as after a failed request, skips all the toasts here.
            if (!TextUtils.isEmpty(text)) {
                try {
                    JSONObject jo = new JSONObject(text);
                    if (jo != null && jo.length() > 0) {
                        JSONObject data = jo.optJSONObject("data");
                        // Success needs a non-empty data object with success true, for example
                        // {"data":{"success":true}}, which closes the screen.
                        if (data != null && data.length() > 0) {
                            boolean isSuccess = data.optBoolean("success");
                            if (isSuccess) {
                            	ToastUtils.toastShort( "提交信息成功");
                                finish();
                            } else {
                                ToastUtils.toastShort( "提交信息失败");
                            }
                        } else {
                            ToastUtils.toastShort( "提交信息失败");
                            // These early returns skip the super.onTaskFinish call at the end of
                            // the method.
                            return;
                        }
                    } else {
                        ToastUtils.toastShort( "提交信息失败");
                        return;
                    }
                } catch (JSONException e) {
                    // Response text that is not valid JSON goes to the base handler as message
                    // 136.
                    baseHandler.sendEmptyMessage(136);
                }
            }
            break;
        }
        super.onTaskFinish(tag, result);
    }

    @Override
    public Object onTaskLoading(int tag) {
        switch (tag) {
        case 1:
            YHttpClient mClient = new YHttpClient();
            String content = mEditText.getText().toString();
            String contact = mContactEditText.getText().toString();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("content", content);
            params.put("contact", contact);
            // The platform field carries Device.model.
            params.put("platform", Device.model);
            try {
                return mClient.postString("http://api.example/open/app/feedback/", params);
            } catch (ClientProtocolException e) {
                baseHandler.sendEmptyMessage(17);
            } catch (IOException e) {
                baseHandler.sendEmptyMessage(17);
            } catch (NoNetworkException e) {
                baseHandler.sendEmptyMessage(68);
            }
            break;
        default:
            return super.onTaskLoading(tag);
        }
        return super.onTaskLoading(tag);
    }
}
