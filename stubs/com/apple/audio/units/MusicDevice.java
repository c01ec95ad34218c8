// Stand-in for Apple's Core Audio Java API (com.apple.audio.units.MusicDevice), on the JDK's Gervill synthesizer.
package com.apple.audio.units;

import com.apple.audio.CAException;
import com.apple.audio.util.AudioBuffer;
import com.apple.audio.util.AudioTimeStamp;
import com.apple.audio.util.CAMemoryObject;
import com.sun.media.sound.AudioSynthesizer;
import com.sun.media.sound.ModelPatch;
import com.sun.media.sound.SoftSynthesizer;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;
import javax.sound.midi.*;
import javax.sound.sampled.*;

public class MusicDevice extends AudioUnit {
    private final AudioSynthesizer synth = new SoftSynthesizer();
    private final AudioInputStream stream;
    private final Receiver receiver;
    private final Map<Integer, Boolean> flags = new HashMap<>();
    private Soundbank bank;
    private TreeMap<Integer, String> instruments = new TreeMap<>();
    private long frames;
    private byte[] raw = new byte[0];

    MusicDevice() {
        super(0x646c7320);
        try {
            // no built-in reverb or chorus: the graph has its own reverb unit (as property 1005 asks)
            Map<String, Object> info = Map.of("reverb", false, "chorus", false);
            stream = synth.openStream(new AudioFormat(AudioFormat.Encoding.PCM_FLOAT, RATE, 32, 2, 8, RATE, true), info);
            receiver = synth.getReceiver();
        } catch (MidiUnavailableException e) {
            throw new IllegalStateException(e);
        }
        bank = synth.getDefaultSoundbank();
        list(bank);
    }

    private void list(Soundbank sb) {
        TreeMap<Integer, String> m = new TreeMap<>();
        for (Instrument ins : sb == null ? new Instrument[0] : sb.getInstruments()) {
            Patch p = ins.getPatch();
            boolean drum = (p instanceof ModelPatch && ((ModelPatch) p).isPercussion()) || p.getBank() == 128;
            if (drum || p.getBank() == 0) m.putIfAbsent((drum ? 256 : 0) + p.getProgram(), ins.getName().trim());
        }
        instruments = m;
    }

    public void setProperty_SoundBank(File file) throws CAException {
        try {
            Soundbank sb = MidiSystem.getSoundbank(file);
            if (bank != null) synth.unloadAllInstruments(bank);
            synth.loadAllInstruments(sb);
            bank = sb;
            list(sb);
        } catch (Exception e) {
            throw new CAException("Unable to load sound bank " + file + ": " + e);
        }
    }

    /**
     * The flag is only recorded: setting internal reverb (1005) or any other id changes nothing,
     * because the synthesizer is always opened without reverb or chorus, unlike Core Audio's
     * synthesizer, which applies the property.
     */
    public void setProperty(int id, int scope, int element, boolean value) throws CAException {
        flags.put(id, value);
    }

    public int getIntProperty(int id, int scope, int element) throws CAException {
        if (id == 1000) return instruments.size();
        if (id == 1004 && element >= 0 && element < instruments.size())
            return instruments.keySet().stream().skip(element).findFirst().get();
        throw new CAException("kAudioUnitErr_InvalidProperty: " + id + "/" + element);
    }

    public int getProperty(int id, int scope, int element, CAMemoryObject memory) throws CAException {
        String name = id == 1001 ? instruments.get(element) : null;
        if (name == null) throw new CAException("kAudioUnitErr_InvalidProperty: " + id + "/" + element);
        byte[] b = name.getBytes(StandardCharsets.UTF_8);
        int n = Math.min(b.length, memory.getSize());
        for (int i = 0; i < n; i++) memory.setByteAt(i, b[i]);
        return n;
    }

    /**
     * Does nothing in this stub; Core Audio's prepareInstrument loads the instrument's data ahead
     * of its use.
     */
    public void prepareInstrument(int instrument) throws CAException {
    }

    // Glue for MusicPlayer: a MIDI message due frameOffset frames into the next rendered slice.
    public void send(MidiMessage message, int frameOffset) {
        receiver.send(message, (long) ((frames + frameOffset) * 1e6 / RATE));
    }

    public synchronized void reset(int scope, int element) throws CAException {
        read(32768); // let every queued message pass, silence, then let the releases fade (at most 1.9 s)
        for (MidiChannel c : synth.getChannels()) c.allSoundOff();
        for (int k = 0; k < 40; k++) {
            read(16384);
            float peak = 0;
            ByteBuffer bb = ByteBuffer.wrap(raw);
            for (int i = 0; i < 16384; i += 4) peak = Math.max(peak, Math.abs(bb.getFloat(i)));
            if (peak < 1e-5f) break;
        }
    }

    public synchronized void renderSlice(int flags, AudioTimeStamp timeStamp, int bus, AudioBuffer buffer) throws CAException {
        CAMemoryObject out = buffer.getData();
        int n = out.getSize();
        read(n);
        ByteBuffer bb = ByteBuffer.wrap(raw);
        for (int i = 0; i < n; i += 4) out.setFloatAt(i, bb.getFloat(i));
    }

    private void read(int n) throws CAException {
        if (raw.length < n) raw = new byte[n];
        try {
            for (int got = 0; got < n; ) {
                int r = stream.read(raw, got, n - got);
                if (r < 0) throw new CAException("synthesizer stream ended");
                got += r;
            }
        } catch (IOException e) {
            throw new CAException("render: " + e);
        }
        frames += n / 8;
    }
}
