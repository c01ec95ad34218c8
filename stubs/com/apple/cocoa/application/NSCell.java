// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.application.NSCell): how a table column shows its
// values (a plain NSCell shows text).
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSSelector;

public class NSCell {
    public static final int SmallControlSize = 1;
    volatile NSFont font;
    volatile boolean enabled = true;
    volatile boolean editable = true;
    NSSelector action;
    int controlSize;

    public void setFont(NSFont font) { this.font = font; }

    /** A disabled cell does not edit. */
    public void setEnabled(boolean flag) { enabled = flag; }

    public void setEditable(boolean flag) { editable = flag; }

    /** Kept only: the table sends its data source the cell's new value. */
    public void setAction(NSSelector selector) { action = selector; }

    public void setControlSize(int size) { controlSize = size; }
}
