/*
 * Utility routines for a MIDI player built on the Cocoa and Core Audio Java bindings. They fill
 * popup menus with effects, reverb rooms, sound-bank files and the numbers 0 to 127, and map the
 * chosen popup titles back to audio-unit properties or bank files. Other routines classify MIDI
 * control events, look up instrument names, split a one-track sequence into one track per MIDI
 * channel, and archive effect parameters to NSData and back. A registration key is stored in a
 * keyed-archive plist and checked by rebuilding it from six of its digits. Alerts are shown
 * through modal Cocoa panels.
 */
import com.apple.audio.CAException;
import com.apple.audio.toolbox.MusicEventIterator;
import com.apple.audio.toolbox.MusicSequence;
import com.apple.audio.toolbox.MusicTrack;
import com.apple.audio.units.AudioUnit;
import com.apple.audio.units.MusicDevice;
import com.apple.audio.util.CAMemoryObject;
import com.apple.audio.util.MIDIData;
import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSPopUpButtonCell;
import com.apple.cocoa.foundation.NSArchiver;
import com.apple.cocoa.foundation.NSData;
import com.apple.cocoa.foundation.NSKeyedArchiver;
import com.apple.cocoa.foundation.NSKeyedUnarchiver;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSMutableData;
import com.apple.cocoa.foundation.NSUnarchiver;
import com.apple.component.ComponentDescription;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

/**
 * Utility methods
 */
public class Utils {

    /**
     * add audio units to  popup
     */
    public static void populateEffectTypes (NSPopUpButtonCell cell, AUEffects effects)
    {
        cell.removeAllItems();
        // "None" takes index 0, so popup index n matches effect number n, which is why the loop
        // asks for effect i + 1.
        cell.addItem("None");
        
        int i;
        for (i = 0; i < effects.getEffectCount(); i++){
            ComponentDescription desc = effects.getEffect (i + 1);

            cell.addItem(desc.getName());
        }
    }

    /**
     * Fills the reverb popup with the six titles that setReverbType recognises, so the two lists
     * must be kept identical.
     */
    public static void populateReverbTypes (NSPopUpButton popup)
    {
        popup.removeAllItems();
        popup.addItem("Small Room");
        popup.addItem("Medium Room");
        popup.addItem("Large Room");
        popup.addItem("Medium Hall");
        popup.addItem("Large Hall");
        popup.addItem("Plate");
    }

    /**
     *set the type of reverb
     */
    public static void setReverbType (NSPopUpButton popup, AudioUnit reverbUnit )
    {
        // Maps the selected title to a room-type value and writes it as a 4-byte int into a
        // CAMemoryObject, the form setProperty takes. An unknown title shows a warning and leaves
        // the unit unchanged.
        String whichReverb = popup.titleOfSelectedItem();
        try {
            int reverbType = 0;
            if ("Small Room".equals(whichReverb))
                reverbType = 0;
            else if ("Medium Room".equals(whichReverb))
                reverbType = 1;
            else if ("Large Room".equals(whichReverb))
                reverbType = 2;
            else if ("Medium Hall".equals(whichReverb))
                reverbType = 3;
            else if ("Large Hall".equals(whichReverb))
                reverbType = 4;
            else if ("Plate".equals(whichReverb))
                reverbType = 8;
            else {
                warningAlert("Invalid reverb type:" + whichReverb);
                return;
            }
            CAMemoryObject propValue = new CAMemoryObject (4, false);
            propValue.setIntAt (0, reverbType);
            // property 10 is the reverb room type, global scope, element 0
            reverbUnit.setProperty (10, 0,0,propValue);

        } catch (CAException e){
            e.printStackTrace();
        }
    }

    /**
     * get the sort of event - program change, or controller 7 or 10
     */
    public static int getEventSort (CAMemoryObject eventData )
    {
        // The bytes are signed Java values, so MIDI status ranges appear negative. 0xC0 to 0xCF
        // (program change) reads as -64 to -49, and 0xB0 to 0xBF (control change) reads as -80 to
        // -65.
        byte statusByte = eventData.getByteAt(0);
        byte dataByte = eventData.getByteAt(1);
        if (statusByte >= -64 && statusByte <= -49){
            // program event
            return (0);
        }

        if (statusByte >= -80 && statusByte <= -65) {
            // control event
            if (dataByte == 7){
                // volume event
                return (1);
            } else if (dataByte == 10) {
                // pan event
                return (2);
            }
        }
        // Returns 0 for program change, 1 for controller 7, 2 for controller 10, and -1 for any
        // other event, including other controllers.
        return (-1);
    }


