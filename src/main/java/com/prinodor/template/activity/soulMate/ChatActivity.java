/*
 * Runs a one-to-one chat screen: it works out the peer from the launching intent, shows that
 * peer's cached history at once, then loads the dialog list from the server and lets the user send
 * text, a press-and-hold voice clip or a cropped photo. Loading and sending are tagged tasks:
 * onTaskLoading builds and posts the HTTP request and parses the reply with parseChat, and
 * onTaskFinish merges the parsed ChatItemBean rows into dataSource, the list that ChatAdapter
 * renders. A send first appends a placeholder row, which the server reply replaces or marks as
 * failed. sessionId and lt are rewritten while parsing and carry the conversation id and the
 * paging cursor into later requests. A broadcast receiver reloads the list when a push for the
 * open session arrives.
 */
package com.prinodor.template.activity.soulMate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.kit.bitmap.CacheUtils;
import com.android.kit.exception.NoNetworkException;
import com.android.kit.http.RequestParams;
import com.android.kit.utils.KitLog;
import com.umeng.analytics.MobclickAgent;
import com.prinodor.template.R;
import com.prinodor.template.activity.user.UserInfoPagerActivity;
import com.prinodor.template.base.YRootActivity;
import com.prinodor.template.bean.ChatItemBean;
import com.prinodor.template.bean.FriendsBean;
import com.prinodor.template.bean.GreetingBean;
import com.prinodor.template.bean.PhotoBean;
import com.prinodor.template.bean.RecordingBean;
import com.prinodor.template.bean.UserBean;
import com.prinodor.template.cache.SCacheFile;
import com.prinodor.template.cropBitmap.CropImageActivity;
import com.prinodor.template.cropBitmap.CropImageIntentBuilder;
import com.prinodor.template.share.ShareUtils;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.utils.BitmapUtils;
import com.prinodor.template.utils.ToastUtils;
import com.prinodor.template.utils.UserUtils;
import com.prinodor.template.widget.ResizeLayout;
import com.prinodor.template.widget.list.PullToRefreshBase;
import com.prinodor.template.widget.list.PullToRefreshListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for keyboard resizes, popup button clicks, pull-to-refresh and
 * list item taps. The tags CHAT_LIST, ADD_CHAT and CHAT_MORE serve both as async task tags and as
 * message codes for the scroll handler.
 */
public class ChatActivity extends YRootActivity implements ResizeLayout.OnResizeListener, View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView>, AdapterView.OnItemClickListener {

    /**
     * Read from the "type" intent extra in onCreate. Every later switch uses it to choose whether
     * friendsBean, greetingBean or userBean supplies the peer's mobile and session, so it must be
     * set before any task runs.
     */
    ComeFromType fromType;

    public static final String MESSAGE_RECEIVED_ACTION = "com.prinodor.template.MESSAGE_RECEIVED_ACTION";
    /** Signature permission (declared in the manifest) that a sender of MESSAGE_RECEIVED_ACTION must hold. */
    public static final String MESSAGE_PERMISSION = "com.prinodor.template.permission.MESSAGE";
    /**
     * Extra keys read by MessageReceiver: KEY_MESSAGE holds the notification text and KEY_EXTRAS a
     * JSON string that names the message type and session.
     */
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";
    public static final String KEY_TITLE = "title";
    /**
     * Each tag value is also handled by the Handler below: CHAT_LIST scrolls to the last row, and
     * ADD_CHAT jumps to a fixed row after older history has been prepended.
     */
    private static final int CHAT_LIST = 1;
    private static final int ADD_CHAT = 2;
    private static final int CHAT_MORE = 3;

    private PullToRefreshListView messageListView;
    ChatAdapter adapter = null;

    /**
     * The peer as known from the intent. It is given to the adapter first and is replaced there by
     * friendBean once the server returns a "friend" object.
     */
    private UserBean userBean;
    private List<ChatItemBean> dataSource = new ArrayList<ChatItemBean>();

