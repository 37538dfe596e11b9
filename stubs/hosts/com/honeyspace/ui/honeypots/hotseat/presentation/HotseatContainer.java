// Stand-in for One UI Home's hotseat container (the dock's row of app icons at the bottom of the
// home screen). Its icons are its children; setup binds the hotseat's view model to it.
package com.honeyspace.ui.honeypots.hotseat.presentation;

import android.content.Context;
import android.widget.RelativeLayout;

import com.honeyspace.ui.honeypots.hotseat.viewmodel.HotseatViewModel;

public class HotseatContainer extends RelativeLayout {
    private HotseatViewModel viewModel;

    public HotseatContainer(Context context) {
        super(context);
    }

    public void setup(HotseatViewModel viewModel) {
        this.viewModel = viewModel;
    }
}
