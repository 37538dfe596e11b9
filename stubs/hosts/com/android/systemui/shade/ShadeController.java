// Stand-in for SystemUI's ShadeController, the key under which Dependency hands out the shade
// controller.
package com.android.systemui.shade;

public interface ShadeController {
}
