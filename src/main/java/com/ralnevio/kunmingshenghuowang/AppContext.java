package com.ralnevio.kunmingshenghuowang;

import android.app.Application;

/** The app's Application, named in the manifest; it hands its context to code without one. */
public class AppContext extends Application {

    private static AppContext instance;

    public static AppContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
