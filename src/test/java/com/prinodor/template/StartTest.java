package com.prinodor.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;

import com.android.kit.exception.NoNetworkException;
import com.prinodor.template.activity.HomeActivity;
import com.prinodor.template.activity.SplashActivity;
import com.prinodor.template.base.UncatchExceptionHandler;
import com.prinodor.template.base.YApplication;
import com.prinodor.template.bean.YCacheBean;
import com.prinodor.template.cache.RefreshTypeCache;
import com.prinodor.template.cache.SCacheFile;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.utils.LocationUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;


public class StartTest extends AppTest {

	@Test
	public void splashOpensHomeWithTheCaches() {
		BaseUtils.saveCacheFile("[\"cached\"]", SCacheFile.getStreamFile());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertSame(UncatchExceptionHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
		assertTrue(com.nostra13.universalimageloader.core.ImageLoader.getInstance().isInited());

		HomeActivity home = next(splash, HomeActivity.class);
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
		idle(600000);
		assertEquals("31.25", LocationUtils.getLatitude());

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		next(splash, HomeActivity.class);
		waitFor(() -> server.sessions.values().stream().anyMatch(s -> "121.5".equals(s.values.get("offset_longitude"))));
	}

	@Test
	public void imageCacheIsClearedOnlyWhenNineDaysOld() throws Exception {
		long day = 24L * 60 * 60 * 1000;
		File image = new File(SCacheFile.imageDirectory(), "a.png");
		assertTrue(image.createNewFile());
		RefreshTypeCache.setLong("cache_image_time", System.currentTimeMillis() - 8 * day);
		next(Robolectric.buildActivity(SplashActivity.class).setup().get(), HomeActivity.class);
		assertTrue(image.exists());

		RefreshTypeCache.setLong("cache_image_time", System.currentTimeMillis() - 9 * day);
		next(Robolectric.buildActivity(SplashActivity.class).setup().get(), HomeActivity.class);
		waitFor(() -> !image.exists());
		assertTrue(RefreshTypeCache.getLong("cache_image_time") > System.currentTimeMillis() - day);
	}

	@Test
	public void offlineAndErrorStatusEndInTheScreensErrors() throws Exception {
		YHttpClient client = new YHttpClient();
		try {
			client.getString(server.url() + "/no/such/path/");
			fail();
		} catch (IOException expected) {
		}
		ConnectivityManager cm = (ConnectivityManager) YApplication.CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		try {
			client.getString("https://u14.api.example/open/user/login/", new HashMap<>());
			fail();
		} catch (NoNetworkException expected) {
		}
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.baseHandler.sendEmptyMessage(68);
		idle(10);
		assertEquals(home.getString(R.string.no_network_msg), ShadowToast.getTextOfLatestToast());
		assertFalse(server.log.stream().anyMatch(l -> l.startsWith("/open/user/login/")));
	}
}
