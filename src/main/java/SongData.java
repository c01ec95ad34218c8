/*
 * Imports a standard MIDI file into a MusicSequence and builds a SongTrack for each track whose
 * opening events show channel activity, routing each one to the given synth node. importSMF also
 * records the starting tempo and a song length in beats padded by four seconds. The getters,
 * checkSynthUsage and prepareTracks then work over the kept tracks, so importSMF has to run before
 * them.
 */
import com.apple.audio.toolbox.AUNode;
import com.apple.audio.toolbox.MusicEventIterator;
import com.apple.audio.toolbox.MusicSequence;
import com.apple.audio.toolbox.MusicTrack;
import com.apple.audio.units.MusicDevice;
import com.apple.audio.util.CAMemoryObject;
import com.apple.cocoa.foundation.NSMutableArray;

import java.io.File;

public class SongData {
     String songName = null;
    int initialTempo = 0;
    /**
     * Holds only the kept SongTrack objects, so its indexes need not match track indexes in seq.
     */
    NSMutableArray songTracks = new NSMutableArray();
    MusicSequence seq = null;
    MusicDevice musicSynth = null;
    double sequenceLengthInBeats = 0.0;
    
    
        public MusicSequence importSMF(String path,MusicDevice synth,AUNode synthNode,InstrumentTable instTab)
    {
        try {
            musicSynth = synth;
            sequenceLengthInBeats = 0.0;
            seq = new MusicSequence(new File(path));
            
            Utils.expandTracks(seq);
        
            // Beats in one second times 60 gives beats per minute; for example, 2.0 beats in a
            // second gives 120.
            initialTempo = (int) Math.round(seq.getBeatsForSeconds(1) * 60);
            
            // Cleared only after the file has loaded, so an import that fails earlier leaves the
            // previous song's tracks in place.
            songTracks.removeAllObjects();
            for (int trk = 0;trk<seq.getTrackCount();trk++) {
                MusicTrack mt = seq.getIndTrack(trk);
                MusicEventIterator mei = mt.events();
                boolean relevent = false;
                int midiCh = 0;
                int progNo = 0;
                int firstProg = -1;
                // inspect the first events of the track to find its channel and program
                for (int i=0;i<30;i++) {
                     // The iterator advances only while it has a current event, so at most a
                     // track's first 30 events are looked at and any spare iterations do nothing.
                     if  (mei.hasCurrentEvent()) {
                        int type = mei.getEventType();
                        if ((type == 7) || (type == 6))  {
                             CAMemoryObject md = mei.getEvent();
                            byte b1 = md.getByteAt(0);
                            // program change status byte
                            if  ((b1 >= -64) && (b1 <= -49)) {
                                relevent = true;
                                // Channels are stored 1-based: a status byte of -63 gives
                                // (-63+64)+1 = 2.
                                midiCh = (b1+64)+1;
                                progNo = md.getByteAt(1);
                                // firstProg keeps the first program change seen, while midiCh ends
                                // up as the channel of the last matching event.
                                if (firstProg == -1) {
                                    firstProg = progNo;
                                }
                            }
                            // note on status byte
                            if  ((b1 >= -112) && (b1 <= -97)) {
                                relevent = true;
                                midiCh = (b1+112)+1;
                            }
                            // A first byte from 0 to 15 maps straight to channel b1+1, so 9 gives
                            // 10 and the track is named Drums.
                            if  ((b1 >= 0) && (b1 <= 15)) {
                                relevent = true;
                                midiCh = b1+1;
                            }
                        }
                         mei.nextEvent();
                    }
                }
                if (relevent) {
                    SongTrack st = new SongTrack();
                    // The track object is set first because setMuteState, setSoloState and
                    // setSynthNode all cast and use it.
                    st.setTrackObject(mt);
                    st.setTrackType(0);		
                    st.setMuteState(false);
                    st.setSoloState(false);
                    st.setSynthNode(synthNode);
                    st.setTheSynth(musicSynth);
                    // Channel 10 tracks are named Drums and flagged as drum tracks; any other
                    // channel is named from the instrument table using its first program number,
                    // or program 0 when none was seen.
                    if (midiCh == 10) {
                        st.setName("Drums");
                        st.setDrumTrack(true);
                    }
                    else {
                        if (firstProg == -1) {
                            firstProg = 0;
                        }
                        
                        st.setName(instTab.getInstrumentName(firstProg,false));
                    }
                    st.setMidiCh(midiCh);
                    st.setVolume(50);
                    songTracks.addObject(st);
                    
                }
                
                // jump past the end to find the time of the last event
                mei.seek(1000000000);
                // The event just before the far seek position is the track's last event; the
                // largest such time over all tracks becomes the song length.
                if (mei.hasPreviousEvent()) {
                    mei.previousEvent();
                    double eTime = mei.getEventTime();
                    if (eTime > sequenceLengthInBeats) {
                        sequenceLengthInBeats = eTime;
                    }
                }
                
            }
            // Four seconds are added in real time and converted back to beats; for example, a last
            // event at 100 beats falling at 50 seconds becomes the beat count at 54 seconds.
            double tSecs = seq.getSecondsForBeats(sequenceLengthInBeats);
            sequenceLengthInBeats = seq.getBeatsForSeconds(tSecs+4.0);
        }
        catch (Exception e) {
            // Errors are told apart by searching the exception's text, and whichever case hits,
            // the method still returns seq.
            if (e.toString().indexOf("IllegalInstrument") >= 0) {
                Utils.warningAlert("The sound bank you have selected does not support the Instruments in the Midi file, select a standard sound bank");
            }
            else {
                if (e.toString().indexOf("InvalidFile") >= 0) {
                    Utils.warningAlert("The midi file is corrupt and can not be loaded");
                }
                else {
                    Utils.warningAlert("Unable to import midi file :"+e);
                }
            }
            
            
            
        }
        // seq keeps its earlier value, possibly null, when the MusicSequence constructor throws.
        return seq;
    }
    
    public String getSongName() {
        
        return songName;
        
    }
    
    public int getTrackCount() {
        
        return songTracks.count();
        
    }
    
    public int getInitialTempo() {
        
        return initialTempo;
        
    }
    
    public void setInitialTempo(int t) {
        
        initialTempo = t;
        
        
        
    }
    
    public Object getIndTrack(int idx) {
        
        return songTracks.objectAtIndex(idx);
        
    }
    
    /**
     * True when any kept track is routed to the given node, compared with equals.
     */
    public boolean checkSynthUsage(AUNode synth) {
        
        for(int i = 0; i < getTrackCount(); i++) {
            SongTrack trk = (SongTrack)getIndTrack(i);
            if (trk.getSynthNode().equals(synth)) {
                return true;
            }
            
        }
        return false;
        
    }
    
    public double getSeqLength() {
        
        return sequenceLengthInBeats;
        
        
    }
    
    public SongTrack getSongTrack(int index) {
        
        return (SongTrack)getIndTrack(index);
        
    }
    
    public void prepareTracks() {
        
        for (int trk = 0;trk<getTrackCount();trk++) {
            
            getSongTrack(trk).prepareTrack();
        }   
    }
    
    
    
}
