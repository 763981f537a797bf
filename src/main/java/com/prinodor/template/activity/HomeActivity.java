/*
 * Builds the home screen. Each tap on one of five tab buttons runs one FragmentTransaction that
 * hides the shown fragment and shows the tapped tab's fragment, creating and adding it on first
 * use, so each tab keeps its state between switches. The four content tabs are fed from the
 * YCacheBean passed in as the "cache" extra. The fifth tab has no fragment and instead reveals the
 * scrolling "more" list, whose entries each start one activity. Two files in SCacheFile.classDir
 * are deleted each time the screen pauses.
 */
package com.prinodor.template.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinodor.template.R;
import com.prinodor.template.activity.article.ArticleFragment;
import com.prinodor.template.activity.blog.BlogWallFragment;
import com.prinodor.template.activity.hi.AllPostFragment;
import com.prinodor.template.activity.hi.FriendsPostFragment;
import com.prinodor.template.activity.more.AddFriendActivity;
import com.prinodor.template.activity.more.AppUniteActivity;
import com.prinodor.template.activity.more.ChangePhoneActivity;
import com.prinodor.template.activity.more.ChangePwdActivity;
import com.prinodor.template.activity.more.CollectionActivity;
import com.prinodor.template.activity.more.CommentActivity;
import com.prinodor.template.activity.more.PersonalSettingActivity;
import com.prinodor.template.activity.more.SecuritySettingActivity;
import com.prinodor.template.activity.more.SuggestActivity;
import com.prinodor.template.activity.soulMate.FriendsListActivity;
import com.prinodor.template.base.YRootActivity;
import com.prinodor.template.bean.YCacheBean;
import com.prinodor.template.cache.SCacheFile;
import com.prinodor.template.utils.UserUtils;

import java.io.File;

/**
 * 首页: a bottom tab bar that shows one tab at a time (fragments switched by hide/show) and a
 * "more" page of entries to the screens that nothing else opens.
 */
public class HomeActivity extends YRootActivity implements View.OnClickListener {

	/**
	 * The order here is the tab index used by tabs and createTab: 0 article, 1 stream, 2 all
	 * posts, 3 friends' posts, 4 more.
	 */
	private static final int[] TAB_IDS = {R.id.btn_tab_article, R.id.btn_tab_stream,
			R.id.btn_tab_all_post, R.id.btn_tab_friends_post, R.id.btn_tab_more};

	private YCacheBean cache;
	/**
	 * Filled lazily by onClick. An entry stays null until its tab is first tapped, and entry 4
	 * always stays null because createTab has no fragment for it.
	 */
	private final Fragment[] tabs = new Fragment[TAB_IDS.length];
	private Fragment currentFragment;// 当前显示的界面
	private LinearLayout morePage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setYYContentView(R.layout.home);
		leftButton.setVisibility(View.GONE);
		setTitleText(R.string.app_name);

		cache = (YCacheBean) getIntent().getSerializableExtra("cache");
		if (cache == null) {
			// An empty bean keeps createTab from dereferencing null when the activity is started
			// without the extra.
			cache = new YCacheBean();
		}
		morePage = (LinearLayout) findViewById(R.id.ll_more);
		addMoreEntry("个人设置", PersonalSettingActivity.class);
		addMoreEntry("修改手机号", ChangePhoneActivity.class);
		addMoreEntry("安全设置", SecuritySettingActivity.class);
		addMoreEntry(getString(R.string.add_friend), AddFriendActivity.class);
		addMoreEntry("Soul Mates", FriendsListActivity.class);
		addMoreEntry("我的收藏", CollectionActivity.class);
		addMoreEntry("我的评论", CommentActivity.class);
		addMoreEntry("用户反馈", SuggestActivity.class);
		addMoreEntry("应用推荐", AppUniteActivity.class);
		for (int id : TAB_IDS) {
			findViewById(id).setOnClickListener(this);
		}
		// Selecting the first tab by hand, after the listeners are set, gives the screen its
		// opening fragment and highlighted button.
		onClick(findViewById(R.id.btn_tab_article));
	}

	/** The fragment of a tab, made once from the splash's cache. */
	private Fragment createTab(int index) {
		switch (index) {
		case 0:
			return ArticleFragment.getInstance(cache.articleHeader, cache.article);
		case 1:
			return BlogWallFragment.getInstance(BlogWallFragment.TypeFrom.wall, cache.stream);
		case 2:
			return AllPostFragment.getInstance(cache.allPost);
		case 3:
			return FriendsPostFragment.getInstance(cache.friendsPost);
		default:
			return null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The post tabs apply the posts published or deleted elsewhere when they resume, so the
		// lists start afresh each time this screen is left.
		new File(SCacheFile.classDir(), "public_photo").delete();
		new File(SCacheFile.classDir(), "delete_photo").delete();
	}

	private void addMoreEntry(String label, final Class<?> screen) {
		TextView entry = (TextView) getLayoutInflater().inflate(R.layout.more_item, morePage, false);
		entry.setText(label);
		entry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A user who has a password changes it instead of setting a first one.
				boolean changePwd = screen == SecuritySettingActivity.class && Boolean.valueOf(UserUtils.getPWDStatus());
				startActivity(new Intent(HomeActivity.this, changePwd ? ChangePwdActivity.class : screen));
			}
		});
		morePage.addView(entry);
	}

	@Override
	public void onClick(View v) {
		// A view that matches no tab id falls back to index 0.
		int index = 0;
		for (int i = 0; i < TAB_IDS.length; i++) {
			findViewById(TAB_IDS[i]).setSelected(TAB_IDS[i] == v.getId());
			if (TAB_IDS[i] == v.getId()) {
				index = i;
			}
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (currentFragment != null) {
			ft.hide(currentFragment);
		}
		if (tabs[index] == null) {
			tabs[index] = createTab(index);
			// The more tab yields null, so nothing is added and currentFragment becomes null. The
			// next tap then has nothing to hide, since the previous fragment was already hidden on
			// the way to this tab.
			if (tabs[index] != null) {
				ft.add(R.id.fl_home_content, tabs[index]);
			}
		} else {
			// Tapping the shown tab again hides and shows the same fragment in one transaction, so
			// it stays visible.
			ft.show(tabs[index]);
		}
		ft.commit();
		currentFragment = tabs[index];
		findViewById(R.id.sv_more).setVisibility(v.getId() == R.id.btn_tab_more ? View.VISIBLE : View.GONE);
	}
}
