// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.application.NSFont), on AWT.
package com.apple.cocoa.application;

import java.awt.Font;

public class NSFont {
    final Font font;

    NSFont(Font font) { this.font = font; }

    /** The font of messages; a size of 0 or less is the usual size. */
    public static NSFont messageFontOfSize(float size) {
        return new NSFont(new Font(Font.DIALOG, Font.PLAIN, 12).deriveFont(size > 0 ? size : 12f));
    }
}
