/*
 * Small stand-in for androidx.appcompat.app.AppCompatActivity, written here because the real AAR's
 * resources need aapt2, which this build lacks (see README.md, Stand-ins). A plain Activity that,
 * on create, sets the night bits of its resources' configuration from
 * AppCompatDelegate.getDefaultNightMode() (follow-system takes the system's bits).
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

public class AppCompatActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyNightMode();
        super.onCreate(savedInstanceState);
    }

    // Resources.updateConfiguration is deprecated but is the plain way to change the night bits
    // of an already created activity.
    @SuppressWarnings("deprecation")
    private void applyNightMode() {
        int night;
        switch (AppCompatDelegate.getDefaultNightMode()) {
            case AppCompatDelegate.MODE_NIGHT_NO:
                night = Configuration.UI_MODE_NIGHT_NO;
                break;
            case AppCompatDelegate.MODE_NIGHT_YES:
                night = Configuration.UI_MODE_NIGHT_YES;
                break;
            default:
                night = Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                break;
        }
        Resources resources = getResources();
        Configuration current = resources.getConfiguration();
        if ((current.uiMode & Configuration.UI_MODE_NIGHT_MASK) == night) return;
        Configuration config = new Configuration(current);
        config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | night;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
