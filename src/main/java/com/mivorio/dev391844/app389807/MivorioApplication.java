package com.mivorio.dev391844.app389807;

import android.app.Application;
import android.content.Context;

// Holds the application Context for the static helpers (NetworkUtils, AudioCacheMap).
public class MivorioApplication extends Application {
    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
