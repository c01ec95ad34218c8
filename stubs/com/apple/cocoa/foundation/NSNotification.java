// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.foundation.NSNotification).
package com.apple.cocoa.foundation;

public class NSNotification {
    private final Object object;

    NSNotification(Object object) {
        this.object = object;
    }

    public Object object() {
        return object;
    }
}
