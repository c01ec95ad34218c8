// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.foundation.NSUnarchiver): reads back what NSArchiver wrote.
package com.apple.cocoa.foundation;

import java.nio.ByteBuffer;

public class NSUnarchiver {
    private final ByteBuffer in;

    public NSUnarchiver(NSData data) {
        in = ByteBuffer.wrap(data.bytes);
    }

    public int decodeInt() {
        return in.getInt();
    }

    public float decodeFloat() {
        return in.getFloat();
    }

    public boolean isAtEnd() {
        return !in.hasRemaining();
    }
}
