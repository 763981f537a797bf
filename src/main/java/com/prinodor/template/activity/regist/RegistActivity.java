/*
 * Collects a nickname, gender, decade and constellation for the user passed in under the "user"
 * extra, fills the form from that UserBean, and posts the values as form fields when the finish
 * button passes validation. startTask(1) leads to onTaskLoading, which builds and sends the
 * request; its string reply reaches onTaskFinish. A reply whose data object has success true saves
 * the returned user and opens UploadLogoActivity with request code 3. Back, the left button and
 * the return from that screen all hand the current UserBean back to the caller with result code 1
 * and finish.
 */
package com.prinodor.template.activity.regist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.android.kit.exception.NoNetworkException;
import com.android.kit.utils.KitLog;
import com.prinodor.template.R;
import com.prinodor.template.base.YRootActivity;
import com.prinodor.template.bean.UserBean;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.utils.ToastUtils;
import com.prinodor.template.utils.UserUtils;
import com.prinodor.template.widget.Switch;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistActivity extends YRootActivity implements View.OnClickListener {
	private EditText nameText;
	private Button finishButton;
	private CharSequence[] decadeItems; // 年代选项
	private CharSequence[] constellationItems; // 星座选项
	private AlertDialog decadeDialog; // 年代选项列表
	private AlertDialog constellationDialog; // 星座选项列表
	private Button decadeButton;
	private Button constellationButton;
	/**
	 * Gender codes sent as the gender field: "0" for the unchecked switch, "1" for the checked
	 * one; sex only ever holds one of these two strings.
	 */
	private String lady = "0";// 女生
	private String man = "1"; // 男生
	private String sex = lady;
	private Switch switchView;
	/**
	 * Read from the caller's "user" extra and replaced by the saved user after a successful
	 * update; it must be non-null before initView runs, since its fields are read without a check.
	 */
	private UserBean ub = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setYYContentView(R.layout.regist);
		setTitleText("注册");

		nameText = (EditText) findViewById(R.id.et_name);
		finishButton = (Button) findViewById(R.id.btn_finish);
		finishButton.setOnClickListener(this);
		ub = (UserBean) getIntent().getSerializableExtra("user");

		decadeButton = (Button) findViewById(R.id.btn_decade);
		constellationButton = (Button) findViewById(R.id.btn_constellation);

		decadeItems = getResources().getStringArray(R.array.decade_items);
		constellationItems = getResources().getStringArray(R.array.constellation_items);
		switchView = (Switch) findViewById(R.id.switch_sex);
		sex = lady;
		// Starts as female; initView then sets both the switch and sex from ub.gender.
		switchView.setChecked(false);
		switchView.setBackgroundResource(R.drawable.switch_track_female);
		switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					KitLog.err("男");
					sex = man;
					switchView.setBackgroundResource(R.drawable.switch_track_male);
				} else {
					KitLog.err("女");
					sex = lady;
					switchView.setBackgroundResource(R.drawable.switch_track_female);

				}

			}
		});
		initView();
	}

	private void initView() {
		if (!TextUtils.isEmpty(ub.name)) {
			nameText.setText(ub.name);
		}

		if (!TextUtils.isEmpty(ub.decade)) {
			decadeButton.setText(ub.decade);
		}

		if (!TextUtils.isEmpty(ub.constellation)) {
			constellationButton.setText(ub.constellation);

		}

		// Any gender other than "0", including null, is shown as male and sent as "1".
		if ("0".equals(ub.gender)) {
			sex = "0";
			switchView.setChecked(false);
			switchView.setBackgroundResource(R.drawable.switch_track_female);
		} else {
			sex = "1";
			switchView.setChecked(true);
			switchView.setBackgroundResource(R.drawable.switch_track_male);
		}

	}

	/**
	 * Builds the decade picker on first use and reuses the same dialog afterwards.
	 */
	public void decade(View v) {
		if (decadeDialog != null) {
			decadeDialog.show();
			return;
		}

		AlertDialog.Builder decadeBuilder = new AlertDialog.Builder(this);
		decadeBuilder.setTitle("选择年代");
		decadeBuilder.setItems(decadeItems, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The last list entry only closes the dialog and leaves the button text as it was;
				// with six items, tapping index 5 changes nothing.
				if (which == decadeItems.length - 1)
					return;
				decadeButton.setText(decadeItems[which]);
			}
		});

		decadeDialog = decadeBuilder.create();
		decadeDialog.setCanceledOnTouchOutside(false);
		decadeDialog.show();
	}

	/**
	 * Works like decade for the constellation list, including the last-entry rule.
	 */
	public void constellation(View v) {
		if (constellationDialog != null) {
			constellationDialog.show();
			return;
		}

		AlertDialog.Builder constellationBuilder = new AlertDialog.Builder(this);
		constellationBuilder.setTitle("选择星座");
		constellationBuilder.setItems(constellationItems, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which == constellationItems.length - 1)
					return;
				constellationButton.setText(constellationItems[which]);
			}
		});

		constellationDialog = constellationBuilder.create();
		constellationDialog.setCanceledOnTouchOutside(false);
		constellationDialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_finish:
			String name = nameText.getText().toString();
			// A name of only spaces is rejected, but the length limit below counts the untrimmed
			// text, so "  ab  " passes at length 6 and is sent with its spaces.
			if (TextUtils.isEmpty(name.trim())) {
				ToastUtils.toastShort("请输入您的昵称");
				return;
			}

			if (name.length() > 20) {
				ToastUtils.toastShort("昵称长度不能大于20");
				return;
			}
			// Tag 1 ties this request to the case-1 branches of onTaskLoading and onTaskFinish.
			startTask(1);
			break;
		}

	}

	@Override
	public void onTaskFinish(final int tag, Object result) {
		KitLog.err(result);
		finishLoading();
		switch (tag) {
		case 1:
			// A null or empty reply returns before super.onTaskFinish, while the missing-data and
			// JSON-error cases below break and still reach it.
			if (result == null) {
				ToastUtils.toastShort("上传信息失败");
				return;
			}
			String info = (String) result;
			if (TextUtils.isEmpty(info)) {
				ToastUtils.toastShort("上传信息失败");
				return;
			}

			try {
				JSONObject data = new JSONObject(info).optJSONObject("data");
				if (data == null) {
					ToastUtils.toastShort("上传信息失败");
					break;
				}

				boolean success = data.optBoolean("success");
				if (success) {
					ToastUtils.toastShort("注册信息成功");
					// The saved user replaces ub, so it goes to the upload screen and, if that
					// screen returns no data, back to this activity's caller.
					ub = UserUtils.saveUserData(data.optJSONObject("user"));
					// 跳转到上传头像页面
					Intent intent = new Intent();
					intent.setClass(this, UploadLogoActivity.class);
					intent.putExtra("user", ub);
					startActivityForResult(intent, 3);
				} else {
					ToastUtils.toastShort("上传信息失败");
				}

			} catch (JSONException e) {
				baseHandler.sendEmptyMessage(136);
			}

			break;
		}

		super.onTaskFinish(tag, result);
	}

	@Override
	public Object onTaskLoading(int tag) {
		switch (tag) {
		case 1:
			YHttpClient httpClient = new YHttpClient();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("mobile", ub.mobile);
			// The name is read again from the field, not taken from the value checked in onClick.
			params.put("name", nameText.getText().toString());
			params.put("gender", sex);
			params.put("status", ub.status);
			String decade = decadeButton.getText().toString();
			// A button still showing its placeholder title means no choice was made, so the field
			// is left out rather than sending the placeholder text.
			if (!TextUtils.isEmpty(decade) && !"选择年代".equals(decade)) {
				params.put("decade", decade);
			}
			String constellation = constellationButton.getText().toString();
			if (!TextUtils.isEmpty(constellation) && !"选择星座".equals(constellation)) {

				params.put("constellation", constellation);
			}

			// The code field comes from BaseUtils.getMD5Code over the mobile number and the device
			// IMEI, and is recomputed for every request.
			String code = BaseUtils.getMD5Code(ub.mobile, BaseUtils.getIMEI(this));
			params.put("code", code);
			try {
				return httpClient.postString("https://api.example/open/user/update_user/", params);
			} catch (ClientProtocolException e) {
				// Transport failures post a message to baseHandler and fall through to return
				// null, which onTaskFinish reports as a failed upload.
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 from the upload screen is handled; that screen sets 1 on each of its
		// exits, and only a successful upload attaches a user, so otherwise ub keeps the user
		// saved here.
		if (requestCode == 3 && resultCode == 1) {
			if (data != null) {
				ub = (UserBean) data.getSerializableExtra("user");
			}
			leftClick(leftButton);

		}
	}

	@Override
	public void onBackPressed() {
		leftClick(leftButton);
	};

	@Override
	public void leftClick(View v) {
		// Back, the title bar's left button and the upload screen's return all end here, handing
		// ub back with result 1.
		Intent intent = new Intent();
		intent.putExtra("user", ub);
		setResult(1, intent);
		finish();
	}

}
