/*
 * Edits the value of one volume or pan control event on a MIDI track through a modal window loaded
 * from the "VolEdit" nib. The caller passes the track, event and synth to loadWindow, which fills
 * the fields now or, if the window is not yet loaded, when it loads. The slider only changes the
 * displayed figure until Save, which rewrites matching events in the track and updates the
 * ControlEvent. Both Save and Cancel end the modal session.
 */
import com.apple.audio.CAException;
import com.apple.audio.toolbox.MusicEventIterator;
import com.apple.audio.toolbox.MusicTrack;
import com.apple.audio.units.MusicDevice;
import com.apple.audio.util.CAMemoryObject;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSSlider;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.application.NSWindowController;

/**
 * changes the track controller volume event
 */
public class VolumeChangeController extends NSWindowController {

    public NSSlider volumeSlider;
    
    public NSTextField volumeFigure;
    
    public NSTextField timeField;

 
    private MusicTrack theTrack = null;
    private MusicDevice theSynth = null;
    private ControlEvent theEvent = null;
 
    private double theTime = 0.0;
    private int vol = 0;

   public VolumeChangeController() {
       super( "VolEdit" );            

    }

   /**
    * called from controller to load the window
    */
   public void loadWindow( MusicTrack trk, ControlEvent controlEvent, MusicDevice musicSynth)
   {
       theTrack = trk;
       theSynth = musicSynth;
       theEvent = controlEvent;
       theTime = controlEvent.getEventTime();
       vol = controlEvent.getEventValue();

       // Cocoa calls windowDidLoad only on the first load, so a window reused for another event
       // must be refreshed explicitly.
       if( isWindowLoaded() ) {
           windowDidLoad();
       }
   }

   /**
    * window loaded - can access/set values
    */
   public void windowDidLoad (){
       // The event time is shown rounded to a whole number, but the unrounded theTime is what
       // saveBtnPressed seeks to.
       timeField.setDoubleValue(Math.round(theTime));
       volumeFigure.setIntValue(vol);
       volumeSlider.setIntValue(vol);
   }

    public NSWindow getWindow() {
        return window();
    }

    /**
     * user gave up
     */
    public void cancelBtnPressed(Object sender) {
        NSApplication.sharedApplication().stopModal();
    }

    /**
     * user wants to save changes to volume
     */
    public void saveBtnPressed(Object sender){
        
        try {

            MusicEventIterator mei = theTrack.events();
            mei.seek(theTime);

            // Every control event at exactly theTime whose sort matches the edited event is
            // rewritten. If two volume events share that time, both take the new value.
            while (mei.hasCurrentEvent() && mei.getEventTime() == theTime){
                int type = mei.getEventType();
                
                if (type == 7){
                    CAMemoryObject md = mei.getEvent();
                    int eventSort = Utils.getEventSort (md);
                    if (theEvent.getEventSort() == eventSort) {
                        int newVol = volumeSlider.intValue();
                        // Byte 2 of a control-change message is the controller value, so the
                        // status byte and the controller number stay as they were.
                        md.setByteAt(2, (byte)newVol);
                        mei.setEventInfo (type, md);
                        theEvent.setEventValue(newVol);
                    }
                }

                mei.nextEvent();
            }
                            
            NSApplication.sharedApplication().stopModal();
            
        } catch (CAException e){
            Utils.warningAlert ("VolumeChangeController:saveBtn:" + e);
        }

    }

    /**
     * user moved volume slider 
     */
    public void volumeChanged (Object sender){
        // get new value of volume
        int newVol = volumeSlider.intValue();
        // Only the display changes here; the track is written only in saveBtnPressed.
        volumeFigure.setIntValue (newVol);
    }
}
