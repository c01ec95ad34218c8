// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.application.NSButtonCell): button type 3 is a
// check box (values Integer 0 or 1), type 1 a push button whose click sends Integer 1.
package com.apple.cocoa.application;

public class NSButtonCell extends NSCell {
    int type;
    String title = "";

    public void setButtonType(int type) { this.type = type; }

    public void setTitle(String title) { this.title = title; }
}