    /**
     * Set only from the server's "friend" object in parseChat. onTaskFinish reads its name
     * whenever rows arrive.
     */
    private UserBean friendBean;
    /**
     * Sent as the is_begin field of each send request. It stays "1" until the first send that the
     * server acknowledges with at least one row, and is "0" from then on.
     */
    private String isBegin = "1";
    /**
     * Empty until a session is known. It comes from friendsBean.id, or from the usersession of
     * every parsed row. In greeting mode an empty value makes the list request use greeting_id
     * instead.
     */
    private String sessionId = "";
    private String name;
    private FriendsBean friendsBean;
    private GreetingBean greetingBean;
    private PopupWindow pop;
    private ResizeLayout resizeLayout;
    private EditText messageEditText;
    private Button sendButton;
    private Button voiceHandleButton;
    private LinearLayout voiceLayout;
    private ImageView recordingLogo;
    private AnimationDrawable animationDrawable;
    private TextView recordingMsg;
    /**
     * A bitmap picked or cropped and waiting to be sent. While it is non-null, addChat builds an
     * image row and ADD_CHAT uploads it. It is recycled and cleared once the send task finishes.
     */
    private Bitmap photo;

    /**
     * True while the current voice clip counts as one to send. ADD_CHAT attaches the recording
     * file only in that case. It is cleared by a slide-away cancel, by a failed recorder stop and
     * after every send completes.
     */
    boolean isRecording;
    private long startRecTime;
    private long endRecTime;
    /**
     * Clip length in whole seconds, derived from startRecTime and endRecTime.
     */
    private long record_length;
    String friendId = "";
    /**
     * Id of the oldest loaded row, sent as the "lt" paging parameter on CHAT_MORE requests. It is
     * set from the cache in onCreate and again by parseChat.
     */
    private String lt = "";

    private MediaRecorder recorder;
    private MessageReceiver mMessageReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setYYContentView(R.layout.chat);
        messageListView = (PullToRefreshListView) findViewById(R.id.lv_chat);
        messageListView.getRefreshableView().setCacheColorHint(0);
        messageListView.getRefreshableView().setDrawingCacheBackgroundColor(0);
        messageListView.getRefreshableView().setDividerHeight(0);
        messageListView.getRefreshableView().setSelector(R.drawable.lucency);
        messageListView.setOnRefreshListener(this);
        messageListView.setOnItemClickListener(this);
        recordingLogo = (ImageView) findViewById(R.id.iv_recording);
        animationDrawable = (AnimationDrawable) recordingLogo.getBackground();
        recordingMsg = (TextView) findViewById(R.id.tv_recording_msg);
        recordingMsg.setText("向上滑动，取消发送");
        fromType = (ComeFromType) getIntent().getSerializableExtra("type");
        Serializable object = getIntent().getSerializableExtra("person");

