/*
 * Lets the user fill up to four image slots (from the camera, the gallery, or a cached music
 * cover), add text, and post them with location data to a server, then either share the post over
 * WeChat or close. Each slot is an ImageView kept in the images map; a null bitmap marks the empty
 * slot that addImageView appends after each fill. Camera and gallery results are written to a
 * fixed cache file and sent through the crop activity before filling currentImageView. rightClick
 * starts task 1: onTaskLoading writes each filled slot to its own file and posts the request, and
 * onTaskFinish caches the reply, fades the slots out and starts sharing.
 */
package com.prinodor.template.activity.hi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.kit.bitmap.CacheUtils;
import com.android.kit.exception.NoNetworkException;
import com.android.kit.http.RequestParams;
import com.android.kit.utils.KitLog;
import com.umeng.analytics.MobclickAgent;
import com.prinodor.template.Device;
import com.prinodor.template.R;
import com.prinodor.template.base.YRootActivity;
import com.prinodor.template.bean.PostsBean;
import com.prinodor.template.bean.SongBean;
import com.prinodor.template.cache.SCacheFile;
import com.prinodor.template.cropBitmap.CropImageActivity;
import com.prinodor.template.cropBitmap.CropImageIntentBuilder;
import com.prinodor.template.share.ShareActivity;
import com.prinodor.template.share.ShareChannels;
import com.prinodor.template.share.ShareMessage;
import com.prinodor.template.share.ShareSelectListener;
import com.prinodor.template.share.ShareUtils;
import com.prinodor.template.share.WXShare;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.utils.BitmapUtils;
import com.prinodor.template.utils.LocationUtils;
import com.prinodor.template.utils.ToastUtils;
import com.prinodor.template.utils.UserUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享图片.
 */
public class PublishPhotoActivity extends YRootActivity implements ShareActivity.ShareListener {
  /**
   * Labels of the menu last built by showPhotoMenu; the click handler uses its length (2 means the
   * delete menu, 3 the picker menu) to know which menu is showing.
   */
  String[] items = null;
  private CheckBox checkBox;
  /**
   * The most recently added slot, which is the one camera, gallery and crop results are put into.
   */
  private ImageView currentImageView;

  private LinearLayout imageContainer;
  private EditText contentView;

  private PublishType publishType = PublishType.photo;
  /**
   * Music cover decoded in onCreate; it is the only bitmap onDestroy recycles.
   */
  private Bitmap bitmap = null;

  private ShareMessage shareMessage;
  private boolean isShare = false;
  private SongBean songBean;

  /**
   * Maps every slot view to its bitmap, null meaning empty, so its size counts slots rather than
   * photos.
   */
  HashMap<ImageView, Bitmap> images = new HashMap<ImageView, Bitmap>();
  /** 上传的文件对象. */
  private ArrayList<File> files = new ArrayList<File>();

  /**
   * Optional series id; onTaskLoading sends it only when it is non-empty.
   */
  private String series_id;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setYYContentView(R.layout.publish_photo);
    rightLayout.setVisibility(View.VISIBLE);
    rightButton.setImageResource(R.drawable.icon_action_send_now);
    imageContainer = (LinearLayout) findViewById(R.id.iv_container);
    contentView = (EditText) findViewById(R.id.et_publish_conent);
    // The caller's "type" extra replaces the photo default used above.
    publishType = (PublishType) getIntent().getSerializableExtra("type");
    series_id = getIntent().getStringExtra("series_id");

