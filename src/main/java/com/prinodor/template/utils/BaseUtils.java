package com.prinodor.template.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.kit.bitmap.core.ImageLoader;
import com.android.kit.utils.KitLog;
import com.prinodor.template.Device;
import com.prinodor.template.base.YApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Static helpers shared by the screens: device facts, request signing, cache files and sizes.
 */
public final class BaseUtils {

	private BaseUtils() {
	}

	public static void initDeviceInfo(Context context) {
		Device.width = context.getResources().getDisplayMetrics().widthPixels;
		Device.packageName = context.getPackageName();
		Device.model = Build.MODEL;
		try {
			Device.ver = context.getPackageManager().getPackageInfo(Device.packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Device.ver = "";
		}
	}

	/** The device id the server knows this device by: the IMEI, or the Android id without it. */
	@SuppressWarnings("deprecation")
	public static String getIMEI(Context context) {
		String id = null;
		try {
			id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (RuntimeException e) {
			KitLog.e("BaseUtils", "no IMEI: " + e);
		}
		if (id == null) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id == null ? "" : id;
	}

	/** Signs a request: the MD5 of the values joined in order. */
	public static String getMD5Code(String... values) {
		StringBuilder sb = new StringBuilder();
		for (String v : values) {
			sb.append(v);
		}
		return Md5Util.getMD5LowerCase(sb.toString());
	}

	public static int dip2px(int dip) {
		return (int) (dip * YApplication.CONTEXT.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** The JSON cached in file, or "" when there is none. */
	public static String getYCache(File file) {
		try {
			return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
		} catch (Exception e) {
			KitLog.printStackTrace(e);
			return "";
		}
	}

	public static void saveCacheFile(String json, File file) {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			KitLog.printStackTrace(e);
		}
	}

	/** Deletes everything inside dir, keeping dir itself. */
	public static void clearFile(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				clearFile(f);
			}
			f.delete();
		}
	}

	/** True when text is made of digits only. */
	public static boolean isNumeric(String text) {
		return text != null && text.matches("[0-9]+");
	}

	/** Writes bitmap to file as a JPEG; a failure is logged. */
	public static void saveBitmap(Bitmap bitmap, File file) {
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (Exception e) {
			KitLog.printStackTrace(e);
		}
	}

	/** A view showing msg, for an empty list or a list's last row. */
	public static View getErrorPageView(Context context, String msg) {
		TextView view = new TextView(context);
		view.setText(msg);
		view.setGravity(Gravity.CENTER);
		int padding = dip2px(16);
		view.setPadding(padding, padding, padding, padding);
		return view;
	}

	/** Loads the image at url into view. */
	public static void display(ImageView view, String url) {
		ImageLoader.getInstance().displayImage(url, view, null);
	}

	/** The bitmap as JPEG bytes to upload. */
	public static InputStream bitmap2Stream(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	/** The number of processors, for sizing thread pools. */
	public static int getAvailableProcessors() {
		return Runtime.getRuntime().availableProcessors();
	}

	/** The bitmap as PNG bytes; the bitmap is recycled afterwards when needRecycle. */
	public static byte[] bitmap2ByteArray(Bitmap bitmap, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) {
			bitmap.recycle();
		}
		return out.toByteArray();
	}
}
