import com.apple.cocoa.foundation.NSNotificationCenter;

/**
 * Controller:
 * Triggers the import of a MIDI file.
 * 
 */
public class Controller {

    /** Accessor for the File-Import MIDI menu options */
    public Object importMidiMenu;

    /**
     * Posts an "ImportSMF" notification to request a standard MIDI file import
     */
    public void importSMF(Object sender) {
        // Nothing is attached to the notification, so observers receive only its name.
        NSNotificationCenter.defaultCenter().postNotification("ImportSMF", null);
    }
}
