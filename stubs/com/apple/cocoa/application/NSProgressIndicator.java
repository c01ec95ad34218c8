// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.application.NSProgressIndicator), on Swing.
package com.apple.cocoa.application;

import javax.swing.JProgressBar;

public class NSProgressIndicator extends NSControl {

    NSProgressIndicator() { super(new JProgressBar(0, 100)); }

    /** 0 to 100. */
    public void setDoubleValue(double d) { set(() -> ((JProgressBar) c).setValue((int) Math.round(d))); }
}
