// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.application.NSColorWell), on Swing.
package com.apple.cocoa.application;

import java.awt.Color;
import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class NSColorWell extends NSControl {

    NSColorWell() {
        super(new JPanel());
        c.setBackground(Color.white);
        c.setBorder(BorderFactory.createLineBorder(Color.gray));
    }

    private volatile NSColor color = NSColor.whiteColor();

    public void setColor(NSColor color) {
        this.color = color;
        set(() -> c.setBackground(color.color));
    }

    public NSColor color() { return color; }

    public void setNeedsDisplay(boolean flag) { set(c::repaint); }
}
