// Stand-in for Apple's Core Audio Java API (com.apple.audio.util.AudioTimeStamp): a slice's sample time.
package com.apple.audio.util;

public class AudioTimeStamp {
    final double sampleTime;

    public AudioTimeStamp(double sampleTime) { this.sampleTime = sampleTime; }
}
