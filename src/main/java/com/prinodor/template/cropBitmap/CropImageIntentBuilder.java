package com.prinodor.template.cropBitmap;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds the intent that opens CropImageActivity on a picture file: the picture is cut to the
 * aspect of outputX x outputY, scaled to that size and saved to saveUri, or over the source file
 * when saveUri is null.
 */
public class CropImageIntentBuilder {
	private final int outputX;
	private final int outputY;
	private final Uri saveUri;

	public CropImageIntentBuilder(int outputX, int outputY, Uri saveUri) {
		this.outputX = outputX;
		this.outputY = outputY;
		this.saveUri = saveUri;
	}

	public Intent getIntent(Context context, String sourcePath) {
		Intent intent = new Intent(context, CropImageActivity.class);
		intent.putExtra(CropImageActivity.SOURCE_PATH, sourcePath);
		intent.putExtra(CropImageActivity.OUTPUT_X, outputX);
		intent.putExtra(CropImageActivity.OUTPUT_Y, outputY);
		if (saveUri != null) {
			intent.putExtra(CropImageActivity.SAVE_PATH, saveUri.getPath());
		}
		return intent;
	}
}
