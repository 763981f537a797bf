/*
 * Switches between two fragments in one container: an article list on the left tab and a blog-wall
 * list on the right. A segmented control replaces the title bar's middle area, and each press
 * restyles both buttons, hides the current fragment and shows or lazily adds the chosen one.
 * Fragments are looked up by tag on creation, so after a restore the existing instances are
 * reused, not added twice.
 */
package com.prinodor.template.activity.more;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.prinodor.template.R;
import com.prinodor.template.activity.blog.BlogWallFragment;
import com.prinodor.template.base.YRootActivity;
import com.prinodor.template.utils.BaseUtils;

/**
 * currentFragment is the one visible fragment and the one the next tab press hides; the tags used
 * in lookup and add must match.
 */
public class CollectionActivity extends YRootActivity implements View.OnClickListener {

	private Button segLeftButton;
	private Button segRightButton;

	private BlogWallFragment streamFragment;
	private CollectionArticleFragment articleFragment;

	private Fragment currentFragment;// 当前显示的界面

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		middleLayout.removeAllViews();
		View postTitleView = getLayoutInflater().inflate(R.layout.segment_layout, middleLayout);

		segLeftButton = (Button) postTitleView.findViewById(R.id.btn_seg_left);
		segLeftButton.setText(R.string.fun_text);
		segLeftButton.setOnClickListener(this);
		segRightButton = (Button) postTitleView.findViewById(R.id.btn_seg_right);
		segRightButton.setText(R.string.bottom_fun_too_text);
		segRightButton.setOnClickListener(this);

		// 重建时沿用已恢复的Fragment，不再重复添加；先隐藏微博Fragment，回到文章页
		articleFragment = (CollectionArticleFragment) getSupportFragmentManager().findFragmentByTag("collect_article");
		streamFragment = (BlogWallFragment) getSupportFragmentManager().findFragmentByTag("collect_stream");
		// Marking the stream fragment current before the forced left press makes that press hide a
		// restored stream fragment, so the screen always opens on the article tab.
		currentFragment = streamFragment;
		onClick(segLeftButton);
	}

	/**
	 * 关闭
	 * 
	 * @param v
	 */
	public void close(View v) {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_seg_left:
			v.setBackgroundResource(R.drawable.segment_radio_white_left_press);
			segRightButton.setBackgroundResource(R.drawable.button_check_right_bg);
			// Padding is reapplied after setBackgroundResource because a new background can
			// replace a view's padding; both buttons get 18 by 6 dp.
			v.setPadding(BaseUtils.dip2px(18), BaseUtils.dip2px(6), BaseUtils.dip2px(18), BaseUtils.dip2px(6));
			segRightButton.setPadding(BaseUtils.dip2px(18), BaseUtils.dip2px(6), BaseUtils.dip2px(18), BaseUtils.dip2px(6));
			// 隐藏当前Fragment
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if (currentFragment != null) {
				transaction.hide(currentFragment);
			}
			// 显示文章Fragment
			if (articleFragment == null) {
				articleFragment = new CollectionArticleFragment();
				transaction.add(R.id.yy_container, articleFragment, "collect_article");
			} else {
				transaction.show(articleFragment);
			}
			transaction.commit();
			currentFragment = articleFragment;
			break;
		case R.id.btn_seg_right:
			v.setBackgroundResource(R.drawable.segment_radio_white_right_press);
			segLeftButton.setBackgroundResource(R.drawable.button_check_left_bg);
			v.setPadding(BaseUtils.dip2px(18), BaseUtils.dip2px(6), BaseUtils.dip2px(18), BaseUtils.dip2px(6));
			segLeftButton.setPadding(BaseUtils.dip2px(18), BaseUtils.dip2px(6), BaseUtils.dip2px(18), BaseUtils.dip2px(6));
			// 隐藏当前Fragment
			FragmentTransaction transactionRight = getSupportFragmentManager().beginTransaction();
			if (currentFragment != null) {
				transactionRight.hide(currentFragment);
			}
			// 显示微博Fragment
			if (streamFragment == null) {
				streamFragment = BlogWallFragment.getInstance(BlogWallFragment.TypeFrom.collect, "");
				transactionRight.add(R.id.yy_container, streamFragment, "collect_stream");
			} else {
				transactionRight.show(streamFragment);
			}
			transactionRight.commit();
			currentFragment = streamFragment;
			break;
		}

	}

}
