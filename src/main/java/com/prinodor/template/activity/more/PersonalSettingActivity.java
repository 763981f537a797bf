/*
 * Shows and edits the signed-in user's profile (nickname, gender, decade, constellation and
 * avatar) and uploads the changes. onCreate chooses between the logged-in and guest layouts by
 * whether UserUtils holds a mobile number, and for a logged-in user initView fills the form from
 * UserUtils and starts the LOAD_LOGO task. Avatar changes run through logo, onActivityResult and a
 * 200 by 200 crop. All of these steps share the cached head-picture file from SCacheFile and leave
 * the decoded bitmap in photo. save starts the UPDATE task: onTaskLoading posts the form, and
 * onTaskFinish stores the returned user and refills the form.
 */
package com.prinodor.template.activity.more;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.kit.bitmap.core.DisplayImageOptions;
import com.android.kit.bitmap.core.ImageLoader;
import com.android.kit.exception.NoNetworkException;
import com.android.kit.http.RequestParams;
import com.android.kit.utils.KitLog;
import com.prinodor.template.R;
import com.prinodor.template.activity.regist.VerifyPhoneActivity;
import com.prinodor.template.base.YRootActivity;
import com.prinodor.template.cache.SCacheFile;
import com.prinodor.template.cropBitmap.CropImageActivity;
import com.prinodor.template.cropBitmap.CropImageIntentBuilder;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.utils.BitmapUtils;
import com.prinodor.template.utils.ToastUtils;
import com.prinodor.template.utils.UserUtils;
import com.prinodor.template.widget.Switch;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalSettingActivity extends YRootActivity {

    /**
     * Task tag for reading the cached avatar. Its value 1 is also the request code used to launch
     * the camera, so onActivityResult tests the camera result against it.
     */
    private static final int LOAD_LOGO = 1;
    /**
     * Task tag for posting the profile. onActivityResult uses the literal 2 for the album request,
     * which is the same value.
     */
    private static final int UPDATE = 2;
    private Switch switchView;
    /**
     * Gender code sent to the server: "1" when the switch is checked and "0" otherwise. It starts
     * as "0" and is reset by initView and by the switch listener.
     */
    private String sex = "0";
    /**
     * Shown when a mobile number is stored, and noLoginLayout is shown otherwise; both are
     * re-evaluated after returning from registration.
     */
    LinearLayout loginLayout;
    LinearLayout noLoginLayout;
    private EditText nameText;
    private ImageView logoView;
    /**
     * Built in onCreate before any image load and used for the server avatar in onTaskFinish.
     */
    private DisplayImageOptions options;
    private Button decadeButton;
    private Button constellationButton;
    /**
     * Created on first use and then reused, so each list is built only once per activity.
     */
    private Dialog decadeDialog;
    private Dialog constellationDialog;
    private String[] decadeItems = null;
    private String[] constellationItems = null;
    /**
     * Last avatar decoded after an album pick or a crop. A non-null value makes the UPDATE task
     * attach the head-picture file.
     */
    private Bitmap photo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Caches in memory and on disk, and falls back to the moren drawable while loading, on
        // failure and for an empty URL.
        options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().showImageOnFail(R.drawable.moren)
                .showStubImage(R.drawable.moren).showImageForEmptyUri(R.drawable.moren)
                .bitmapConfig(Bitmap.Config.ARGB_8888).build();

        setYYContentView(R.layout.personal_setting);
        setTitleText("个人设置");
        loginLayout = (LinearLayout) findViewById(R.id.ll_login);
        noLoginLayout = (LinearLayout) findViewById(R.id.ll_no_login);
        nameText = (EditText) findViewById(R.id.et_name);
        logoView = (ImageView) findViewById(R.id.iv_user_logo);
        switchView = (Switch) findViewById(R.id.switch_sex);
        decadeButton = (Button) findViewById(R.id.btn_decade);
        constellationButton = (Button) findViewById(R.id.btn_constellation);
        decadeItems = getResources().getStringArray(R.array.decade_items);
        constellationItems = getResources().getStringArray(R.array.constellation_items);
        // initView runs only when a mobile number exists, so the form is never filled for a guest.
        if (TextUtils.isEmpty(UserUtils.getMobile())) {
            loginLayout.setVisibility(View.GONE);
            noLoginLayout.setVisibility(View.VISIBLE);
        } else {
            loginLayout.setVisibility(View.VISIBLE);
            noLoginLayout.setVisibility(View.GONE);
            initView();
        }

        // The listener keeps sex and the track background in step with the switch. It is
        // registered after initView, so the setChecked call there does not fire it, which is why
        // initView also sets sex and the background itself.
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    KitLog.err("男");
                    sex = "1";
                    switchView.setBackgroundResource(R.drawable.switch_track_male);
                }else{
                    KitLog.err("女");
                    sex = "0";
                    switchView.setBackgroundResource(R.drawable.switch_track_female);
                }
            }
        });
    }

    /**
     * Shows the decade list, building the dialog on the first call.
     */
    public void decade(View v) {
        if (decadeDialog != null) {
            decadeDialog.show();
        } else {
            AlertDialog.Builder decadeBuilder = new AlertDialog.Builder(this);
            decadeBuilder.setTitle("选择年代");
            decadeBuilder.setItems(decadeItems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The last entry only dismisses the dialog. For a list of five, picking index
                    // 4 leaves the button text unchanged, so a placeholder label stays and the
                    // UPDATE task omits the decade.
                    if (which != decadeItems.length - 1) {
                        decadeButton.setText(decadeItems[which]);
                    }
                }
            });
            decadeDialog = decadeBuilder.create();
            // Touches outside the dialog do not dismiss it.
            decadeDialog.setCanceledOnTouchOutside(false);
            decadeDialog.show();
        }
    }

    /**
     * Same pattern as decade, over the constellation list, with its own cached dialog.
     */
    public void constellation(View v) {
        if (constellationDialog != null) {
            constellationDialog.show();
        } else {
            AlertDialog.Builder constellationBuilder = new AlertDialog.Builder(this);
            constellationBuilder.setTitle("选择星座");
            constellationBuilder.setItems(constellationItems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // As with decades, the final entry keeps the current text, which is either the
                    // previous choice or the placeholder.
                    if (which != constellationItems.length - 1) {
                        constellationButton.setText(constellationItems[which]);
                    }

                }
            });
            constellationDialog = constellationBuilder.create();
            constellationDialog.setCanceledOnTouchOutside(false);
            constellationDialog.show();
        }
    }

    /**
     * Fills the form from UserUtils and restarts the avatar load. It is called from onCreate,
     * after registration and after a successful update.
     */
    private void initView() {
        nameText.setText(UserUtils.getName());
        // An empty stored value keeps the button's existing text, typically the placeholder that
        // the UPDATE task skips.
        if (!TextUtils.isEmpty(UserUtils.getConstellation())) {
            constellationButton.setText(UserUtils.getConstellation());
        }
        if (!TextUtils.isEmpty(UserUtils.getDecade())) {
            decadeButton.setText(UserUtils.getDecade());
        }
        runAsyncTask(this, LOAD_LOGO);
        // Only the exact string "0" means female. Any other value, including an empty one, selects
        // male and sets sex to "1".
        if ("0".equals(UserUtils.getGender())) {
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
     * Validates the nickname before uploading. An empty name or one over 20 characters (for
     * example 21) shows a toast and sends nothing; exactly 20 characters are accepted.
     */
    public void save(View view) {
        String name = nameText.getText().toString();
        if (TextUtils.isEmpty(name)) {
            ToastUtils.toastShort("请输入您的昵称");
        } else if (name.length() > 20) {
            ToastUtils.toastShort("昵称长度不能大于20");
        } else {
            showLoading("正在上传数据…");
            runAsyncTask(this, UPDATE);
        }
    }

    /**
     * Opens phone verification with request code 4, after which onActivityResult re-checks the
     * login state.
     */
    public void regist(View view) {
        Intent intent = new Intent();
        intent.setClass(this, VerifyPhoneActivity.class);
        startActivityForResult(intent, 4);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (LOAD_LOGO == requestCode) {
            // The camera's result code is not checked. An existing file is taken as a new capture
            // because logo deletes the file before launching the camera.
            if (SCacheFile.getHeadPicture().exists()) {
                CropImageIntentBuilder cropImage = new CropImageIntentBuilder(200, 200, null);
                startActivityForResult(cropImage.getIntent(this, SCacheFile.getHeadPicture().getPath()), 3);
            }
        } else if (3 == requestCode && resultCode == CropImageActivity.RESULT_CROPPED) {
            // Reads the same head-picture path that was handed to the crop activity.
            photo = BitmapFactory.decodeFile(SCacheFile.getHeadPicture().getPath());
            if (photo != null) {
                logoView.setImageBitmap(photo);
            } else {
                ToastUtils.toastShort("获取图片失败");
            }
        } else if (2 == requestCode && data != null) {
            Uri originalUri = data.getData();
            if (originalUri != null) {
                try {
                    // Album images are decoded by BitmapUtils, saved over the cache file and then
                    // cropped the same way as a camera shot. A missing file ends the flow with a
                    // toast.
                    photo = BitmapUtils.decodeUri(this, originalUri);
                } catch (FileNotFoundException e) {
                    ToastUtils.toastShort("获取图片失败");
                    return;
                }
                // A null bitmap from an undecodable image ends the flow without a message.
                if (photo != null) {
                    BaseUtils.saveBitmap(photo, SCacheFile.getHeadPicture());
                    CropImageIntentBuilder cropImage = new CropImageIntentBuilder(200, 200, null);
                    startActivityForResult(cropImage.getIntent(this, SCacheFile.getHeadPicture().getPath()), 3);
                }
            }
        } else if (4 == requestCode) {
            // Same layout switch as onCreate, so a user who has just registered sees the filled
            // form.
            if (TextUtils.isEmpty(UserUtils.getMobile())) {
                loginLayout.setVisibility(View.GONE);
                noLoginLayout.setVisibility(View.VISIBLE);
            } else {
                loginLayout.setVisibility(View.VISIBLE);
                noLoginLayout.setVisibility(View.GONE);
                initView();
            }
        }
    }

    /**
     * Offers camera, album or cancel; the camera and album results arrive in onActivityResult.
     */
    public void logo(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        String[] items = {"拍照", "相册", "取消"};
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                case 0:
                    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                    File file = SCacheFile.getHeadPicture();
                    // Removing the old file lets onActivityResult treat the file's existence as
                    // proof of a new capture.
                    if (file.exists()) {
                        file.delete();
                    }
                    Uri uri = Uri.fromFile(file);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    // Starting the camera is guarded because no installed app may handle the
                    // capture intent. A failure only shows a toast.
                    try {
                        startActivityForResult(intent, 1);
                    } catch (Exception e) {
                        ToastUtils.toastShort("无法使用相机拍照功能");
                    }
                    break;
                case 1:
                    Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
                    // Asks for any image type from external media; the returned URI is read under
                    // request code 2.
                    getAlbum.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(getAlbum, 2);
                    break;
                case 2:
                    break;
                }
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onTaskFinish(int tag, Object result) {
        switch (tag) {
        case LOAD_LOGO:
            // A null bitmap (no cache file, or an unreadable one) clears the view. ImageLoader
            // then loads the stored large URL into the view, showing the moren stub in the
            // meantime.
            logoView.setImageBitmap((Bitmap) result);
            ImageLoader.getInstance().displayImage(UserUtils.getMobileLargeUrl(), logoView, options);
            break;
        case UPDATE:
            finishLoading();
            // A null result means the request threw, and onTaskLoading has already messaged the
            // base handler.
            if (result == null) {
                ToastUtils.toastShort("上传信息失败");
                return;
            }
            String text = (String) result;
            KitLog.err(text);
            if (TextUtils.isEmpty(text)) {
                ToastUtils.toastShort("上传信息失败");
                return;
            }
            try {
                JSONObject jo = new JSONObject(text);
                JSONObject data = jo.optJSONObject("data");
                // Success requires a data object with success true, for example
                // {"data":{"success":true,"user":{...}}}. The user object is then saved and the
                // form refilled from it.
                if (data != null && data.optBoolean("success")) {
                    ToastUtils.toastShort("上传信息成功");
                    JSONObject userObject = data.optJSONObject("user");
                    UserUtils.saveUserData(userObject);
                    initView();
                } else {
                    ToastUtils.toastShort("上传信息失败");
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
        case LOAD_LOGO:
            File file = SCacheFile.getHeadPicture();
            // A file that exists but cannot be decoded is deleted so later loads stop trying it,
            // and null is still returned.
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                if (bitmap == null) {
                    file.delete();
                }
                return bitmap;
            }
            break;
        case UPDATE:
            YHttpClient client = new YHttpClient();
            client.getHttpClient().setTimeout(30000);
            RequestParams rqp = new RequestParams();
            // The name is read again from the field here, not taken from the value that save
            // checked.
            rqp.put("name", nameText.getText().toString());
            rqp.put("gender", sex);
            String decade = decadeButton.getText().toString();
            // A label equal to the placeholder means nothing was chosen, so that field is left out
            // of the request.
            if (!TextUtils.isEmpty(decade) && !"选择年代".equals(decade)) {
                rqp.put("decade", decade);
            }
            String constellation = constellationButton.getText().toString();
            if (!TextUtils.isEmpty(constellation) && !"选择星座".equals(constellation)) {
                rqp.put("constellation", constellation);
            }
            rqp.put("status", UserUtils.getStatus());
            // Ties the request to the account with a code that BaseUtils.getMD5Code builds from
            // the stored mobile number and the device IMEI.
            String code = BaseUtils.getMD5Code(UserUtils.getMobile(), BaseUtils.getIMEI(this));
            rqp.put("code", code);
            // The picture is attached only after a new avatar was chosen on this screen. If the
            // file cannot be opened, the request is sent without it.
            if (photo != null) {
                try {
                    if(SCacheFile.getHeadPicture().exists()){
                        rqp.put("picture", SCacheFile.getHeadPicture());
                    }
                } catch (FileNotFoundException e1) {
                }
            }
            // Each failure sends a handler message and leaves result null, which onTaskFinish
            // reports as a failed upload.
            String result = null;
            try {
                result = client.postString("https://api.example/open/user/update_user/", rqp);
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
}
