/*
 * Small stand-in for androidx.appcompat.app.AppCompatDelegate, written here because the real AAR's
 * resources need aapt2, which this build lacks (see README.md, Stand-ins). It keeps only the
 * app-wide night mode that the code sets; AppCompatActivity applies it when an activity is created.
 */
package androidx.appcompat.app;

import android.util.Log;

public abstract class AppCompatDelegate {
    public static final int MODE_NIGHT_FOLLOW_SYSTEM = -1;
    public static final int MODE_NIGHT_NO = 1;
    public static final int MODE_NIGHT_YES = 2;

    private static final String TAG = "AppCompatDelegate";

    private static volatile int defaultNightMode = MODE_NIGHT_FOLLOW_SYSTEM;

    AppCompatDelegate() {
    }

    public static void setDefaultNightMode(int mode) {
        // Like the real one, an unknown mode is logged and ignored.
        if (mode != MODE_NIGHT_FOLLOW_SYSTEM && mode != MODE_NIGHT_NO && mode != MODE_NIGHT_YES) {
            Log.d(TAG, "setDefaultNightMode() called with an unknown mode");
            return;
        }
        defaultNightMode = mode;
    }

    public static int getDefaultNightMode() {
        return defaultNightMode;
    }
}
