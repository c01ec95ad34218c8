// Stand-in for Apple's Core Audio Java API (com.apple.audio.toolbox.MusicTrack), on javax.sound.midi.
package com.apple.audio.toolbox;

import com.apple.audio.CAException;
import com.apple.audio.util.CAMemoryObject;
import com.apple.audio.util.MIDIData;
import java.util.ArrayList;
import java.util.List;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;

public class MusicTrack {
    static class Event {
        final double beat;
        MidiMessage msg;

        Event(double beat, MidiMessage msg) {
            this.beat = beat;
            this.msg = msg;
        }
    }

    final List<Event> events = new ArrayList<>();
    volatile boolean muted, solo;
    volatile AUNode dest;

    MusicTrack() {
    }

    public MusicEventIterator events() throws CAException {
        return new MusicEventIterator(this);
    }

    public void setDestNode(AUNode node) throws CAException {
        dest = node;
    }

    public void newMIDIChannelEvent(double beat, MIDIData data) throws CAException {
        add(beat, message(data));
    }

    public void newMIDINoteEvent(double beat, MIDIData data) throws CAException {
        add(beat, message(data));
    }

    /**
     * Only mute (2) and solo (3) are kept here, and any other id throws, whereas Core Audio tracks
     * also take properties such as loop info, offset time and track length.
     */
    public void setProperty(int id, CAMemoryObject data) throws CAException {
        boolean on = data.getByteAt(0) != 0;
        if (id == 2) muted = on;
        else if (id == 3) solo = on;
        else throw new CAException("kAudioToolboxErr_InvalidPropertyID: " + id);
    }

    public void getProperty(int id, CAMemoryObject data) throws CAException {
        if (id != 2 && id != 3) throw new CAException("kAudioToolboxErr_InvalidPropertyID: " + id);
        data.setByteAt(0, (byte) ((id == 2 ? muted : solo) ? 1 : 0));
    }

    // Index of the first event after beat (after == true) or at or after it.
    int find(double beat, boolean after) {
        int lo = 0, hi = events.size();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            double b = events.get(mid).beat;
            if (b < beat || (after && b == beat)) lo = mid + 1;
            else hi = mid;
        }
        return lo;
    }

    void add(double beat, MidiMessage msg) {
        events.add(find(beat, true), new Event(beat, msg));
    }

    static ShortMessage message(CAMemoryObject d) throws CAException {
        int n = d.getSize(), status = n > 0 ? d.getByteAt(0) & 0xFF : 0;
        try {
            if (status < 0x80 || status >= 0xF0) throw new InvalidMidiDataException("not a channel message");
            return new ShortMessage(status, n > 1 ? d.getByteAt(1) & 0xFF : 0, n > 2 ? d.getByteAt(2) & 0xFF : 0);
        } catch (InvalidMidiDataException e) {
            throw new CAException("kAudioToolboxErr_InvalidEventType: " + e.getMessage());
        }
    }
}
