/*
 * Wraps one MusicTrack of a loaded sequence, storing its name, channel, drum flag and synth while
 * passing mute, solo and destination node straight through to the track. setTrackObject must be
 * called before the mute, solo, synth node and prepareTrack methods, which all cast trackObject to
 * MusicTrack, and setTheSynth must be called before prepareTrack.
 */
import com.apple.audio.CAException;
import com.apple.audio.toolbox.AUNode;
import com.apple.audio.toolbox.MusicEventIterator;
import com.apple.audio.toolbox.MusicTrack;
import com.apple.audio.units.MusicDevice;
import com.apple.audio.util.CAMemoryObject;

public class SongTrack {
    Object trackObject = null;
    int trackType = 0;
    String name = null;
    int midiCh = 0;
    /**
     * Only stored here; nothing in this class applies it to the track or the synth.
     */
    double volume = 0;
    boolean drumTrack = false;
    AUNode synthNode = null;
    MusicDevice theSynth = null;
    
    public void setTheSynth(MusicDevice synth) {
        
        theSynth = synth;
        
    }

    /**
     * Writes a one-byte buffer holding 1 or 0 into track property 2, the same property
     * getMuteState reads back; setSoloState does the same with property 3.
     */
    public void setMuteState(boolean m) {
       try {
        CAMemoryObject cam = new CAMemoryObject(1,false);
        if (m) {
            cam.setByteAt(0,(byte)1);
        }
        else {
            cam.setByteAt(0,(byte)0);
        }
        MusicTrack mt = (MusicTrack)trackObject;
        mt.setProperty(2,cam);
       } catch (CAException e) {Utils.warningAlert("setMuteState:"+e);}
    }
    
    public boolean getMuteState() {
       try {
        MusicTrack mt = (MusicTrack)trackObject;   
        CAMemoryObject cam = new CAMemoryObject(1,false);
        mt.getProperty(2,cam);
        // Any nonzero byte counts as muted, not only 1.
        if (cam.getByteAt(0) != 0)
            return true;
        else
            return false;
       } catch (CAException e) {Utils.warningAlert("getMuteState:"+e);return false;}
    }

    public void setSoloState(boolean m) {
       try {
        CAMemoryObject cam = new CAMemoryObject(1,false);
        if (m) {
            cam.setByteAt(0,(byte)1);
        }
        else {
            cam.setByteAt(0,(byte)0);
        }
        MusicTrack mt = (MusicTrack)trackObject;
        mt.setProperty(3,cam);
       } catch (Exception e) {Utils.warningAlert("setSoloState:"+e);}
    }
    
    public boolean getSoloState() {
       try {
        MusicTrack mt = (MusicTrack)trackObject;   
        CAMemoryObject cam = new CAMemoryObject(1,false);
        mt.getProperty(3,cam);
        if (cam.getByteAt(0) != 0)
            return true;
        else
            return false;
       } catch (CAException e) {Utils.warningAlert("getSoloState:"+e);return false;}
    }
    
    public void setTrackObject(Object o){trackObject = o;}
    public Object getTrackObject() {return trackObject;}
    public void setTrackType(int t){trackType = t;}
    public int getTrackType() {return trackType;}
    public void setName(String n){name = n;}
    public String getName(){return name;}
    public void setMidiCh(int c){midiCh = c;}
    public int getMidiCh() {return  midiCh;}
    public void setVolume(double v){volume = v;}
    public double getVolume() {return volume;}
    public void setDrumTrack(boolean d){drumTrack = d;}
    public boolean isDrumTrack() {return drumTrack;}
    /**
     * Stores the node and also sets it as the track's destination node.
     */
    public void setSynthNode(AUNode n) {
        try {
        synthNode = n;
        MusicTrack mt = (MusicTrack)trackObject;
        mt.setDestNode(n);}
        catch (CAException e){Utils.warningAlert("setSynthNode:"+e);}
    }
    public AUNode getSynthNode(){return synthNode;}
    
    /**
     * Walks every event of the track and, for each program change among events of type 7, calls
     * Utils.prepareInstrument with that program and the drum flag; unlike the scan in SongData,
     * events of type 6 are skipped.
     */
    public void prepareTrack() {
        try {
            MusicTrack mt = (MusicTrack)trackObject;
            MusicEventIterator mei = mt.events();
            while (mei.hasCurrentEvent()) {
                int type = mei.getEventType();
                if (type == 7)  {
                    CAMemoryObject md = mei.getEvent();
                    byte b1 = md.getByteAt(0);
                    // program change status byte
                    if  ((b1 >= -64) && (b1 <= -49)) {
                        int progNo = md.getByteAt(1);
                        Utils.prepareInstrument(theSynth,progNo,drumTrack);
                    }
                }
                
                // Advancing on every event, matched or not, is what ends the loop once the last
                // event is passed.
                mei.nextEvent();
            }
        } catch (CAException e) {Utils.warningAlert("prepareTrack:"+e);}
    }
       
    
}
