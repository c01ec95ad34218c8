// Stand-in for Apple's Core Audio Java API (com.apple.audio.toolbox.MusicEventIterator), over a MusicTrack's events.
package com.apple.audio.toolbox;

import com.apple.audio.CAException;
import com.apple.audio.util.CAMemoryObject;
import com.apple.audio.util.MIDIData;

public class MusicEventIterator {
    private final MusicTrack track;
    private int index;

    MusicEventIterator(MusicTrack track) {
        this.track = track;
    }

    public boolean hasCurrentEvent() throws CAException {
        return index < track.events.size();
    }

    public boolean hasPreviousEvent() throws CAException {
        return index > 0;
    }

    // 5 meta, 6 note on/off, 7 other channel messages, 8 system exclusive
    public int getEventType() throws CAException {
        int s = current().msg.getStatus();
        return s == 0xFF ? 5 : s >= 0xF0 ? 8 : s < 0xA0 ? 6 : 7;
    }

    public CAMemoryObject getEvent() throws CAException {
        return new MIDIData(current().msg.getMessage());
    }

    public double getEventTime() throws CAException {
        return hasCurrentEvent() ? track.events.get(index).beat : -1;
    }

    public void nextEvent() throws CAException {
        if (index < track.events.size()) index++;
    }

    public void previousEvent() throws CAException {
        if (index > 0) index--;
    }

    public void seek(double beat) throws CAException {
        index = track.find(beat, false);
    }

    public void deleteEvent() throws CAException {
        current();
        track.events.remove(index);
    }

    /**
     * The type is ignored, and the data must be a channel message or this throws; Core Audio takes
     * the event type and sets events of other kinds too.
     */
    public void setEventInfo(int type, CAMemoryObject data) throws CAException {
        current().msg = MusicTrack.message(data);
    }

    private MusicTrack.Event current() throws CAException {
        if (!hasCurrentEvent()) throw new CAException("kAudioToolboxErr_EndOfTrack: no current event");
        return track.events.get(index);
    }
}
