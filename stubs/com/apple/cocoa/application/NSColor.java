// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.application.NSColor), on AWT.
package com.apple.cocoa.application;

import java.awt.Color;

public class NSColor {
    final Color color;

    NSColor(Color color) { this.color = color; }

    public static NSColor redColor() { return new NSColor(Color.red); }

    public static NSColor whiteColor() { return new NSColor(Color.white); }
}
