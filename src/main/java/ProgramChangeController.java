/*
 * Sheet that changes the program number of one program change event chosen from
 * MidiEditController's table. loadWindow stores the track, event, drum flag and instrument table.
 * windowDidLoad shows the event's rounded time and fills the popup from the instrument table with
 * the current program number. Saving writes the chosen number back into the track event and the
 * ControlEvent.
 */
import com.apple.audio.toolbox.MusicEventIterator;
import com.apple.audio.toolbox.MusicTrack;
import com.apple.audio.units.MusicDevice;
import com.apple.audio.util.CAMemoryObject;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.application.NSWindowController;

public class ProgramChangeController extends NSWindowController {

	public NSTextField timeField;
	public NSPopUpButton valueField;

	private MusicTrack theTrack = null;
	private MusicDevice theSynth = null;
	private ControlEvent theEvent = null;
	private InstrumentTable instrumentTable = null;

	private double theTime = 0;
	private boolean isDrumTrack = false;

	public ProgramChangeController() {
		super("PCEdit");
	}

	public void loadWindow(MusicTrack trk, ControlEvent controlEvent, MusicDevice musicSynth, boolean drm, InstrumentTable itab) {
		theTrack = trk;
		theSynth = musicSynth;
		theEvent = controlEvent;
		isDrumTrack = drm;
		instrumentTable = itab;

		if (isWindowLoaded()) {
			windowDidLoad();
		}
	}

	public void windowDidLoad() {

		// Time and value are read here rather than in loadWindow, which calls this method again
		// once the window is loaded, so each open shows the current event.
		theTime = theEvent.getEventTime();
		int progNo = theEvent.getEventValue();

		timeField.setDoubleValue(Math.round(theTime));
		instrumentTable.populatePopUp(valueField, isDrumTrack, progNo);
	}

	public NSWindow getWindow() {
		return window();
	}

	public void quitBtnPressed(Object sender) {
		NSApplication.sharedApplication().stopModal();
	}

	public void saveBtnPressed(Object sender) {

		// this is a program change event. Update the program # it identifies

		try {

			// iterate through the music track's event list searching for a match
			MusicEventIterator mei = theTrack.events();

			// Searches only events at the event's exact time, read from the same track; each
			// channel event there with a matching sort gets the new number.
			mei.seek(theTime);
			while (mei.hasCurrentEvent() && mei.getEventTime() == theTime) {
				int type = mei.getEventType();
				// 7 = MIDI channel message
				if (type == 7) {

					CAMemoryObject md = mei.getEvent();
					int eventSort = Utils.getEventSort(md);

					if (theEvent.getEventSort() == eventSort) {

						int newProgNo = instrumentTable.getPopUpProgNo(valueField, isDrumTrack);
						// The program number goes in byte 1, where loadTrack reads values for sort
						// 0.
						md.setByteAt(1, (byte) newProgNo);
						mei.setEventInfo(type, md);
						theEvent.setEventValue(newProgNo);
					}
				}
				mei.nextEvent();
			}
			NSApplication.sharedApplication().stopModal();

		} catch (Exception e) {
			// Any exception, not only CAException, is shown as a warning and leaves the sheet
			// open.
			Utils.warningAlert("ProgramChangeController:saveBtn:" + e);
		}
	}
}
