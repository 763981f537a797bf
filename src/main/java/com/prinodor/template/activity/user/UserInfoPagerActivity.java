/*
 * Shows a user's profile, either the signed-in user's own or another person's, and offers actions
 * on that person: greeting, chatting, viewing photos, blocking, unfriending and blacklisting. Each
 * network call is identified by an integer tag. onTaskLoading builds and posts the request for a
 * tag and returns the response text, and onTaskFinish parses the result under the same tag and
 * updates the state. isFriends and isBlocked, loaded from the UserBean in initView(UserBean),
 * decide the title, the buttons and the overflow menu items. friend_mobile identifies whom each
 * request targets.
 */
package com.prinodor.template.activity.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.kit.bitmap.core.DisplayImageOptions;
import com.android.kit.bitmap.core.ImageLoader;
import com.android.kit.exception.NoNetworkException;
import com.android.kit.utils.KitLog;
import com.umeng.analytics.MobclickAgent;
import com.prinodor.template.R;
import com.prinodor.template.activity.PhotoPagerActivity;
import com.prinodor.template.activity.regist.VerifyPhoneActivity;
import com.prinodor.template.activity.soulMate.ChatActivity;
import com.prinodor.template.base.YRootActivity;
import com.prinodor.template.bean.UserBean;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.utils.ToastUtils;
import com.prinodor.template.utils.UserUtils;
import com.prinodor.template.widget.MessageInputLayout;
import com.prinodor.template.widget.ResizeLayout;
import com.prinodor.template.widget.ResizeLayout.OnResizeListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息页
 * 包括了自己信息页及朋友信息页
 */
