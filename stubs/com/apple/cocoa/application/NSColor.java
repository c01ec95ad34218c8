// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.application.NSColor), on AWT.
package com.apple.cocoa.application;

import java.awt.Color;

public class NSColor {
    private static final NSColor red = new NSColor(Color.red), white = new NSColor(Color.white);
    final Color color;

    NSColor(Color color) { this.color = color; }

    public static NSColor redColor() { return red; }

    public static NSColor whiteColor() { return white; }
}
