// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.foundation.NSMutableArray).
package com.apple.cocoa.foundation;

public class NSMutableArray extends NSArray {

    public void addObject(Object o) {
        items.add(o);
    }

    public void removeAllObjects() {
        items.clear();
    }

    public void removeObjectAtIndex(int index) {
        items.remove(index);
    }

    public void replaceObjectAtIndex(int index, Object o) {
        items.set(index, o);
    }
}
