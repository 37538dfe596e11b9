// Stand-in for SystemUI's ShadeControllerImpl, which holds the shade window controller.
package com.android.systemui.shade;

public class ShadeControllerImpl implements ShadeController {
    public NotificationShadeWindowControllerImpl mNotificationShadeWindowController;
}
