// Stand-in for Wm Shell's PiP menu controller: the PiP menu view's controller, which holds the
// PiP media controller.
package com.android.wm.shell.pip.phone;

import com.android.wm.shell.pip.PipMediaController;

public class PhonePipMenuController {
    private final PipMediaController mMediaController;

    public PhonePipMenuController(PipMediaController mediaController) {
        mMediaController = mediaController;
    }
}
