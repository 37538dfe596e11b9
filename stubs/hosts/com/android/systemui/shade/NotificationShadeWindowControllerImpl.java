// Stand-in for SystemUI's NotificationShadeWindowControllerImpl: it keeps the shade window's
// current state and applies each change of it (apply); there is no window to apply it to here.
package com.android.systemui.shade;

public class NotificationShadeWindowControllerImpl {
    public final NotificationShadeWindowState mCurrentState = new NotificationShadeWindowState();

    private void apply(NotificationShadeWindowState state) {
    }
}
