// Stand-in for androidx.appcompat's SearchView as system apps ship it: a row on a rounded search
// plate background. Application glass plates the views of this class.
package androidx.appcompat.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;

public class SearchView extends LinearLayout {
    public SearchView(Context context) {
        super(context);
        GradientDrawable plate = new GradientDrawable();
        plate.setColor(0xFFF2F2F2);
        plate.setCornerRadius(20 * getResources().getDisplayMetrics().density);
        setBackground(plate);
    }
}
