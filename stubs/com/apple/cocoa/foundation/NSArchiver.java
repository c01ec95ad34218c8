// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.foundation.NSArchiver): ints and floats appended in order.
package com.apple.cocoa.foundation;

import java.nio.ByteBuffer;

public class NSArchiver {
    private final NSMutableData data;

    public NSArchiver(NSMutableData data) {
        this.data = data;
    }

    public void encodeInt(int i) {
        data.append(ByteBuffer.allocate(4).putInt(i).array());
    }

    public void encodeFloat(float f) {
        data.append(ByteBuffer.allocate(4).putFloat(f).array());
    }
}
