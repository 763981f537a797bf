/*
 * Supplies one ViewPager page per MagazineBean, wrapping an ArticleDetailsView inside the inflated
 * article_details_item layout. Live pages are kept in a SparseArray keyed by article id, which
 * instantiateItem fills and destroyItem empties. The lookup methods report on a page by that id
 * and return null or false once it is gone. Each new page also sends a view-article analytics
 * event.
 */
package com.prinodor.template.activity.article;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;
import com.prinodor.template.R;
import com.prinodor.template.bean.MagazineBean;

import java.util.ArrayList;
import java.util.HashMap;

public class ArticlePagerAdapter extends PagerAdapter {
	private ArrayList<MagazineBean> magazines = null;
	private Context context;
	private LayoutInflater mInflater;
	private ViewGroup.LayoutParams mLayoutPara = null;
	/**
	 * Keyed by article id, not pager position, so callers pass the bean id; beans that share an id
	 * share one entry.
	 */
	private SparseArray<ArticleDetailsView> pages = new SparseArray<ArticleDetailsView>();

	public ArticlePagerAdapter(Context context, ArrayList<MagazineBean> magazines) {
		this.mLayoutPara = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		this.magazines = magazines;
		this.context = context;
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return magazines.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Any media playing on the page is stopped before the page is dropped from pages and removed
		// from the container.
		destroyMediaPlayer(magazines.get(position).id);
		pages.remove(magazines.get(position).id);
		container.removeView((View) object);
		Runtime.getRuntime().gc(); 
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the inflated root view itself, so an identity check matches a
		// page to its key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mInflater.inflate(R.layout.article_details_item, null);
		RelativeLayout contentLayout = (RelativeLayout) view
				.findViewById(R.id.detail_item);
		ArticleDetailsView detailsView = new ArticleDetailsView(context,
				magazines.get(position));
		pages.put(magazines.get(position).id, detailsView);
		contentLayout.addView(detailsView.getView(), mLayoutPara);
		container.addView(view, mLayoutPara);

		HashMap<String, String> eventValues = new HashMap<String, String>();
		eventValues.put("article-id", String.valueOf(magazines.get(position).id));
		eventValues.put("article-title", magazines.get(position).title);

		// The event is sent on each instantiation, so a page re-created after being swiped away is
		// counted again.
		MobclickAgent.onEvent(context, "view-article", eventValues);
		return view;
	}

	public void destroyMediaPlayer(int id) {
		// Each level is null-checked, so an id with no live page, or a page without a player, does
		// nothing.
		if (pages.get(id) != null && pages.get(id).getPlayer() != null
				&& pages.get(id).getPlayer().mediaPlayer != null) {
			pages.get(id).getPlayer().mediaPlayer.stop();
		}
	}

	public WebView getWebTest(int id) {
		return pages.get(id) != null ? pages.get(id).getWebTest() : null;
	}
	
	public View getAppraisalView(int id) {
		return pages.get(id) != null ? pages.get(id).appraisalView : null;
	}

	/**
	 * Both flags read false for an id whose page is not live, the same as for a page that has not
	 * failed or finished.
	 */
	public boolean isError(int id) {
		return pages.get(id) != null ? pages.get(id).error : false;
	}
	
	public boolean isFinish(int id) {
		return pages.get(id) != null ? pages.get(id).finish : false;
	}
}
