// Stand-in for Apple's Core Audio Java API (com.apple.audio.toolbox.MusicPlayer): plays a sequence through its graph.
package com.apple.audio.toolbox;

import com.apple.audio.CAException;
import com.apple.audio.units.MusicDevice;
import javax.sound.midi.MetaMessage;

public class MusicPlayer {
    private MusicSequence seq;
    private volatile double beat;
    private volatile boolean playing;

    public void setSequence(MusicSequence sequence) throws CAException {
        seq = sequence;
    }

    public void setTime(double beats) throws CAException {
        beat = beats;
    }

    public double getTime() throws CAException {
        return beat;
    }

    /**
     * Does nothing in this stub, so start works as well without it; Core Audio's preroll prepares
     * the player so that start can begin at once.
     */
    public void preroll() throws CAException {
    }

    public void start() throws CAException {
        if (seq == null || seq.graph == null) throw new CAException("kAudioToolboxErr_NoSequence: no sequence or graph");
        seq.graph.start(this);
        playing = true;
    }

    public void stop() throws CAException {
        if (!playing) return;
        playing = false;
        seq.graph.stop();
    }

    public boolean isPlaying() throws CAException {
        return playing;
    }

    // Called by the graph before each slice: sends the slice's events to their synthesizers.
    void slice(int frames, float rate) throws CAException {
        MusicSequence s = seq;
        double from = beat, startSec = s.getSecondsForBeats(from);
        double to = s.getBeatsForSeconds(startSec + frames / rate);
        boolean anySolo = false;
        for (MusicTrack t : s.tracks) anySolo |= t.solo;
        for (MusicTrack t : s.tracks) {
            if (t.muted || (anySolo && !t.solo) || t.dest == null || !(t.dest.unit instanceof MusicDevice)) continue;
            MusicDevice dev = (MusicDevice) t.dest.unit;
            for (int i = t.find(from, false); i < t.events.size(); i++) {
                MusicTrack.Event e = t.events.get(i);
                if (e.beat >= to) break;
                if (e.msg instanceof MetaMessage) continue;
                int off = (int) ((s.getSecondsForBeats(e.beat) - startSec) * rate);
                dev.send(e.msg, Math.max(0, Math.min(frames - 1, off)));
            }
        }
        if (beat == from) beat = to;
    }
}
