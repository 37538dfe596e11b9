/*
 * Small stand-in for the com.google.android.material R class, written here because the real AAR's
 * resources need aapt2, which this build lacks (see README.md, Stand-ins). The resources it names
 * are defined in stubs/res/values/material.xml; the numbers are the ids pinned for them in
 * stubs/res/values/public.xml, i.e. the ids they get in this app's package, as a library R has
 * after the app build.
 */
package com.google.android.material;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static int colorSurfaceContainer = 0x7f010000;
        public static int colorOnSurfaceVariant = 0x7f010001;
        public static int materialButtonOutlinedStyle = 0x7f010002;
    }

    public static final class style {
        private style() {
        }

        public static int TextAppearance_Material3_TitleMedium = 0x7f0f0300;
        public static int TextAppearance_Material3_TitleSmall = 0x7f0f0301;
    }
}