    /**
     * get the name of the instrument for the given program number on the internal synth
     */
    public static String getInstrumentName (int midiProgNo, boolean isDrumTrack, MusicDevice synth)
    {
        // Names up to 100 bytes are read. The byte count returned by getProperty limits both the
        // copy and the String. Any failure yields "Unknown" rather than an exception.
        CAMemoryObject memory = new CAMemoryObject (100, false);
        byte[]nameBytes = new byte[100];
        int progNo = midiProgNo;

        // Drum programs are requested at the program number plus 256, so drum and melodic programs
        // with the same MIDI number get different property elements. prepareInstrument applies the
        // same offset.
        if (isDrumTrack)
            progNo += 256;

        try{
            int length = synth.getProperty ( 1001 , 3, progNo, memory);
            memory.copyToArray (0, nameBytes , 0, length);

            return (new String (nameBytes, 0, length));
        } catch (Exception e){
            return ("Unknown");
        }
    }

    /**
     * add sound banks to popup bank
     * look for dls files in banks
     */
    public static void populateSoundBanks (NSPopUpButton popup)
    {
        // The system bank folder is scanned before the user's folder. A file present in both
        // folders is listed twice, and "Default" is added only when neither folder holds a bank.
        popup.removeAllItems();
        populateFromDir (popup,  "/Library/Audio/Sounds/Banks");
        populateFromDir (popup, System.getProperty("user.home") + "/Library/Audio/Sounds/Banks");
        
        if (popup.numberOfItems() == 0) {
            popup.addItem("Default");
        }
            
    }
    
    /**
     * Adds only files ending in .dls or .sf2 (all lower or all upper case). A missing or empty
     * folder adds nothing, because File.list returns null or an empty array.
     */
    public static void  populateFromDir (NSPopUpButton popup, String dir)
    {
        try {
            File fileDir =new File (dir);

            String[] files = fileDir.list();
            
            if (files == null || files.length == 0)
                return;

            for (int num = 0; num <files.length; num++){
                String fileName = files[num];
                
                if (fileName.endsWith(".dls") || fileName.endsWith (".sf2") ||
                    fileName.endsWith(".DLS") || fileName.endsWith (".SF2")){
                    popup.addItem (fileName);
                }
            }
         } catch (Exception ioe){
                warningAlert ("populateFromDir:" + ioe);
         }

    }

    /**
     * get a sound bank
     * @param sBank - popup containing sound bank menu values
     */
    public static File  getSoundBank (NSPopUpButton sBank)

    {
        // Looks in the user's bank folder first and then the system folder, so a user file shadows
        // a system file of the same name. Returns null when neither exists, e.g. for the "Default"
        // placeholder.
        String bank = sBank.titleOfSelectedItem();

        String filePath = System.getProperty ("user.home") + "/Library/Audio/Sounds/Banks/" + bank ;
        File sb = new File (filePath);
        if (sb.exists())
            return (sb);

        filePath = "/Library/Audio/Sounds/Banks/" + bank ;
        sb = new File (filePath);
        if (sb.exists())
            return (sb);

        return (null);

    }

    /**
     * If no item has the given title, the first item is selected so the popup always shows a
     * choice.
     */
    public static void setSoundBank (NSPopUpButton sBank, String bankName)
    {
        sBank.selectItemWithTitle (bankName);

        if (sBank.indexOfSelectedItem() == -1)
            sBank.selectItemAtIndex(0);
    }

