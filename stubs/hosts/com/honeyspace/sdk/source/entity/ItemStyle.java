// Stand-in for One UI Home's item style: how an icon is drawn, of which the module reads the icon
// size in pixels.
package com.honeyspace.sdk.source.entity;

public class ItemStyle {
    private final int itemSize;

    public ItemStyle(int itemSize) {
        this.itemSize = itemSize;
    }

    public int getItemSize() {
        return itemSize;
    }
}
