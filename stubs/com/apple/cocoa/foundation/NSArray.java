// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.foundation.NSArray).
package com.apple.cocoa.foundation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NSArray {
    protected final List<Object> items = new ArrayList<>();

    public NSArray() {
    }

    public NSArray(Object[] objects) {
        items.addAll(Arrays.asList(objects));
    }

    /**
     * Out of range throws IndexOutOfBoundsException, not Cocoa's NSRangeException.
     */
    public Object objectAtIndex(int index) {
        return items.get(index);
    }

    public int count() {
        return items.size();
    }
}
