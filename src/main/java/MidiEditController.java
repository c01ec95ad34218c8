/*
 * Shows the MIDI channel events of one song track in a table and lets the user delete them, add
 * new ones, open per-type editors, pick a different synth and rename the track. loadTrack must run
 * first: it stores the track, synth, node, graph and sound sources that the other methods read,
 * and it rebuilds controlEvents from the track's event iterator. Table row i is the ControlEvent
 * at index i of controlEvents, and edits go to the MusicTrack and to that array before the table
 * is reloaded. Editors open as sheets run modally, so their handlers block until the sheet calls
 * stopModal.
 */
import com.apple.audio.CAException;
import com.apple.audio.toolbox.AUGraph;
import com.apple.audio.toolbox.AUNode;
import com.apple.audio.toolbox.MusicEventIterator;
import com.apple.audio.toolbox.MusicTrack;
import com.apple.audio.units.MusicDevice;
import com.apple.audio.util.CAMemoryObject;
import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSButtonCell;
import com.apple.cocoa.application.NSDraggingInfo;
import com.apple.cocoa.application.NSPasteboard;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSIndexSet;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSSelector;

import java.net.URL;

public class MidiEditController extends NSWindowController implements NSTableView.DataSource {

	public NSButton deleteBtn;
	public NSButton newBtn;
	public NSButton quitBtn;
	public NSPopUpButton soundSource;
	public NSTableView eventTable;
	public NSTextField trackName;
	
	/**
	 * Row data for eventTable, where entry i is shown as row i. The same array object is handed to
	 * NewEventController, and loadTrack clears and refills it in place rather than replacing it.
	 */
	NSMutableArray controlEvents = null;
	
	MusicDevice theSynth = null;
	AUNode theNode = null;
	AUGraph theGraph = null;
	MusicTrack theTrack = null;
	SongTrack theSongTrack = null;
	SoundSources sSources = null;
	/**
	 * Channel number copied from the song track; NewEventController builds status bytes from it as
	 * a 1-based value.
	 */
	int midiCh = 0;

	/**
	 * Editor controllers are created on first use and then reused, so each later open goes through
	 * their loadWindow.
	 */
	ProgramChangeController pcController = null;
	VolumeChangeController vController = null;
	PanEditController panController = null;
	NewEventController newController = null;
	
	public MidiEditController() {
		super("MidiEdit");
		controlEvents = new NSMutableArray();
	}
	
    public void awakeFromNib() {
    
    	// edit column is different for pushbutton
		NSArray tcols = eventTable.tableColumns();
		// The Edit column is taken by position, so the nib must keep it as the fourth column
		// (index 3).
		NSTableColumn editColumn = (NSTableColumn) tcols.objectAtIndex(3);

		// A button cell replaces the column's data cell so every row shows an Edit button; clicks
		// in that column are handled by tableViewSetObjectValueForLocation.
		NSButtonCell editCell = new NSButtonCell();

		editCell.setButtonType(1);
		editCell.setTitle("Edit");
		editCell.setEditable(false);
		editColumn.setDataCell(editCell);

		editCell.setAction(new NSSelector("mouseAction", new Class[] { null }));		
	}
	
	/**
	 * Needs loadTrack to have set sSources, theNode and theSongTrack first; loadTrack calls it
	 * again when the window is already loaded, which is why the popup is emptied before refilling.
	 */
	public void windowDidLoad() {
		
		// populate menu with this song's sound sources
		
		soundSource.removeAllItems();
		// Items are added in sSources order, so popup index i names sound source i, which
		// soundSourceChanged relies on; if no synth node equals the current node, no item is
		// explicitly selected.
		for (int i=0; i < sSources.getCount(); i++) {
			soundSource.addItem(sSources.getName(i));
			if (theNode.equals(sSources.getSynthNode(i)))  {
				soundSource.selectItemAtIndex(i);
			}
		}

		trackName.setStringValue(theSongTrack.getName());
	}

	public NSWindow getWindow() {
		return window();
	}
	
	/**
	 * Rebuilds controlEvents and the table from the stored track state; NewEventController calls
	 * it after adding an event.
	 */
	public void reload() {
		loadTrack(theSongTrack, theSynth, sSources, theNode, theGraph);
	}
	
