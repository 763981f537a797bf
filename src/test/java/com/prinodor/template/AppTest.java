package com.prinodor.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.prinodor.template.base.YApplication;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.utils.UserUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.HashMap;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stubs.server.ApiServer;

/**
 * Base of the app's tests: a stand-in API server on a free loopback port that api.server
 * points at, and helpers that let the main looper and the background tasks run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected ApiServer server;
	private Set<Thread> threadsBefore;

	@Before
	public void startServer() throws Exception {
		threadsBefore = Thread.getAllStackTraces().keySet();
		server = ApiServer.start();
		System.setProperty("api.server", server.url());
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("api.server");
		// lets this test's late workers end and post here, not into the next test's start
		endWorkers();
	}

	/** Lets the workers (unnamed threads) this test started end, for 3 s at most, and runs what they posted. */
	protected void endWorkers() {
		long end = System.currentTimeMillis() + 3000;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!threadsBefore.contains(t) && t.getName().startsWith("Thread-")) {
				try {
					t.join(Math.max(1, end - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper (100 ms of its clock at a time) until done, for 10 s at most. */
	protected static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 500; i++) {
			if (done.getAsBoolean()) {
				return;
			}
			idle(100);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		throw new AssertionError("timed out");
	}

	protected static void idle(long millis) {
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Logs in through the stand-in server's SMS login, as VerifyPhoneActivity does, keeps the user
	 * in UserUtils and returns the server's record of the user.
	 */
	protected JSONObject login(String mobile) throws Exception {
		YHttpClient client = new YHttpClient();
		HashMap<String, String> params = new HashMap<>();
		params.put("mobile", mobile);
		client.getString("https://api.example/open/user/request_verify/", params);
		String imei = BaseUtils.getIMEI(YApplication.CONTEXT);
		params.put("verify_code", server.smsCodes.get(mobile));
		params.put("device_id", imei);
		params.put("code", BaseUtils.getMD5Code(mobile, imei, params.get("verify_code")));
		JSONObject user = new JSONObject(client.getString("https://api.example/open/user/verify/", params)).getJSONObject("data");
		UserUtils.saveUserData(user);
		return server.users.get(user.getString("id"));
	}

	/** Waits for the activity that from starts next, and starts it. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null);
		if (!next[0].getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("started " + next[0].getComponent());
		}
		return Robolectric.buildActivity(type, next[0]).setup().get();
	}

	/** Hands the finished child's result to parent, as the system does. */
	protected static void back(Activity child, Activity parent) {
		assertTrue(child.isFinishing());
		Shadows.shadowOf(parent).receiveResult(child.getIntent(), Shadows.shadowOf(child).getResultCode(), Shadows.shadowOf(child).getResultIntent());
		idle(10);
	}

	/** A finger on view: down at (x, y), moves of 12 px down, dy in all, and up; dy 0 is a tap. */
	protected static void drag(View view, float x, float y, int dy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int d = 12; d <= dy; d += 12) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + d, MotionEvent.ACTION_MOVE, x, y + d, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + dy + 12, MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	/**
	 * Pulls the list down at its top, then lets the reload's worker end while the main looper
	 * stands still, as a frame may come first: till then the adapter must hold the rows shown.
	 */
	protected static void pullHoldingRows(ListView list) throws InterruptedException {
		int shown = list.getAdapter().getCount();
		drag((View) list.getParent(), 10, 10, 268);
		Thread.sleep(500);
		assertEquals(shown, list.getAdapter().getCount());
		idle(100);
	}

	protected static int rows(ListView list) {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The row view of item i (after the list's headers), laid out on screen. */
	protected static View row(ListView list, int i) {
		idle(10);
		int position = i + list.getHeaderViewsCount();
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
			list.setSelection(position);
			idle(10);
		}
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull(row);
		return row;
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Whether a shown TextView in view reads text. */
	protected static boolean shows(View view, String text) {
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
