// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.application.NSPanel): the panels' answers.
package com.apple.cocoa.application;

public class NSPanel {
    public static final int OKButton = 1, CancelButton = 0;
}
