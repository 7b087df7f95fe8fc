package com.braleno.meteo60;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * The application. Gives the application context to the classes that have none, and the activity
 * now in front (tracked through the activity lifecycle callbacks) to those that show dialogs or
 * start activities.
 */
public class Meteo60 extends Application implements Application.ActivityLifecycleCallbacks {

    private static Context appContext;
    private static Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        registerActivityLifecycleCallbacks(this);
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The activity now in front, or null when none is.
     */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * The activity now in front as a Context, for dialogs, which need an activity context.
     */
    public static Context getActivityContext() {
        return currentActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
