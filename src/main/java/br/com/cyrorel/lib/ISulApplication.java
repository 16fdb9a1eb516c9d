package br.com.cyrorel.lib;

import android.app.Application;
import android.content.Context;

import br.com.cyrorel.lib.util.CachedLoader;
import br.com.cyrorel.lib.util.ISulAnalyticsTracker;

import com.activeandroid.ActiveAndroid;

/**
 * The app's Application: sets up the download cache, analytics and the database at start.
 */
public class ISulApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set first, so getAppContext() is already non-null while the calls below run.
        context = getApplicationContext();

        CachedLoader.Initialize(this);
        ISulAnalyticsTracker.configure(this);
        // ActiveAndroid must be initialised before any model is read or saved.
        ActiveAndroid.initialize(this);
    }

    public static Context getAppContext() {
        // This is null until onCreate has run.
        return context;
    }
}