    /**
     * check for path : first look in dir of project, then look in given one
     * @param inPath - file to look for
     * @param projPath - path to project file
     */
    public static String checkPath (String inPath, String projPath)
    {

        //pull off the dir name for proj and and file name for input
        File f0 = new File (projPath);
        // Only the file name of inPath is kept for the first check. For example, inPath /old/a.mid
        // and projPath /new/p.prj first tries /new/a.mid, then /old/a.mid, and returns null if
        // neither exists.
        String projDir = f0.getParent();

        File f1 = new File (inPath);
        String fln = f1.getName();

        // now see its in the proj dir
        File f2 = new File (projDir + "/" + fln);
        if (f2.exists())
            return (f2.getPath());

        // now check the input
        if (f1.exists())
            return (inPath);

        return (null);

    }

    /**
     * add numbers 0 to 127 to popup
     */
    public static void populateWithNumbers (NSPopUpButton popup)
    {
        popup.removeAllItems();

        int i;

        // Item index equals its value, covering the full 7-bit MIDI data range.
        for (i = 0; i <128; i++){
            popup.addItem (String.valueOf(i));
        }
    }

    /**
     * Writes the key under "RegistrationKey" in a keyed archive to a fixed file, replacing its
     * contents. The write is atomic because the flag passed to writeToURL is true.
     */
    public static void saveRegistrationKey (String key)
    {
        NSMutableData	d	=	new	NSMutableData();
        NSKeyedArchiver	ka	= new
            NSKeyedArchiver(d);
        // XML property list format
        ka.setOutputFormat (100);
        ka.encodeObjectForKey(key,  "RegistrationKey");

        ka.finishEncoding();
        URL u = null;
        try  {
            u = new URL ("file:/Library/Preferences/MidiPlayer.plist");
        }
        catch (MalformedURLException e){
            // fatalAlert exits the process, so a null URL never reaches writeToURL.
            fatalAlert ("saveRegistrationKey:bad file system:" + e);
        }

        d.writeToURL (u, true);


    }

    /**
     * Returns null when the file is missing or unreadable, when decoding fails, or when the key is
     * absent. The caller then treats the copy as unregistered.
     */
    public static String loadRegistrationKey()
    {

        URL u = null;
        Object o = null;
        try {
            u = new URL ("file:/Library/Preferences/MidiPlayer.plist");
        }
        catch (MalformedURLException e){
            fatalAlert ("loadRegistrationKey: bad file system:" + e);
        }

        try {
            NSMutableData d1 = new NSMutableData(u);
            NSKeyedUnarchiver ku = new NSKeyedUnarchiver (d1);

            o = ku.decodeObjectForKey (  "RegistrationKey");
            if (o==null)
                return (null);

        }
            catch (Exception e) {
                return (null);
            }

            return ((String)o);
    }

    /**
     * check registration -  load registration key and see if it
     * matches the key calculated from its digits
     */
    public static boolean checkRegistration()
    {
        // A valid key is 16 digits in four groups of four with dashes, 19 characters in all. Only
        // the digits at string positions 3, 5, 8, 11, 16 and 17 are read back. All other digits
        // are recomputed, and the stored string must equal the rebuilt one exactly.
        String regKey  = loadRegistrationKey();
        if (regKey == null)
            return (false);

            if (regKey.length() != 19){
            return (false);
        }

        int[] ary = makeRegArray (regKey);
        if (ary == null){
            return (false);
        }

        int[] newAry = calculateKey (ary);
        String newKey = makeRegString (newAry, 16);

        if (regKey.equals (newKey))
            return (true);

        return (false);

    }

    /**
     * Fills ary in place from the six input digits at indices 3, 4, 7, 9, 13 and 14. The steps
     * must run in this order, because each later digit uses earlier results; for instance, ary[12]
     * is needed before ary[6]. The same array is returned.
     */
    public static int[] calculateKey (int[] ary)
    {
        ary[11] = 1;
        ary[0] = 0;
        // Integer division truncates. For example, with ary[9] = 5 this is mod10(6 * 9 / 7) =
        // mod10(7) = 7.
        ary[1] =  mod10((ary[11] + ary[9]) * 9 / 7);
        int temp = (ary[1] + ary[3]) / 2;
        ary[12] = mod10(temp * temp * temp);
        ary[6] = mod10((ary[12] + ary[4] + ary[14]) * 17);
        ary[10] = mod10(abs(ary[3] - ary[4] + ary[6] - ary[13]));
        ary[2] = mod10(abs(ary[1] + ary[6] + ary[10] + ary[12] - ary[7]));
        // The divisor is at least 1 because ary[12] is a mod10 result of a non-negative cube.
        ary[15] = mod10((ary[1] + ary[2] + ary[3] + ary[4] + ary[6] + ary[7] + ary[9] + ary[10] + ary[13] + ary[14]) / (ary[12] + 1));
        ary[8] = mod10(ary[4] * ary[4] + ary[12]);
        double d = ary[2] + ary[6] + ary[7] + ary[8] + ary[10] + ary[12] + ary[14] + ary[15];
        double d1 = Math.sqrt(d)+6.0+ary[1];
        // The square root is truncated to an int after adding 6 and ary[1]. For example, d = 42
        // gives 6.48 + 6 + 7, which truncates to 19, so the digit is 9.
        ary[5] = mod10((int)d1);

        return (ary);

    }

