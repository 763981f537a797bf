/*
 * Robolectric tests of app start-up: what the splash screen sets up and hands to the home screen,
 * the location fix stored and sent with login, the age at which the image cache is cleared, and
 * the messages shown for a failing server and for no network. Each test drives the test server and
 * the clock inherited from AppTest.
 */
package com.prinodor.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import com.prinodor.template.activity.HomeActivity;
import com.prinodor.template.activity.SplashActivity;
import com.prinodor.template.activity.regist.VerifyPhoneActivity;
import com.prinodor.template.base.UncatchExceptionHandler;
import com.prinodor.template.base.YApplication;
import com.prinodor.template.bean.YCacheBean;
import com.prinodor.template.cache.RefreshTypeCache;
import com.prinodor.template.cache.SCacheFile;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.utils.LocationUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;


public class StartTest extends AppTest {

	@Test
	public void splashOpensHomeWithTheCaches() {
		// A stream cache saved before the splash runs must reach HomeActivity inside the cache
		// extra.
		BaseUtils.saveCacheFile("[\"cached\"]", SCacheFile.getStreamFile());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Splash setup installs the app's uncaught-exception handler and starts the image loader.
		assertSame(UncatchExceptionHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
		assertTrue(com.nostra13.universalimageloader.core.ImageLoader.getInstance().isInited());

		HomeActivity home = next(splash, HomeActivity.class);
		// The splash finishes itself once home starts, and home opens on the article tab.
		assertTrue(splash.isFinishing());
		YCacheBean cache = (YCacheBean) home.getIntent().getSerializableExtra("cache");
		assertEquals("[\"cached\"]", cache.stream);
		assertEquals(View.VISIBLE, home.findViewById(R.id.btn_tab_more).getVisibility());
		assertTrue(home.findViewById(R.id.btn_tab_article).isSelected());
	}

	@Test
	public void locationFixIsSavedAndSentWithLogin() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.25);
		fix.setLongitude(121.5);
		LocationManager lm = (LocationManager) YApplication.CONTEXT.getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// Ten minutes of scheduled work let the app read the last known fix, stored as text.
		idle(600000);
		assertEquals("31.25", LocationUtils.getLatitude());

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		next(splash, HomeActivity.class);
		// Login from the splash sends the stored longitude as offset_longitude, seen in the
		// server's session values.
		waitFor(() -> server.sessions.values().stream().anyMatch(s -> "121.5".equals(s.values.get("offset_longitude"))));
	}

	@Test
	public void imageCacheIsClearedOnlyWhenNineDaysOld() throws Exception {
		long day = 24L * 60 * 60 * 1000;
		File image = new File(SCacheFile.imageDirectory(), "a.png");
		assertTrue(image.createNewFile());
		// An eight-day-old stamp keeps the cached image and a nine-day-old one has it deleted, so
		// the cut-off lies between the two.
		RefreshTypeCache.setLong("cache_image_time", System.currentTimeMillis() - 8 * day);
		next(Robolectric.buildActivity(SplashActivity.class).setup().get(), HomeActivity.class);
		assertTrue(image.exists());

		RefreshTypeCache.setLong("cache_image_time", System.currentTimeMillis() - 9 * day);
		next(Robolectric.buildActivity(SplashActivity.class).setup().get(), HomeActivity.class);
		waitFor(() -> !image.exists());
		// After clearing, the stamp is reset to about now.
		assertTrue(RefreshTypeCache.getLong("cache_image_time") > System.currentTimeMillis() - day);
	}

	@Test
	public void errorStatusAndOfflineEndInTheScreensMessages() {
		// what the screens show for an HTTP error status (code 17) and for no network (code 68)
		server.route("/open/user/request_verify/", req -> {
			throw new IllegalStateException("the server fails");
		});
		VerifyPhoneActivity verify = Robolectric.buildActivity(VerifyPhoneActivity.class).setup().get();
		((EditText) verify.findViewById(R.id.et_ver_phone)).setText("13800138000");
		verify.findViewById(R.id.btn_send_code).performClick();
		// the server's log first: an earlier test's late worker may have shown that message already
		waitFor(() -> server.log.size() == 1 && ShadowToast.showedToast(verify.getString(R.string.http_lose_msg)));

		ConnectivityManager cm = (ConnectivityManager) YApplication.CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the same tap stops before any request, so the server still logs
		// just one.
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		verify.findViewById(R.id.btn_send_code).performClick();
		waitFor(() -> ShadowToast.showedToast(verify.getString(R.string.no_network_msg)));
		assertEquals(1, server.log.stream().filter(l -> l.startsWith("/open/user/request_verify/")).count());
	}
}