    checkBox = (CheckBox) findViewById(R.id.cb_is_share);
    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        isShare = isChecked;
      }
    });

    // The first empty slot must exist before the switch, because both branches fill or open
    // currentImageView.
    addImageView();
    switch (publishType) {
      case photo:
        setTitleText("分享图片");
        // In photo mode the picker menu opens at once on the first slot.
        showPhotoMenu(currentImageView);
        break;
      case music:
        songBean = (SongBean) getIntent().getSerializableExtra("song");
        setTitleText("分享音乐");
        File file = SCacheFile.getMusicImg();
        if (file.exists()) {
          bitmap = CacheUtils.decodeSampledBitmapFromFile(SCacheFile.getMusicImg().getPath());
          File fi = new File(SCacheFile.imageDirectory(), "public_image");
          if (bitmap != null) {
            // The encoded size decides whether a smaller copy must be written before saving.
            byte[] bts = BaseUtils.bitmap2ByteArray(bitmap, false);

            // shrink the bitmap step by step until it fits the size limit
            if (bts.length > 1024 * 110) {
              KitLog.e(TAG, "cut bitmap and keep bitmap size low 90kb....");
              // Scale starts at 1.0, so the first pass only re-encodes; each further pass shrinks
              // by 0.05 (0.95, 0.90, ...) until the encoding is at most 110 × 1024 = 112,640
              // bytes.
              float scale = 1f;
              Bitmap mBitmap;
              do {
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                mBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                bts = BaseUtils.bitmap2ByteArray(mBitmap, false);
                scale -= 0.05f;
              } while (bts.length > 1024 * 110);
              // Only the shrunk copy goes to the "public_image" file; onTaskLoading uploads the
              // bitmaps held in images, not this file.
              BaseUtils.saveBitmap(mBitmap, fi);
            } else {
              BaseUtils.saveBitmap(bitmap, fi);
            }
            // The slot shows the unshrunk cover and a new empty slot follows it.
            currentImageView.setImageBitmap(bitmap);
            images.put(currentImageView, bitmap);
            addImageView();
          }
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void onTaskFinish(int taskId, Object result) {
    switch (taskId) {
      case 1:
        // The loading indicator is hidden for any outcome; a null result (the request failed in
        // onTaskLoading) leads to nothing further.
        finishLoading();
        if (result != null) {
          try {
            JSONObject json = new JSONObject((String) result);
            JSONObject data = json.optJSONObject("data");
            // Success needs a non-empty data object and a post id; otherwise a failure toast is
            // shown.
            if (data != null && data.length() > 0) {

              PostsBean postsBean = new PostsBean(data);
              if (TextUtils.isEmpty(postsBean.id)) {
                ToastUtils.toastShort("帖子发布失败");
                return;
              }

              // The raw reply is prepended to a cached list, so that list stays newest first.
              File fFile = new File(SCacheFile.classDir(), "public_photo");
              ArrayList<String> postJSON = (ArrayList<String>) SCacheFile.getClass(fFile);
              if (postJSON == null) {
                postJSON = new ArrayList<String>();
              }
              postJSON.add(0, (String) result);
              SCacheFile.saveClass(fFile, postJSON);

              ToastUtils.toastShort("上传信息成功");

              // Every slot, the empty one too, fades out; gone removes each from images only when
              // its animation ends, so they are still counted here.
              for (Map.Entry<ImageView, Bitmap> entry : images.entrySet()) {
                gone(entry.getKey());
              }
              // The numbered upload files written by onTaskLoading are removed once the post
              // succeeded.
              for (File file : files) {
                file.delete();
              }
              // With four slots present this adds nothing; gone then re-adds an empty slot once
              // removal leaves three filled ones, so one empty slot remains afterwards.
              addImageView();
              if (isShare) {
                // 分享内容
                String shareText = contentView.getText().toString();
                shareMessage = new ShareMessage();
                // Without typed text the app name serves as content, title and summary.
                shareMessage.shareContent = (TextUtils.isEmpty(shareText) ? getString(R.string.app_name) : shareText);
                // The share image is the first photo in the server's reply.
                shareMessage.shareImageUrl = postsBean.photos.get(0).mobile_url;
                shareMessage.shareTitle = (TextUtils.isEmpty(shareText) ? getString(R.string.app_name) : shareText);
                shareMessage.shareSummary = (TextUtils.isEmpty(shareText) ? getString(R.string.app_name) : shareText);
                shareMessage.shareWebUrl = data.optString("web_url");
                // 微信分享
                MobclickAgent.onEvent(this, "share-photopost-wechat-clicked");
                // The channel chooser hands the choice to onShare, which opens the share screen
                // with this activity as listener, leading to onSend.
                ShareUtils.shareMethodWX(this, new ShareSelectListener() {

                  @Override
                  public void onShare(ShareChannels shareChannels, String message) {
                    shareMessage.shareChannels = shareChannels;
                    switch (shareChannels) {
                    case WX_FRIEND:
                      ShareUtils.showShareActivity(PublishPhotoActivity.this, ShareChannels.WX_FRIEND, shareMessage, PublishPhotoActivity.this);
                      break;
                    case WX_FRIENDS:
                      ShareUtils.showShareActivity(PublishPhotoActivity.this, ShareChannels.WX_FRIENDS, shareMessage, PublishPhotoActivity.this);
                      break;
                    default:
                      break;
                    }
                  }
                });
              } else {
                // Without sharing the screen closes right away through the same path as the back
                // button.
                leftClick(leftButton);
              }
              // The text was already copied into shareMessage, so it can be cleared while the
              // chooser is still open.
              contentView.setText("");
            } else {
              ToastUtils.toastShort("上传信息失败");
            }
          } catch (JSONException e) {
            baseHandler.sendEmptyMessage(136);
          }
        }
        break;
      default:
        break;
    }

    // The base class runs for every task id, after the handling above.
    super.onTaskFinish(taskId, result);
  }

  @Override
  public Object onTaskLoading(int taskId) {
    switch (taskId) {
      case 1:
        YHttpClient client = new YHttpClient();
        // A 30-second timeout leaves room for uploading several images.
        client.getHttpClient().setTimeout(30000);
        RequestParams params = new RequestParams();
        // The code sent to the server is an MD5 built from the user's mobile number and the device
        // IMEI.
        String code = BaseUtils.getMD5Code(UserUtils.getMobile(), BaseUtils.getIMEI(this));
        params.put("code", code);
        params.put("content", this.contentView.getText().toString());
        params.put("province", LocationUtils.getProvinceName());
        params.put("city", LocationUtils.getCityName());
        params.put("district", LocationUtils.getDistrictName());
        params.put("longitude", LocationUtils.getLongitude());
        params.put("latitude", LocationUtils.getLatitude());
        if (!TextUtils.isEmpty(series_id)) {
          params.put("series_id", series_id);
        }

        switch (publishType) {
          case music:
            // Music fields are sent only in music mode, where onCreate set songBean.
            params.put("music_link", songBean.url);
            params.put("music_name", songBean.name);
            // a searched song may come without its songItem, and so without an author
            params.put("music_author", songBean.songItem == null ? "" : songBean.songItem.author);
            params.put("music_album", songBean.album);
            break;
          default:
            break;
        }

        // x numbers only filled slots, so two photos become "public_image1" and "public_image2"
        // whatever their slot order.
        int x = 1;
        for (Map.Entry<ImageView, Bitmap> entry : images.entrySet()) {
          if (entry.getValue() != null) {
            Bitmap bitmap = entry.getValue();
            // An older file of the same name is deleted before the bitmap is written.
            File file = new File(SCacheFile.imageDirectory(), "public_image" + x);
            if (file.exists()) {
              file.delete();
            }
            BaseUtils.saveBitmap(bitmap, file);
            files.add(file);
            // Each image is added as its own map under the same "picture" key, giving one part per
            // photo.
            ConcurrentHashMap<String, File> params2 = new ConcurrentHashMap<String, File>();
            params2.put("picture", file);
            try {
              params.put(params2);
            } catch (FileNotFoundException e) {
            }
            x++;
          }
        }

        try {
          // On success the reply body is returned as a string.
          return client.postString("https://u14.publish.example/open/post/add/", params);
        } catch (ClientProtocolException e) {
          baseHandler.sendEmptyMessage(17);
        } catch (IOException e) {
          baseHandler.sendEmptyMessage(17);
        } catch (NoNetworkException e) {
          baseHandler.sendEmptyMessage(17);
        }
        // After a network error the handler has been notified and the base class's return value is
        // used.
        break;
      default:
        break;
    }

    return super.onTaskLoading(taskId);
  }

  /**
   * 显示Item选择框
   * @param view
   */
  private void showPhotoMenu(final ImageView view) {
    // A filled slot gets a delete menu; an empty slot gets camera, album and cancel.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("提示");
    Bitmap bitmap = images.get(view);
    if (bitmap != null) {
      items = new String[] { "删除", "取消" };
    } else {
      items = new String[] { "拍照", "相册", "取消" };
    }
    builder.setItems(items, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        switch (which) {
        case 0:// 删除 / 拍照
          if (items.length == 2) {
            // The only remaining slot is reset to the placeholder instead of being faded out, so
            // the container is never left without a slot.
            if (images.size() == 1) {
              view.setImageResource(R.drawable.taken_photo_state);
            } else {
              // Fading out removes the slot from images at animation end, where gone may add a
              // fresh empty slot.
              gone(view);
            }
          } else {
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            // The camera writes to a fixed file, deleted first so the existence check in
            // onActivityResult reflects only the new photo.
            File file = new File(SCacheFile.imageDirectory(), "public_image");
            if (file.exists()) {
              file.delete();
            }
            Uri uri = Uri.fromFile(file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            try {
              // Request codes: 1 camera, 2 gallery, 3 crop.
              startActivityForResult(intent, 1);
            } catch (Exception e) {
              ToastUtils.toastShort("无法使用相机拍照功能");
            }
          }
          break;
        case 1:// 相册
          // In the delete menu index 1 is cancel, so the gallery opens only from the picker menu.
          if (items.length != 2) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, 2);
          }
          break;
        default:
          break;
        }

      }
    });
    Dialog dialog = builder.create();
    // Touching outside does not dismiss the menu; a choice must be made.
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The camera's result code is not checked; whether the output file exists decides if cropping
    // starts, at 200 × 200.
    if (1 == requestCode) {
      File file = new File(SCacheFile.imageDirectory(), "public_image");
      if (file.exists()) {
        CropImageIntentBuilder builder = new CropImageIntentBuilder(200, 200, null);
        startActivityForResult(builder.getIntent(this, file.getPath()), 3);
      }
    } else if (3 == requestCode) {
      File file = new File(SCacheFile.imageDirectory(), "public_image");
      // A cropped image is read back from the same file; any other result deletes that file.
      if (resultCode == CropImageActivity.RESULT_CROPPED) {
        Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
        if (bmp != null) {
          // The result goes into the newest slot and another empty slot is appended, until four
          // slots exist.
          currentImageView.setImageBitmap(bmp);
          images.put(currentImageView, bmp);
          addImageView();
        } else {
          ToastUtils.toastShort("获取图片失败");
        }
      } else {
        if (file.exists()) {
          file.delete();
        }
      }
    } else if (2 == requestCode) {
      // A gallery image is decoded from its URI, saved to the fixed file and then sent through the
      // same crop step.
      if (data != null) {
        Uri originalUri = data.getData();
        if (originalUri != null) {
          Bitmap mBitmap = null;
          try {
            mBitmap = BitmapUtils.decodeUri(this, originalUri);
          } catch (FileNotFoundException e) {
          }
          if (mBitmap != null) {
            File file = new File(SCacheFile.imageDirectory(), "public_image");
            if (file.exists()) {
              file.delete();
            }
            BaseUtils.saveBitmap(mBitmap, file);
            CropImageIntentBuilder builder = new CropImageIntentBuilder(200, 200, null);
            startActivityForResult(builder.getIntent(this, file.getPath()), 3);
          } else {
            ToastUtils.toastShort("获取图片失败");
          }
        }
      }
    }
  }

  @Override
  public void rightClick(View v) {
    // Posting needs at least one filled slot; empty slots alone are not enough.
    if (isCanPost()) {
      MobclickAgent.onEvent(this, "add-photo-post");
      showLoading("上传中…");
      runAsyncTask(this, 1);
    } else {
      ToastUtils.toastShort("请添加要上传的图片");
    }
  }

  /**
   * 是否可以提交 .
   */
  private boolean isCanPost() {
    // Stops at the first non-null bitmap; an empty map gives false.
    boolean is = false;
    if (images.size() > 0) {
      for (Map.Entry<ImageView, Bitmap> entry : images.entrySet()) {
        if (entry.getValue() != null) {
          is = true;
          break;
        }
      }
    }
    return is;
  }

  /**
   * 是不是都显示了.
   */
  private boolean isAllShow() {
    // True when no slot is empty, and also for an empty map; gone uses it to decide whether an
    // empty slot must be re-added.
    boolean is = true;
    if (images.size() > 0) {
      for (Map.Entry<ImageView, Bitmap> entry : images.entrySet()) {
        if (entry.getValue() == null) {
          is = false;
          break;
        }
      }
    }
    return is;
  }

  @Override
  public void leftClick(View v) {
    Intent intent = new Intent();
    // Every exit, back button included, returns result code 1 with an empty intent.
    setResult(1, intent);
    this.finish();
  }

  @Override
  public void onBackPressed() {
    leftClick(leftButton);
  }

  public enum PublishType {
    photo, music
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Only the music cover is recycled here; slot bitmaps are not.
    if (bitmap != null && !bitmap.isRecycled()) {
      bitmap.recycle();
    }
  }

  private void visible(final View v) {
    // Fades in over 500 ms; fillAfter keeps the final alpha once the animation ends.
    AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
    alphaAnimation.setDuration(500);
    alphaAnimation.setFillAfter(true);
    alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        v.setVisibility(View.VISIBLE);
      }
    });
    v.startAnimation(alphaAnimation);
  }

  private void gone(final View v) {
    // Fades out over 600 ms; the view stays counted in images until the animation ends.
    AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
    alphaAnimation.setDuration(600);
    alphaAnimation.setFillAfter(true);
    alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        v.setVisibility(View.GONE);
        images.remove(v);
        // When removal leaves three slots that are all filled, an empty slot is added so a fourth
        // photo can still be picked; e.g. deleting one of four filled slots.
        if (images.size() == 3 && isAllShow()) {
          addImageView();
        }
      }
    });
    v.startAnimation(alphaAnimation);
  }

  private void addImageView() {
    // Caps the row at four slots; the side is a quarter of Device.width minus 20, e.g. 1080 gives
    // 250.
    if (images.size() < 4) {
      int sizeLayout = Device.width / 4 - 20;
      final ImageView imageView = new ImageView(this);
      visible(imageView);
      imageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showPhotoMenu(imageView);
        }
      });
      currentImageView = imageView;
      imageView.setBackgroundResource(R.drawable.taken_photo_state);
      imageView.setScaleType(ImageView.ScaleType.FIT_XY);
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(sizeLayout, sizeLayout);
      // The slot added when three already exist is the last in the row and gets no right margin.
      if (images.size() != 3)
        layoutParams.rightMargin = BaseUtils.dip2px(5);
      imageContainer.addView(imageView, layoutParams);
      // The new slot enters images with a null bitmap, marking it empty; the size checks above
      // counted only earlier slots.
      images.put(imageView, null);
    }
  }

  @Override
  public void onSend(ShareMessage sm) {
    WXShare share = new WXShare(this);
    // The channel chosen in onShare picks startWX for WX_FRIEND and startWXPYQ for WX_FRIENDS;
    // other channels send nothing.
    switch (sm.shareChannels) {
    case WX_FRIEND:
      share.startWX(sm.shareTitle, sm.shareSummary, sm.shareByte, sm.shareWebUrl);
      break;
    case WX_FRIENDS:
      share.startWXPYQ(sm.shareTitle, sm.shareSummary, sm.shareByte, sm.shareWebUrl);
      break;
    default:
      break;
    }

  }

}
