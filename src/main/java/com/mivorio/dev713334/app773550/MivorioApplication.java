package com.mivorio.dev713334.app773550;

import android.app.Application;

/**
 * The app's Application; components without a Context of their own (such as FileAssetProvider's
 * error messages) reach resources through getInstance().
 */
public class MivorioApplication extends Application {
    private static MivorioApplication instance;

    public static MivorioApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance is null until this runs. Content providers are created before this and would
        // see null.
        instance = this;
    }
}
