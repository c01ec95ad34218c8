// Stand-in for Apple's Core Audio Java API (com.apple.audio.util.AudioBuffer): one slice of interleaved stereo floats.
package com.apple.audio.util;

public class AudioBuffer {
    private final CAMemoryObject data;

    public AudioBuffer(int frames) {
        data = new CAMemoryObject(frames * 8, true);
    }

    public CAMemoryObject getData() { return data; }
}