    /**
     * Delete is enabled only while at least one row is selected; deleteBtnPressed calls this with
     * null to refresh the button after removing rows.
     */
    public void tableClicked(Object sender) {
    	int nRows = eventTable.numberOfSelectedRows();
    	if (nRows == 0) {
    		deleteBtn.setEnabled(false);
    	} else {
    		deleteBtn.setEnabled(true);
    	}
    }
	
	// locate selected synth in selected sound sources object
	// and assign to this song
	// load it by assigning  it to the track

	public void soundSourceChanged(Object sender) {
		
		try {
		
			// Popup indices match sSources indices because windowDidLoad filled the popup in that
			// order.
			int index = soundSource.indexOfSelectedItem();
			AUNode newSynthNode = sSources.getSynthNode(index);
			
			theSongTrack.setSynthNode(newSynthNode);
			theNode = newSynthNode;
			// The node's audio unit becomes the new synth and is stored on the song track before
			// prepareTrack; on any failure a warning is shown, and fields assigned before it keep
			// their new values.
			theSynth = (MusicDevice) theGraph.getNodeInfo_AudioUnit(theNode);
			
			theSongTrack.setTheSynth(theSynth);
			theSongTrack.prepareTrack();
			eventTable.reloadData();
			
		} catch (Exception e) {
			Utils.warningAlert("soundSourceChanged:" + e);
		}
	}
	
	public void deleteBtnPressed(Object sender) {
		int choice = NSAlertPanel.runAlert("Confirm Delete", "Confirm Delete", "OK", "Cancel", null);
		if (choice == NSAlertPanel.DefaultReturn) {
		
			// Walks rows from last to first so removing entry i does not shift the indices of rows
			// still to be checked; the table is reloaded only after the loop, so isRowSelected
			// still refers to the original rows.
			for (int i = controlEvents.count() - 1; i>=0; i--) {
				
				if (eventTable.isRowSelected(i)) {
			
					ControlEvent ce = (ControlEvent) controlEvents.objectAtIndex(i);
			
					// find the event in the mei which matches this one and delete it
					
					try {
			
						MusicEventIterator mei = theTrack.events();
				
						double et = ce.getEventTime();
						// Only events at exactly this time are examined; the time came from the
						// same track in loadTrack, so exact equality can match. For example, two
						// channel events at time 4.0 with different sorts are both visited, and
						// only the one whose sort equals the row's is deleted.
						mei.seek(et);
				
						while (mei.hasCurrentEvent() && mei.getEventTime() == et) {
				
							int type = mei.getEventType();
							// 7 = MIDI channel message
							if (type == 7) {
								CAMemoryObject md = mei.getEvent();
								int eventSort = Utils.getEventSort(md);
					
								if (ce.getEventSort() == eventSort) {
									mei.deleteEvent();
									// Stops after the first match, so one row removes at most one
									// track event even if several share its time and sort.
									break;
								}
							}
							mei.nextEvent();
						}
					} catch (CAException e) {
						Utils.warningAlert("MidiEditController:deleteBtnPressed:" + e);
					}
			
					// delete it from the controlEvents array			
					controlEvents.removeObjectAtIndex(i);
				}
			}
			eventTable.reloadData();
			// Re-evaluates the Delete button against the selection left after reloading.
			tableClicked(null);
		}
	}

	// open the new event controller
	public void newBtnPressed(Object sender) {

		if (newController == null) {
			newController = new NewEventController();
		}
		
		InstrumentTable it = sSources.getInstrumentTable(theNode);

		// The shared controlEvents array and this controller are passed so the new-event sheet can
		// call reload after writing to the track.
		newController.loadWindow(theTrack, theSynth, midiCh, controlEvents, this, theSongTrack.isDrumTrack(), it);
		NSWindow theWin = newController.getWindow();
		NSWindow thisWindow = NSApplication.sharedApplication().keyWindow();
		
		// runModalForWindow blocks until the sheet's save or quit handler calls stopModal; only
		// then is the sheet ended and hidden, the track prepared and the table redrawn.
		NSApplication.sharedApplication().beginSheet(theWin,thisWindow, null, null, null);
	    NSApplication.sharedApplication().runModalForWindow(theWin);
	    NSApplication.sharedApplication().endSheet(theWin);
	    theWin.orderOut(null);
	    
	    theSongTrack.prepareTrack();
	    eventTable.reloadData();
	}
	
