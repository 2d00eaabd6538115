/*
 * Keeps the running Application in a static field set in onCreate, so getInstance returns null
 * until the system has created the application.
 */
package com.zendavia.smartpillow;

import android.app.Application;

public class SmartPillowApp extends Application {

    private static SmartPillowApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static SmartPillowApp getInstance() {
        return instance;
    }

}
