/*
 * Keeps the running Application in a static field that getInstance returns once onCreate has run,
 * then hands it to IntentHelper.trackActivities.
 */
package com.torterio.androidcore;

import android.app.Application;

import com.torterio.androidcore.util.IntentHelper;

public abstract class BaseApplication extends Application {

    private static BaseApplication mApplication;

    public static BaseApplication getInstance(){
        return mApplication;
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate, so getInstance is non-null during the calls that follow.
        BaseApplication.mApplication=this;
        super.onCreate();
        IntentHelper.trackActivities(this);
    }
}
