// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.foundation.NSNotificationCenter):
// a posted notification reaches every observer of its name at once, on the posting thread.
package com.apple.cocoa.foundation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NSNotificationCenter {
    private static final NSNotificationCenter defaultCenter = new NSNotificationCenter();
    private final List<Object[]> observers = new CopyOnWriteArrayList<>();

    public static NSNotificationCenter defaultCenter() {
        return defaultCenter;
    }

    public void addObserver(Object observer, NSSelector selector, String name, Object object) {
        observers.add(new Object[] {observer, selector, name});
    }

    public void postNotification(String name, Object object) {
        NSNotification n = new NSNotification(object);
        for (Object[] o : observers) {
            if (name.equals(o[2])) {
                ((NSSelector) o[1]).invoke(o[0], new Object[] {n});
            }
        }
    }
}