	/**
	 * Saves the edited name to the song track, then ends the modal session this window was run in.
	 */
	public void quitBtnPressed(Object sender) {
		theSongTrack.setName(trackName.stringValue());
		NSApplication.sharedApplication().stopModal();
	}

	// TableView data source methods

	public int numberOfRowsInTableView(NSTableView tv) {
		if (controlEvents == null) return 0;
		else return controlEvents.count();
	}

	public Object tableViewObjectValueForLocation(NSTableView tableView, NSTableColumn tc, int rowIndex) {
		
		// get requested control event object from array
		ControlEvent e = (ControlEvent) controlEvents.objectAtIndex(rowIndex);
		String id = (String) tc.identifier();
		
		// if Time column
		if (id.equals("Time")) {
			// Times are shown rounded to whole numbers: 12.6 becomes "13", and 12.5 also becomes
			// "13" because Math.round rounds halves up.
			long l = Math.round(e.getEventTime());
			return String.valueOf(l);
		}
	
		// if type column
		if (id.equals("Type")) {
			return e.getEventTypeName();
		}

		// if value column
		if (id.equals("Value")) {
			
			// Program change values are shown as the instrument name from the current synth's
			// instrument table, looked up with the track's drum flag; other types show their raw
			// number.
			if (e.getEventTypeName() == "Program Change") {
				// get the instrument table associated with this synth
				InstrumentTable itbl = sSources.getInstrumentTable(theNode);
				String iName = itbl.getInstrumentName(e.getEventValue(), theSongTrack.isDrumTrack());
				return iName;
			} else
			return String.valueOf(e.getEventValue());
		}
		
		// if button column
		if (id.equals("Edit")) { return "Edit"; }
		
		// Columns with any other identifier show nothing.
		return null;	
	}
	
	 /**
	  * Serves as the click handler for the Edit button column: the row's event type picks a sheet
	  * editor, which is loaded with the track, event and synth and run modally until it calls
	  * stopModal. Other columns are ignored.
	  */
	 public void tableViewSetObjectValueForLocation(NSTableView inTableView,
	 		Object inObject, NSTableColumn inTableColumn, int inRowIndex) {
	
	 	if (inRowIndex > numberOfRowsInTableView(inTableView)) return;
		if (((String)inTableColumn.identifier()).equals("Edit")) {
			
			ControlEvent e = (ControlEvent) controlEvents.objectAtIndex(inRowIndex);
			
			if (e.getEventTypeName() == "Program Change") {
				
				if (pcController == null) {
					pcController = new ProgramChangeController();
				}

				InstrumentTable it = sSources.getInstrumentTable(theNode);

				// The program change editor also gets the drum flag and instrument table so its
				// popup can list instrument names; after it closes, the song track is prepared
				// again.
				pcController.loadWindow(theTrack, e, theSynth, theSongTrack.isDrumTrack(), it);
				NSWindow theWin = pcController.getWindow();
				NSWindow thisWindow = NSApplication.sharedApplication().keyWindow();
				
				NSApplication.sharedApplication().beginSheet(theWin,thisWindow, null, null, null);
			    NSApplication.sharedApplication().runModalForWindow(theWin);
			    NSApplication.sharedApplication().endSheet(theWin);
			    theWin.orderOut(null);
			    
			    theSongTrack.prepareTrack();
			}	
			else if (e.getEventTypeName() == "Volume") {
				
				if (vController == null) {
					vController = new VolumeChangeController();
				}

				vController.loadWindow(theTrack, e, theSynth);
				NSWindow theWin = vController.getWindow();
				NSWindow thisWindow = NSApplication.sharedApplication().keyWindow();
				
				NSApplication.sharedApplication().beginSheet(theWin,thisWindow, null, null, null);
			    NSApplication.sharedApplication().runModalForWindow(theWin);
			    NSApplication.sharedApplication().endSheet(theWin);
			    theWin.orderOut(null);
		
			}	
			else if (e.getEventTypeName() == "Pan Pot") {
				
				if (panController == null) {
					panController = new PanEditController();
				}

				// The pan editor writes its new value into the track event and into this row's
				// ControlEvent itself.
				panController.loadWindow(theTrack, e, theSynth);
				NSWindow theWin = panController.getWindow();
				NSWindow thisWindow = NSApplication.sharedApplication().keyWindow();
				
				NSApplication.sharedApplication().beginSheet(theWin,thisWindow, null, null, null);
			    NSApplication.sharedApplication().runModalForWindow(theWin);
			    NSApplication.sharedApplication().endSheet(theWin);
			    theWin.orderOut(null);
			}		
		}		
	}
	 
