/*
 * Builds project archives by hand with the keys MyDocument writes and checks what ProjectDecoder
 * and Utils.decodeEffect read from them. The decoder is fed an NSKeyedUnarchiver and answers
 * through getters, track values being fetched by index, while effect settings travel as a nested
 * NSArchiver stream of int and float pairs. Data that is no archive at all ends in a
 * RuntimeException rather than a false result.
 */
import static org.junit.Assert.*;

import com.apple.cocoa.foundation.NSArchiver;
import com.apple.cocoa.foundation.NSKeyedArchiver;
import com.apple.cocoa.foundation.NSKeyedUnarchiver;
import com.apple.cocoa.foundation.NSMutableData;

import java.util.Hashtable;
import org.junit.Test;

public class ProjectDecoderTest {

    @Test
    public void readsTheKeysThatMyDocumentWrites() {
        NSMutableData effect = new NSMutableData();
        // The effect stream is unkeyed: each parameter number is followed by its float value.
        NSArchiver na = new NSArchiver(effect);
        na.encodeInt(1);
        na.encodeFloat(0.5f);

        NSMutableData data = new NSMutableData();
        NSKeyedArchiver ka = new NSKeyedArchiver(data);
        ka.setOutputFormat(100);
        ka.encodeObjectForKey("Default", "soundBank");
        ka.encodeFloatForKey(80f, "soundBankVolume");
        ka.encodeFloatForKey(60f, "masterVolume");
        ka.encodeIntForKey(1, "saveToDisk");
        ka.encodeObjectForKey("Plate", "reverbType");
        // A path with an ampersand and angle brackets must come back unchanged.
        ka.encodeObjectForKey("/tmp/x & <y>.aiff", "outFilePath");
        // Source keys here run from 1 and track keys from 0, so numSources 2 goes with sourceName1
        // and sourceName2, and numTracks 1 with trackName0.
        ka.encodeIntForKey(2, "numSources");
        ka.encodeObjectForKey("Piano", "sourceName1");
        ka.encodeObjectForKey("Strings", "sourceName2");
        ka.encodeObjectForKey("Reverb", "sourceEffect2");
        ka.encodeObjectForKey(effect, "sourceEffectUnit2");
        ka.encodeObjectForKey("/tmp/song.mid", "midiFilePath");
        ka.encodeIntForKey(1, "numTracks");
        ka.encodeObjectForKey("Bass", "trackName0");
        ka.encodeBoolForKey(true, "muteState0");
        ka.encodeIntForKey(2, "soundSource0");
        ka.finishEncoding();

        ProjectDecoder pd = new ProjectDecoder();
        assertTrue(pd.decodeData(new NSKeyedUnarchiver(data)));
        assertEquals("Default", pd.getSoundBank());
        assertEquals(80f, pd.getSoundBankVolume(), 0);
        assertEquals(60f, pd.getMasterVolume(), 0);
        assertEquals(1, pd.getSaveToDiskState());
        assertEquals("Plate", pd.getReverbType());
        assertEquals("/tmp/x & <y>.aiff", pd.getOutFilePath());
        assertEquals("/tmp/song.mid", pd.getMidiFilePath());
        assertEquals("Bass", pd.getTrackName(0));
        assertTrue(pd.getMuteState(0));
        assertEquals(2, pd.getNodeIndex(0));
        // a track index past the end
        assertEquals("Unknown", pd.getTrackName(1));
        assertFalse(pd.getMuteState(1));
        assertEquals(0, pd.getNodeIndex(1));
    }

    @Test
    public void decodeEffectReadsIntFloatPairs() {
        NSMutableData data = new NSMutableData();
        NSArchiver na = new NSArchiver(data);
        na.encodeInt(0);
        na.encodeFloat(1.5f);
        na.encodeInt(7);
        na.encodeFloat(-3f);
        // The two pairs give two entries keyed by the boxed int with the float as value; the keys
        // 0 and 7 need not be consecutive.
        Hashtable h = Utils.decodeEffect(data);
        assertEquals(2, h.size());
        assertEquals(1.5f, (Float) h.get(0), 0);
        assertEquals(-3f, (Float) h.get(7), 0);
    }

    @Test(expected = RuntimeException.class)
    public void dataThatIsNotAnArchiveIsRefused() {
        // Empty data is no archive; the RuntimeException may come from the unarchiver or from
        // decodeData.
        new ProjectDecoder().decodeData(new NSKeyedUnarchiver(new NSMutableData()));
    }
}
