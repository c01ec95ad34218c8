// Stand-in for Apple's Core Audio Java API (com.apple.audio.units.AudioUnit): mixer, output and pass-through effects.
package com.apple.audio.units;

import com.apple.audio.CAException;
import com.apple.audio.util.AudioBuffer;
import com.apple.audio.util.AudioTimeStamp;
import com.apple.audio.util.CAMemoryObject;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class AudioUnit {
    static final int MIXER = 0x736d7872, OUTPUT = 0x64656620, REVERB = 0x6d726576, LIMITER = 0x6c6d7472;
    private final int kind;
    private final Map<Integer, AUParameterInfo> infos = new TreeMap<>();
    private final Map<String, Float> values = new ConcurrentHashMap<>();
    private final Map<Integer, CAMemoryObject> properties = new ConcurrentHashMap<>();
    private final Map<Integer, AudioUnit> inputs = new ConcurrentSkipListMap<>();
    private AURenderCallback callback;
    private AudioBuffer scratch;

    AudioUnit(int kind) {
        this.kind = kind;
        if (kind == REVERB) {
            infos.put(0, new AUParameterInfo("Dry/Wet Mix", 0, 100, 100, 3));
            infos.put(1, new AUParameterInfo("Pre-Delay", 0.001f, 0.03f, 0.025f, 4));
            infos.put(2, new AUParameterInfo("Modulation Rate", 0.001f, 2, 1, 8));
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

    public void setProperty(int id, int scope, int element, CAMemoryObject data) throws CAException {
        CAMemoryObject copy = new CAMemoryObject(data.getSize(), false);
        CAMemoryObject.copyFromTo(data, 0, copy, 0, data.getSize());
        properties.put(id, copy);
    }

    public void reset(int scope, int element) throws CAException {
    }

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
}
