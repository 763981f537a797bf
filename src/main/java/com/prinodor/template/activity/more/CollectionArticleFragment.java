/*
 * Shows the user's bookmarked articles in a pull-to-refresh list. A background load reads tag
 * colours from resources, fetches the bookmark list over HTTP and parses it in message. message
 * refills both the adapter's row maps and the shared CollectionArticleSingleton, and posts the row
 * swap to the UI thread. onTaskFinish then ends the loading state and the refresh animation. The
 * unread marker, title colour and tag background are set in onSpecialViewBinder from stored read
 * flags and the tag colour map, and detaching empties the shared singleton.
 */
package com.prinodor.template.activity.more;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.kit.exception.NoNetworkException;
import com.android.kit.utils.KitAdapter;
import com.android.kit.utils.KitLog;
import com.android.kit.utils.SpecialViewBinderListener;
import com.prinodor.template.R;
import com.prinodor.template.activity.article.ArticleDetailsActivity;
import com.prinodor.template.base.YRootFragment;
import com.prinodor.template.bean.MagazineBean;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.ArticleHaveReadUtil;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.widget.list.PullToRefreshBase;
import com.prinodor.template.widget.list.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionArticleFragment extends YRootFragment implements
		AdapterView.OnItemClickListener, SpecialViewBinderListener,
		PullToRefreshBase.OnRefreshListener<ListView> {
	private PullToRefreshListView messageListView;
	private static final int LOAD_ARTICLE = 1;
	private KitAdapter adapter;
	/**
	 * Row maps backing the adapter, keyed by the names in the from array; in this class they are
	 * only replaced inside runOnUiThread.
	 */
	private List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	/**
	 * Maps a tag name to its colour, filled from two parallel resource arrays before each fetch.
	 */
	private HashMap<String, Integer> mTypeMap = new HashMap<String, Integer>();
	/**
	 * The same process-wide instance that message refills and onDetach empties.
	 */
	private CollectionArticleSingleton articles;
	private static final int REQUEST_CODE = 2;
	public CollectionArticleFragment() {
		articles = CollectionArticleSingleton.getInstance();
	}

	public static CollectionArticleFragment getInstance() {
		return new CollectionArticleFragment();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.article_fragment, container, false);
		messageListView = (PullToRefreshListView) view
				.findViewById(R.id.lv_message);
		messageListView.getRefreshableView().setDivider(getResources().getDrawable(R.drawable.line_bg));
		messageListView.setOnItemClickListener(this);
		messageListView.setOnRefreshListener(this);
		messageListView.getRefreshableView().setCacheColorHint(0);
		// Each key maps by index to the view id at the same place in the int array, so "id" feeds
		// the unread marker and "tags" the tag label.
		String[] from = { "id", "icon_url", "title", "summary", "tags" };
		adapter = new KitAdapter(getActivity(), data,
				R.layout.article_list_item, from, new int[] {
						R.id.tv_article_new, R.id.iv_article_logo,
						R.id.tv_article_title, R.id.tv_article_summary,
						R.id.tv_article_tag });
		adapter.setSpecialViewBinderListener(this);
		adapter.setCurrentViewBackground(R.drawable.moren,R.drawable.moren);
		messageListView.setAdapter(adapter);
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		startTask(LOAD_ARTICLE);
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public boolean onSpecialViewBinder(View spView, Object value, View parent,
			Map<String, ?> map, int position) {

		// Returns true only for the three views bound here; any other id returns false.
		boolean flag=false;
		switch (spView.getId()) {
		case R.id.tv_article_new:
			// This view's value is the row's id string, since "id" is its from key; an article
			// already marked read hides the marker.
			boolean isRead= ArticleHaveReadUtil.readHaveRead((String)value);
			if(isRead){
				spView.setVisibility(View.GONE);
				((TextView) spView).setTextColor(0xff555555);
			}else{
				spView.setVisibility(View.VISIBLE);
				((TextView) spView).setTextColor(0xffdc6a86);
			}
			flag=true;
			break;
		case R.id.tv_article_title:
			// The title's value is its text, so the read flag is looked up with the row's id taken
			// from the map.
			boolean isRead_2=ArticleHaveReadUtil.readHaveRead((String)map.get("id"));
			((TextView) spView).setText((CharSequence) value);
			if(isRead_2){
				((TextView) spView).setTextColor(0xff555555);
			}else{
				((TextView) spView).setTextColor(0xffdc6a86);
			}
			flag=true;
			break;
		case R.id.tv_article_tag:
			((TextView) spView).setText((CharSequence) value);
			// A tag missing from the resource arrays, or spelled differently, gets a gray
			// background.
			if(mTypeMap.containsKey(value)){
				spView.setBackgroundColor(mTypeMap.get(value));
			}else{
				spView.setBackgroundColor(Color.GRAY);
			}
			flag=true;
			break;

		default:
			break;
		}
		return flag;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), ArticleDetailsActivity.class);
		KitLog.d(TAG, "" + position);
		// The detail screen gets the clicked position minus one, so clicking list position 3 sends
		// 2.
		intent.putExtra("position", position - 1);
		intent.putExtra("FromType", ArticleDetailsActivity.FromType.collect);
		startActivityForResult(intent, REQUEST_CODE);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE) {
			// Rebinding rereads every row's read flag, so read flags changed on the detail screen
			// show up in the colours and markers.
			adapter.notifyDataSetChanged();
		}

	}
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		runAsyncTask(this, LOAD_ARTICLE);
	}

	@Override
	public void onTaskFinish(int tag, Object result) {
		switch (tag) {
		case LOAD_ARTICLE:
			// Ends the loading state and the pull-to-refresh animation; the row swap itself was
			// already posted by message.
			finishLoading();
			adapter.notifyDataSetChanged();
			messageListView.onRefreshComplete();
			break;
		default:
			break;
		}
		super.onTaskFinish(tag, result);
	}
	@Override
	public Object onTaskLoading(int tag) {
		
		switch (tag) {
		case LOAD_ARTICLE:
			String url="http://api.example/open/article/bookmarked/";
			YHttpClient httpClient=new YHttpClient();
			try {
				String[]tags=getActivity().getResources().getStringArray(R.array.tag_name_items);
				int[]colors=getActivity().getResources().getIntArray(R.array.tag_color_items);
				// The loop length comes from the colour array, so the tag array must have at least
				// as many entries or indexing throws.
				int len=colors.length;
				for (int i = 0; i < len; i++) {
					mTypeMap.put(tags[i], colors[i]);
				}
				
				String result=httpClient.getString(url);
				// Returns true only when the response held a non-empty data array; by then the row
				// update is already queued on the UI thread.
				return message(result);
			} catch (ClientProtocolException e) {
				// A network failure sends a code to the base handler and falls through to the
				// superclass result instead of parsing.
				baseHandler.sendEmptyMessage(17);
			} catch (IOException e) {
				baseHandler.sendEmptyMessage(17);
			}catch (NoNetworkException e) {
				baseHandler.sendEmptyMessage(68);
			}
		}
		return super.onTaskLoading(tag);
	}
	

	/**
	 * 解析服务器返回的消息
	 */
	
	private synchronized boolean message(final String msg) {
		try {
			JSONObject json = new JSONObject(msg);
			json.toString();
			JSONArray jsonData = json.optJSONArray("data");
			// A response without a data array returns false with no message sent; only a parse
			// failure reaches the base handler.
			if (jsonData != null) {
				int size = jsonData.length();
				if (size > 0) {
					final List<HashMap<String, Object>> tempData =new  ArrayList<HashMap<String, Object>>();
					// The shared list is emptied only when there are rows to replace it, so an
					// empty response keeps the previous bookmarks.
					articles.clear();
					baseHandler.sendEmptyMessage(34);
					for (int i = 0; i < size; i++) {

						JSONObject jsonObj = jsonData.optJSONObject(i);
						MagazineBean mb = new MagazineBean(jsonObj);
						HashMap<String, Object> itemMap = new HashMap<String, Object>();
						itemMap.put("id", ""+mb.id);
						itemMap.put("icon_url", mb.icon_url);
						itemMap.put("title", mb.title);
						itemMap.put("summary", mb.summary);
						itemMap.put("tags", mb.tags);
						tempData.add(itemMap);
						// The singleton drops any earlier equal bean on add, so a bean repeated in
						// the response keeps only its last position there.
						articles.add(mb);
					}
					// Rows are built off the UI thread in tempData and swapped into data in one
					// step on the UI thread.
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							data.clear();
							data.addAll(tempData);
							adapter.notifyDataSetChanged();
						}
					});
					return true;
				} else {
					// 显示空提示
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// An empty response shows the no-data page only when the list has no
							// rows yet; otherwise the existing rows stay and a message goes to the
							// base handler.
							if (data.size() <= 0) {
								getActivity().runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										messageListView.setEmptyView(BaseUtils.getErrorPageView(getActivity(),"暂无数据"));
									}
								});
								
							} else {
								baseHandler.sendEmptyMessage(85);
							}				
						}
					});
				}

			}
		} catch (JSONException e) {
			baseHandler.sendEmptyMessage(136);
		}
		return false;
	}
	@Override
	public void onDetach() {
		// Empties the shared list so it does not outlive this fragment's copy of the rows.
		CollectionArticleSingleton.getInstance().clear();
		super.onDetach();
	}
}
