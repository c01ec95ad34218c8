// Stand-in for Apple's Core Audio Java API (com.apple.audio.util.CAMemoryObject), big-endian bytes.
package com.apple.audio.util;

import java.nio.ByteBuffer;

public class CAMemoryObject {
    private final ByteBuffer buf;

    public CAMemoryObject(int size, boolean clear) {
        // The clear flag is ignored here because ByteBuffer.allocate always zero-fills, while Core
        // Audio's class clears only when clear is true.
        buf = ByteBuffer.allocate(size);
    }

    public int getSize() { return buf.capacity(); }
    public byte getByteAt(int offset) { return buf.get(offset); }
    public void setByteAt(int offset, byte value) { buf.put(offset, value); }
    public void setIntAt(int offset, int value) { buf.putInt(offset, value); }
    public int getIntAt(int offset) { return buf.getInt(offset); }
    public float getFloatAt(int offset) { return buf.getFloat(offset); }
    public void setFloatAt(int offset, float value) { buf.putFloat(offset, value); }

    public void copyToArray(int offset, byte[] dest, int destOffset, int length) {
        System.arraycopy(buf.array(), offset, dest, destOffset, length);
    }

    public static void copyFromTo(CAMemoryObject src, int srcOffset, CAMemoryObject dest, int destOffset, int length) {
        System.arraycopy(src.buf.array(), srcOffset, dest.buf.array(), destOffset, length);
    }
}