    // our localmodulo function
    public static int mod10 (int n)
    {
        // Uses truncating division, so a negative n gives a non-positive result, e.g. mod10(-13) =
        // -3. Callers wrap differences in abs first.
        return (n - (n/10*10));
    }

    public static int abs (int n)
    {
        if (n > 0)
            return (n);
        else
            return (n * -1);
    }

    /**
     * make a string of n registration digits
     */
    static String makeRegString (int[] digits, int entries)
    {
        // A dash is inserted before indices 4, 8 and 12, so 16 digits produce the 19-character
        // form that checkRegistration expects.
        StringBuffer sb = new StringBuffer();
        int i;

        for (i = 0; i < entries; i++){
            if (i != 0 && (i/4)*4 == i)
                sb.append ("-");

            sb.append (digits[i]);
        }

        return (sb.toString());
    }

    /**
     * make an int array from the string
     */
    static int[] makeRegArray (String key)
    {
        // Each substring index skips the dashes to reach one digit: string position 5 is digit
        // index 4, and 8 is index 7. A non-digit at any of these positions raises
        // NumberFormatException and gives null.
        int[] ary = new int[19];
        try {

             ary[3] = (new Integer (key.substring(3,4))).intValue();
             ary[4] = (new Integer (key.substring(5,6))).intValue();
             ary[7] = (new Integer (key.substring(8,9))).intValue();
             ary[9] = (new Integer (key.substring(11,12))).intValue();
             ary[13] = (new Integer (key.substring(16,17))).intValue();
             ary[14] = (new Integer (key.substring(17,18))).intValue();

            return (ary);
        } catch (NumberFormatException e){
            return (null);
        }

    }

    /**
     * prepare the internal synth for this program change
     */
    public static void prepareInstrument (MusicDevice synth, int progNo, boolean isDrumTrack)
    {
        // Uses the same +256 drum offset as getInstrumentName, so both refer to the same
        // instrument element.
        int midiProg = progNo;
        if (isDrumTrack)
            midiProg += 256;

        try{

            synth.prepareInstrument (midiProg);
        } catch (CAException e) {
            warningAlert ("prepateInstrument:" + e);
        }
    }

