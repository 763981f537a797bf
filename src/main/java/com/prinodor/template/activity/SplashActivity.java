package com.prinodor.template.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.android.kit.exception.NoNetworkException;
import com.android.kit.utils.KitLog;
import com.prinodor.template.R;
import com.prinodor.template.base.YRootActivity;
import com.prinodor.template.bean.YCacheBean;
import com.prinodor.template.cache.RefreshTypeCache;
import com.prinodor.template.cache.SCacheFile;
import com.prinodor.template.simple.YHttpClient;
import com.prinodor.template.utils.BaseUtils;
import com.prinodor.template.utils.LocationUtils;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;

/**
 * 闪屏
 */
public class SplashActivity extends YRootActivity
{

    private ImageView splashView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 加载启动图片
        setContentView(R.layout.splash);
        splashView = (ImageView) findViewById(R.id.iv_splash);
        AlphaAnimation animation = new AlphaAnimation(0.1f, 1.0f);
        animation.setDuration(3000);
        // Keeps the image fully opaque after the fade until the next page opens.
        animation.setFillAfter(true);

        // File deletion runs off the UI thread, alongside the three-second fade, so it does not
        // hold up the splash.
        new Thread(new Runnable() {
            @Override
            public void run() {
                long lastTime = RefreshTypeCache.getLong("cache_image_time");
                long currentTime = System.currentTimeMillis();
                // number of elapsed three-day periods since the image cache was last cleared
                long periods = Math.abs(currentTime - lastTime) / (1000L * 60 * 60 * 24 * 3);
                // Three periods of 259,200,000 ms each, so the image cache is cleared only after
                // at least nine days. Math.abs means a clock set backwards by nine days or more
                // also triggers it.
                if (periods >= 3) {
                    KitLog.err("清除缓存数据……");
                    BaseUtils.clearFile(SCacheFile.imageDirectory());
                    // The timer restarts from the moment of clearing, so the next clear comes nine
                    // or more days after this one.
                    RefreshTypeCache.setLong("cache_image_time", System.currentTimeMillis());
                }
            }
        }).start();

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The request runs on its own thread because Android rejects network calls on the
                // main thread. Opening the next page does not wait for it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        YHttpClient httpClient = new YHttpClient();
                        HashMap<String, String> params = new HashMap<>();
                        params.put("province", LocationUtils.getProvinceName());
                        params.put("city", LocationUtils.getCityName());
                        params.put("district", LocationUtils.getDistrictName());
                        params.put("offset_latitude", LocationUtils.getLatitude());
                        params.put("offset_longitude", LocationUtils.getLongitude());
                        params.put("address", LocationUtils.getLocationAddr());
                        params.put("offset.accury", LocationUtils.getLocationAccuracy());


                        try {
                            httpClient.getString("https://u14.api.example/open/user/login/",params);
                        }catch (ClientProtocolException e){

                        }catch (IOException | NoNetworkException e){

                        }

                    }
                }).start();

                // Task loading and finishing continue in onTaskLoading and onTaskFinish below.
                runAsyncTask(SplashActivity.this, 17);
            }
        });
        splashView.startAnimation(animation);
    }

    @Override
    public Object onTaskLoading(int taskId) {
        YCacheBean cacheBean = new YCacheBean();
        cacheBean.article = BaseUtils.getYCache(SCacheFile.getArticleFile());
        cacheBean.articleHeader = BaseUtils.getYCache(SCacheFile.getArticleHeaderFile());
        cacheBean.stream = BaseUtils.getYCache(SCacheFile.getStreamFile());
        cacheBean.allPost = BaseUtils.getYCache(SCacheFile.getAllPosts());
        cacheBean.friendsPost = BaseUtils.getYCache(SCacheFile.getFriendsPosts());

        return cacheBean;
    }

    @Override
    public void onTaskFinish(int taskId, Object result) {
        YCacheBean cacheBean = (YCacheBean) result;
        nextPage(cacheBean);
    }

    /**
     * 跳转
     */
    private void nextPage(YCacheBean cacheBean) {
        Intent i = new Intent();
        i.setClass(this, HomeActivity.class);
        i.putExtra("cache", cacheBean);
        startActivity(i);
        // Finishing keeps the back button from returning to the splash.
        finish();
        KitLog.d(TAG, "AlphaAnimation has finished,we can get next page");
    }

}