public class UserInfoPagerActivity extends YRootActivity implements
		OnClickListener, OnResizeListener {
	/**
	 * Task tags passed to runAsyncTask and switched on in onTaskLoading and onTaskFinish; the
	 * profile fetch uses the literal tag 1, so these values must stay different from 1.
	 */
	private static final int BLACK_CODE = 3;
	private static final int BLOCK_CODE = 2;
	private static final int DELETE_CODE = 4;
	private static final int SAY_HI_CODE = 5;

	private EditText editText;
	private MessageInputLayout inputView;
	private Button mButton;
	private ImageView viewLogo;
	private TextView nameView, addrView; 
	private Button button1, button2;
	private ImageLoader loader;
	private DisplayImageOptions options;
	private LinearLayout pagerContainer;

	/**
	 * 好友或者用户手机号
	 */
	private String friend_mobile = "";
	/**
	 * Both flags are overwritten whenever initView(UserBean) runs, and changed locally after a
	 * successful block or delete call.
	 */
	private boolean isFriends = false;
	private boolean isBlocked = false;
	String[] item = null;
	private TextView decadeView = null;
	private TextView constellationView = null;
	/**
	 * Any message focuses the greeting field and opens the soft keyboard; onClick posts it 300 ms
	 * after making the input bar visible.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			editText.requestFocus();
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.showSoftInput(editText, 0); 
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setYYContentView(R.layout.user_info_pager);

		rightLayout.setVisibility(View.VISIBLE);
		rightButton.setImageResource(R.drawable.icon_action_overflow);
		loader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().cacheInMemory()
				.showStubImage(R.drawable.lucency).cacheOnDisc()
				.bitmapConfig(Bitmap.Config.ARGB_8888).build();

		pagerContainer = (LinearLayout) findViewById(R.id.pager_content);
		// Hidden until user data is shown; initView(UserBean) makes it visible.
		pagerContainer.setVisibility(View.GONE);
		// May be null or empty when the caller passes only a UserBean; the bean's mobile is then
		// used below.
		friend_mobile = getIntent().getStringExtra("mobile");

		nameView = (TextView) findViewById(R.id.tv_name);
		addrView = (TextView) findViewById(R.id.tv_addr); 
		button1 = (Button) findViewById(R.id.button_one);
		button1.setOnClickListener(this);
		button2 = (Button) findViewById(R.id.button_two);
		button2.setOnClickListener(this);
		decadeView = (TextView) findViewById(R.id.tv_decade);
		constellationView = (TextView) findViewById(R.id.tv_constellation);

		viewLogo = (ImageView) findViewById(R.id.iv_user_logo);
		ub = (UserBean) getIntent().getSerializableExtra("user");
		inputView = (MessageInputLayout) findViewById(R.id.ll_buttom_content);
		editText = inputView.getMsgView();
		editText.setHint("说点什么吧");
		mButton = inputView.getSendView();
		mButton.setOnClickListener(this);
		ResizeLayout resizeLayout = (ResizeLayout) findViewById(R.id.resize_layout);
		resizeLayout.setOnResizeListener(this);

		// With a bean in the intent the page renders at once; the tag 1 fetch still runs and
		// replaces it with the server's copy.
		if(ub != null) {
			initView(ub);
			if(TextUtils.isEmpty(friend_mobile)) {
				friend_mobile = ub.mobile;
			}
		}
		startTask(1);
	}

	@Override
	public void onTaskFinish(int tag, Object result) {
		// Runs for every tag, so the loading indicator shown before runAsyncTask is cleared here.
		finishLoading();
		switch (tag) {
		case 1:
			if(result == null) {
				ToastUtils.toastShort("查询好友失败");
				break;
			}
			String text = (String) result;
			KitLog.err(text);
			if(TextUtils.isEmpty(text)) {
				ToastUtils.toastShort("查询好友失败");
				break;
			}
			try {
				JSONObject oriObject = new JSONObject(text);
				// A non-empty data object holds the user, and a string in data is a server message
				// shown as is; an empty object shows the failure toast, and any other shape shows
				// nothing.
				Object data = oriObject.opt("data");
				if(data != null && data instanceof JSONObject) {
					JSONObject dataObject = (JSONObject)data;
					if(dataObject.length() > 0) {
						pagerContainer.setVisibility(View.VISIBLE);
						ub = UserUtils.json2User(dataObject);
						initView(ub);
					}else {
						ToastUtils.toastShort("查询好友失败");
					}
				}else if(data instanceof String){
					ToastUtils.toastShort((String)data);
				}
			} catch (JSONException e) {
				// Text that is not valid JSON is reported through baseHandler rather than a toast.
				baseHandler.sendEmptyMessage(136);
			}
			break;
		case BLOCK_CODE:
			// Success flips the local flag, so the next menu shows the opposite action and the
			// next request sends the opposite is_block value.
			boolean isSuccess = isSuccess((String)result);
			if(isSuccess)
				isBlocked = !isBlocked;
			break;
		case BLACK_CODE:
			boolean isBlacked = isSuccess((String)result); 
			if(isBlacked) {
				boolean isDeleted = isSuccess((String) result);
				if (isDeleted) {
					isFriends = false;
					runAsyncTask(UserInfoPagerActivity.this, 1);
					initView();
				}
			}
			break;
		case DELETE_CODE:
			// After unfriending, the profile is fetched again and the buttons switch to the
			// non-friend set straight away, before that fetch returns.
			boolean isDeleted = isSuccess((String) result);
			if (isDeleted) {
				isFriends = false;
				runAsyncTask(UserInfoPagerActivity.this, 1);
				initView();
			}
			break;
		case SAY_HI_CODE:
			KitLog.err("say hi result->:" + result);
			if(result == null) {
				ToastUtils.toastShort("打招呼失败");
				break;
			}
			// Only data.success == true counts; null, empty or malformed JSON and a missing key
			// all lead to the failure toast.
			boolean isSuccessed = false;
			String message = (String) result;
			if(!TextUtils.isEmpty(message)) {
				try {
					JSONObject responseObject = new JSONObject(message);
					JSONObject data = responseObject.optJSONObject("data");
					if(data != null && data.length() > 0) {
						if(data.has("success") && data.optBoolean("success")) {
							isSuccessed = true;
						}
						
					}
				} catch (JSONException e) {
				}
			}
			if(isSuccessed) {
				ToastUtils.toastShort("打招呼成功");
				// On success the text is cleared, the keyboard closed and the input bar hidden; on
				// failure the text stays in place for another try.
				editText.setText("");
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(
								getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				inputView.setVisibility(View.GONE);
			} else {
				ToastUtils.toastShort("打招呼失败");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the title and buttons from isFriends alone: friends get a photo button plus button2,
	 * others a single greeting button with button2 gone. onClick reads button2.isShown() to tell
	 * these two states apart.
	 */
	private void initView() {
		if (isFriends) {
			setTitleText("朋友");
			button1.setText("看看TA的照片");
			button2.setVisibility(View.VISIBLE);
		} else {
			button1.setText("说声Hi");
			setTitleText("说声Hi");
			button2.setVisibility(View.GONE);
		}
	}

	@Override
	public Object onTaskLoading(int tag) {
		/*
		 * code:应用认证码。 user_mobile:用户手机号。
		 * 
		 * is_block：0为解除屏蔽，1为屏蔽
		 */
		switch (tag) {
		// Unlike the other tags, the code here is built by getMD5Code from the viewed person's
		// mobile and this device's IMEI, not from the signed-in user's mobile.
		case 1:
			YHttpClient client = new YHttpClient();
			HashMap<String, String> params = new HashMap<String, String>();
			String code = BaseUtils
					.getMD5Code(friend_mobile, BaseUtils.getIMEI(this));
			params.put("code", code);
			params.put("friend_mobile", friend_mobile);
			try {
				return client.getString("https://api.example/open/user/user_info/", params);
			} catch (ClientProtocolException e) {
				// Each failure sends a message to baseHandler and falls through to return null,
				// which onTaskFinish treats as a failure.
				baseHandler.sendEmptyMessage(17);
			} catch (IOException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
			break;
		case BLOCK_CODE:
			client = new YHttpClient();
			params = new HashMap<String, String>();
			code = BaseUtils.getMD5Code(UserUtils.getMobile(),
					BaseUtils.getIMEI(this));
			params.put("code", code);
			params.put("user_mobile", friend_mobile);
			// Asks for the opposite of the current state: blocked (true) sends 0 to unblock,
			// otherwise 1 to block.
			if (isBlocked)
				params.put("is_block", "0");
			else
				params.put("is_block", "1");
			try {
				return client
						.postString("https://api.example/open/user/block_user/", params);
			} catch (ClientProtocolException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (IOException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
			break;
		case BLACK_CODE:
			client = new YHttpClient();
			params = new HashMap<String, String>();
			code = BaseUtils.getMD5Code(UserUtils.getMobile(),
					BaseUtils.getIMEI(this));
			params.put("code", code);
			params.put("friend_mobile", friend_mobile);
			try {
				return client.postString(
						"https://api.example/open/user/pull_blacklist/", params);
			} catch (ClientProtocolException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (IOException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
			break;
		case DELETE_CODE:
			client = new YHttpClient();
			params = new HashMap<String, String>();
			code = BaseUtils.getMD5Code(UserUtils.getMobile(),
					BaseUtils.getIMEI(this));
			params.put("code", code);
			params.put("friend_mobile", friend_mobile);
			try {
				return client.postString(
						"https://api.example/open/user/delete_frient/", params);
			} catch (ClientProtocolException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (IOException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
			break;
		case SAY_HI_CODE:
			client = new YHttpClient();
			params = new HashMap<String, String>();
			code = BaseUtils.getMD5Code(UserUtils.getMobile(),
					BaseUtils.getIMEI(this));
			params.put("code", code);
			params.put("recieve_mobile", friend_mobile);
			// The greeting is read from the field when the request is built, after onClick has
			// checked it is not empty.
			params.put("content", editText.getText().toString());
			try {
				return client.postString(
						"https://api.example/open/greeting/add/", params);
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
		return null;
	}

	/**
	 * The user shown on the page; null until a bean arrives from the intent, the tag 1 response or
	 * the phone verification result.
	 */
	UserBean ub;

	@Override
	public void onClick(View v) {
		// Any click, including one on a popup item, first closes an open overflow popup.
		if (null != pop) {
			if (pop.isShowing()) {
				pop.dismiss();
			}

		}
		switch (v.getId()) {
		case R.id.button_one:
			// Without a signed-in mobile this opens phone verification; with request code 3,
			// onActivityResult then reloads the returned user.
			if (TextUtils.isEmpty(UserUtils.getMobile())) {
				Intent intent = new Intent();
				intent.setClass(this, VerifyPhoneActivity.class);
				startActivityForResult(intent, 3);
				return;
			}

			// button2 is visible only in the friend state, so this opens the friend's photos.
			if (button2.isShown()) {
				Intent intent = new Intent();
				intent.setClass(this, UserPhotosActivity.class);
				intent.putExtra("user", ub);
				startActivity(intent);
				return;
			}

			if (UserUtils.getMobile().equals(ub.mobile)) {
				Intent intent = new Intent();
				intent.setClass(this, UserPhotosActivity.class);
				intent.putExtra("user", ub);
				startActivity(intent);
				return;
			} else {
				// Neither a friend nor oneself: show the greeting input and focus it through
				// handler after 300 ms.
				inputView.setVisibility(View.VISIBLE);
				handler.sendEmptyMessageDelayed(1, 300);
			}
			break;
		case R.id.button_two:
			if (TextUtils.isEmpty(UserUtils.getMobile())) {
				Intent intent = new Intent();
				intent.setClass(this, VerifyPhoneActivity.class);
				startActivity(intent);
				return;
			}

			Intent intent = new Intent();
			intent.setClass(this, ChatActivity.class);
			intent.putExtra("person", ub);
			intent.putExtra("type", ChatActivity.ComeFromType.user); 
			startActivity(intent);
			break;
		// Cases 0 to 2 are popup item ids set in rightClick: 0 toggles blocking, 1 unfriends, 2
		// blacklists. The non-friend menu has only item 0.
		case 0:
			if (TextUtils.isEmpty(UserUtils.getMobile())) {
				Intent intent0 = new Intent();
				intent0.setClass(this, VerifyPhoneActivity.class);
				startActivityForResult(intent0, 3);
				return;
			}

			if (isBlocked)
				showLoading("正在取消屏蔽…");
			else
				showLoading("正在屏蔽…");
			this.runAsyncTask(this, BLOCK_CODE);
			break;
		case 1:
			if (TextUtils.isEmpty(UserUtils.getMobile())) {
				Intent intent0 = new Intent();
				intent0.setClass(this, VerifyPhoneActivity.class);
				startActivityForResult(intent0, 3);
				return;
			}
			showLoading("正在删除好友…");
			this.runAsyncTask(this, DELETE_CODE);
			break;

		case 2:
			if (TextUtils.isEmpty(UserUtils.getMobile())) {
				Intent intent0 = new Intent();
				intent0.setClass(this, VerifyPhoneActivity.class);
				startActivityForResult(intent0, 3);
				return;
			}
			showLoading("正在添加黑名单…");
			this.runAsyncTask(this, BLACK_CODE);
			break;
		// Send button of the input bar; empty text shows a toast and sends no request.
		case R.id.btn_send:
			String content = editText.getText().toString();
			if(TextUtils.isEmpty(content)) {
				ToastUtils.toastShort("请输入想要说话的话");
				break;
			}
			MobclickAgent.onEvent(this, "add-greet");
			showLoading("Say Hi,Loading…");
			this.runAsyncTask(this, SAY_HI_CODE);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void rightClick(View v) {
		super.rightClick(v);
		if (null != pop) {
			if (pop.isShowing()) {
				pop.dismiss();
			}

		}
		// Friends get three items and others only the block toggle; the labels follow isBlocked.
		if (isFriends) {
			String[] item;
			if (isBlocked) {
				item = new String[] { "取消屏蔽状态", "解除好友关系", "加入黑名单" };
			} else {
				item = new String[] { "悄悄屏蔽TA发的消息", "解除好友关系", "加入黑名单" };
			}
			LinearLayout lvp = new LinearLayout(this);
			lvp.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			lvp.removeAllViews();
			lvp.setOrientation(LinearLayout.VERTICAL);
			lvp.setPadding(0, 0, BaseUtils.dip2px(5), 0);
			// 菜单项的id即其下标，由onClick按0、1、2处理
			for (int i = 0; i < item.length; i++) {
				View view = View.inflate(this, R.layout.pop_item, null);
				Button btn_pop_item = (Button) view
						.findViewById(R.id.btn_pop_item);
				btn_pop_item.setText(item[i]);
				lvp.addView(view, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				btn_pop_item.setId(i);
				btn_pop_item.setOnClickListener(this);
			}

			// A new popup replaces pop on each call; it is focusable and outside-touchable with a
			// transparent background, so a tap elsewhere dismisses it.
			pop = new PopupWindow(lvp, LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, false);
			pop.setBackgroundDrawable(getResources().getDrawable(
					android.R.color.transparent));
			pop.setFocusable(true);
			pop.setOutsideTouchable(true);
			pop.showAsDropDown(v);
		} else {
			String[] item;
			if (isBlocked) {
				item = new String[] { "取消屏蔽状态" };
			} else {
				item = new String[] { "屏蔽TA发的消息" };
			}
			LinearLayout lvp = new LinearLayout(this);
			lvp.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			lvp.removeAllViews();
			lvp.setPadding(0, 0, BaseUtils.dip2px(5), 0);
			for (int i = 0; i < item.length; i++) {
				View view = View.inflate(this, R.layout.pop_item, null);
				Button btn_pop_item = (Button) view
						.findViewById(R.id.btn_pop_item);
				btn_pop_item.setText(item[i]);
				lvp.addView(view, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				btn_pop_item.setId(i);
				btn_pop_item.setOnClickListener(this);
			}

			pop = new PopupWindow(lvp, LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, false);
			pop.setBackgroundDrawable(getResources().getDrawable(
					android.R.color.transparent));
			pop.setFocusable(true);
			pop.setOutsideTouchable(true);
			pop.showAsDropDown(v);
		}
	}

	PopupWindow pop;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 10 comes from the avatar viewer; a fade-out transition is applied on return.
		if (requestCode == 10) {
			overridePendingTransition(0, android.R.anim.fade_out);
		} else if (requestCode == 3 && resultCode == 1) {
			if(data != null) {
				UserBean userInfo = (UserBean) data.getSerializableExtra("user");
				if(userInfo != null) {
					ub = userInfo;
					initView(ub);
				}
			}
		}
	}
	
	/**
	 * Reads data.success from a response; empty text, malformed JSON, an empty data object or a
	 * missing key all give false. It also shows a success or failure toast, so each call produces
	 * one toast.
	 */
	private boolean isSuccess(String str) {
		boolean isSuccess = false; 
		if(!TextUtils.isEmpty(str)) {
			try {
				JSONObject responseObject = new JSONObject(str);
				JSONObject data = responseObject.optJSONObject("data");
				if(data != null && data.length() > 0) {
					if(data.has("success")) {
						isSuccess = data.optBoolean("success");
					}
				}
			} catch (JSONException e) {
			}
		}
		if(isSuccess) {
			ToastUtils.toastShort("操作成功");
		} else {
			ToastUtils.toastShort("操作失败");
		}
		return isSuccess;
	}
	
	private void initView(final UserBean u) {
		// isFriends is set before initView() so the title and buttons match it; when u is the
		// signed-in user, the block below then overrides them with the own-profile layout and
		// hides the overflow menu.
		isFriends = Boolean.valueOf(u.is_friend);
		initView();
		if (UserUtils.getMobile().equals(u.mobile)) {
			setTitleText("个人信息");
			rightLayout.setVisibility(View.INVISIBLE);
			button1.setText("看看自己的照片");
			button2.setVisibility(View.GONE);
		} else {
			rightLayout.setVisibility(View.VISIBLE); 
		}

		// Gender 0 adds the female icon and 1 the male icon; any other value leaves the existing
		// drawables unchanged.
		String gender = u.gender;
		if ("0".equals(gender))
			nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.female, 0);
		else if ("1".equals(gender))
			nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.male, 0);

		if (!TextUtils.isEmpty(u.constellation))
			constellationView.setText(u.constellation);
		else
			constellationView.setText("");
		if (!TextUtils.isEmpty(u.decade))
			decadeView.setText(u.decade);
		else
			decadeView.setText("");

		nameView.setText(u.name); 
		addrView.setText(u.loc_city); 
		// A listener is attached only when an avatar URL exists; a tap opens the large URL in
		// PhotoPagerActivity with request code 10 and a fade-in.
		if (!TextUtils.isEmpty(u.avatar.mobile_url)) {
			loader.displayImage(u.avatar.mobile_url, viewLogo, options);
			viewLogo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(UserInfoPagerActivity.this,
							PhotoPagerActivity.class);
					ArrayList<String> urls = new ArrayList<String>();
					urls.add(u.avatar.mobile_large_url);
					intent.putStringArrayListExtra("urls", urls);
					intent.putExtra("report", PhotoPagerActivity.SupportReport.NO);
					startActivityForResult(intent,10);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			});
		}

		isFriends = Boolean.valueOf(u.is_friend);
		// Apart from the BLOCK_CODE toggle, isBlocked is set only here, from the bean.
		isBlocked = Boolean.valueOf(u.is_blocked);
		pagerContainer.setVisibility(View.VISIBLE);	
	}

	@Override
	public void OnResize(int w, int h, int oldw, int oldh) {
		// A height increase (oldh < h), as when the keyboard closes, hides an empty input bar
		// unless the dialog from getIatDialog is showing.
		if (oldh < h) {
			String text = editText.getText().toString();
			if (TextUtils.isEmpty(text) && !inputView.getIatDialog().isShowing()) {
				editText.setHint("说点什么吧");
				inputView.setVisibility(View.GONE);
			}
		}
	}
}
