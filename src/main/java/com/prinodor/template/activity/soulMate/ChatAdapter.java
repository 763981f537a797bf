/*
 * Binds a list of ChatItemBean entries to chat rows inflated from one layout that holds both an
 * own-message half and a friend-message half. Each bind hides both halves, clears their old
 * listeners, then shows the half chosen by from_me and fills it by item type: a picture that opens
 * a full-size pager, a text bubble whose click offers to copy the text, or a voice clip with a
 * play or pause icon. Voice playback goes through play, which keeps the latest MediaPlayer and a
 * shared isPlaying flag so only one clip plays at a time. The friend's profile must be set through
 * setFriendBean before friend rows are bound.
 */
package com.prinodor.template.activity.soulMate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.kit.bitmap.core.DisplayImageOptions;
import com.android.kit.bitmap.core.ImageLoader;
import com.prinodor.template.R;
import com.prinodor.template.activity.PhotoPagerActivity;
import com.prinodor.template.activity.user.UserInfoPagerActivity;
import com.prinodor.template.activity.user.UserPhotosActivity;
import com.prinodor.template.bean.ChatItemBean;
import com.prinodor.template.bean.UserBean;
import com.prinodor.template.utils.ToastUtils;
import com.prinodor.template.utils.UserUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends BaseAdapter {

	/**
	 * Typed as ChatActivity rather than Context because rows call startActivityForResult and
	 * overridePendingTransition on it.
	 */
	private ChatActivity context;
	private ImageLoader loader;
	private List<ChatItemBean> mData;
	/**
	 * Set by play and cleared on completion or error; while it is true, taps on every voice row
	 * are ignored.
	 */
	private boolean isPlaying;
	DisplayImageOptions options;
	MediaPlayer mMediaPlayer;
	/**
	 * Friend rows dereference friendBean.avatar.thumb_url and its name and mobile, so it must be
	 * set before any item with from_me false is shown.
	 */
	private UserBean friendBean;
	private LayoutInflater mInflater;

	public ChatAdapter(ChatActivity context, List<ChatItemBean> data) {
		this.context = context;
		loader = ImageLoader.getInstance();
		// Images are cached in memory and on disc, decoded as ARGB_8888, and show a placeholder
		// drawable until loaded.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.showStubImage(R.drawable.moren)
				.build();

		mData = data;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public UserBean getFriendBean() {
		return friendBean;
	}

	public void setFriendBean(UserBean friendBean) {
		this.friendBean = friendBean;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id names a slot in the list, not a particular
		// message.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		return createViewFromResource(position, convertView, parent,
				R.layout.chat_item);

	}

	private View createViewFromResource(int position, View convertView,
			ViewGroup parent, int resource) {

		View v;

		// Recycled rows are reused as they are, which is why every view state below is reset
		// before it is set.
		if (convertView == null) {
			v = mInflater.inflate(resource, parent, false);
		} else {
			v = convertView;
		}

		final ChatItemBean cib = mData.get(position);

		if (cib == null)
			return null;

		// Both halves are hidden and their click listeners cleared because a recycled row may
		// still carry the previous item's side and copy handler.
		View friendView = v.findViewById(R.id.vs_friend);
		friendView.setOnClickListener(null);
		View mineView = v.findViewById(R.id.vs_mine);
		mineView.setOnClickListener(null);
		friendView.setVisibility(View.GONE);
		mineView.setVisibility(View.GONE);
		final TextView mineTextView;
		final TextView friendTextView;
		if (cib.from_me) {
			mineView.setVisibility(View.VISIBLE);
			final ImageView mineShareView = (ImageView) v
					.findViewById(R.id.iv_mine_share_image);
			mineShareView.setVisibility(View.GONE);
			mineShareView.setOnClickListener(null);
			ImageView mineFailView = (ImageView) v.findViewById(R.id.iv_mine_fail);
			// Own messages show a failure mark and a progress bar driven by the item's fail and
			// loading flags.
			if (cib.fail) {
				mineFailView.setVisibility(View.VISIBLE);
			}else {
				mineFailView.setVisibility(View.GONE);
			}
			ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.pb_loading);
			if (cib.loading) {
				progressBar.setVisibility(View.VISIBLE);
			}else {
				progressBar.setVisibility(View.GONE);
			}
			mineTextView = (TextView) v.findViewById(R.id.tv_mine_msg);
			mineTextView.setOnClickListener(null);
			mineTextView.setClickable(false);
			mineTextView.setVisibility(View.GONE);
			TextView mineTimeView = (TextView) v.findViewById(R.id.tv_chat_mine_time);
			mineTimeView.setVisibility(View.GONE);
			// The time header appears only on items marked is_begin; other rows hide the whole
			// header layout, not just the text.
			if (cib.is_begin) {
				v.findViewById(R.id.ll_mine_time).setVisibility(View.VISIBLE);
				mineTimeView.setText(cib.time);
				mineTimeView.setVisibility(View.VISIBLE);
			}else {
				v.findViewById(R.id.ll_mine_time).setVisibility(View.GONE);
			}

			ImageView mineLogoView = (ImageView) v
					.findViewById(R.id.iv_mine_logo);
			// Tapping the own avatar opens UserPhotosActivity with the current user's data read
			// from UserUtils at tap time.
			mineLogoView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(context, UserPhotosActivity.class);
					intent.putExtra("user", UserUtils.userInfo2Bean());
					intent.putExtra("name", UserUtils.getName());
					intent.putExtra("mobile", UserUtils.getMobile());
					context.startActivity(intent);
				}

			});

			loader.displayImage(UserUtils.getThumbUrl(), mineLogoView, options);
			// Clears any play or pause icon left from a voice row before this item's type decides
			// whether one is needed.
			mineTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

			switch (cib.chatType) {
			case img:
				// A local bitmap is shown only when img is set and the photo has no mobile_url;
				// otherwise the remote thumbnail is loaded and made tappable. Both paths read
				// cib.photo whenever img is set, so image items need a photo.
				if (cib.img != null
						&& TextUtils.isEmpty(cib.photo.mobile_url)) {
					mineShareView.setImageBitmap(cib.img);
				} else {
					
					mineShareView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(context, PhotoPagerActivity.class);
							ArrayList<String> urls = new ArrayList<String>();
							urls.add(cib.photo.mobile_large_url);
							intent.putStringArrayListExtra("urls", urls);
							intent.putExtra("report", PhotoPagerActivity.SupportReport.NO);
							// Request code 10 routes the pager's result back to ChatActivity; the
							// fade replaces the default activity transition.
							context.startActivityForResult(intent, 10);
							context.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
						}
					});
					loader.displayImage(cib.photo.mobile_url, mineShareView,
							options);
				}
				mineShareView.setVisibility(View.VISIBLE);
				break;
			case text:
				// The click goes on the whole half, not the text view, and opens the copy dialog
				// for this row's text.
				mineView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog(mineTextView);
					}
				});
				mineTextView.setVisibility(View.VISIBLE);
				if (TextUtils.isEmpty(cib.content)) {
					mineTextView.setText("");
					break;
				}
				mineTextView.setText(cib.content);
				break;
			case voice:
				// The icon follows cib.isPlay, so a clip that is still playing keeps its pause
				// icon when its row is rebound.
				if (cib.isPlay) {
					mineTextView.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.icon_action_pause, 0, 0, 0);
				} else {

					mineTextView.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.icon_action_play, 0, 0, 0);
				}
				mineTextView.setVisibility(View.VISIBLE);
				if (TextUtils.isEmpty(cib.recording.length_human)) {
					mineTextView.setText("");
				} else {
					mineTextView.setText(cib.recording.length_human);
				}
				// A tap while another clip is playing does nothing. Otherwise the item is marked
				// playing and shows pause; on completion the icon returns to play, the player is
				// stopped and released, and both flags are cleared.
				mineTextView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!isPlaying) {
							cib.isPlay = true;
							mineTextView
									.setCompoundDrawablesWithIntrinsicBounds(
											R.drawable.icon_action_pause, 0, 0,
											0);
							play(cib.recording.link,
									new MediaPlayer.OnCompletionListener() {

										@Override
										public void onCompletion(MediaPlayer mp) {
											mineTextView
													.setCompoundDrawablesWithIntrinsicBounds(
															R.drawable.icon_action_play,
															0, 0, 0);
											mp.stop();
											mp.release();
											cib.isPlay = false;
											isPlaying = false;
										}
									});

						}
					}
				});
				break;
			}

		} else {
			// The friend half mirrors the own half but has no fail or loading marks and always
			// loads its picture from the remote mobile_url.
			friendView.setVisibility(View.VISIBLE);
			final ImageView friendShareView = (ImageView) v
					.findViewById(R.id.iv_frinend_share_image);
			friendShareView.setVisibility(View.GONE);
			friendTextView = (TextView) v.findViewById(R.id.tv_friend_msg);
			friendTextView.setOnClickListener(null);
			friendTextView.setClickable(false);
			friendTextView.setVisibility(View.GONE);
			TextView friendTimeView = (TextView) v.findViewById(R.id.tv_chat_time);
			friendTimeView.setVisibility(View.GONE);
			if (cib.is_begin) {
				v.findViewById(R.id.ll_friend_time).setVisibility(View.VISIBLE);
				friendTimeView.setText(cib.time);
				friendTimeView.setVisibility(View.VISIBLE);
			}else {
				v.findViewById(R.id.ll_friend_time).setVisibility(View.GONE);
			}
			ImageView friendLogoView = (ImageView) v
					.findViewById(R.id.iv_friend_logo);
			// Tapping the friend avatar opens UserInfoPagerActivity with the friend bean and its
			// name and mobile.
			friendLogoView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(context, UserInfoPagerActivity.class);
					intent.putExtra("user", friendBean);
					intent.putExtra("name", friendBean.name);
					intent.putExtra("mobile", friendBean.mobile);
					context.startActivity(intent);
				}

			});

			loader.displayImage(friendBean.avatar.thumb_url, friendLogoView,
					options);
			friendTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			switch (cib.chatType) {
			case img:
				loader.displayImage(cib.photo.mobile_url, friendShareView,
						options);
				friendShareView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(context, PhotoPagerActivity.class);
						ArrayList<String> urls = new ArrayList<String>();
						urls.add(cib.photo.mobile_large_url);
						intent.putStringArrayListExtra("urls", urls);
						intent.putExtra("report", PhotoPagerActivity.SupportReport.NO);
						context.startActivityForResult(intent, 10);
						context.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
					}
				});
				friendShareView.setVisibility(View.VISIBLE);
				break;
			case text:
				friendView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog(friendTextView);
					}
				});
				friendTextView.setVisibility(View.VISIBLE);
				if (TextUtils.isEmpty(cib.content)) {
					friendTextView.setText("");
					break;
				}
				friendTextView.setText(cib.content);
				break;
			case voice:
				if (cib.isPlay) {
					friendTextView.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.icon_action_pause, 0, 0, 0);
				} else {

					friendTextView.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.icon_action_play, 0, 0, 0);
				}
				friendTextView.setVisibility(View.VISIBLE);
				if (TextUtils.isEmpty(cib.recording.length_human)) {
					friendTextView.setText("");
				} else {
					friendTextView.setText(cib.recording.length_human);
				}

				friendTextView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!isPlaying) {
							cib.isPlay = true;
							friendTextView
									.setCompoundDrawablesWithIntrinsicBounds(
											R.drawable.icon_action_pause, 0, 0,
											0);
							play(cib.recording.link,
									new MediaPlayer.OnCompletionListener() {

										@Override
										public void onCompletion(MediaPlayer mp) {
											friendTextView
													.setCompoundDrawablesWithIntrinsicBounds(
															R.drawable.icon_action_play,
															0, 0, 0);
											mp.stop();
											mp.release();
											cib.isPlay = false;
											isPlaying = false;
										}
									});

						}
					}
				});
				break;
			}
		}

		return v;
	}

	/**
	 * Each call creates a new player and keeps only the latest in mMediaPlayer. The source is
	 * prepared in the background and plays once it is ready; a source that fails releases the
	 * player and shows every voice as stopped.
	 */
	private void play(final String url, MediaPlayer.OnCompletionListener listener) {
		final MediaPlayer mediaPlayer = new MediaPlayer();
		mMediaPlayer = mediaPlayer;
		// The flag is raised before preparation finishes, so a second tap while the clip is still
		// buffering is already ignored.
		isPlaying = true;
		mediaPlayer.setOnCompletionListener(listener);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// Playback starts only here, after prepareAsync completes.
				mp.start();
			}
		});
		MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// the completion listener.
				mp.release();
				isPlaying = false;
				// The failing item is not known here, so every item's isPlay is cleared and the
				// list is redrawn to reset all icons.
				for (ChatItemBean item : mData) {
					item.isPlay = false;
				}
				notifyDataSetChanged();
				ToastUtils.toastShort("语音播放失败");
				return true;
			}
		};
		mediaPlayer.setOnErrorListener(errorListener);
		try {
			mediaPlayer.setDataSource(url);
			mediaPlayer.prepareAsync();
			// On success this return skips the shared error path below.
			return;
		} catch (IllegalArgumentException e) {
		} catch (SecurityException e) {
		} catch (IllegalStateException e) {
		} catch (IOException e) {
		}
		// Setup failures thrown synchronously by setDataSource or prepareAsync reuse the same
		// error handling as errors reported later by the player.
		errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
	}

	/**
	 * Returns the most recent player; it is null before the first play and may already be released
	 * after completion or a failure.
	 */
	public MediaPlayer getPlayer() {
		return mMediaPlayer;
	}
	
	/**
	 * Asks before copying; an empty text shows a message instead of touching the clipboard, and
	 * cancel does nothing.
	 */
	private void dialog(final TextView textView){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提示");
		builder.setMessage("确定复制文本?");
		builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reads the text from the view at confirm time, so it copies whatever the view
				// shows then.
				String msg = (String) textView.getText();
				if (TextUtils.isEmpty(msg)) {
					ToastUtils.toastShort("复制文本不存在");
				}else {
					copy(msg);
				}
			}
		});
		builder.setNegativeButton("取消", null);
		AlertDialog create = builder.create();
		create.show();
	}

	@SuppressWarnings("deprecation")
	private void copy(String text) {
		ClipboardManager clipboardManager = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboardManager.setText(text);
	}

}
