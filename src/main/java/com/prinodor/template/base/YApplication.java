/*
 * Sets up the app's shared services once per process. It installs the crash handler, publishes the
 * application as a static context, configures the image loader and its disc cache, starts periodic
 * location updates and registers for push messages. Each location fix reaches onReceiveLocation,
 * goes through the handler, and is written field by field to the location cache through
 * LocationUtils.
 */
package com.prinodor.template.base;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.jpush.android.api.JPushInterface;

import com.android.kit.VersionInfo;
import com.android.kit.bitmap.CacheUtils;
import com.android.kit.bitmap.cache.disc.impl.UnlimitedDiscCache;
import com.android.kit.bitmap.cache.disc.naming.Md5FileNameGenerator;
import com.android.kit.bitmap.core.ImageLoader;
import com.android.kit.bitmap.core.ImageLoaderConfiguration;
import com.android.kit.bitmap.core.assist.QueueProcessingType;
import com.android.kit.utils.KitLog;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.umeng.analytics.MobclickAgent;
import com.prinodor.template.Device;
import com.prinodor.template.cache.SCacheFile;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.utils.LocationUtils;

import java.util.HashSet;

public class YApplication extends Application implements BDLocationListener {
	
	public static Context CONTEXT = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		UncatchExceptionHandler crashHandler = UncatchExceptionHandler.getInstance();
		crashHandler.init(getApplicationContext());
		
		// Static handle for code that has no context of its own; it stays null until this line
		// runs.
		CONTEXT = this;
		CacheUtils.setExternalCachePath(SCacheFile.imageDirectory().getPath());
		BaseUtils.initDeviceInfo(this);
		// Loader threads run at NORM_PRIORITY - 2, that is 5 - 2 = 3, below normal priority. LIFO
		// order starts the most recently requested image first, and the disc cache writes into the
		// same image directory passed to CacheUtils above.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.enableLogging()
				.discCache(new UnlimitedDiscCache(SCacheFile.imageDirectory()))
				.build();
		ImageLoader.getInstance().init(config);
		
		initLocation();
		
		// Push setup is wrapped so that any exception here is only logged. The analytics debug
		// setting below still runs and onCreate completes.
		try{
			JPushInterface.setDebugMode(VersionInfo.isDebug());
			JPushInterface.init(this);
			HashSet<String> tags = new HashSet<String>();
			tags.add(Device.ver);
			JPushInterface.setAliasAndTags(this, BaseUtils.getIMEI(this), tags);
		} catch(Exception e) {
			KitLog.printStackTrace(e);
		}
		
		MobclickAgent.setDebugMode(VersionInfo.isDebug());
	}
	
	private void initLocation() {
		LocationClient mLocationClient = new LocationClient(this);
		mLocationClient.setAK("YOUR_BAIDU_LOCATION_AK");
		LocationClientOption option = new LocationClientOption();
		
		option.setCoorType("gcj02");
		option.setServiceName("com.baidu.location.service_v2.2");
		option.setPoiExtraInfo(true);
		// Asks for one fix every 600000 ms (ten minutes) in gcj02 coordinates, with full address
		// details so the city, province, district and address fields saved later can be filled.
		option.setScanSpan(600000);
		option.setAddrType("all");
		option.setPriority(1);
		option.setPoiNumber(10);
		option.disableCache(true);	
		mLocationClient.setLocOption(option);
		mLocationClient.registerLocationListener(this);
		mLocationClient.start();
	}
	
	@Override
	public void onReceiveLocation(BDLocation location) {
		// Null fixes are dropped. A valid one is posted to the handler, so the saving happens on
		// the thread that built the handler, the main thread on which the application is created.
		if (location != null){
			Message msg = new Message();
			msg.obj = location;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onReceivePoi(BDLocation poiLocation) {

	}

	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			KitLog.err("save location info to cache.");
			BDLocation location = (BDLocation) msg.obj;
			// Numbers are stored as strings through + "", so a latitude of 31.2 is saved as
			// "31.2".
			LocationUtils.saveLatitude(location.getLatitude() + "");
			LocationUtils.saveLongitude(location.getLongitude() + "");
			LocationUtils.saveCityName(location.getCity());
			LocationUtils.saveLocationAccuracy(location.getRadius() + "");
			LocationUtils.saveProvinceName(location.getProvince());
			LocationUtils.saveDistrictName(location.getDistrict());
			LocationUtils.saveLocationAddr(location.getAddrStr());
			super.handleMessage(msg);
		}
	};
}
