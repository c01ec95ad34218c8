// Stand-in for Apple's Core Audio Java API (com.apple.audio.units.AudioUnit): mixer, output, reverb and peak limiter.
package com.apple.audio.units;

import com.apple.audio.CAException;
import com.apple.audio.util.AudioBuffer;
import com.apple.audio.util.AudioTimeStamp;
import com.apple.audio.util.CAMemoryObject;
import com.sun.media.sound.SoftAudioBuffer;
import com.sun.media.sound.SoftReverb;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import javax.sound.sampled.AudioFormat;

public class AudioUnit {
    static final int MIXER = 0x736d7872, OUTPUT = 0x64656620, REVERB = 0x6d726576, LIMITER = 0x6c6d7472;
    static final float RATE = 44100;
    // the level of the mono sum into SoftReverb: Small Room, its type until set, gives back about the level it takes
    private static final float SEND = 0.07f;
    private final int kind;
    private final Map<Integer, AUParameterInfo> infos = new TreeMap<>();
    private final Map<String, Float> values = new ConcurrentHashMap<>();
    private final Map<Integer, CAMemoryObject> properties = new ConcurrentHashMap<>();
    private final Map<Integer, AudioUnit> inputs = new ConcurrentSkipListMap<>();
    private AURenderCallback callback;
    private AudioBuffer scratch;
    private SoftReverb reverb; // made anew after reset, so that its tail is gone
    private SoftAudioBuffer mono, left, right;
    private int reverbType; // the room type the reverb has
    private float envelope; // the limiter's peak envelope

    AudioUnit(int kind) {
        this.kind = kind;
        if (kind == REVERB) {
            // The reverb offers only Dry/Wet Mix here, whereas Core Audio's matrix reverb also has
            // parameters for room sizes, densities and decay.
            infos.put(0, new AUParameterInfo("Dry/Wet Mix", 0, 100, 100, 3));
        } else if (kind == LIMITER) {
            infos.put(0, new AUParameterInfo("Attack Time", 0.001f, 0.03f, 0.012f, 4));
            infos.put(1, new AUParameterInfo("Decay Time", 0.001f, 0.06f, 0.024f, 4));
            infos.put(2, new AUParameterInfo("Pre-Gain", -40, 40, 0, 13));
        }
    }

    public void setParameter(int id, int scope, int element, float value, int offset) throws CAException {
        values.put(id + "/" + scope + "/" + element, value);
    }

    public float getParameter(int id, int scope, int element) throws CAException {
        Float v = values.get(id + "/" + scope + "/" + element);
        if (v != null) return v;
        AUParameterInfo info = scope == 0 ? infos.get(id) : null;
        return info != null ? info.def : kind == MIXER ? 1 : 0;
    }

    public int[] getParameterList() throws CAException {
        return infos.keySet().stream().mapToInt(Integer::intValue).toArray();
    }

    public AUParameterInfo getParameterInfo(int id) throws CAException {
        return getParameterInfo(0, id);
    }

    public AUParameterInfo getParameterInfo(int scope, int id) throws CAException {
        AUParameterInfo info = scope == 0 ? infos.get(id) : null;
        if (info == null) throw new CAException("kAudioUnitErr_InvalidParameter: " + id);
        return info;
    }

    /**
     * Properties are keyed by id alone, so scope and element are ignored, and any id is kept
     * without a check. Core Audio keys properties by id, scope and element and refuses ids a unit
     * lacks. Of the stored ones, only the room type (10) is read back, by the reverb.
     */
    public void setProperty(int id, int scope, int element, CAMemoryObject data) throws CAException {
        CAMemoryObject copy = new CAMemoryObject(data.getSize(), false);
        CAMemoryObject.copyFromTo(data, 0, copy, 0, data.getSize());
        properties.put(id, copy);
    }

    public synchronized void reset(int scope, int element) throws CAException {
        reverb = null;
        envelope = 0;
    }

    /**
     * The bus is ignored, and only an output unit calls the callback, in place of its input; in
     * Core Audio a render callback is set per input bus and works on other kinds of unit as well.
     */
    public void setInputCallback(AURenderCallback cb, int bus) throws CAException {
        callback = cb;
    }

    // Glue for AUGraph: connects a source unit to an input bus (null disconnects it).
    public void connectInput(int bus, AudioUnit source) {
        if (source == null) inputs.remove(bus);
        else inputs.put(bus, source);
    }

