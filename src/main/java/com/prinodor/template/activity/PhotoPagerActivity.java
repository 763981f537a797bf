/*
 * Shows each url of the "urls" extra full-screen in a black YViewPager, one new ImageView per
 * page, loaded through the kit ImageLoader. The title is kept as "position/total" as pages change,
 * and a missing list becomes empty so the adapter has no pages.
 */
package com.prinodor.template.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.kit.bitmap.core.DisplayImageOptions;
import com.android.kit.bitmap.core.ImageLoader;
import com.prinodor.template.base.YRootActivity;
import com.prinodor.template.widget.YViewPager;

import java.util.ArrayList;

/**
 * Pages through the pictures at the extra "urls", starting at "selected". "report" tells whether
 * the post "id" the pictures belong to may be reported.
 */
public class PhotoPagerActivity extends YRootActivity {

	public enum SupportReport {
		YES, NO
	}

	private ArrayList<String> urls;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		urls = getIntent().getStringArrayListExtra("urls");
		if (urls == null) {
			urls = new ArrayList<String>();
		}
		final DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
		YViewPager pager = new YViewPager(this);
		pager.setBackgroundColor(Color.BLACK);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return urls.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's key object is its ImageView itself, so an identity comparison is
				// enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView imageView = new ImageView(PhotoPagerActivity.this);
				ImageLoader.getInstance().displayImage(urls.get(position), imageView, options);
				container.addView(imageView);
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Pages the pager drops are removed from the container; their views are made
				// afresh if they are shown again.
				container.removeView((View) object);
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setTitleText((position + 1) + "/" + urls.size());
			}
		});
		setYYContentView(pager);
		int selected = getIntent().getIntExtra("selected", 0);
		pager.setCurrentItem(selected);
		// Set directly as well, so the opening page has a title; for example, selected 2 of 5 urls
		// gives "3/5".
		setTitleText((selected + 1) + "/" + urls.size());
	}
}
