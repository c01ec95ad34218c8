// Stand-in for Apple's Core Audio Java API (com.apple.audio.toolbox.MusicSequence), on javax.sound.midi.
package com.apple.audio.toolbox;

import com.apple.audio.CAException;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sound.midi.*;

public class MusicSequence {
    final List<MusicTrack> tracks = new CopyOnWriteArrayList<>();
    private final MusicTrack tempo = new MusicTrack();
    private final int resolution;
    AUGraph graph;

    public MusicSequence(File file) throws CAException {
        Sequence s;
        int type;
        try {
            type = MidiSystem.getMidiFileFormat(file).getType();
            s = MidiSystem.getSequence(file);
        } catch (Exception e) {
            throw new CAException("kAudioToolboxErr_InvalidFile: " + file + ": " + e);
        }
        if (s.getDivisionType() != Sequence.PPQ) throw new CAException("kAudioToolboxErr_InvalidFile: SMPTE time");
        resolution = s.getResolution();
        Track[] ts = s.getTracks();
        for (int i = 0; i < ts.length; i++) {
            MusicTrack t = type != 0 && i == 0 ? tempo : newTrack();
            for (int j = 0; j < ts[i].size(); j++) {
                MidiEvent e = ts[i].get(j);
                MidiMessage m = e.getMessage();
                int meta = m instanceof MetaMessage ? ((MetaMessage) m).getType() : -1;
                if (meta != 0x2F) (meta == 0x51 ? tempo : t).add(e.getTick() / (double) resolution, m);
            }
        }
    }

    public int getTrackCount() throws CAException {
        return tracks.size();
    }

    public MusicTrack getIndTrack(int index) throws CAException {
        if (index < 0 || index >= tracks.size()) throw new CAException("kAudioToolboxErr_TrackIndexError: " + index);
        return tracks.get(index);
    }

    public MusicTrack newTrack() {
        MusicTrack t = new MusicTrack();
        tracks.add(t);
        return t;
    }

    public void disposeTrack(MusicTrack track) throws CAException {
        if (!tracks.remove(track)) throw new CAException("kAudioToolboxErr_TrackNotFound");
    }

    public void setAUGraph(AUGraph g) throws CAException {
        graph = g;
    }

    public double getSecondsForBeats(double beats) throws CAException {
        double sec = 0, last = 0, spb = 0.5;
        for (MusicTrack.Event e : tempo.events) {
            if (e.beat >= beats) break;
            int mpq = mpq(e.msg);
            if (mpq <= 0) continue;
            sec += (e.beat - last) * spb;
            last = e.beat;
            spb = mpq / 1e6;
        }
        return sec + (beats - last) * spb;
    }

    public double getBeatsForSeconds(double seconds) throws CAException {
        double sec = 0, last = 0, spb = 0.5;
        for (MusicTrack.Event e : tempo.events) {
            int mpq = mpq(e.msg);
            if (mpq <= 0) continue;
            double s = sec + (e.beat - last) * spb;
            if (s >= seconds) break;
            sec = s;
            last = e.beat;
            spb = mpq / 1e6;
        }
        return last + (seconds - sec) / spb;
    }

    private static int mpq(MidiMessage m) {
        if (!(m instanceof MetaMessage) || ((MetaMessage) m).getType() != 0x51) return 0;
        byte[] d = ((MetaMessage) m).getData();
        return d.length < 3 ? 0 : (d[0] & 0xFF) << 16 | (d[1] & 0xFF) << 8 | (d[2] & 0xFF);
    }

    public void saveSMF(File file, int res) throws CAException {
        int r = res == 0 ? resolution : res;
        try {
            Sequence s = new Sequence(Sequence.PPQ, r);
            write(s.createTrack(), tempo, r);
            for (MusicTrack t : tracks) write(s.createTrack(), t, r);
            MidiSystem.write(s, 1, file);
        } catch (Exception e) {
            throw new CAException("saveSMF: " + file + ": " + e);
        }
    }

    private static void write(Track dest, MusicTrack t, int r) {
        for (MusicTrack.Event e : t.events) dest.add(new MidiEvent(e.msg, Math.round(e.beat * r)));
    }
}
