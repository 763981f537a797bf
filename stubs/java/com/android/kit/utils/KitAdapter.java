// Stand-in for the com.android.kit library's KitAdapter, own small replacement; images go through the kit ImageLoader.
package com.android.kit.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.kit.bitmap.core.DisplayImageOptions;
import com.android.kit.bitmap.core.ImageLoader;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter-like list adapter: the value under from[i] goes to the view to[i]. The listener
 * sees every view first; a TextView then gets the value as text, an ImageView a url (loaded) or a
 * drawable id. Other views are left alone.
 */
public class KitAdapter extends BaseAdapter {
	private final Context context;
	private final List<? extends Map<String, ?>> data;
	private final int resource;
	private final String[] from;
	private final int[] to;
	private SpecialViewBinderListener listener;
	private DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();

	public KitAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		this.context = context;
		this.data = data;
		this.resource = resource;
		this.from = from;
		this.to = to;
	}

	public void setSpecialViewBinderListener(SpecialViewBinderListener listener) {
		this.listener = listener;
	}

	/** Images loaded by the default binding show stubRes while loading or for an empty url, and failRes on failure. */
	public void setCurrentViewBackground(int stubRes, int failRes) {
		options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().showStubImage(stubRes).showImageForEmptyUri(stubRes).showImageOnFail(failRes).build();
	}

	public ImageLoader getImageLoader() {
		return ImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView != null ? convertView : LayoutInflater.from(context).inflate(resource, parent, false);
		Map<String, ?> row = data.get(position);
		for (int i = 0; i < to.length; i++) {
			View view = itemView.findViewById(to[i]);
			Object value = row.get(from[i]);
			if (view == null || listener != null && listener.onSpecialViewBinder(view, value, itemView, row, position)) {
				continue;
			}
			if (view instanceof TextView && value != null) {
				((TextView) view).setText(String.valueOf(value));
			} else if (view instanceof ImageView && value instanceof String) {
				getImageLoader().displayImage((String) value, (ImageView) view, options);
			} else if (view instanceof ImageView && value instanceof Integer) {
				((ImageView) view).setImageResource((Integer) value);
			}
		}
		return itemView;
	}
}
