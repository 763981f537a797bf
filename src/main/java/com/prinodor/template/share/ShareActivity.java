/*
 * Shows a share dialog for one ShareMessage: its text, a preview image loaded from shareImageUrl
 * or from a bundled default, a tick that marks whether the image is included, and a send button.
 * The dialog writes into the message it was given. It sets shareBitmap when the image arrives and,
 * for the two WX channels, fills shareByte from a reduced copy. It then hands that same message to
 * the ShareListener. Nothing leaves the dialog unless a listener was set before send is tapped.
 */
package com.prinodor.template.share;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.kit.bitmap.core.DisplayImageOptions;
import com.android.kit.bitmap.core.ImageLoader;
import com.android.kit.bitmap.core.assist.FailReason;
import com.android.kit.bitmap.core.assist.ImageLoadingListener;
import com.android.kit.utils.KitLog;
import com.prinodor.template.R;
import com.prinodor.template.utils.BaseUtils;

/**
 * @Description 分享窗口
 * 
 */
public class ShareActivity extends Dialog {

	/**
	 * Public so callers can read or change the tick after onCreate; it stays null until onCreate
	 * runs.
	 */
	public ImageView imgViewsel;
	private ImageView imgView;// 取消图片
	private Button mBtnSend;// 发送
	private TextView tvPlatform;
	/**
	 * Gets the prepared message on send; when it is null, send only dismisses the dialog and
	 * prepares the bytes.
	 */
	private ShareListener shareListener;
	private ShareMessage sm;
	private ImageLoader mLoader = ImageLoader.getInstance();
	DisplayImageOptions options;

	public ShareActivity(Context context, ShareChannels channels, ShareMessage sm) {
		// Delegates with theme 0.
		this(context, 0, channels, sm);
	}

	public ShareActivity(Context context, int theme, ShareChannels channels, ShareMessage sm) {
		super(context, theme);
		this.sm = sm;
		// Each dialog starts with the image included, which matches the tick made visible in
		// onCreate; this changes the caller's message object.
		this.sm.shareImage = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_content);

		// Cached in memory and on disk and decoded as ARGB_8888, which is four bytes per pixel.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory().cacheOnDisc()
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.build();

		TextView msgView = (TextView) findViewById(R.id.txtMsg);
		msgView.setText(sm.shareContent);
		imgView = (ImageView) findViewById(R.id.imgShare);
		// Each path ends with shareBitmap set: the loaded image, or the bundled default when the
		// URL is empty, the load fails or it completes with null. Until the asynchronous load
		// finishes, shareBitmap can still be null, and the send handler covers that case.
		if (!TextUtils.isEmpty(sm.shareImageUrl)) {
			mLoader.displayImage(sm.shareImageUrl, imgView, options, 
					new ImageLoadingListener() {
						
						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}
						
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.weixin_share_default);
							sm.shareBitmap = bitmap;
							imgView.setImageBitmap(bitmap);
						}
						
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							if (loadedImage == null) {
								loadedImage = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.weixin_share_default);
							}
							sm.shareBitmap = loadedImage;
							imgView.setImageBitmap(loadedImage);
						}
						
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							
						}
					});
		} else {
			Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.weixin_share_default);
			sm.shareBitmap = bitmap;
			imgView.setImageBitmap(bitmap);
		}
		imgViewsel = (ImageView) findViewById(R.id.imgselect);
		imgViewsel.setVisibility(View.VISIBLE);

		// Tapping the image flips shareImage and the tick together; the tick's current visibility
		// is the state being read.
		imgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (imgViewsel.isShown()) {// 显示，不带图片
					sm.shareImage = false;
					imgViewsel.setVisibility(View.GONE);
				} else {// 不显示带图片
					sm.shareImage = true;
					imgViewsel.setVisibility(View.VISIBLE);
				}

			}
		});

		tvPlatform = (TextView) findViewById(R.id.txtPlantform);
		mBtnSend = (Button) findViewById(R.id.btnsend);
		mBtnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dismissal comes first; the message is still prepared and passed on afterwards.
				ShareActivity.this.dismiss();
				KitLog.err("是否传图片:" + sm.shareImage + "  分享的图片是否为空：" + (sm.shareBitmap == null));
				switch (sm.shareChannels) {
					case WX_FRIEND:
					case WX_FRIENDS:
						// The image load may not have finished yet, so a missing bitmap falls back
						// to the default drawable.
						if (sm.shareBitmap == null) {
							Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.weixin_share_default);
							sm.shareBitmap = bitmap;
						}
						// 微信的图片必须要小于32k
						byte[] bs = BaseUtils.bitmap2ByteArray(sm.shareBitmap, false);
						// Each pass rescales the current shareBitmap by f, which drops by 0.2 per
						// pass: 1.0, 0.8, 0.6, 0.4, 0.2, and then halves, so it never reaches zero.
						// The first pass is full size. At 0.8 the result has about 64% of the pixels.
						if (bs.length > 32 * 1024) {
							// Holds the last attempt, so the bitmap stored in sm matches the bytes
							// that fit.
							Bitmap scaledBitmap;
							float f = 1.0f;
							do {
								Matrix matrix = new Matrix();
								matrix.postScale(f, f);
								// The final true turns on filtering for the downscale.
								scaledBitmap = Bitmap.createBitmap(sm.shareBitmap, 0, 0, sm.shareBitmap.getWidth(), sm.shareBitmap.getHeight(), matrix, true);
								bs = BaseUtils.bitmap2ByteArray(scaledBitmap, false);
								f = f > 0.3f ? f - 0.2f : f / 2;
							} while (bs.length > 32 * 1024);
							sm.shareBitmap = scaledBitmap;
						}
						// For the WX channels shareByte ends at 32 KB or less, holding the
						// original bytes when they already fit; other channels leave shareByte as
						// it was.
						sm.shareByte = bs;
						break;
					// These channels pass the message on unchanged; CANCEL matches no case and
					// does the same.
					case SINA:
					case TENCENT:
						break;
				}
				if (shareListener != null) {
					shareListener.onSend(sm);
				}
			}
		});
		// Must follow the tvPlatform lookup, because setPlatformText writes into that view.
		setPlatformText();
	}

	/**
	 * Maps the channel to its label text; CANCEL leaves the label empty, and a null shareChannels
	 * makes this switch throw NullPointerException.
	 */
	private void setPlatformText() {
		String platformString = "";
		switch (sm.shareChannels) {
			case WX_FRIEND:
				platformString = "转给微信朋友";
				break;
			case WX_FRIENDS:
				platformString = "分享微信朋友圈";
				break;
			case SINA:
				platformString = "分享新浪微博";
				break;
			case TENCENT:
				platformString = "分享腾讯微博";
				break;
		}
		tvPlatform.setText(platformString);
	}

	public ShareListener getShareListener() {
		return shareListener;
	}

	public void setShareListener(ShareListener shareListener) {
		this.shareListener = shareListener;
	}

	/**
	 * Called once per send tap, after dismissal, with the same message object the dialog was built
	 * with.
	 */
	public interface ShareListener {
		void onSend(ShareMessage sm);
	}

}
