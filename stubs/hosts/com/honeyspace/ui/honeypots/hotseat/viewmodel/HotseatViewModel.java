// Stand-in for One UI Home's hotseat view model, which the hotseat container is set up with. The
// module only names its type.
package com.honeyspace.ui.honeypots.hotseat.viewmodel;

public class HotseatViewModel {
}
