package com.prinodor.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.prinodor.template.activity.HomeActivity;
import com.prinodor.template.activity.more.AppUniteActivity;
import com.prinodor.template.activity.more.SuggestActivity;
import com.prinodor.template.widget.list.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.MoreArea;

/** The "more" page: bookmarks, my comments, feedback and recommended apps. */
public class MoreTest extends AppTest {

	/** Opens the "more" page's entry with that label. */
	private static <T extends Activity> T more(String label, Class<T> type) {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.btn_tab_more).performClick();
		ViewGroup page = (ViewGroup) home.findViewById(R.id.ll_more);
		for (int i = 0; i < page.getChildCount(); i++) {
			if (((TextView) page.getChildAt(i)).getText().toString().equals(label)) {
				page.getChildAt(i).performClick();
			}
		}
		return next(home, type);
	}

	@Test
	public void feedbackIsSentWithItsContact() {
		SuggestActivity suggest = more("用户反馈", SuggestActivity.class);
		suggest.rightLayout.performClick();
		assertEquals("请填写意见或建议", ShadowToast.getTextOfLatestToast());

		((EditText) suggest.findViewById(R.id.et_suggest_conent)).setText("字太小了");
		((EditText) suggest.findViewById(R.id.et_contact)).setText("13800000000");
		suggest.rightLayout.performClick();
		waitFor(suggest::isFinishing);
		assertEquals("提交信息成功", ShadowToast.getTextOfLatestToast());
		JSONObject sent = MoreArea.of(server).feedback.get(0);
		assertEquals("字太小了", sent.optString("content"));
		assertEquals("13800000000", sent.optString("contact"));
		assertEquals(1, MoreArea.of(server).feedback.size());
	}

	/** The rows of a screen's pull-to-refresh list, once loaded; row 0 is the list's header. */
	private static ListView rows(View screen, int id, int count) {
		ListView list = ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
		waitFor(() -> list.getAdapter().getCount() == count + 1);
		return list;
	}

	private static String text(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void recommendedAppsAreListedAndDownloadOpensTheLink() {
		AppUniteActivity apps = more("应用推荐", AppUniteActivity.class);
		ListView list = rows(apps.getWindow().getDecorView(), R.id.lv_message, 2);
		assertEquals("每日一读  (2.1)", text(list, 1, R.id.text_app_name));
		assertEquals("把照片整理成故事", text(list, 2, R.id.text_app_desc));

		list.performItemClick(null, 1, 1);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		Intent view = Shadows.shadowOf(apps).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://apps.example/download/daily_read.apk", view.getDataString());
	}
}
