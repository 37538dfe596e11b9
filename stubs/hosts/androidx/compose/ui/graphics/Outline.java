// Stand-in for Compose's Outline: Rounded carries a rounded rectangle (roundRect), Rectangle a
// plain one.
package androidx.compose.ui.graphics;

import androidx.compose.ui.geometry.RoundRect;

public abstract class Outline {
    public static final class Rounded extends Outline {
        public final RoundRect roundRect;

        public Rounded(RoundRect roundRect) {
            this.roundRect = roundRect;
        }
    }

    public static final class Rectangle extends Outline {
    }
}