    public void renderSlice(int flags, AudioTimeStamp timeStamp, int bus, AudioBuffer buffer) throws CAException {
        CAMemoryObject out = buffer.getData();
        int n = out.getSize();
        if (kind == OUTPUT && callback != null) {
            callback.execute(this, flags, timeStamp, bus, buffer);
            return;
        }
        for (int i = 0; i < n; i += 4) out.setFloatAt(i, 0);
        if (kind != MIXER) {
            AudioUnit in = inputs.get(0);
            if (in != null) in.renderSlice(flags, timeStamp, 0, buffer);
            if (kind == REVERB) reverb(out, n / 8);
            else if (kind == LIMITER) limit(out, n);
            return;
        }
        if (scratch == null || scratch.getData().getSize() != n) scratch = new AudioBuffer(n / 8);
        CAMemoryObject tmp = scratch.getData();
        for (Map.Entry<Integer, AudioUnit> e : inputs.entrySet()) {
            e.getValue().renderSlice(flags, timeStamp, 0, scratch);
            float g = getParameter(0, 1, e.getKey());
            for (int i = 0; i < n; i += 4) out.setFloatAt(i, out.getFloatAt(i) + g * tmp.getFloatAt(i));
        }
        float g = getParameter(0, 2, 0);
        if (g != 1) for (int i = 0; i < n; i += 4) out.setFloatAt(i, out.getFloatAt(i) * g);
    }

    // The mono sum of the input through the JDK's reverb; Dry/Wet Mix (0) is the reverberated share.
    private synchronized void reverb(CAMemoryObject out, int frames) throws CAException {
        if (reverb == null || mono.getSize() != frames) {
            AudioFormat f = new AudioFormat(RATE, 16, 1, true, false);
            mono = new SoftAudioBuffer(frames, f);
            left = new SoftAudioBuffer(frames, f);
            right = new SoftAudioBuffer(frames, f);
            reverb = new SoftReverb();
            reverb.init(RATE, RATE / frames);
            reverb.setInput(0, mono);
            reverb.setOutput(0, left);
            reverb.setOutput(1, right);
            reverbType = -1;
        }
        CAMemoryObject room = properties.get(10); // the room type: Small Room (0) until it is set
        int roomType = room == null ? 0 : room.getIntAt(0);
        if (reverbType != roomType) { // a new room type only: it clears the pre-delay
            reverbType = roomType;
            reverb.globalParameterControlChange(new int[] {0x81}, 0, reverbType);
            reverb.processControlLogic();
        }
        float[] m = mono.array(), l = left.array(), r = right.array();
        for (int i = 0; i < frames; i++) m[i] = (out.getFloatAt(8 * i) + out.getFloatAt(8 * i + 4)) * SEND;
        reverb.processAudio();
        float wet = getParameter(0, 0, 0) / 100;
        for (int i = 0; i < frames; i++) {
            out.setFloatAt(8 * i, (1 - wet) * out.getFloatAt(8 * i) + wet * l[i]);
            out.setFloatAt(8 * i + 4, (1 - wet) * out.getFloatAt(8 * i + 4) + wet * r[i]);
        }
    }

    // Pre-Gain (2, dB), then a peak envelope rising with Attack Time (0) and falling with Decay Time (1);
    // the gain keeps the envelope at 1.0, so a sudden peak passes above it until the attack catches it.
    private synchronized void limit(CAMemoryObject out, int n) throws CAException {
        float pre = (float) Math.pow(10, getParameter(2, 0, 0) / 20);
        float attack = (float) (1 - Math.exp(-1 / (getParameter(0, 0, 0) * RATE)));
        float decay = (float) (1 - Math.exp(-1 / (getParameter(1, 0, 0) * RATE)));
        for (int i = 0; i < n; i += 8) {
            float l = out.getFloatAt(i) * pre, r = out.getFloatAt(i + 4) * pre;
            float peak = Math.max(Math.abs(l), Math.abs(r));
            envelope += (peak - envelope) * (peak > envelope ? attack : decay);
            float g = envelope > 1 ? 1 / envelope : 1;
            out.setFloatAt(i, l * g);
            out.setFloatAt(i + 4, r * g);
        }
    }
}
