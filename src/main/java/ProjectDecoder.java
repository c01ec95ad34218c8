/*
 * Reads a saved project's settings out of an NSKeyedUnarchiver into fields and hands them to the
 * rest of the program. decodeData must run first: it fills the sound bank, volume, output, source
 * and track data. expandSources then pushes each decoded source and its effect parameters into a
 * SoundSources object, and the getters serve everything else. The track getters fall back to
 * defaults for indexes the arrays lack.
 */
import com.apple.cocoa.foundation.NSData;
import com.apple.cocoa.foundation.NSKeyedUnarchiver;

import java.util.Hashtable;

public class ProjectDecoder {
    private String soundBank = null;
    private float soundBankVolume = 127;
    
    private String midiFilePath = null;
    private float masterVolume = 127;
    private int saveToDiskState = 0;
    private String reverbType = null;
    private String outFilePath = null;
    
    private int numSources;
    private String[] sourceNames;
    private String[] sourcePaths;
    private float[] sourceVols;
    private String[] sourceEffects;
    
    private int numTracks;
    private String[] trackNames;
    private boolean[] muteStates;
    private int[] nodeIndexes;
    /**
     * Sized by numSources, one slot per source; a slot is filled only when that source's effect is
     * not "None" and stays null otherwise.
     */
    private Hashtable[] effectParams;
    
    public boolean decodeData(NSKeyedUnarchiver nua) {
        soundBank = (String)nua.decodeObjectForKey("soundBank");
        soundBankVolume = nua.decodeFloatForKey("soundBankVolume");
        masterVolume = nua.decodeFloatForKey("masterVolume");
        
        saveToDiskState = nua.decodeIntForKey("saveToDisk");
        reverbType = (String)nua.decodeObjectForKey("reverbType");
        outFilePath = (String)nua.decodeObjectForKey("outFilePath");
        
        
        // Source keys are numbered from 1, so slot 0 reads sourceName1, sourcePath1 and so on.
        numSources = nua.decodeIntForKey("numSources");
        sourceNames = new String[numSources];
        sourcePaths = new String[numSources];
        sourceVols = new float[numSources];
        sourceEffects = new String[numSources];
        effectParams = new Hashtable[numSources];
        for (int i=0;i<numSources;i++) {
            sourceNames[i] = (String)nua.decodeObjectForKey("sourceName"+(i+1));
            sourcePaths[i] = (String)nua.decodeObjectForKey("sourcePath"+(i+1));
            sourceVols[i] = nua.decodeFloatForKey("sourceVol"+(i+1));
             String effect = (String)nua.decodeObjectForKey("sourceEffect"+(i+1));
            // A missing effect name becomes "None", so later equals checks never meet null.
            if (effect == null) {
                sourceEffects[i] = "None";
            } else {
                sourceEffects[i] = effect;
                if (effect.equals("None") == false) {
                    NSData seu = (NSData)nua.decodeObjectForKey("sourceEffectUnit"+(i+1));
                    effectParams[i] = Utils.decodeEffect(seu);
                }
            }
        }
        
        midiFilePath = (String)nua.decodeObjectForKey("midiFilePath");
        
        // Track keys are numbered from 0, unlike source keys: slot 2 reads trackName2, muteState2
        // and soundSource2.
        numTracks = nua.decodeIntForKey("numTracks");
        trackNames = new String[numTracks];
        muteStates = new boolean[numTracks];
        nodeIndexes = new int[numTracks];
        for (int i=0;i<numTracks;i++) {
            trackNames[i] = (String)nua.decodeObjectForKey("trackName"+i);
            muteStates[i] = nua.decodeBoolForKey("muteState"+i);
            nodeIndexes[i] = nua.decodeIntForKey("soundSource"+i);
            
        }
        
        
        // Always returns true.
        return true;
    }
    
    
    /**
     * Passes i+1 to setEffectParams, matching the 1-based archive numbering; parameters are set
     * only for the same non-"None" sources whose slots decodeData filled.
     */
    public void expandSources(SoundSources sSources,String projDir ) {
        for (int i=0;i<numSources;i++) {
            sSources.addSource(sourceNames[i],sourcePaths[i],sourceVols[i],projDir,sourceEffects[i]);
            if (sourceEffects[i].equals("None") == false) {
                sSources.setEffectParams(i+1,effectParams[i]);
            }
        }
    }
    
    public String getMidiFilePath(){return midiFilePath;}
    
    public String getTrackName(int index) {
        // An index out of range, or the null arrays left before decodeData runs, lands here and
        // yields "Unknown"; the next two getters fall back to false and 0 the same way.
        try {
            return trackNames[index];
        } catch (Exception e) {
            return "Unknown";
        }
    }
    
    public boolean getMuteState(int index) {
        try {
            return muteStates[index];
        } catch (Exception e) {
            return false;
        }
    }
    
    public int getNodeIndex(int index) {
        try {
            return nodeIndexes[index];
        } catch (Exception e) {
            return 0;
        }
    }
    
    
    public String getSoundBank() {return soundBank;}
    public float getSoundBankVolume() {return soundBankVolume;}
    
    
    public float getMasterVolume() {return masterVolume;}
    public int getSaveToDiskState() {return saveToDiskState;}
    public String getReverbType() {return reverbType;}
    public String getOutFilePath() {return outFilePath;}
    
    
}
