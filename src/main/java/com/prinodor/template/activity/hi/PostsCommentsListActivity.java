/*
 * Shows the comments of one post, given by the post_id extra, in a pull-to-refresh list, and lets
 * the user post a new comment or a reply that is typed or dictated through a speech recognizer
 * dialog. Network work goes through tag-based task hooks: onTaskLoading builds and sends the
 * request for a tag and returns parsed rows or the raw reply, and onTaskFinish applies that result
 * to the list. The beans and dataSource lists are kept in the same order, so a row position finds
 * its PostsCommentBean for taps and profile links. Two fields are shared state: quote_id picks
 * what a sent comment replies to, and lastAddedOn is the paging cursor.
 */
package com.prinodor.template.activity.hi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.kit.bitmap.core.DisplayImageOptions;
import com.android.kit.exception.NoNetworkException;
import com.android.kit.utils.KitAdapter;
import com.android.kit.utils.KitLog;
import com.android.kit.utils.SpecialViewBinderListener;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;
import com.prinodor.template.R;
import com.prinodor.template.activity.user.UserInfoPagerActivity;
import com.prinodor.template.activity.user.UserPhotosActivity;
import com.prinodor.template.base.YRootActivity;
import com.prinodor.template.bean.PostsCommentBean;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.utils.ToastUtils;
import com.prinodor.template.utils.UserUtils;
import com.prinodor.template.widget.ResizeLayout;
import com.prinodor.template.widget.list.PullToRefreshBase;
import com.prinodor.template.widget.list.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostsCommentsListActivity extends YRootActivity implements SpecialViewBinderListener, AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener2<ListView>,ResizeLayout.OnResizeListener,View.OnClickListener,RecognizerDialogListener {
	private PullToRefreshListView refreshListView;
	private String post_id = "";
	/**
	 * Id of the comment being replied to; empty means a plain comment, and quote_id is sent only
	 * when it is non-empty.
	 */
	private String quote_id = "";
	/**
	 * One map per row, keyed like the adapter's from array and kept parallel to beans.
	 */
	private List<HashMap<String, Object>> dataSource = new ArrayList<HashMap<String, Object>>();
	private KitAdapter adapter = null;
	private DisplayImageOptions options;
	private static final int REFRESH_COMMENT_CODE = 2;
	private static final int MORE_COMMENT_CODE = 3;
	private static final int SEND_COMMENT_CODE = 4;
	private View footerView;
	/**
	 * added_on of the last comment loaded, sent as gt so a fetch asks only for later comments;
	 * null or empty sends no gt, which fetches the first page.
	 */
	private String lastAddedOn;
	/**
	 * True when the layout last shrank, which is read as the soft keyboard being up; only OnResize
	 * sets it.
	 */
	private boolean isShow;
	private EditText commEditText;
	private Button sendButton;
	private TextView voiceView;
	private RecognizerDialog iatDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setYYContentView(R.layout.comment_list);
		setTitleText("评论");
		options = new DisplayImageOptions.Builder().cacheInMemory()
				.cacheOnDisc().bitmapConfig(Bitmap.Config.ARGB_8888)
				.showStubImage(R.drawable.moren1).build();
		refreshListView = (PullToRefreshListView) findViewById(R.id.lv_comment);
		refreshListView.getRefreshableView().setDivider(
				getResources().getDrawable(R.drawable.line_bg));
		// BOTH allows pull-down refresh and pull-up paging; onTaskFinish narrows it to
		// PULL_FROM_START once a page comes back empty.
		refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		refreshListView.setOnItemClickListener(this);
		refreshListView.setOnRefreshListener(this);
		commEditText = (EditText) findViewById(R.id.et_comment);
		commEditText.setOnClickListener(this);
		sendButton = (Button) findViewById(R.id.btn_send);
		sendButton.setOnClickListener(this);
		voiceView = (TextView) findViewById(R.id.btn_voice);
		ResizeLayout resizeLayout = (ResizeLayout) findViewById(R.id.resize_layout);
		voiceView.setOnClickListener(this);
		resizeLayout.setOnResizeListener(this);
		post_id = this.getIntent().getStringExtra("post_id");
		// Each key pairs by index with a view id below, and bean2map fills these same keys.
		String[] from = new String[] { "thumb_url", "nick_name",
				"quote_nick_name", "time", "quote_content", "content" };
		adapter = new KitAdapter(this, dataSource, R.layout.comment_list_item,
				from, new int[] { R.id.user_logo, R.id.tv_nick_name,
						R.id.tv_quote_nick_name, R.id.tv_add_time,
						R.id.tv_quote_text, R.id.tv_content });
		// Routes the logo, nickname, quote name and quote text views through onSpecialViewBinder.
		adapter.setSpecialViewBinderListener(this);
		adapter.setCurrentViewBackground(R.drawable.moren1,R.drawable.moren1);
		refreshListView.setAdapter(adapter);
		iatDialog=new RecognizerDialog(this, "appid="+"YOUR_APP_ID");
		iatDialog.setListener(this);
		// The first load uses the refresh tag while lastAddedOn is still null, so it asks for the
		// first page.
		startTask(REFRESH_COMMENT_CODE);
	}

	@Override
	public void onTaskFinish(int tag, Object result) {
		this.finishLoading();
		switch (tag) {
		case REFRESH_COMMENT_CODE:
		case MORE_COMMENT_CODE:
			// Both paging tags end the pull gesture whatever came back; a null result, after a
			// failed request, leaves rows, footer and mode unchanged.
			refreshListView.onRefreshComplete();
			List<HashMap<String, Object>> data=(List<HashMap<String, Object>>) result;
			if (result != null&&data!=null&&data.size()>0) {
				// A refresh replaces the rows, but beans already holds the old entries plus this
				// page, so only its last data.size() entries are kept. Example: 25 old beans and a
				// 20-row page make 45, subList(0, 25) is cleared, and 20 remain.
				if (tag == REFRESH_COMMENT_CODE) {
					dataSource.clear();
					// the worker added this page's beans after the shown ones
					beans.subList(0, beans.size() - data.size()).clear();
				}
				dataSource.addAll(data);
				adapter.notifyDataSetChanged();
			} 
			// An empty page marks the end: the end footer replaces any old one and pull-up is
			// switched off, so no further pages are requested. The footer count is also read when
			// a sent comment is added.
			if(data!=null&&data.size()==0){
				if (refreshListView.getRefreshableView().getFooterViewsCount() > 0) {
					refreshListView.getRefreshableView().removeFooterView(
							footerView);
				}
				footerView = BaseUtils.getErrorPageView(PostsCommentsListActivity.this,"已经是最后一条评论啦");
				refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				refreshListView.getRefreshableView().addFooterView(footerView, null, false);
			}else if(data!=null){
				if (refreshListView.getRefreshableView().getFooterViewsCount() > 0) {
					refreshListView.getRefreshableView().removeFooterView(
							footerView);
				}
				refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			}
			break;
		case SEND_COMMENT_CODE:
			String json1=(String) result;
			// 获取发送评论返回信息
			if (!TextUtils.isEmpty(json1)) {
				// 解析发送评论返回结果
				try {
					JSONObject jsonObject = new JSONObject(json1);
					if (jsonObject.has("data")) {
						Object obj = jsonObject.opt("data");
						if (obj instanceof JSONObject) {
							// Pages hold 20 comments. With 40 rows and no footer, later comments
							// may not be loaded yet, so the new one is not added locally. With 23
							// rows, or with the end footer shown, it is added and lastAddedOn
							// moves to it, so the next pull-up asks only for later ones.
							int size=dataSource.size();
							// a full page may have newer comments after it, unless the end footer shows
							if(size%20!=0||refreshListView.getRefreshableView().getFooterViewsCount()>0){
								PostsCommentBean pcb = new PostsCommentBean((JSONObject) obj);
								beans.add(pcb);
								HashMap<String, Object> item=bean2map(pcb);
								dataSource.add(item);
								lastAddedOn = pcb.added_on;
								adapter.notifyDataSetChanged();
							}
							ToastUtils.toastShort("评论成功");
							// The input is reset whether or not the comment was added to the list.
							initInput();
						} else {
							// A data value that is not an object is taken as the server's error
							// text.
							String errmsg = (String) obj;
							// 反馈评论失败信息
							ToastUtils.toastShort(errmsg);
						}
					}
				} catch (JSONException e) {
					baseHandler.sendEmptyMessage(136);
				}
			}
			break;
		}
	}
	//发送评论后初始化输入框
	private void initInput() {
		// Clearing quote_id makes the next send a plain comment again.
		commEditText.setText("");
		commEditText.setHint(R.string.comment_content_hint);
		quote_id="";
		((InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public Object onTaskLoading(int tag) {
		switch (tag) {
		case SEND_COMMENT_CODE:
			YHttpClient yHttpClient = new YHttpClient();
			HashMap<String,String> params=new HashMap<String, String>();
			// The text is read from the field when the task runs, so the content and the code
			// below both use what it holds at that moment.
			params.put("content", commEditText.getText().toString());
			params.put("post_id", post_id);
			if(!TextUtils.isEmpty(quote_id)){
				params.put("quote_id",quote_id);
			}
			// The code comes from BaseUtils.getMD5Code over the user's mobile, the device IMEI and
			// the same comment text.
			String code = BaseUtils.getMD5Code(UserUtils.getMobile(),
					BaseUtils.getIMEI(this), commEditText.getText().toString());
			params.put("code",code);
			try {
				// Returns the raw reply for onTaskFinish to parse; every failure sends a handler
				// code instead and ends at the null return.
				return yHttpClient.postString("https://api.forum.example/open/postcomment/add/", params);
			} catch (ClientProtocolException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (IOException e) {
				baseHandler.sendEmptyMessage(17);
			} catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
			break;
		case REFRESH_COMMENT_CODE:
		case MORE_COMMENT_CODE:
			YHttpClient yHttpClient1 = new YHttpClient();
			HashMap<String,String> params1=new HashMap<String, String>();
			params1.put("post_id", post_id);
			// With no cursor the first page is fetched, which is the path after a pull-down clears
			// lastAddedOn.
			if(!TextUtils.isEmpty(lastAddedOn)){
				params1.put("gt", lastAddedOn);
			}
			String code1 = BaseUtils.getMD5Code(UserUtils.getMobile(),
					BaseUtils.getIMEI(this));
			params1.put("code",code1);
			try {
				String result = yHttpClient1.getString("https://api.forum.example/open/post/comments/",params1);
				// Parsing happens on the loading side, so onTaskFinish receives ready rows for
				// both paging tags.
				return initCommentData(result,
						tag);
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
	 * Parsed comments in display order, parallel to dataSource; click handlers index it by row
	 * position.
	 */
	private ArrayList<PostsCommentBean> beans=new ArrayList<PostsCommentBean>();
	/**
	 * Parses a reply into rows, appends each bean to beans as it goes, and moves lastAddedOn to
	 * the page's last comment. An empty page, a missing data key or bad JSON all return an empty
	 * list, not null, which onTaskFinish treats as the end of the list.
	 */
	private synchronized List<HashMap<String, Object>> initCommentData(
			String result, int tag) {
		List<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject.has("data")) {
				JSONArray jsonArray = jsonObject.optJSONArray("data");
				if (jsonArray!=null&&jsonArray.length() > 0) {
					if (tag == REFRESH_COMMENT_CODE) {
						// This message is sent only for a refresh that returned rows.
						baseHandler.sendEmptyMessage(34);
					}
					int size=jsonArray.length();
					for (int i = 0; i < size; i++) {
						// 获取数据中的JSONObject
						JSONObject itemObject = jsonArray.optJSONObject(i);
						PostsCommentBean bean = new PostsCommentBean(itemObject);
						HashMap<String, Object> item = bean2map(bean);
						// Example: a 20-item page takes the cursor from index 19.
						if(i==size-1){
							lastAddedOn=bean.added_on;
						}
						temp.add(item);
						beans.add(bean);
					}
				} else {
					// The toast is posted through runOnUiThread, so it can be shown when this runs
					// off the UI thread.
					this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtils.toastShort("暂无评论");
						}
					});
				}
			} else {
				baseHandler.sendEmptyMessage(17);
			}
		} catch (JSONException e) {
			baseHandler.sendEmptyMessage(136);
		}
		return temp;
	}

	/**
	 * Flattens a bean into a row map. A missing quote or empty quote fields become empty strings,
	 * which the binder reads as a signal to hide the quote views.
	 */
	private HashMap<String,Object> bean2map(PostsCommentBean bean){
		HashMap<String,Object> item=new HashMap<String, Object>();
		item.put("thumb_url", bean.avatar_thumb_url);
		item.put("nick_name", bean.nick_name);
		if (bean.quote != null&&!TextUtils.isEmpty(bean.quote.nick_name)) {
			item.put("quote_nick_name", bean.quote.nick_name);
		} else {
			item.put("quote_nick_name", "");
		}
		item.put("time", bean.time);
		if (bean.quote != null&&!TextUtils.isEmpty(bean.quote.comment)) {
			item.put("quote_content", bean.quote.comment);
		} else {
			item.put("quote_content", "");
		}
		item.put("content", bean.comment);
		return item;
	}
	/**
	 * Binds the four views that need more than plain text and returns true for them; any other id,
	 * such as time or content, returns false.
	 */
	@Override
	public boolean onSpecialViewBinder(View view, Object data,
			final View parentView, Map<String, ?> bindData,
			final int position) {
		switch (view.getId()) {
		case R.id.user_logo:
			if (TextUtils.isEmpty((CharSequence) data)) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
				adapter.getImageLoader().displayImage((String) data,
						(ImageView) view, options);
			}
			return true;
		case R.id.tv_nick_name:
			((TextView) view).setTextColor(getResources().getColor(
					R.color.link_color));
			if (!TextUtils.isEmpty((CharSequence) data)) {
				view.setVisibility(View.VISIBLE);
				String s=(String) data;
				TextView tv=(TextView) view;
				// Names longer than 10 characters are cut to 10 plus an ellipsis, so a
				// 14-character name shows as 11 characters.
				if (s.length() > 10) {
					s=s.substring(0, 10)+"…";
				}
				tv.setText(s);
			}
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// beans is indexed by the adapter position here, with no header offset, unlike
					// onItemClick. The user's own name opens UserPhotosActivity with their info,
					// any other name opens UserInfoPagerActivity, and both use request code 2.
					if (UserUtils.getMobile().equals(
							beans.get(position).mobile)) {
						intent.setClass(PostsCommentsListActivity.this,
								UserPhotosActivity.class);
						intent.putExtra("user", UserUtils.userInfo2Bean());
					} else {
						intent.setClass(PostsCommentsListActivity.this,
								UserInfoPagerActivity.class);
					}
					intent.putExtra("name", beans.get(position).nick_name);
					intent.putExtra("mobile", beans.get(position).mobile);
					PostsCommentsListActivity.this.startActivityForResult(
							intent, 2);
				}
			});
			return true;
		case R.id.tv_quote_nick_name:
			((TextView) view).setTextColor(getResources().getColor(
					R.color.link_color));
			// INVISIBLE keeps the name's space while the reply label is removed entirely.
			// Clickable is cleared because a view bound before may still carry a listener from an
			// earlier row.
			if (TextUtils.isEmpty((CharSequence) data)) {
				view.setClickable(false);
				view.setVisibility(View.INVISIBLE);
				parentView.findViewById(R.id.tv_reply).setVisibility(View.GONE);
			} else {
				view.setClickable(true);
				parentView.findViewById(R.id.tv_reply).setVisibility(
						View.VISIBLE);
				view.setVisibility(View.VISIBLE);
				String s=(String) data;
				TextView tv=(TextView) view;
				if (s.length() > 10) {
					s=s.substring(0, 10)+"…";
				}
				tv.setText(s);
				// A quote name is non-empty only when the bean has a quote, so quote is not null
				// inside this listener.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						if (UserUtils.getMobile().equals(
								beans.get(position).quote.mobile)) {
							intent.setClass(PostsCommentsListActivity.this,
									UserPhotosActivity.class);
							intent.putExtra("user", UserUtils.userInfo2Bean());
						} else {
							intent.setClass(PostsCommentsListActivity.this,
									UserInfoPagerActivity.class);
						}
						intent.putExtra("name",
								beans.get(position).quote.nick_name);
						intent.putExtra("mobile",
								beans.get(position).quote.mobile);
						PostsCommentsListActivity.this.startActivityForResult(
								intent, 2);
					}
				});
			}
			return true;
		case R.id.tv_quote_text:
			if (TextUtils.isEmpty((CharSequence) data)) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
				((TextView) view).setText((CharSequence) data);
			}
			return true;
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// While the keyboard is up, a tap only hides it; otherwise the tap starts a reply to the
		// tapped comment.
		if(isShow){
			InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
			// 隐藏键盘
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		}else{
			// position counts the list's header row, so the bean index is position - 1.
			PostsCommentBean itemBean = beans.get(position - 1);
			input(itemBean, position);
			KitLog.e(TAG, itemBean.nick_name);
		}
	}

	/**
	 * Two-step reply prompt: message 0 focuses the field, sets the reply hint and shows the
	 * keyboard, and 600 ms later message 1 scrolls the list. input passes arg1 = position - 1 and
	 * case 0 subtracts one more, so tapping list position 5 selects item 3.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				commEditText.requestFocus();
				commEditText.setHint("回复："+msg.obj);
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
						.showSoftInput(commEditText, 0);
				Message message=new Message();
				message.what=1;
				message.arg1=msg.arg1-1;
				handler.sendMessageDelayed(message, 600);
				break;
			case 1:
				refreshListView.getRefreshableView().setSelection(msg.arg1);
				break;
			}
		}
	};
	private void input(final PostsCommentBean itemBean, final int position) {
		// A comment that quotes nothing is answered directly; one with a quote asks which of the
		// two to answer. removeMessages(0) and the 200 ms delay mean rapid taps leave only the
		// last pending prompt.
		if(itemBean.quote == null || TextUtils.isEmpty(itemBean.quote.id)){
			quote_id=itemBean.id;
			handler.removeMessages(0);
			Message msg=new Message();
			msg.what=0;
			msg.obj=itemBean.nick_name;
			msg.arg1=position-1;
			handler.sendMessageDelayed(msg, 200);
			KitLog.err("不弹提示......");
		}else{
			KitLog.err("弹提示......");
			replyChoices(itemBean,position);
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Clearing the cursor makes this request fetch from the first page.
		lastAddedOn="";
		runAsyncTask(this, REFRESH_COMMENT_CODE);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Keeps lastAddedOn, so only comments after the last loaded one are requested.
			runAsyncTask(this, MORE_COMMENT_CODE);
	}
	
	private void replyChoices(final PostsCommentBean itemBean, final int position){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		// Choice 0 replies to the comment, 1 replies to the comment it quotes, and 2 closes
		// without changing quote_id.
		String[] items = { "回复评论", "回复引用的评论", "取消" };
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String who = "";
				switch (which) {
				case 0:
					who = itemBean.nick_name;
					quote_id = itemBean.id;
					break;
				case 1:
					who = itemBean.quote.nick_name;
					quote_id = itemBean.quote.id;
					break;
				case 2:
					return;
				}
				handler.removeMessages(0);
				Message msg = new Message();
				msg.what = 0;
				msg.obj = who;
				msg.arg1 = position - 1;
				handler.sendMessageDelayed(msg, 200);
			}

		});
		Dialog dialog=builder.create();
		// Touching outside the dialog does not dismiss it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	@Override
	public void OnResize(int w, int h, int oldw, int oldh) {
		KitLog.err("w"+w+":h"+h+":oldw"+oldw+":oldh"+oldh);
		// A shrinking height is taken as the keyboard opening and a growing one as it closing;
		// equal heights count as closed.
		if(oldh>h){
			isShow=true;
		}else{
			isShow=false;
		}
		if(oldh<h){//键盘收回恢复输入框提示
			String comment=commEditText.getText().toString();
			// On close, an empty field drops the pending reply target, but not while the voice
			// dialog shows, so dictating a reply keeps its target.
			if(TextUtils.isEmpty(comment) && !iatDialog.isShowing()){
				quote_id = "";
				commEditText.setHint(R.string.comment_content_hint);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_voice:
			// The engine and the 16 kHz sample rate are set each time, just before the dialog is
			// shown.
			iatDialog.setEngine("sms", null, null);
			iatDialog.setSampleRate(SpeechConfig.RATE.rate16k);
			iatDialog.show();
			break;
		case R.id.btn_send:
			String comment=commEditText.getText().toString();
			// Empty text is rejected before any request is started.
			if(TextUtils.isEmpty(comment)){
				ToastUtils.toastShort("请输入回复内容");
				return;
			}
			startTask(SEND_COMMENT_CODE);
			default:
			break;
		}
	}

	@Override
	public void onEnd(SpeechError error) {
		
	}

	@Override
	public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
		// Each callback's pieces are joined and appended to the end of the field, so successive
		// results build up rather than replace the text.
		StringBuilder builder=new StringBuilder();
		for(RecognizerResult result:results)
			builder.append(result.text);
		commEditText.append(builder);
		commEditText.setSelection(commEditText.length());//将光标移至文字最末尾
	}
}
