// Stand-in for Apple's Core Audio Java API (com.apple.audio.util.MIDIData): the bytes of one MIDI message.
package com.apple.audio.util;

public class MIDIData extends CAMemoryObject {
    public MIDIData(byte[] bytes) {
        super(bytes.length, false);
        for (int i = 0; i < bytes.length; i++) setByteAt(i, bytes[i]);
    }

    public static MIDIData newMIDIChannelMessage(int status, int data1, int data2) {
        int cmd = status & 0xF0;
        if (cmd == 0xC0 || cmd == 0xD0) return new MIDIData(new byte[] {(byte) status, (byte) data1});
        return new MIDIData(new byte[] {(byte) status, (byte) data1, (byte) data2});
    }
}
