package com.prinodor.template.cropBitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.prinodor.template.R;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.utils.ToastUtils;

import java.io.File;

/**
 * 裁剪图片: shows the centre of the picture cut to the asked aspect and scaled to the asked size;
 * 保存 writes it (over the source unless a save path was given) and returns result code 2.
 */
public class CropImageActivity extends NoSearchActivity {
	public static final String SOURCE_PATH = "source_path";
	public static final String SAVE_PATH = "save_path";
	public static final String OUTPUT_X = "outputX";
	public static final String OUTPUT_Y = "outputY";
	public static final int RESULT_CROPPED = 2;

	private Bitmap cropped;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setYYContentView(R.layout.crop_image);
		setTitleText("裁剪图片");
		Bitmap source = BitmapFactory.decodeFile(getIntent().getStringExtra(SOURCE_PATH));
		if (source == null) {
			ToastUtils.toastShort("获取图片失败");
			finish();
			return;
		}
		int outX = getIntent().getIntExtra(OUTPUT_X, source.getWidth());
		int outY = getIntent().getIntExtra(OUTPUT_Y, source.getHeight());
		// the largest centred part of the picture with the aspect outX:outY
		int w = Math.min(source.getWidth(), source.getHeight() * outX / outY);
		int h = Math.min(source.getHeight(), source.getWidth() * outY / outX);
		Bitmap part = Bitmap.createBitmap(source, (source.getWidth() - w) / 2, (source.getHeight() - h) / 2, w, h);
		cropped = Bitmap.createScaledBitmap(part, outX, outY, true);
		((ImageView) findViewById(R.id.iv_crop_image)).setImageBitmap(cropped);
	}

	public void save(View view) {
		String path = getIntent().getStringExtra(SAVE_PATH);
		BaseUtils.saveBitmap(cropped, new File(path != null ? path : getIntent().getStringExtra(SOURCE_PATH)));
		setResult(RESULT_CROPPED);
		finish();
	}
}