        // Each source fills name, friendId and userBean. Only the friends case already knows the
        // session id. The greeting case also shows the greeting itself in a list header above the
        // dialog rows, and its avatar opens the sender's profile.
        switch (fromType) {
        case frinends:
            friendsBean = (FriendsBean) object;
            name = friendsBean.friend.name;
            friendId = friendsBean.friend.id;
            userBean = friendsBean.friend;
            sessionId = friendsBean.id;
            break;
        case greeting:

            greetingBean = (GreetingBean) object;
            View headerView = getLayoutInflater().inflate(R.layout.chat_header, null);
            headerView.setBackgroundResource(R.drawable.lucency);
            TextView textView = (TextView) headerView.findViewById(R.id.tv_chat_time);
            textView.setText(greetingBean.time);
            TextView contentView = (TextView) headerView.findViewById(R.id.tv_friend_msg);
            contentView.setText(greetingBean.content);
            contentView.setVisibility(View.VISIBLE);
            ImageView logoView = (ImageView) headerView.findViewById(R.id.iv_friend_logo);
            logoView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(ChatActivity.this, UserInfoPagerActivity.class);
                    intent.putExtra("user", greetingBean.send_user);
                    startActivity(intent);
                }
            });
            if (greetingBean.send_user.avatar != null && greetingBean.send_user.avatar.thumb_url != null) {
                BaseUtils.display(logoView, greetingBean.send_user.avatar.thumb_url);
            }
            name = greetingBean.send_user.name;
            messageListView.getRefreshableView().addHeaderView(headerView);
            friendId = greetingBean.send_user.id;
            userBean = greetingBean.send_user;
            break;
        case user:
            userBean = (UserBean) object;
            name = userBean.name;
            friendId = userBean.id;
            break;
        }
        // Cached history is keyed by friendId and shown before any network reply. Its first row
        // becomes firstCachedItem, and its id becomes the paging cursor. The scroll message is
        // queued on the main looper, so it runs after the adapter below has been attached.
        List<ChatItemBean> temp = (List<ChatItemBean>) SCacheFile.getClass(SCacheFile.getChatCache(friendId));
        if (temp != null && temp.size() > 0) {
            dataSource.addAll(0, temp);
            firstCachedItem = dataSource.get(0);
            lt = firstCachedItem.id;
            handler.sendEmptyMessage(CHAT_LIST);
        }
        adapter = new ChatAdapter(this, dataSource);
        adapter.setFriendBean(userBean);
        messageListView.getRefreshableView().setAdapter(adapter);
        if (!TextUtils.isEmpty(name)) {
            setTitleText(name);
        } else {
            setTitleText("好友聊天");
        }
        resizeLayout = (ResizeLayout) findViewById(R.id.resize_layout);
        resizeLayout.setOnResizeListener(this);
        messageEditText = (EditText) findViewById(R.id.et_comment);
        sendButton = (Button) findViewById(R.id.btn_send);
        voiceHandleButton = (Button) findViewById(R.id.btn_voice_handle);
        voiceLayout = (LinearLayout) findViewById(R.id.ll_voice);
        // 设置语音录入监听
        voiceHandleButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    voiceLayout.setVisibility(View.VISIBLE);
                    isRecording = true;
                    touchPosition = event.getRawY();
                    KitLog.e(TAG, "ACTION_DOWN" + touchPosition);
                    recording();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float position = event.getRawY();
                    // sliding far enough away from the touch-down point cancels the recording
                    if (Math.abs(touchPosition - position) > 200) {
                        KitLog.e(TAG, "stop record" + (touchPosition - position));
                        isRecording = false;
                        stopRecord();
                        voiceHandleButton.setText(R.string.cancel_voice);
                        voiceHandleButton.setTextColor(Color.RED);
                    } else if (!isRecording) {
                        KitLog.e(TAG, "start record" + (touchPosition - position));
                        recording();
                        isRecording = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    stopRecord();
                    voiceLayout.setVisibility(View.GONE);
                    // Lengths are truncated to whole seconds, and only clips over one second are
                    // sent. For example, 2500 ms gives 2 and is sent; 1900 ms gives 1 and is
                    // dropped.
                    record_length = endRecTime - startRecTime;
                    record_length = record_length / 1000;
                    if (isRecording && record_length > 1) {
                        addChat();
                    } else {
                        isRecording = false;
                    }
                    voiceHandleButton.setText(R.string.press_voice);
                    voiceHandleButton.setTextColor(Color.BLACK);
                    voice(false);
                    break;
                }
                return false;
            }
        });
        // Loads the first page from the server. When it returns rows, onTaskFinish replaces any
        // cached rows shown above.
        startTask(CHAT_LIST);

        registerMessageReceiver(); // used for receive msg
    }

    @Override
    protected void onDestroy() {
        // Unregisters the push receiver before super.onDestroy so no broadcast reaches a destroyed
        // activity.
        if (mMessageReceiver != null) {
            unregisterReceiver(mMessageReceiver);
        }
        super.onDestroy();
        // Stops and frees the adapter's voice player. Any exception from stop or release is
        // swallowed so that destroy completes.
        if (adapter != null && adapter.getPlayer() != null) {
            try {
                adapter.getPlayer().stop();
                adapter.getPlayer().release();
            } catch (Exception e) {
            }

        }
    }

    /**
     * Stops any earlier recorder first, so only one MediaRecorder holds the microphone. It deletes
     * the old clip file so the new clip starts clean. The MediaRecorder setters run in the order
     * it requires: source, format, output file, then encoder, all before prepare. A failure in
     * prepare or start only shows a toast.
     */
    private void recording() {
        stopRecord();
        recordingLogo.setBackgroundResource(R.drawable.icon_action_volume_on);
        animationDrawable = (AnimationDrawable) recordingLogo.getBackground();
        if (animationDrawable != null) {
            animationDrawable.start();
        }
        recordingMsg.setText("向上滑动，取消发送");
        recordingMsg.setTextColor(Color.WHITE);
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        File mediaRecorderFile = SCacheFile.getChatVoice();
        if (mediaRecorderFile.exists()) {
            mediaRecorderFile.delete();
        }
        recorder.setOutputFile(mediaRecorderFile.getPath());
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        voiceHandleButton.setText(R.string.release_voice);
        voiceHandleButton.setTextColor(android.graphics.Color.BLUE);
        try {
            recorder.prepare();
            recorder.start();// 开始录制
        } catch (RuntimeException e) {
            ToastUtils.toastShort("无法录音");
        } catch (IOException e) {
            ToastUtils.toastShort("无法录音");
        }
        startRecTime = System.currentTimeMillis();
    }

    /**
     * MediaRecorder.stop throws a RuntimeException when no valid audio was captured, so
     * isRecording is cleared and the clip is not sent. endRecTime is stamped even when no recorder
     * exists, and ACTION_UP uses it to measure the press.
     */
    private void stopRecord() {
        recordingLogo.setBackgroundResource(R.drawable.icon_action_volume_muted);
        recordingMsg.setText("手指松开，取消发送");
        recordingMsg.setTextColor(Color.RED);
        if (animationDrawable != null) {
            animationDrawable.stop();
        }
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // 没有录到声音（按得太短或录音没有开始），不发送
                isRecording = false;
            }
            recorder.reset();
            recorder.release();
        }
        recorder = null;
        endRecTime = System.currentTimeMillis();
    }

    float touchPosition;

    /**
     * true shows only the hold-to-talk button; false restores the text field and send button.
     */
    private void voice(boolean voice) {
        if (voice) {
            sendButton.setVisibility(View.GONE);
            messageEditText.setVisibility(View.GONE);
            voiceHandleButton.setVisibility(View.VISIBLE);
        } else {
            sendButton.setVisibility(View.VISIBLE);
            messageEditText.setVisibility(View.VISIBLE);
            voiceHandleButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void rightClick(View v) {
        super.rightClick(v);
    }

    @Override
    public void onTaskFinish(int tag, Object result) {
        finishLoading();
        switch (tag) {
        case CHAT_LIST:
        case CHAT_MORE:
            messageListView.onRefreshComplete();
            List<ChatItemBean> temp = (List<ChatItemBean>) result;
            if (temp != null && temp.size() > 0) {

                setTitleText(friendBean.name);
                if (CHAT_LIST == tag) {
                    dataSource.clear();
                }
                dataSource.addAll(0, temp);
                adapter.notifyDataSetChanged();
                if (CHAT_MORE == tag) {
                    handler.sendEmptyMessage(ADD_CHAT);
                }
            }
            break;
        // The last row is the placeholder appended by addChat; it is removed and the server's rows
        // are appended in its place. The cache is rewritten on a thread from a snapshot, rows,
        // covering firstCachedItem to the end. The UI can then keep changing dataSource while the
        // file is written. Without a firstCachedItem, the cache is left as it is.
        case ADD_CHAT:
            List<ChatItemBean> added = (List<ChatItemBean>) result;
            if (photo != null && !photo.isRecycled()) {
                photo.recycle();
                photo = null;
            }
            isRecording = false;
            if (added != null && added.size() > 0) {
                isBegin = "0";
                dataSource.remove(dataSource.size() - 1);
                dataSource.addAll(added);
                final List<ChatItemBean> rows = new ArrayList<ChatItemBean>(dataSource);
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        if (firstCachedItem != null) {
                            File file = SCacheFile.getChatCache(friendId);
                            if (file.exists()) {
                                file.delete();
                            }
                            List<ChatItemBean> data = new ArrayList<ChatItemBean>();
                            ListIterator<ChatItemBean> li = rows.listIterator(rows.indexOf(firstCachedItem));
                            while (li.hasNext()) {
                                data.add(li.next());
                            }
                            SCacheFile.saveClass(file, data);
                        }
                    }
                }.start();
                messageEditText.setText("");
                // After the swap, the appended server row is forced to show as sent by this user,
                // with no spinner.
                dataSource.get(dataSource.size() - 1).fail = false;
                dataSource.get(dataSource.size() - 1).from_me = true;
                dataSource.get(dataSource.size() - 1).loading = false;
            } else {
                // On failure the placeholder stays in place and is shown as failed.
                dataSource.get(dataSource.size() - 1).fail = true;
                dataSource.get(dataSource.size() - 1).loading = false;
            }
            adapter.notifyDataSetChanged();

            break;

        default:
            break;
        }
        super.onTaskFinish(tag, result);

    }

    @Override
    public Object onTaskLoading(int tag) {
        switch (tag) {
        case CHAT_LIST:
        case CHAT_MORE:
            YHttpClient httpClient = new YHttpClient();
            HashMap<String, String> params = new HashMap<String, String>();

            String code = BaseUtils.getMD5Code(UserUtils.getMobile(), BaseUtils.getIMEI(this));
            params.put("code", code);
            switch (fromType) {
            case frinends:
                params.put("session_id", sessionId);
                params.put("friend_mobile", friendsBean.friend.mobile);
                break;
            case greeting:
                // A greeting reply without a session yet is requested by greeting_id, and the
                // reply is logged as an analytics event.
                if (TextUtils.isEmpty(sessionId)) {
                    params.put("greeting_id", greetingBean.id);
                    MobclickAgent.onEvent(this, "reply-greet");
                } else {
                    params.put("session_id", sessionId);

                }
                params.put("friend_mobile", greetingBean.send_user.mobile);
                break;
            case user:
                if (!TextUtils.isEmpty(sessionId)) {
                    params.put("session_id", sessionId);
                }
                params.put("friend_mobile", userBean.mobile);
                break;
            }
            // Only a "load more" request sends the cursor; a plain list request always fetches the
            // latest page.
            if (CHAT_MORE == tag && !TextUtils.isEmpty(lt)) {
                params.put("lt", lt);
            }
            try {
                String result = httpClient.getString("https://api.example/open/dialog/dialogs/", params);
                return parseChat(tag, result);

            } catch (ClientProtocolException e) {
                baseHandler.sendEmptyMessage(17);
            } catch (IOException e) {
                baseHandler.sendEmptyMessage(17);
            } catch (NoNetworkException e) {
                baseHandler.sendEmptyMessage(68);
            }
            break;
        case ADD_CHAT:
            YHttpClient httpClient_add = new YHttpClient();
            RequestParams rp = new RequestParams();
            String code1 = BaseUtils.getMD5Code(UserUtils.getMobile(), BaseUtils.getIMEI(this));
            rp.put("code", code1);
            switch (fromType) {
            case frinends:
                rp.put("recieve_mobile", friendsBean.friend.mobile);
                rp.put("session_id", friendsBean.id);
                break;
            case greeting:
                rp.put("recieve_mobile", greetingBean.send_user.mobile);
                rp.put("greeting_id", greetingBean.id);
                break;
            case user:
                rp.put("recieve_mobile", userBean.mobile);
                break;
            }
            // The text is read here for the request. Clearing the field is posted to the UI thread
            // through runOnUiThread.
            String text = messageEditText.getText().toString();
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    messageEditText.setText("");
                }
            });
            rp.put("is_begin", "" + isBegin);
            if (!TextUtils.isEmpty(text)) {
                rp.put("content", text);
            }

            // The clip file is attached only while isRecording holds, together with its length in
            // whole seconds, recomputed from the same timestamps.
            if (isRecording) {
                FileInputStream inputStream;
                try {
                    if (SCacheFile.getChatVoice().exists()) {
                        inputStream = new FileInputStream(SCacheFile.getChatVoice());
                        record_length = endRecTime - startRecTime;
                        record_length = record_length / 1000;
                        rp.put("record_length", "" + record_length);
                        rp.put("recording", inputStream);
                    }
                } catch (FileNotFoundException e) {
                }

            }
            // An image send uploads the bitmap as a stream made by BaseUtils.bitmap2Stream.
            if (photo != null) {
                rp.put("picture", BaseUtils.bitmap2Stream(photo));
            }
            try {
                String resultadd = httpClient_add.postString("https://api.example/open/dialog/add/", rp);
                return parseChat(tag, resultadd);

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

        return super.onTaskLoading(tag);
    }

    /**
     * Returns an empty list for an empty response or malformed JSON. For ADD_CHAT the reply holds
     * a single "dialog". Otherwise each entry of "dialogs" is inserted at index 0, which reverses
     * the server order. For example, server order [c, b, a] gives temp [a, b, c], with lt set to
     * a's id, the row now at index 0. Every parsed row overwrites sessionId with its usersession.
     */
    private List<ChatItemBean> parseChat(int tag, String result) {
        List<ChatItemBean> temp = new ArrayList<ChatItemBean>();
        boolean empty = TextUtils.isEmpty(result);
        try {
            if (!empty) {
                JSONObject data = new JSONObject(result).optJSONObject("data");
                ChatItemBean itemBean;
                JSONObject dialog;
                if (tag == ADD_CHAT) {
                    dialog = data.optJSONObject("dialog");
                    itemBean = initChatBean(dialog);
                    sessionId = itemBean.usersession + "";
                    temp.add(itemBean);
                } else {
                    JSONArray dialogs = data.optJSONArray("dialogs");
                    if (dialogs.length() > 0) {
                        int size = dialogs.length();
                        for (int i = 0; i < size; i++) {
                            JSONObject item = dialogs.optJSONObject(i);
                            itemBean = initChatBean(item);
                            sessionId = itemBean.usersession + "";
                            if (i == size - 1) {
                                lt = itemBean.id;
                            }
                            temp.add(0, itemBean);
                        }
                        // A first-page load also becomes the new cache for this peer, and its
                        // oldest row becomes firstCachedItem.
                        if (tag == CHAT_LIST) {
                            firstCachedItem = temp.get(0);
                            File file = SCacheFile.getChatCache(friendId);
                            if (file.exists()) {
                                file.delete();
                            }
                            SCacheFile.saveClass(file, temp);
                        }
                    }
                    // When the reply names the friend, that profile replaces the peer in the
                    // adapter and supplies the screen title.
                    JSONObject friend = data.optJSONObject("friend");
                    if (friend != null && friend.length() > 0) {
                        friendBean = UserUtils.json2User(friend);
                        adapter.setFriendBean(friendBean);
                    }
                }

            }
        } catch (JSONException e) {
        }
        return temp;
    }

    /**
     * Missing fields take the opt defaults: empty string, false or 0. The row type starts as text,
     * becomes img when a non-empty "photo" object exists, and becomes voice when a non-empty
     * "recording" object exists. A row with both ends up as voice.
     */
    private ChatItemBean initChatBean(JSONObject item) {
        ChatItemBean itemBean = new ChatItemBean();
        itemBean.added_on = item.optString("added_on");
        itemBean.cached = item.optBoolean("cached");
        itemBean.content = item.optString("content");
        itemBean.from_me = item.optBoolean("from_me");
        itemBean.id = item.optString("id");
        itemBean.is_begin = item.optBoolean("is_begin");
        itemBean.mobile = item.optString("mobile");
        itemBean.name = item.optString("name");
        itemBean.read = item.optBoolean("read");
        itemBean.reciever = item.optInt("reciever");
        itemBean.sender = item.optInt("sender");
        itemBean.time = item.optString("time");
        itemBean.usersession = item.optInt("usersession");
        itemBean.chatType = ChatItemType.text;
        JSONObject photo = item.optJSONObject("photo");
        if (photo != null && photo.length() > 0) {
            PhotoBean photoBean = new PhotoBean(photo);
            itemBean.photo = photoBean;
            itemBean.chatType = ChatItemType.img;
        }
        JSONObject recording = item.optJSONObject("recording");
        if (recording != null && recording.length() > 0) {
            RecordingBean rb = new RecordingBean();
            rb.length = recording.optInt("length");
            rb.length_human = recording.optString("length_human");
            rb.link = recording.optString("link");
            itemBean.recording = rb;
            itemBean.chatType = ChatItemType.voice;
        }
        return itemBean;
    }

    /**
     * Runs list scrolling on the main thread. CHAT_LIST selects the last row and ADD_CHAT selects
     * the fixed row index 9. Both are posted, some with delays, so they run after the adapter has
     * taken the new data.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case CHAT_LIST:
                KitLog.e(TAG, "定位到列表最后一项");
                messageListView.getRefreshableView().setSelection(adapter.getCount() - 1);
                break;
            case ADD_CHAT:
                messageListView.getRefreshableView().setSelection(9);
                break;
            }
        }
    };
    /**
     * The oldest row of the window kept in the chat cache file. It is set from the loaded cache or
     * from a first-page load, and marks where ADD_CHAT starts its cache rewrite.
     */
    private ChatItemBean firstCachedItem;

    boolean isFirst = true;

    public enum ComeFromType {
        greeting, frinends, user
    }

    /**
     * Under the condition as written, this queues a scroll to the last row 600 ms later, so the
     * scroll runs after the resize has been laid out.
     */
    @Override
    public void OnResize(int w, int h, int oldw, int oldh) {
        if (oldh > w) {
            handler.sendEmptyMessageDelayed(CHAT_LIST, 600);
        }

    }

    /**
     * Empty text is refused with a toast. addChat reads the text from the field itself.
     */
    public void send(View v) {
        String text = messageEditText.getText().toString();
        if (TextUtils.isEmpty(text)) {
            ToastUtils.toastShort("内容不为空");
        } else {
            addChat();
        }
    }

    /**
     * Toggles between voice and text input, based on whether the hold-to-talk button is currently
     * shown.
     */
    public void voice(View v) {
        voice(!voiceHandleButton.isShown());
    }

    /**
     * The photo-source popup is built once, on first use, and each later call shows or hides it.
     * Its two buttons reuse btn_photo and btn_music with new labels, and onClick handles them.
     */
    public void img(View v) {
        voice(false);

        if (pop == null) {
            View view = View.inflate(this, R.layout.publish_method, null);
            TextView photo = (TextView) view.findViewById(R.id.btn_photo);
            photo.setText("拍照");
            photo.setOnClickListener(this);
            TextView music = (TextView) view.findViewById(R.id.btn_music);
            music.setText("相册");
            music.setOnClickListener(this);
            pop = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
            pop.setAnimationStyle(R.style.pop_animation);
            pop.setBackgroundDrawable(getResources().getDrawable(R.drawable.lucency));
            pop.setFocusable(true);
            pop.showAtLocation(v, Gravity.BOTTOM, -v.getLeft() - v.getWidth(), v.getTop() + v.getHeight());
        } else {
            if (pop.isShowing()) {
                pop.dismiss();
            } else {
                pop.setAnimationStyle(R.style.pop_animation);
                pop.showAtLocation(v, Gravity.BOTTOM, -v.getLeft() - v.getWidth(), v.getTop() + v.getHeight());
                pop.setOutsideTouchable(true);
            }
        }
    }

    /**
     * Tapping the input queues a scroll to the last row 500 ms later.
     */
    public void msgEd(View v) {
        handler.sendEmptyMessageDelayed(CHAT_LIST, 500);
    }

    /**
     * The camera intent writes to the chat picture file, after any old copy is deleted, and uses
     * request 1. An exception from launching the camera shows a toast. The gallery uses request 2.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_photo:
            if (pop != null && pop.isShowing()) {
                pop.dismiss();
            }

            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            File file = SCacheFile.getChatPicture();
            if (file.exists()) {
                file.delete();
            }
            Uri uri = Uri.fromFile(file);
            intent.putExtra("output", uri);
            // 判断相机功能是否正常可用
            try {
                startActivityForResult(intent, 1);
            } catch (Exception e) {
                ToastUtils.toastShort("无法使用相机拍照功能");
            }

            break;
        case R.id.btn_music:
            if (pop != null && pop.isShowing()) {
                pop.dismiss();
            }
            Intent intent2 = new Intent(Intent.ACTION_GET_CONTENT);
            intent2.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent2, 2);
            break;
        default:
            break;
        }

    }

    /**
     * Both photo paths end in the crop step, request 3. Camera, request 1: proceeds when the
     * output file exists, whatever the result code. Gallery, request 2: decodes the chosen image
     * and saves it to the same file first. Crop, request 3: when the crop activity reports
     * RESULT_CROPPED, the file is decoded into photo and sent. Request 10 only sets a fade-out
     * transition.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri originalUri;

        switch (requestCode) {
        case 1:
            File file = SCacheFile.getChatPicture();
            if (file.exists()) {
                CropImageIntentBuilder cropImage = new CropImageIntentBuilder(200, 200, null);
                startActivityForResult(cropImage.getIntent(this, SCacheFile.getChatPicture().getPath()), 3);
            }
            break;

        case 3:
            if (resultCode == CropImageActivity.RESULT_CROPPED) {
                photo = BitmapFactory.decodeFile(SCacheFile.getChatPicture().getPath());
                if (photo != null) {
                    addChat();
                }
            }
            break;
        case 2:
            if (data != null) {
                originalUri = data.getData();
                if (originalUri != null) {
                    try {
                        photo = BitmapUtils.decodeUri(this, originalUri);
                    } catch (FileNotFoundException e) {
                    }
                    if (photo != null) {
                        BaseUtils.saveBitmap(photo, SCacheFile.getChatPicture());
                        CropImageIntentBuilder cropImage = new CropImageIntentBuilder(200, 200, null);
                        startActivityForResult(cropImage.getIntent(this, SCacheFile.getChatPicture().getPath()), 3);
                    }
                }
            }
            break;
        case 10:
            overridePendingTransition(0, android.R.anim.fade_out);
            break;
        default:
            break;
        }
    }

    /**
     * Appends a placeholder row marked loading, then starts the ADD_CHAT task, whose result
     * replaces or fails this last row. The type is chosen in this order: a pending photo, then a
     * pending clip, then text. The image is a sampled decode of the chat picture file. An empty
     * PhotoBean is set so the row always has a photo object.
     */
    private void addChat() {
        ChatItemBean itemBean = new ChatItemBean();
        itemBean.is_begin = true;
        String text = messageEditText.getText().toString();
        if (photo != null) {
            itemBean.img = CacheUtils.decodeSampledBitmapFromFile(SCacheFile.getChatPicture().getPath());
            itemBean.chatType = ChatItemType.img;
        } else {
            if (isRecording) {
                itemBean.chatType = ChatItemType.voice;
                itemBean.recording = new RecordingBean();
            } else {
                itemBean.chatType = ChatItemType.text;
            }
        }
        itemBean.content = text;
        itemBean.from_me = true;
        itemBean.loading = true;
        itemBean.fail = false;
        itemBean.is_begin = false;
        itemBean.photo = new PhotoBean(new JSONObject());
        dataSource.add(itemBean);
        adapter.notifyDataSetChanged();
        this.runAsyncTask(this, ADD_CHAT);
        handler.sendEmptyMessageDelayed(CHAT_LIST, 800);

    }

    /**
     * Pulling the list fetches older rows before the cursor lt. onTaskFinish prepends them.
     */
    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        this.runAsyncTask(this, CHAT_MORE);
    }

    /**
     * Only senders holding MESSAGE_PERMISSION can reach the receiver. On API 33 and above it is
     * also registered as not exported. The priority takes effect only for ordered broadcasts.
     */
    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();

        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        // 只接收本应用（PushReceiver）发出的推送
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mMessageReceiver, filter, MESSAGE_PERMISSION, null, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mMessageReceiver, filter, MESSAGE_PERMISSION, null);
        }
    }

    /**
     * Extras are parsed as JSON, with null treated as "{}". Field "a" gives the message type and
     * "v" the session. A "msg" push for the open session reloads the list and shows no
     * notification. Any other push, including one with bad JSON, is shown as a system
     * notification.
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                String message = intent.getStringExtra(KEY_MESSAGE);
                String extras = intent.getStringExtra(KEY_EXTRAS);
                try {
                    JSONObject object = new JSONObject(extras == null ? "{}" : extras);
                    String msgType = object.optString("a");
                    String dialogSession = object.optString("v");
                    if (!TextUtils.isEmpty(sessionId) && sessionId.equals(dialogSession)) {
                        if ("msg".equals(msgType)) {
                            runAsyncTask(ChatActivity.this, CHAT_LIST);
                            return;
                        }
                    }
                } catch (JSONException e) {
                }
                KitLog.e(TAG, "推送内容:" + message);
                ShareUtils.notification(context, "", message);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
}
