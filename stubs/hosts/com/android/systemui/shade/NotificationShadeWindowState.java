// Stand-in for SystemUI's NotificationShadeWindowState: the shade window's state that
// NotificationShadeWindowControllerImpl applies (keyguard flags and the status bar state).
package com.android.systemui.shade;

public class NotificationShadeWindowState {
    public boolean keyguardShowing;
    public int statusBarState;
    public boolean keyguardOccluded;
    public boolean bouncerShowing;
    public boolean keyguardNeedsInput;
    public boolean dozing;
    public boolean dreaming;
    public boolean keyguardGoingAway;
    public boolean keyguardFadingAway;
    public boolean qsExpanded;
    public boolean communalVisible;
    public boolean isSwitchingUsers;
    public boolean securedWindow;
}
