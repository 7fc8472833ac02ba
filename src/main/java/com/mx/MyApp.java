/*
 * Application class for the app. It installs MultiDex when the base context is attached, before
 * onCreate runs. On creation it runs DCloud's own setup first, then turns on Baidu Mobile Stat
 * automatic tracing with debug output.
 */
package com.mx;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.baidu.mobstat.StatService;

import io.dcloud.application.DCloudApplication;

public class MyApp extends DCloudApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        StatService.autoTrace(this);
        //参数 context:应用的Context application, StatService.EXCEPTION_LOG：启用异常捕获， StatService.JAVASCRIPT：启用JAVASCRIPT, StatService.PROGRESS_MONITOR：启用进度检测
        StatService.setOn(this, 16);
        //调试模式
        StatService.setDebugOn(true);

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs during attachBaseContext, which comes before onCreate, so classes in secondary dex
        // files can be loaded by the time onCreate runs.
        MultiDex.install(base);
    }
}
