/*
 * Sheet that builds one new MIDI channel event from a time, a type and a value popup and inserts
 * it into the track. loadWindow must be called before the window is shown, since windowDidLoad and
 * saveBtnPressed read the references it stores; after a successful insert the parent
 * MidiEditController reloads its rows and the modal session ends.
 */
import com.apple.audio.CAException;
import com.apple.audio.toolbox.MusicTrack;
import com.apple.audio.units.MusicDevice;
import com.apple.audio.util.MIDIData;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSMutableArray;

public class NewEventController extends NSWindowController {

	public NSTextField timeField;
	public NSPopUpButton typeField;
	public NSPopUpButton popupValue;

	private MusicTrack theTrack = null;
	private MusicDevice theSynth = null;
	private NSMutableArray controlEvents = null;
	private MidiEditController eController = null;
	private int midiCh = 0;
	private int theType = 0;
	private boolean isDrumTrack = false;
	private InstrumentTable instTab = null;
	

	public NewEventController() {
		super("NewEvent");
	}

	public void loadWindow(MusicTrack trk, MusicDevice musicSynth, int mc, NSMutableArray cEvents, MidiEditController c, boolean isDrumt,
			InstrumentTable it) {
		theTrack = trk;
		theSynth = musicSynth;
		eController = c;
		midiCh = mc;
		controlEvents = cEvents;
		isDrumTrack = isDrumt;
		instTab = it;

		if (isWindowLoaded()) {
			windowDidLoad();
		}
	}

	public void windowDidLoad() {
		// populate the event popup
		typeField.removeAllItems();
		// Item order matters: saveBtnPressed reads index 0 as program change, 1 as volume and 2 as
		// pan.
		typeField.addItem("Program Change");
		typeField.addItem("Volume");
		typeField.addItem("Pan Pot");

		instTab.populatePopUp(popupValue, isDrumTrack, 0);
	}

	public NSWindow getWindow() {
		return window();
	}

	public void quitBtnPressed(Object sender) {
		NSApplication.sharedApplication().stopModal();
	}

	public void saveBtnPressed(Object sender) {

		double time = timeField.doubleValue();
		int statusByte = 0;
		int data1 = 0;
		int data2 = 0;

		// midiCh is treated as 1-based: on channel 1 a program change gets status 192 and a volume
		// or pan change 176, while on channel 16 they get 207 and 191. Volume uses controller 7
		// and pan controller 10, with the value popup's selected index as data2.
		if (typeField.indexOfSelectedItem() == 0) {
			
			// program change
			statusByte = 192 + midiCh -1;
			data1 = instTab.getPopUpProgNo(popupValue, isDrumTrack);
			data2 = 0;
		} else if (typeField.indexOfSelectedItem() == 1) {
			// volume change
			statusByte = 176 + midiCh -1;
			data1 = 7;
			data2 = popupValue.indexOfSelectedItem();
		} else if (typeField.indexOfSelectedItem() == 2) {
			// pan change
			statusByte = 176 + midiCh -1;
			data1 = 10;
			data2 = popupValue.indexOfSelectedItem();

		}

		MIDIData m = MIDIData.newMIDIChannelMessage(statusByte, data1, data2);

		try {
			theTrack.newMIDIChannelEvent(time, m);
		} catch (CAException e) {
			
			Utils.warningAlert("newEventController:saveBtn:" + e);
			// On failure the sheet stays open and the parent is not reloaded.
			return;
		}
		
		eController.reload();
		
		NSApplication.sharedApplication().stopModal();
	}

	/**
	 * Program change lists instruments from the synth's table; volume and pan refill the popup
	 * through Utils.populateWithNumbers.
	 */
	public void typeChanged(Object sender) {
		if (typeField.indexOfSelectedItem() == 0) {
			// populate popup with instrument names
			instTab.populatePopUp(popupValue, isDrumTrack, 0);
			
		} else Utils.populateWithNumbers(popupValue);
	}
}
