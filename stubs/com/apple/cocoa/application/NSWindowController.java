// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.application.NSWindowController).
package com.apple.cocoa.application;

public class NSWindowController {
    private final String nibName;
    private final Object owner;
    NSWindow window;

    public NSWindowController(String nibName) { this(nibName, null); }

    /** A controller whose nib has another owner (a document's). */
    NSWindowController(String nibName, Object owner) {
        this.nibName = nibName;
        this.owner = owner == null ? this : owner;
    }

    /** Loads the nib on the first call, with the owner; then awakeFromNib and windowDidLoad. */
    public NSWindow window() {
        if (window == null) {
            window = NibLoader.load(nibName, owner);
            if (owner instanceof NSDocument d) {
                window.doc = d;
                window.title = d.displayName();
                NSApplication.key = window;
                d.awakeFromNib();
                d.windowControllerDidLoadNib(this);
            } else {
                awakeFromNib();
                windowDidLoad();
            }
        }
        return window;
    }

    public boolean isWindowLoaded() { return window != null; }

    public void showWindow(Object sender) { window().makeKeyAndOrderFront(sender); }

    public void awakeFromNib() { }

    public void windowDidLoad() { }
}
