package one.widebox.eas.internal;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * The application context, kept when the app is created.
     */
    public static Context getContext() {
        return context;
    }
}
