/*
 * Sheet that edits the value of one pan event: the slider picks a new value, and saving rewrites
 * the matching event in the track and in the row's ControlEvent. loadWindow copies the event's
 * time and value first, so windowDidLoad can show them whether the nib is loaded now or later.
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

public class PanEditController extends NSWindowController {
	
	public NSTextField panField;
	public NSTextField timeField;
	public NSSlider panSlider;
	
	private MusicTrack theTrack = null;
	private MusicDevice theSynth = null;
	private ControlEvent theEvent = null;
	
	private double theTime = 0;
	/**
	 * The event's current value, shown in both the field and the slider.
	 */
	private int vol = 0;

	public PanEditController() {
		super("PanEdit");
	}

	public void loadWindow(MusicTrack trk, ControlEvent controlEvent, MusicDevice musicSynth) {
		theTrack = trk;
		theSynth = musicSynth;
		theEvent = controlEvent;
		theTime = controlEvent.getEventTime();
		vol = controlEvent.getEventValue();
		
		if (isWindowLoaded()) {
			windowDidLoad();
		}
	}

	public void windowDidLoad() {
		// The time is shown rounded, but theTime keeps the exact value for the search in
		// saveBtnPressed.
		timeField.setDoubleValue(Math.round(theTime));
		panField.setIntValue(vol);
		panSlider.setIntValue(vol);
	}

	public NSWindow getWindow() {
		return window();
	}
	
	public void panChanged(Object sender) {
		
		int newPan = panSlider.intValue();
		panField.setIntValue(newPan);
	}

	public void quitBtnPressed(Object sender) {
		NSApplication.sharedApplication().stopModal();
	}

	public void saveBtnPressed(Object sender) {

		//update the byte2 value for the specified event
		try {

			// iterate through the music track's event list searching for a match
			MusicEventIterator mei = theTrack.events();

			mei.seek(theTime);
			// theTime came from the track, so exact equality finds the event's timestamp; every
			// channel event at that time with the same sort is updated, since the loop does not
			// stop at the first match.
			while (mei.hasCurrentEvent() && mei.getEventTime() == theTime) {
				int type = mei.getEventType();
				// 7 = MIDI channel message
				if (type == 7) {
					
					CAMemoryObject md = mei.getEvent();
					int eventSort = Utils.getEventSort(md);
								
					if (theEvent.getEventSort() == eventSort) {

						int newPan = panSlider.intValue();
						// The value goes in byte 2 of the message, where loadTrack reads it for
						// sorts 1 and 2; setEventInfo writes the changed bytes back into the
						// track.
						md.setByteAt(2, (byte)newPan);
						mei.setEventInfo(type, md);
						theEvent.setEventValue(newPan);
					}
				}
				mei.nextEvent();
			}
			// Reached only without a CAException; on failure the warning is shown and the sheet
			// stays open.
			NSApplication.sharedApplication().stopModal();

		} catch (CAException e) { Utils.warningAlert("PanEditController:saveBtn:" + e); }
	}
}