    /**
     * expand existing sequence so each midi channel has its own track
     * this only happens if we have one track; all midi events of that track are processed
     * move each midi event (channel 0 - 15) to the new track for its midi channel
     */
    public static void expandTracks (MusicSequence seq)
    {
        try {
            // Sequences with zero or several tracks are left untouched.
            if (seq.getTrackCount() != 1)
                return;

            System.out.println ("Expanding");
            NSMutableArray trks = new NSMutableArray();

            boolean[] inUse = new boolean [16];

            int i;
            // Sixteen tracks are created up front so that track list index equals MIDI channel.
            // Unused ones are disposed at the end.
            for (i = 0; i < 16; i++){
                MusicTrack trk = seq.newTrack();
                trks.addObject(trk);
                inUse[i] = false;
            }

            MusicTrack src = seq.getIndTrack(0);

            // iterate over src,  copy to correct track for each midi event
            MusicEventIterator mei = src.events();
            while (mei.hasCurrentEvent()){
                int type = mei.getEventType();
                // meta events (type 5) are ignored
                if (type != 5) {
                    // Every non-meta event is read as MIDIData, and its low status nibble is taken
                    // as the channel. Masked with 0xF0 and added back, this leaves the status byte
                    // the same before it is copied.
                    MIDIData midiData = (MIDIData)mei.getEvent();
                    int statusByte = byteToInt(midiData.getByteAt(0));
                    int midiCh = statusByte & 0x0f;
                    inUse[midiCh] = true;
                    // channel event
                    if (type == 7){
                        int status = (statusByte & 0xf0) + midiCh;
                        midiData.setByteAt(0, (byte)status);
                        MusicTrack t = (MusicTrack)trks.objectAtIndex(midiCh);
                        t.newMIDIChannelEvent(mei.getEventTime(), midiData);
                    }
                    // note event
                    if (type == 6){
                        int status = (statusByte & 0xf0) + midiCh;
                        midiData.setByteAt(0, (byte)status);
                        MusicTrack t = (MusicTrack)trks.objectAtIndex(midiCh);
                        t.newMIDINoteEvent(mei.getEventTime(), midiData);
                    }
                }
                mei.nextEvent();
            }

            // Disposed only after the iteration ends. Meta events were not copied, so they are
            // lost along with the source track.
            seq.disposeTrack (src);

            // dispose the new tracks whose midi channel is not used
            for (i = 0; i < 16; i++){
                if (inUse[i] == false){
                    MusicTrack t = (MusicTrack)trks.objectAtIndex(i);
                    seq.disposeTrack(t);
                }
            }

        } catch (CAException e) {
            System.out.println ("expandTracks:" + e);
        }
    }

    //convert byte to an int treating as uinsigned
    public static int byteToInt (byte b)
    {
        // For example, -112 becomes 144 (0x90), so status-nibble masking works on the unsigned
        // value.
        int i = b;
        if (i < 0)
            i += 256;

        return (i);
    }

    /**
     *get a name for the given unit
     */
    public static String getUnit(int unit)
    {
        // Converts a parameter unit code to a display label. Codes not listed come back as their
        // number in text, e.g. 5 becomes "5".
        switch (unit){
            case 0:
                return ("");
                
            case 3:
                return ("%");
                
            case 4:
                return ("Secs");
                
            case 7:
                return ("Rate");
                
            case 8:
                return ("Hz");
                
            case 9:
                return ("Cents");
                
            case 16:
                return ("%");
                
            case 13:
                return ("Db");
                
            default:
                return (String.valueOf (unit));
        }
    }

    /**
     * encode the parameter list into an NSData item
     */
    public static NSData encodeEffect (AudioUnit au)
    {

         // Each parameter is archived as an int id followed by its float value, read at scope 0,
         // element 0. decodeEffect depends on this pairing and order. Any exception yields null.
         try {
            NSMutableData data = new NSMutableData();
             NSArchiver nsa = new NSArchiver (data);
             int[] params = au.getParameterList();

             for (int i =0; i < params.length; i++){
                 float val = au.getParameter(params [i], 0, 0);
                 nsa.encodeInt (params [i]);
                 nsa.encodeFloat (val);
             }
             return (data);
         } catch (Exception e) {
            System.out.println ("encodeEffect:" + e);
             return (null);
         }

    }

    /**
     * decode an existing PluginEffect
     * return a hsashtable with parameter to value mappings
      */
    public static Hashtable decodeEffect (NSData data)
    {
        Hashtable hash = new Hashtable (10);

        NSUnarchiver	nsu	= new NSUnarchiver(data);

        // Reads int and float pairs until the archive ends, in the order encodeEffect wrote them.
        // The result maps Integer parameter ids to Float values, and a repeated id keeps its last
        // value.
        while (!nsu.isAtEnd()) {
            int paramNo = nsu.decodeInt();
            float val = nsu.decodeFloat();
            hash.put (new Integer (paramNo), new Float(val));
        }
        return (hash);

    }

    public static void warningAlert (String message)
    {
        NSAlertPanel.runAlert ("Alert", message, "OK", null, null);
    }

    public static void fatalAlert (String message)
    {
        NSAlertPanel.runAlert ("Alert", message, "Quit", null, null);
        // Exits with status 1 once the panel is dismissed, so callers never continue after a fatal
        // alert.
        System.exit(1);
    }
}