	 /**
	  * Dragging rows out of the table and dropping into it are refused: these data-source hooks
	  * return false, 0 or null.
	  */
	 public boolean tableViewWriteRowsToPasteboard(NSTableView tableView,
	 		NSIndexSet ar, NSPasteboard pb) {
		 return false;
	 }
	 
	 public boolean tableViewWriteRowsToPasteboard(NSTableView tableView,
	 		NSArray ar, NSPasteboard pb) {
		 return false;
	 }
	 
	 public int tableViewValidateDrop(NSTableView tableView, NSDraggingInfo info,
	 		int rowIndex, int operation) {
		 return 0;
	 }
	 
	 public boolean tableViewAcceptDrop(NSTableView tableView, NSDraggingInfo info,
	 		int rowIndex, int operation) {
		 return false;
	 }
	 
	 public void tableViewSortDescriptorsDidChange(NSTableView tv, NSArray ar) {
	 }
	 
	 public NSArray tableViewNamesOfPromisedFilesDroppedAtDestination(NSTableView tv,
	                                         URL u,
	                                         NSIndexSet i) {
		 return null;
	 }

	/**
	 * Entry point for showing a track: stores every reference the other methods use, then rebuilds
	 * controlEvents from the track's events in order. The array is cleared first so a repeated
	 * call, such as reload, replaces the rows rather than appending to them.
	 */
	public void loadTrack(SongTrack songTrack, MusicDevice synth, SoundSources ss, AUNode synthNode, AUGraph gph) {
		
		theSongTrack = songTrack;
		midiCh = songTrack.getMidiCh();
		theSynth = synth;
		sSources = ss;
		theNode = synthNode;
		theGraph = gph;
		CAMemoryObject md = null;
		
		controlEvents.removeAllObjects();
		
		// iterate through the music track's event list and populate data array
		MusicTrack trk = (MusicTrack)songTrack.getTrackObject();
 		theTrack = trk;
		
		// A CAException during the walk raises a fatal alert; rows gathered before it stay in the
		// array.
		try {

			MusicEventIterator mei = trk.events();
								
			// Visits each event of the track from its start; only MIDI channel messages of sort 0,
			// 1 or 2 become rows, and every other event is stepped past.
			while (mei.hasCurrentEvent()) {
				
				int type = mei.getEventType();
				
				// 7 = MIDI channel message
				if (type == 7) {
				
					md = mei.getEvent();
				
					byte b1 = md.getByteAt(0);
					byte b2 = md.getByteAt(1);
					int eventSort = Utils.getEventSort(md);
										
					// sort 0 carries its value in byte 1, sorts 1 and 2 in byte 2
					if (eventSort == 0) {
						ControlEvent c = new ControlEvent(mei.getEventTime(), b1, 0, b2, eventSort);
						controlEvents.addObject(c);
					}
					if (eventSort == 1 ||
						eventSort == 2) {
						byte b3 = md.getByteAt(2);
						ControlEvent c = new ControlEvent(mei.getEventTime(), b1, b2, b3, eventSort);
						controlEvents.addObject(c);
					}
				}				
				mei.nextEvent();
			}
			
		} catch (CAException e) { Utils.fatalAlert("MidiEdtController:loadTrack:" + e); }
		
		// If the nib is not loaded yet, Cocoa calls windowDidLoad when it loads; if it is loaded,
		// the popup, name field and table are refreshed now.
		if (isWindowLoaded() ) {
			windowDidLoad();
			eventTable.reloadData();
		}
	}
}
