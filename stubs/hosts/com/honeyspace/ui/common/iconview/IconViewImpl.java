// Stand-in for One UI Home's icon view: an app icon of its item style's size, centred across the
// top of the view, above where its label goes.
package com.honeyspace.ui.common.iconview;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

import com.honeyspace.sdk.source.entity.ItemStyle;

public class IconViewImpl extends View {
    private final ItemStyle itemStyle;

    public IconViewImpl(Context context, ItemStyle itemStyle) {
        super(context);
        this.itemStyle = itemStyle;
    }

    /** The icon's centre in the view's own coordinates. */
    public Point getCenterPosition() {
        return new Point(getWidth() / 2, getPaddingTop() + itemStyle.getItemSize() / 2);
    }

    public ItemStyle getItemStyle() {
        return itemStyle;
    }
}
