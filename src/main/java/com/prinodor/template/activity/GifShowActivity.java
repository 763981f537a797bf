/*
 * Downloads the picture at the "gif_url" extra into memory, decodes it with ImageDecoder and shows
 * it in the one ImageView. onTaskFinish puts the drawable in place and then calls parseOk itself,
 * which starts the animation when the drawable is Animatable or shows a failure toast when nothing
 * was loaded.
 */
package com.prinodor.template.activity;

import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.prinodor.template.R;
import com.prinodor.template.base.YRootActivity;
import com.prinodor.template.gif.GifAction;
import com.prinodor.template.utils.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;

/**
 * 动图: shows the animated picture at the "gif_url" extra; a tap closes it.
 */
public class GifShowActivity extends YRootActivity implements GifAction {
	private ImageView gifView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setYYContentView(R.layout.gif_show);
		setTitleText("动图");
		gifView = (ImageView) findViewById(R.id.iv_gif);
		gifView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		startTask(0);
	}

	@Override
	public Object onTaskLoading(int what) {
		// Any failure here is caught below and turns into null: a missing or malformed url, a
		// network error, or bytes ImageDecoder can't read.
		try (InputStream in = new URL(getIntent().getStringExtra("gif_url")).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// Copies in 8 KB chunks until read returns no more bytes, so the whole file is held in
			// memory before it is decoded.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(out.toByteArray())));
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void onTaskFinish(int what, Object result) {
		finishLoading();
		if (result != null) {
			gifView.setImageDrawable((Drawable) result);
		}
		parseOk(result != null, 0);
	}

	@Override
	public void parseOk(boolean parseStatus, int frameIndex) {
		if (!parseStatus) {
			ToastUtils.toastShort("图片加载失败");
		} else if (gifView.getDrawable() instanceof Animatable) {
			((Animatable) gifView.getDrawable()).start();
		}
	}
}
