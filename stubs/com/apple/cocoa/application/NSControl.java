// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.application.NSControl), on Swing.
package com.apple.cocoa.application;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class NSControl {
    final JComponent c;
    Object target;
    String action;
    boolean quiet; // true while code changes the control: Swing's events then send no action

    NSControl(JComponent c) { this.c = c; }

    JComponent view() { return c; }

    public void setEnabled(boolean on) { set(() -> c.setEnabled(on)); }

    public boolean isEnabled() { return c.isEnabled(); }

    /** Sends the action for what the user did. */
    void send() { if (!quiet && action != null) NibLoader.send(action, this, target); }

    /** A change made by code: at once where that is safe, else later on the event thread; it sends no action. */
    void set(Runnable r) {
        Runnable q = () -> {
            quiet = true;
            try {
                r.run();
            } finally {
                quiet = false;
            }
        };
        if (NSApplication.headless() || SwingUtilities.isEventDispatchThread() || !c.isShowing()) q.run();
        else SwingUtilities.invokeLater(q);
    }
}
