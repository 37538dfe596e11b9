// Stand-in for Wm Shell's PiP media controller: it holds the media session controller of the app
// in picture-in-picture, which the module's playback bar reads and seeks through.
package com.android.wm.shell.pip;

import android.media.session.MediaController;

public class PipMediaController {
    private MediaController mMediaController;

    /** The session of the app in picture-in-picture became the active one. */
    public void setActiveMediaController(MediaController controller) {
        mMediaController = controller;
    }
}
