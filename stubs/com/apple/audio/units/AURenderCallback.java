// Stand-in for Apple's Core Audio Java API (com.apple.audio.units.AURenderCallback).
package com.apple.audio.units;

import com.apple.audio.util.AudioBuffer;
import com.apple.audio.util.AudioTimeStamp;

public interface AURenderCallback {
    int execute(AudioUnit inUnit, int actionFlags, AudioTimeStamp timeStamp, int inBus, AudioBuffer inData);
}
