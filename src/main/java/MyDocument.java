/*
 * Acts as the Cocoa document for a MIDI playback project. It builds a Core Audio graph and binds
 * the window's two tables to song tracks and sound sources. It imports a standard MIDI file into a
 * MusicSequence that a shared MusicPlayer plays, and saves or restores the project settings
 * through keyed archiving. awakeFromNib must run setUpAUGraph before it creates AUEffects and
 * SoundSources, because both take the graph. windowControllerDidLoadNib then applies either
 * defaults or the values that loadDataRepresentation left in the static projectDecoder. In
 * sSources, index 0 is the sound bank and indexes 1 and up are custom sources, so soundSourceTable
 * rows are always offset by one.
 */
import com.apple.audio.CAException;
import com.apple.audio.toolbox.AUGraph;
import com.apple.audio.toolbox.AUNode;
import com.apple.audio.toolbox.MusicPlayer;
import com.apple.audio.toolbox.MusicSequence;
import com.apple.audio.toolbox.MusicTrack;
import com.apple.audio.units.AUParameterInfo;
import com.apple.audio.units.AudioUnit;
import com.apple.audio.units.MusicDevice;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSButtonCell;
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSColorWell;
import com.apple.cocoa.application.NSDocument;
import com.apple.cocoa.application.NSDocumentController;
import com.apple.cocoa.application.NSDraggingInfo;
import com.apple.cocoa.application.NSFont;
import com.apple.cocoa.application.NSOpenPanel;
import com.apple.cocoa.application.NSPanel;
import com.apple.cocoa.application.NSPasteboard;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSPopUpButtonCell;
import com.apple.cocoa.application.NSProgressIndicator;
import com.apple.cocoa.application.NSSavePanel;
import com.apple.cocoa.application.NSSlider;
import com.apple.cocoa.application.NSSliderCell;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSCoding;
import com.apple.cocoa.foundation.NSData;
import com.apple.cocoa.foundation.NSIndexSet;
import com.apple.cocoa.foundation.NSKeyedArchiver;
import com.apple.cocoa.foundation.NSKeyedUnarchiver;
import com.apple.cocoa.foundation.NSMutableData;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.component.ComponentDescription;

import java.io.File;
import java.net.URL;

public class MyDocument extends NSDocument implements NSTableView.DataSource, NSCoding {

    /**
     * Stays true for untitled documents; the two-argument constructor clears it, and
     * windowControllerDidLoadNib then restores settings from projectDecoder instead of using
     * defaults.
     */
    boolean isNewProject = true;
    
    /**
     * Interface outlets that the nib named by windowNibName connects; the methods below assume all
     * of them are set.
     */
    public NSColorWell clipInd;
    public NSSlider masterVolume;
    public NSSlider bankVolume;
    public NSButton outFileBtn;
    public NSTextField outputFilePath;
    public NSButton playBtn;
    public NSTextField projectPath;
    public NSPopUpButton reverbType;
    public NSButton rewindBtn;
    public NSButton saveToDiskBtn;
    public NSTableView soundSourceTable;
    public NSButton ssAddBtn;
    public NSButton ssDelBtn;
    public NSButton stopBtn;
    public NSTextField timeField;
    public NSTableView trackTable;
    public NSProgressIndicator cpuUsage;
    public NSPopUpButton soundBank;

    /**
     * Both are built in awakeFromNib once the graph exists; sSources holds the sound bank at index
     * 0 and custom sources after it.
     */
    SoundSources sSources = null;
    AUEffects auEffects = null;
    /**
     * File-type lists built lazily by setSoundfontFileTypes and setMidiFileTypes, and reused for
     * later open panels.
     */
    NSArray soundfontFileTypes = null;
    NSArray midiFileTypes = null;
    
    /**
     * Graph units and their nodes, all assigned in setUpAUGraph; the output node is fed through an
     * input callback rather than a graph connection.
     */
    private AUGraph myAUGraph;
    private AudioUnit outputUnit;
    private AudioUnit reverbUnit;
    private AudioUnit mixerUnit;
    private AudioUnit limiterUnit;
    private AUNode output = null;
    private AUNode reverb = null;
    private AUNode mixer = null;
    private AUNode limiter = null;
    /**
     * seq is replaced on each MIDI import; myMusicPlayer is created on the first successful import
     * and reused after that.
     */
    private MusicSequence seq = null;
    private MusicPlayer myMusicPlayer = null;
    private SongData songData = null;
    private CallbackThread cbt = null;
    private DisplayThread dth = null;
    private BufferThread bth = null;
    private FileSaveThread fst = null;
    /**
     * Static, so every document shares it; it holds whatever loadDataRepresentation last decoded
     * until windowControllerDidLoadNib reads it back.
     */
    private static ProjectDecoder projectDecoder = new ProjectDecoder();
    private int lastDisplayedTime = -1;
    /**
     * Set in setUpAUGraph to the last output-unit parameter whose name starts with "Volume"; it
     * stays 0 if none matches.
     */
    private int volumeParam = 0;
    private String midiFilePath = null;
    /**
     * Held in slider units; masterVolChange divides it by 100 before it reaches the mixer, and it
     * is archived undivided.
     */
    private float masterVol = 127;
    /**
     * Set from the registration check or the registration sheet; while false, playBtnPressed
     * limits playback to 30 seconds past the start point.
     */
    private boolean isRegistered = false;
    /**
     * Created on the first track Edit click and reused for every later track edit.
     */
    MidiEditController mec = null;
    
    public MyDocument() {
        super();
    }
    
    /**
     * Used when an existing project file is opened; the data is decoded separately through
     * loadDataRepresentation.
     */
    public MyDocument (String fileName, String fileType) {
    	super(fileName, fileType);
    	this.isNewProject = false;
    }
    
    public String windowNibName() {
        return "MyDocument";
    }
    
    /**
     * Runs once the nib's outlets are connected. The graph, effects and sources have to exist here
     * before any table cell or popup that uses them is configured.
     */
    public void awakeFromNib() {
        setUpAUGraph ();
        auEffects = new AUEffects(myAUGraph);

        // Get the table columns  for the Track Table
        // and initialise
        NSArray tcols = trackTable.tableColumns();
        // TrackNo column
        NSTableColumn trackColumn = (NSTableColumn)tcols.objectAtIndex(0);
        // Column positions are taken from the nib's order. Track columns 0, 1, 3, 4 and 6 are set
        // up here, while columns 2 and 5 keep the cells the nib defines.
        NSCell trackCell = trackColumn.dataCell();
        trackCell.setFont(NSFont.messageFontOfSize(12.f));
        // Name column
        NSTableColumn nameColumn = (NSTableColumn)tcols.objectAtIndex(1);
        NSCell nameCell = nameColumn.dataCell();
        nameCell.setFont(NSFont.messageFontOfSize(12.f));
        // Mute button column
        NSTableColumn muteColumn = (NSTableColumn)tcols.objectAtIndex(3);
        // Replaces the nib cell with a button cell, so a click comes back through
        // tableViewSetObjectValueForLocation as an Integer state for the "Mute" column.
        NSButtonCell muteCell = new NSButtonCell();
        muteCell.setButtonType(3);
        muteCell.setTitle("");
        muteCell.setEditable(false);
        muteColumn.setDataCell(muteCell);
        muteCell.setAction(new NSSelector("mouseAction", new Class[] {
            null
        }));
        // Solo column
        NSTableColumn soloColumn = (NSTableColumn)tcols.objectAtIndex(4);
        // Works like the mute cell; its clicked state arrives as an Integer under the "Solo"
        // column.
        NSButtonCell soloCell = new NSButtonCell();
        soloCell.setButtonType(3);
        soloCell.setTitle("");
        soloCell.setEditable(false);
        soloColumn.setDataCell(soloCell);
        soloCell.setAction(new NSSelector("mouseAction", new Class[] {
            null
        }));
        // Edit button column
        NSTableColumn editColumn = (NSTableColumn)tcols.objectAtIndex(6);
        // Clicking this cell makes the table set a value for the "Edit" column, and
        // tableViewSetObjectValueForLocation opens the track editor sheet for that row.
        NSButtonCell editCell = new NSButtonCell();
        editCell.setButtonType(1);
        editCell.setTitle("Edit");
        editCell.setEditable(false);
        editColumn.setDataCell(editCell);
        editCell.setAction(new NSSelector("mouseAction", new Class[] {
            null
        }));
        
        // Get the table columns  for the Sound Source Table
        // and initialise
        NSArray ssCols = soundSourceTable.tableColumns();
        // Sound Source column
        NSTableColumn ssColumn = (NSTableColumn)ssCols.objectAtIndex(0);
        // Sound source table columns, also by nib position: 0 name, 1 source edit, 2 effect popup,
        // 3 effect edit, 4 volume.
        NSCell ssCell = ssColumn.dataCell();
        ssCell.setFont(NSFont.messageFontOfSize(12.f));
        // Sound Source Edit button column
        NSTableColumn ssEditColumn = (NSTableColumn)ssCols.objectAtIndex(1);
        NSButtonCell ssEditCell = new NSButtonCell();
        ssEditCell.setButtonType(1);
        ssEditCell.setTitle("Edit");
        ssEditCell.setEditable(false);
        ssEditColumn.setDataCell(ssEditCell);
        ssEditCell.setAction(new NSSelector("mouseAction", new Class[] {
            null
        }));
        // Effect Select column
        NSTableColumn efColumn = (NSTableColumn)ssCols.objectAtIndex(2);
        // The popup's object value is the index of the selected item.
        // tableViewObjectValueForLocation returns auEffects.getEffectNo as that index, so the item
        // order set by populateEffectTypes must line up with those effect numbers.
        NSPopUpButtonCell effectCell = new NSPopUpButtonCell();
        effectCell.setControlSize(NSCell.SmallControlSize);
        effectCell.setFont(NSFont.messageFontOfSize(8.0f));
        // Add Effects to cell
        Utils.populateEffectTypes(effectCell, auEffects);
        efColumn.setDataCell(effectCell);
        // Effect Edit button column
        NSTableColumn efEditColumn = (NSTableColumn)ssCols.objectAtIndex(3);
        NSButtonCell efEditCell = new NSButtonCell();
        efEditCell.setButtonType(1);
        efEditCell.setTitle("Edit");
        efEditCell.setEditable(false);
        efEditColumn.setDataCell(efEditCell);
        efEditCell.setAction(new NSSelector("mouseAction", new Class[] {
            null
        }));
        // Volume slider column
        NSTableColumn ssVolColumn = (NSTableColumn)ssCols.objectAtIndex(4);
        // Slider values come back as Double in tableViewSetObjectValueForLocation and go out as
        // Float in tableViewObjectValueForLocation.
        NSSliderCell volCell = new NSSliderCell();
        volCell.setControlSize(NSCell.SmallControlSize);
        volCell.setNumberOfTickMarks(11);
        ssVolColumn.setDataCell(volCell);
        volCell.setAction(new NSSelector("mouseAction", new Class[] {
            null
        }));
        
        // Needs the mixer node, which only exists after setUpAUGraph has run above.
        sSources = new SoundSources(myAUGraph, mixer, auEffects, this);
        Utils.populateReverbTypes (reverbType);
        Utils.populateSoundBanks (soundBank);
        // Default render target in the user's home directory; a restored project overwrites it
        // with its saved path.
        outputFilePath.setStringValue(System.getProperty("user.home") + "/Out.aiff");
        // Register for menu and display thread notifications
        NSNotificationCenter.defaultCenter().addObserver(
            this,
            new NSSelector("importMidiPressed", new Class[] {
            null
        }),
            "ImportSMF",
            null);
        NSNotificationCenter.defaultCenter().addObserver(
            this,
            new NSSelector("clipCallback", new Class[] {
            null
        }),
            "clipCall",
            null);
        NSNotificationCenter.defaultCenter().addObserver(
            this,
            new NSSelector("timeCallback", new Class[] {
            null
        }),
            "timeCall",
            null);
        NSNotificationCenter.defaultCenter().addObserver(
            this,
            new NSSelector("cpuCallback", new Class[] {
            null
        }),
            "cpuCall",
            null);
    }
    
    /**
     * Called after awakeFromNib. sSources.newProject runs first for both new and opened projects,
     * and the saved settings are then replayed in order.
     */
    public void windowControllerDidLoadNib(NSWindowController aController) {
		sSources.newProject();
    	if (isNewProject) {
    		// Initial Sound Source is Sound Bank
            setBank ();
    	}
    	else {	
    		String sBank = projectDecoder.getSoundBank();
            Utils.setSoundBank (soundBank, sBank);
            //Get the bank volume
            float bankVol = projectDecoder.getSoundBankVolume();
            bankVolume.setFloatValue(bankVol);
            // Each restored control value is pushed through its action method with a null sender,
            // which applies it without marking the document as edited.
            bankVolChanged(null);
	        // Set Sound Bank synth to selected position
	        setBank ();
	        // 	Set Master Volume
	        float mVol = projectDecoder.getMasterVolume();
	        masterVolume.setFloatValue(mVol);
	        masterVolChange(null);
	        //	Set Save to Disk state
	        int stdState = projectDecoder.getSaveToDiskState();
	        saveToDiskBtn.setState(stdState);
	        saveToDiskPressed(null);
	        //	Set Reverb type
	        String rType = projectDecoder.getReverbType();
	        reverbType.selectItemWithTitle(rType);
	        reverbTypeChange(null);
	        //	Set Out File path
	        outputFilePath.setStringValue(projectDecoder.getOutFilePath());   
	        
	        // Get the Sound Sources and create them
	        projectDecoder.expandSources(sSources, fileName());
	        
	        //	Get name of Midi File
	        midiFilePath = projectDecoder.getMidiFilePath();
	        if (midiFilePath != null) {
	            // Have to check file path is still valid
	            String revisedPath = Utils.checkPath(midiFilePath, fileName());
	            if (revisedPath == null) {
	            	Utils.warningAlert("Unable to locate midi file, place it in the same directory as your project file");
	            }
	            // Path is valid
	            else {
	                midiFilePath = revisedPath;
	            	// Get and import the midi file
		            importMidi (midiFilePath);
		            //	Set Track names and mute states (leaves solo for now)
		            for (int i=0; i<songData.getTrackCount(); i++) {
		                SongTrack sTrk = songData.getSongTrack(i);
		                sTrk.setName(projectDecoder.getTrackName(i));
		                sTrk.setMuteState(projectDecoder.getMuteState(i));
		                // Get the index of the assigned sound source
		                int nodeIndex = projectDecoder.getNodeIndex(i);
		                AUNode newSynthNode = sSources.getSynthNode(nodeIndex);
		                sTrk.setSynthNode(newSynthNode);
		                try {
		                    MusicDevice ms = (MusicDevice) myAUGraph.getNodeInfo_AudioUnit (newSynthNode);
		                    sTrk.setTheSynth(ms);
		                } catch (CAException e) {
		                	System.out.println ("WinCLoadNib:" + e);
		                }
		                // Prepare track with new synth
		                sTrk.prepareTrack();
		            }
	            }
	            
	        }
            trackTable.reloadData();
            // myMusicPlayer is non-null only if a MIDI import succeeded; the rewind resets all
            // units and moves playback to beat 0.
            if (myMusicPlayer != null) rewindBtnPressed (null);     
    	}
    	// Registration
    	if (Utils.checkRegistration()) {
    		isRegistered = true;
    	}
    	else {
    		isRegistered = false;
    		// Display register window
    		RegistrationController rc = new RegistrationController();
            NSWindow theWin = rc.getWindow();
            NSWindow thisWindow = NSApplication.sharedApplication().keyWindow();
            NSApplication.sharedApplication().beginSheet (theWin, thisWindow, null, null, null);
            int ret = NSApplication.sharedApplication().runModalForWindow (theWin);
            NSApplication.sharedApplication().endSheet (theWin);
            theWin.orderOut (null);
            theWin.close ();
            if (ret != 0) {
            	isRegistered = true;
            }
    	}
    }
    
    /**
     * A null sender means the call comes from code rather than the popup, so the change count is
     * left alone.
     */
    public void soundBankChanged (Object sender) {
    	if (sender != null) updateChangeCount(NSDocument.ChangeDone);
    	setBank();
    	trackTable.reloadData();
    }

    /**
     * The slider value is read as a percentage. For example, 80 becomes 0.8, which is written to
     * mixer parameter 0 with the scope and element values shown.
     */
    public void masterVolChange (Object sender) {
    	if (sender != null) updateChangeCount(NSDocument.ChangeDone);
        masterVol = masterVolume.floatValue();
        float vol = masterVol / 100f;
        try {
            mixerUnit.setParameter(0, 2,
                    0, vol, 0);
        } catch (CAException e) {
        	Utils.warningAlert("MidiMaster:masterVolChanged:" + e);
        }
    }
    
    /**
     * Writes to sSources index 0, the sound bank; a slider value of 75 is stored as 0.75, and
     * dataRepresentationOfType multiplies it back to 75.
     */
    public void bankVolChanged (Object sender) {
    	if (sender != null) updateChangeCount(NSDocument.ChangeDone);
        sSources.setVolume(bankVolume.floatValue() / 100f, 0);
    }
    
    /**
     * Only an OK result changes the path and marks the document edited; a cancel leaves the
     * previous path in place.
     */
    public void outFileChoose (Object sender) {
    	NSSavePanel savePanel = NSSavePanel.savePanel();
        savePanel.setRequiredFileType("aiff");
        int result = savePanel.runModal();
        if (result == NSPanel.OKButton) {
            outputFilePath.setStringValue (savePanel.filename());
            updateChangeCount(NSDocument.ChangeDone);
        }
    }
    
    /**
     * Depends on importMidi having set seq and myMusicPlayer. The buffer is cleared both before
     * and after preroll, so it is empty when start is called.
     */
    public void playBtnPressed (Object sender) {
        try {
        	bth.clear();
            // Unregistered copies stop playing 30 seconds after the start point
            if (isRegistered == false) {
                // Converts 30 seconds to beats at the sequence's tempo and adds the current
                // position. For example, at 120 bpm starting from beat 16, that is 60 beats and an
                // abort point of 76.
                double beats = seq.getBeatsForSeconds (30.);
                double current = timeField.doubleValue();
                dth.setAbortPoint(current + beats);
            }
            
            Utils.setReverbType(reverbType, reverbUnit);
            // The file is created before start so the first rendered audio has a destination;
            // stopBtnPressed closes it under the same checkbox test, and the checkbox is disabled
            // while playing.
            if (saveToDiskBtn.state() == 1) {
                fst.createFile(outputFilePath.stringValue());
            }
            
            myMusicPlayer.preroll();
            bth.clear();
            myMusicPlayer.start();
        	// Disable controls that can't be used while playing
        	soundBank.setEnabled(false);
        	ssAddBtn.setEnabled(false);
        	ssDelBtn.setEnabled(false);
        	saveToDiskBtn.setEnabled(false);
        	outFileBtn.setEnabled(false);
        	timeField.setEnabled(false);
        	rewindBtn.setEnabled(false);
        	stopBtn.setEnabled(true);
        	playBtn.setEnabled(false);
            // Effects column of TableView
            NSArray ssCols = soundSourceTable.tableColumns();
            // Effects column
            NSTableColumn efColumn = (NSTableColumn)ssCols.objectAtIndex(2);
            NSCell effectCell = efColumn.dataCell();
            effectCell.setEnabled(false);
        	
        	
        } catch (CAException cae) {
        	Utils.warningAlert("MidiPlayer:playFunc:" + cae);
        }
    }
    
    public void reverbTypeChange (Object sender) {
    	Utils.setReverbType(reverbType, reverbUnit);
    	if (sender != null) updateChangeCount(NSDocument.ChangeDone);
    }
    
    /**
     * Resets every unit before moving to beat 0, so state left over from the previous play doesn't
     * carry into the next one.
     */
    public void rewindBtnPressed (Object sender) {
        try {
        	resetUnits();
            myMusicPlayer.setTime(0.);
        } catch (CAException e) {
        	Utils.warningAlert("MidiPlayer:rewindFunc:" + e);
        }
    }
    
    /**
     * The CallbackThread reads this flag to decide whether audio also goes to disk.
     */
    public void saveToDiskPressed (Object sender) {
    	if (sender != null) updateChangeCount(NSDocument.ChangeDone);
        if (saveToDiskBtn.state() == 1) {
            cbt.setSaveToDisk(true);
        } else {
            cbt.setSaveToDisk(false);
        }
    }
    
    /**
     * Only the first chosen file is used. It is added after the existing sources with volume 1.0
     * and effect "None", and takes the file name, extension included, as its display name.
     */
    public void ssAddBtnPressed (Object sender) {
    	NSOpenPanel openPanel = NSOpenPanel.openPanel();
        openPanel.setCanChooseDirectories(false);
        openPanel.setCanChooseFiles(true);
        setSoundfontFileTypes();
        int result = openPanel.runModalForTypes(soundfontFileTypes);
        if (result == NSPanel.OKButton) {
        	updateChangeCount(NSDocument.ChangeDone);
            NSArray ar = openPanel.filenames();
            String path = (String) ar.objectAtIndex(0);
            File f = new File(path);
            String name = f.getName();
            sSources.addSource(name, path, 1.0f, fileName(), "None");
            soundSourceTable.reloadData();
        }
    }

    /**
     * index is a soundSourceTable row. If the player doesn't exist yet, the exception is swallowed
     * and the open panel still runs.
     */
    void ssEditBtnPressed (int index) {
    	// Sources can't be changed while playing
    	try {
			if (myMusicPlayer.isPlaying() == true) {
				return;
			}
		} catch (Exception e) {
			;
		}
		
    	NSOpenPanel openPanel = NSOpenPanel.openPanel();
        openPanel.setCanChooseDirectories(false);
        openPanel.setCanChooseFiles(true);
        setSoundfontFileTypes();
        int result = openPanel.runModalForTypes(soundfontFileTypes);
        if (result == NSPanel.OKButton) {
        	updateChangeCount(NSDocument.ChangeDone);
            NSArray ar = openPanel.filenames();
            String path = (String) ar.objectAtIndex(0);
            File f = new File(path);
            String name = f.getName();
            // index + 1 because index parameter excludes Sound Bank row
            sSources.updateSource(name, path, index + 1);
            soundSourceTable.reloadData();
        }
    }
    
    /**
     * Row 0 of the table is sSources index 1, so the sound bank at index 0 can never be selected
     * for deletion. A source that any track still uses is refused.
     */
    public void ssDelBtnPressed (Object sender) {
        if (soundSourceTable.numberOfSelectedRows() > 0) {
        	// needs +1, same as ssEdit button as soundSourceTable
        	// starts at Custom 1 but sSources table at 0
        	int delRow = soundSourceTable.selectedRow() + 1;
        	// Check node is not in use
        	AUNode node = sSources.getSynthNode(delRow);
        	//  songData may be null if no midi file is loaded
        	if (songData != null) {
        		if (songData.checkSynthUsage(node)) {
        			Utils.warningAlert("Sound Source is in use, Delete rejected");
        			return;
        		}
        	}
            sSources.deleteSource(delRow);
            soundSourceTable.reloadData();
            updateChangeCount(NSDocument.ChangeDone);
        }
    }

    // Stops playback; reason 0 also rewinds to the start
    public void stopPlay (int reason) {
    	// A non-null sender makes stopBtnPressed keep the current position instead of rewinding.
    	if (reason == 0) stopBtnPressed(null); 
    	else stopBtnPressed("");
    }
    
    /**
     * An interface click passes the button as sender, so pressing Stop keeps the position; only a
     * null sender rewinds to beat 0.
     */
    public void stopBtnPressed (Object sender) {
        try {
            myMusicPlayer.stop();
            if (saveToDiskBtn.state() == 1) fst.closeFile();
            if (sender == null) myMusicPlayer.setTime(0.0);
        	// Re-enable controls disabled during play
        	soundBank.setEnabled(true);
        	ssAddBtn.setEnabled(true);
        	ssDelBtn.setEnabled(true);
        	saveToDiskBtn.setEnabled(true);
        	outFileBtn.setEnabled(true);
        	timeField.setEnabled(true);
        	rewindBtn.setEnabled(true);
        	stopBtn.setEnabled(false);
        	playBtn.setEnabled(true);
            // Effects column of TableView
            NSArray ssCols = soundSourceTable.tableColumns();
            // Effects column
            NSTableColumn efColumn = (NSTableColumn)ssCols.objectAtIndex(2);
            NSCell effectCell = efColumn.dataCell();
            effectCell.setEnabled(true);
        } catch (CAException cae) {
        	Utils.warningAlert("MidiPlayer:stopFunc:" + cae);
        }
    }
    
    /**
     * Every open document receives the app-wide ImportSMF notification, so all but the current
     * document return straight away.
     */
    public void importMidiPressed (NSNotification n) {
    	// Only the current document handles the menu notification
		NSDocumentController dc = NSDocumentController.sharedDocumentController();
		NSDocument currentDoc = dc.currentDocument();
		if (currentDoc != this) {
			return;
		}
    	
    	NSOpenPanel openPanel = NSOpenPanel.openPanel();
        openPanel.setCanChooseDirectories(false);
        openPanel.setCanChooseFiles(true);
        setMidiFileTypes();
        int result = openPanel.runModalForTypes(midiFileTypes);
        if (result == NSPanel.OKButton) {
        	updateChangeCount(NSDocument.ChangeDone);
            NSArray ar = openPanel.filenames();
            String path = (String) ar.objectAtIndex(0);
            importMidi (path);
            // The path is recorded only here, after the import call, and it is what
            // dataRepresentationOfType saves and rewrites as a MIDI file.
            midiFilePath = path;
            songData.prepareTracks();
            trackTable.reloadData();
        }
    }
    
    /**
     * The notification object must be a Boolean: true shows red and false shows white.
     */
    public void clipCallback (NSNotification n) {
        Boolean b = (Boolean) n.object();
        if (b.booleanValue()) clipInd.setColor(NSColor.redColor());
        else clipInd.setColor(NSColor.whiteColor());
            clipInd.setNeedsDisplay(true);
    }
    
    /**
     * The Integer carried by the notification is written directly into the time field, which
     * timeChanged also reads as beats.
     */
    public void timeCallback (NSNotification n) {
        Integer i = (Integer) n.object();
        timeField.setIntValue(i.intValue());
    }
    
    public void cpuCallback (NSNotification n) {
    	Integer i = (Integer) n.object();
        cpuUsage.setDoubleValue(i.doubleValue());
    }
    
    /**
     * Each import replaces songData. Every track first plays through the sound bank synth at
     * sSources index 0, and the caller reassigns tracks afterwards where needed.
     */
    void importMidi (String path) {
    	 songData = new SongData();
         try {
             AUNode defaultSynth = sSources.getSynthNode(0);
             MusicDevice musicSynth = (MusicDevice) myAUGraph.getNodeInfo_AudioUnit(defaultSynth);
             InstrumentTable instrumentTable = sSources.getInstrumentTable(defaultSynth);
             seq =  songData.importSMF(path, musicSynth, defaultSynth, instrumentTable);
             if (seq != null) {
                 seq.setAUGraph (myAUGraph);
                 // Send song length to display thread
                 dth.setSongLength(songData.getSeqLength());
                 int nTracks = songData.getTrackCount();
                 for (int i=0;i<nTracks;i++) {
                 	 SongTrack st = (SongTrack) songData.getIndTrack(i);
                 	 MusicTrack t =  (MusicTrack) st.getTrackObject();
                 	 t.setDestNode (defaultSynth);
                 }
                 // The player is created once and handed to the display thread, and later imports
                 // only swap its sequence.
                 if (myMusicPlayer == null) {
                     myMusicPlayer = new MusicPlayer();
                     dth.setMusicPlayer(myMusicPlayer);
                 }
                 myMusicPlayer.setSequence(seq);
                 myMusicPlayer.setTime(0.);
             // Enable timefield, rewindbtn, playbtn
             timeField.setEnabled(true);
             rewindBtn.setEnabled(true);
             playBtn.setEnabled(true);
             }
         } catch (CAException e) {
        	 Utils.warningAlert("MidiMaster:importMidi:Error in loading midi file:" + e);
         }
    }
    
    /**
     * The field value is taken as a beat position, not seconds.
     */
    public void timeChanged (Object sender) {
    	try {
    		double beats = timeField.doubleValue();
    		myMusicPlayer.setTime(beats);
    	} catch (CAException e) {
    		Utils.warningAlert ("Error in time value:" + e);
    	}
    }

    //=========================================================================
    // NSTableView Datasource Methods
    //=========================================================================

    public int numberOfRowsInTableView(NSTableView tableView) {
    	// The track table has no rows until a MIDI file is loaded. The source table hides the
    	// sound bank, so a bank plus two custom sources gives 2 rows.
    	if (tableView == trackTable) {
    		if (songData != null)
    			return songData.getTrackCount();
    	}
    	else if (sSources != null) {
    		return sSources.getCount() - 1;
    	}
        return 0;
    }

    public Object tableViewObjectValueForLocation(NSTableView tableView, 
    	NSTableColumn tableColumn, int rowIndex) {
    	
    	// Identifiers come from the nib's columns and choose which value is returned.
    	String id = (String) tableColumn.identifier();
    	
    	if (tableView == trackTable) {
    		if (id.equals("Track")) {
    			// Track numbers are shown starting from 1, while rowIndex starts from 0.
    			return String.valueOf(rowIndex + 1);
    		}
    		else if (id.equals("Name")) {
    			SongTrack strk = (SongTrack)songData.getIndTrack(rowIndex);
    	        return strk.getName();
    		}
    		else if (id.equals("Source")) {
    			SongTrack strk = (SongTrack)songData.getIndTrack(rowIndex);
    			AUNode node = strk.getSynthNode();
    	        // The source name is found by matching the track's synth node against sSources.
    	        return sSources.getSourceName(node);
    		}
    		else if (id.equals("MidiCh")) {
    			SongTrack strk = (SongTrack)songData.getIndTrack(rowIndex);
    	        return new Integer(strk.getMidiCh());
    		}
    		else if (id.equals("Mute")) {
    	        try {
    	        	SongTrack strk = (SongTrack) songData.getIndTrack(rowIndex);
    	        	// Returned as 0 or 1 so the button cell shows its on or off state.
    	        	if (strk.getMuteState() == true) return new Integer(1);
    	        	else return new Integer (0);
    	        	
    	        } catch (Exception e) {
    	        	Utils.warningAlert("MidiPlayer:tableViewObjectValueForLocation:Mute" + e);
    	        	return new Integer(0);
    	        }	
    		}
    		else if (id.equals("Solo")) {
    	        try {
    	        	SongTrack strk = (SongTrack) songData.getIndTrack(rowIndex);
    	        	if (strk.getSoloState() == true) return new Integer(1);
    	        	else return new Integer (0);
    	        	
    	        } catch (Exception e) {
    	        	Utils.warningAlert("MidiPlayer:tableViewObjectValueForLocation:Solo" + e);
    	        	return new Integer(0);
    	        }	
    		}
    		else if (id.equals("Edit")) {
    	        return "Edit";
    		}	
    	}
    	// Reached for the sound source table, and also for any track table column whose identifier
    	// matched none of the cases above.
    	if (sSources != null) {
			if (id.equals("SoundSource")) {
	    		// rowIndex + 1 skips the sound bank at sSources index 0.
	    		return sSources.getName(rowIndex + 1);
			}
			else if (id.equals("Effect")) {
				// The effect's name is turned into its number, which the popup cell uses as the
				// selected item index.
				String effName = sSources.getEffectName(rowIndex + 1);
				int effNo = auEffects.getEffectNo(effName);
				
	    		return new Integer(effNo);
			}
			else if (id.equals("Volume")) {
	    		return new Float(sSources.getVolume(rowIndex + 1));
			}
    	} 	
        // Any column not handled above gets a placeholder string.
        return "Bum";
    }

    /**
     * Handles both tables. Every accepted call, button clicks included, marks the document edited
     * before the column identifier picks the action.
     */
    public void tableViewSetObjectValueForLocation(NSTableView inTableView, 
    	Object inObject, NSTableColumn inTableColumn, int inRowIndex) {
    	
    	if (inRowIndex > numberOfRowsInTableView(inTableView)) return;
    	
    	updateChangeCount(NSDocument.ChangeDone);
    	
		if (((String)inTableColumn.identifier()).equals("SoundSource")) {
			String val = (String)inObject;
			// Sound Source table starts at Custom 1,
			// sSources table starts at Sound Bank
			sSources.setName(val, inRowIndex + 1);
			trackTable.reloadData();
		} 
		if (((String)inTableColumn.identifier()).equals("Volume")) {
			// The slider cell delivers a Double; it is stored as a float for source row inRowIndex
			// + 1.
			Double val = (Double)inObject;
			// Sound Source table starts at Custom 1,
			// sSources table starts at Sound Bank
			sSources.setVolume(val.floatValue(), inRowIndex + 1);
		} 
		if (((String)inTableColumn.identifier()).equals("Editss")) {
			ssEditBtnPressed(inRowIndex);
		} 
		if (((String)inTableColumn.identifier()).equals("Effect")) {
			// The popup cell delivers the selected item index, which updateEffect receives
			// together with the sSources index.
			Integer sel = (Integer)inObject;
			sSources.updateEffect(sel, inRowIndex + 1);
		} 
		if (((String)inTableColumn.identifier()).equals("EditE")) {
			sSources.editEffect(inRowIndex + 1);
		}
		
		// A 0 clears mute and any other value sets it, matching the 0 or 1 returned for the
		// column.
		if (((String)inTableColumn.identifier()).equals("Mute")) {
			SongTrack strk = (SongTrack) songData.getIndTrack(inRowIndex);
			Integer val = (Integer) inObject;
			int i = val.intValue();
			if (i == 0) strk.setMuteState(false);
			else strk.setMuteState(true);
		}
		
		if (((String)inTableColumn.identifier()).equals("Name")) {
			String val = (String)inObject;
			SongTrack strk = (SongTrack) songData.getIndTrack(inRowIndex);
			strk.setName(val);
		}
		
		if (((String)inTableColumn.identifier()).equals("Solo")) {
			SongTrack strk = (SongTrack) songData.getIndTrack(inRowIndex);
			Integer val = (Integer) inObject;
			int i = val.intValue();
			if (i == 0) strk.setSoloState(false);
			else strk.setSoloState(true);
			
		}
		
		if (((String)inTableColumn.identifier()).equals("Edit")) {
			// Open Edit window for selected track, unless playing
			try {
				// Tracks can't be edited while playing. The catch also covers a player that
				// doesn't exist yet, showing a warning instead of the editor.
				if (myMusicPlayer.isPlaying() == true) {
					return;
				}
				if (mec == null) {
					mec = new MidiEditController();
				}
				SongTrack strk = (SongTrack) songData.getIndTrack(inRowIndex);
				AUNode synth = strk.getSynthNode();
				MusicDevice theSynth = (MusicDevice) myAUGraph.getNodeInfo_AudioUnit(synth);

				mec.loadTrack(strk, theSynth, sSources, synth, myAUGraph);
				
				NSWindow theWin = mec.getWindow();
	            NSWindow thisWindow = NSApplication.sharedApplication().keyWindow();
	            // runModalForWindow blocks until the editor stops the modal session; the sheet is
	            // then ended and hidden.
	            NSApplication.sharedApplication().beginSheet (theWin, thisWindow, null, null, null);
	            NSApplication.sharedApplication().runModalForWindow(theWin);
	            NSApplication.sharedApplication().endSheet (theWin);
	            theWin.orderOut (null);
			} catch (Exception e) {
				Utils.warningAlert ("Unable to load MidiEditController:" + e); 
			}
		}
    }
    
    /**
     * Drag and drop is turned off: the data source refuses rows, drops and promised files.
     */
    public boolean tableViewWriteRowsToPasteboard(NSTableView tableView, 
    			NSIndexSet ar, NSPasteboard pb) {
    	return false;
    }
    
    public boolean tableViewWriteRowsToPasteboard(NSTableView tableView, 
			NSArray ar, NSPasteboard pb) {
    	return false;
    }
    
    public int tableViewValidateDrop(NSTableView tableView, 
    	NSDraggingInfo info, int rowIndex, int operation) {
    	return 0;
    }  
    
     public boolean tableViewAcceptDrop(NSTableView tableView, 
     	NSDraggingInfo info, int rowIndex, int operation) {
    	return false;
    }   
    
    public void tableViewSortDescriptorsDidChange(NSTableView tv, NSArray ar) {
    }
    
    public NSArray tableViewNamesOfPromisedFilesDroppedAtDestination 
    	(NSTableView tv, URL url, NSIndexSet indexes) {
    	return null;
    }
    
     //=========================================================================
     // End of NSTableView Datasource Methods
     //=========================================================================
     
    void setSoundfontFileTypes () {
    	if (soundfontFileTypes == null) {
    		soundfontFileTypes = new NSArray(new String[] { "sf2", "SF2", "dls", "DLS"});
    	}
    }
    
    void setMidiFileTypes () {
    	if (midiFileTypes == null) {
    		midiFileTypes = new NSArray(new String[] {"mid", "MID", "smf", "SMF"});
    	}
    }
        
    /**
     * Order matters: nodes are added, the graph is opened before any AudioUnit is fetched, the
     * connections are made, and then the graph is initialized. Any CAException ends in a fatal
     * alert.
     */
    void setUpAUGraph() {
        try {
            myAUGraph = new AUGraph();
            // Add the nodes to the audio processing graph
            //  Mixer unit
            ComponentDescription cd = new ComponentDescription(
                1635085940,
                1835628658,
                1936554098, 0, 0);
            mixer = myAUGraph.newNode(cd);
            //  Reverb unit
            cd.setType(1635085940);
            cd.setSubType(1701208948);
            cd.setManufacturer(1836213622);
            reverb = myAUGraph.newNode(cd);
            //  Peak Limiter
            cd.setType(1635085940);
            cd.setSubType(1701208948);
            cd.setManufacturer(1819112562);
            limiter = myAUGraph.newNode(cd);
            //  Output unit
            cd.setType(1635085940);
            cd.setSubType(1869968416);
            cd.setManufacturer(1684366880);
            output = myAUGraph.newNode(cd);
            // AUGraph must be open befor extracting the AudioUnits
            myAUGraph.open();
            // Get the audio units from the nodes
            mixerUnit = myAUGraph.getNodeInfo_AudioUnit(mixer);
            reverbUnit = myAUGraph.getNodeInfo_AudioUnit(reverb);
            limiterUnit = myAUGraph.getNodeInfo_AudioUnit(limiter);
            outputUnit = myAUGraph.getNodeInfo_AudioUnit(output);
            // Connect mixer->reverb->limiter
            myAUGraph.connectNodeInput(mixer, 0, reverb, 0);
            myAUGraph.connectNodeInput(reverb,  0, limiter, 0);
             //Initialize the audio processing graph.
            myAUGraph.initialize();
            // Find the Volume parameter of the output unit
            int[] params = outputUnit.getParameterList();
            // Keeps the last matching parameter if more than one name starts with "Volume".
            for (int i = 0; i < params.length; i++) {
                AUParameterInfo paramInfo = outputUnit.getParameterInfo(params[i]);
                if (paramInfo.getName().startsWith("Volume")) {
                    volumeParam = params[i];
                }
            }
            // Set up and start Thread to handle date flow from output unit
            bth = new BufferThread();
            bth.start();
            
            // Set up and start Thread to handle writing of audio to disk
            fst = new FileSaveThread(bth);
            fst.start();
            
            // Set up and start thread to handle callback from graph
            cbt = new CallbackThread(bth);  
            cbt.setUp(limiterUnit);
            cbt.start();
            
            // Set up and start Thread that handles cpu and mixer meters and overall
            // time.  These are events that don't require rapid notification.
            dth = new DisplayThread(myAUGraph, this, bth);
            dth.start();
            // Install the callback on the output unit input
            
            outputUnit.setInputCallback(cbt,0);
            
        } catch (CAException e) {
        	Utils.fatalAlert("setUpAuGraph:" + e);
        }
    }
    
    /**
     * "Default" leaves sSources index 0 as it is. Any other bank with a file found for it replaces
     * index 0 under the bank's title, and failures only show a warning.
     */
    void setBank () {
    	String bank = soundBank.titleOfSelectedItem();
    	if (!bank.equals("Default")) {
    		try {
    			File soundBankFile = Utils.getSoundBank (soundBank);
    			if (soundBankFile != null) {
    				String path = soundBankFile.getPath();
    				sSources.updateSource(bank, path, 0);
    			}
    		} catch (Exception e) {
    			Utils.warningAlert ("Unable to set Sound Bank: " + e);
    		}
    	}
    }
    
    /**
     * Writes the project as keyed values that projectDecoder reads back. Sound bank volume is
     * scaled back to slider units, so a stored 0.75 is saved as 75.
     */
    public NSData dataRepresentationOfType(String type) {
    	NSMutableData data = new NSMutableData();
    	NSKeyedArchiver nsa = new NSKeyedArchiver(data);

    	nsa.setOutputFormat(100);
    	
        //  Save Sound Bank Source (Custom0)
        nsa.encodeObjectForKey(soundBank.titleOfSelectedItem(), "soundBank");
        nsa.encodeFloatForKey(sSources.getVolume(0) * 100f, "soundBankVolume");
        //  Save Master Volume
        nsa.encodeFloatForKey(masterVol, "masterVolume");
        //  Save Save to Disk State
        nsa.encodeIntForKey(saveToDiskBtn.state(), "saveToDisk");
        //  Save Reverb Type
        nsa.encodeObjectForKey(reverbType.titleOfSelectedItem(), "reverbType");
        //	Save aiff path
        nsa.encodeObjectForKey(outputFilePath.stringValue(), "outFilePath");

        
        //  Save number of Sound Sources, start at 1 as 0 contains SoundBank
        int numSources = sSources.getCount();
        // First, save number of sources, so that it can be recovered on load
        nsa.encodeIntForKey(numSources - 1, "numSources");
        // now save each source
        for (int i = 1; i < numSources; i++) {
        	// Save each source
            nsa.encodeObjectForKey(sSources.getName(i), "sourceName" + i);
            //  Save source path
            nsa.encodeObjectForKey(sSources.getPath(i), "sourcePath" + i);
            //  Save source volume
            nsa.encodeFloatForKey(sSources.getVolume(i), "sourceVol" + i);
            //  Save Effect Type
            String effectName = sSources.getEffectName(i); // name of effect
            nsa.encodeObjectForKey(effectName, "sourceEffect" + i);
            // An effect unit's state is archived only when an effect is assigned, so a source set
            // to "None" has no sourceEffectUnit key.
            if (effectName.equals("None") == false) {
	            //  Encode Effect Unit
	            nsa.encodeObjectForKey(sSources.encodeEffect(i), "sourceEffectUnit" + i);
            }
        }
        
        // Add Midi File data
        if (midiFilePath != null) {
        	// Add path of Midi File
        	nsa.encodeObjectForKey(midiFilePath, "midiFilePath");
        	//	Add number of tracks to be saved
        	nsa.encodeIntForKey(songData.getTrackCount(), "numTracks");
        	//  Add Track names, mute settings and sound sources
        	for (int j=0; j<songData.getTrackCount(); j++) {
                SongTrack sTrk = songData.getSongTrack(j);
                nsa.encodeObjectForKey(sTrk.getName(), "trackName" + j);
                nsa.encodeBoolForKey(sTrk.getMuteState(), "muteState" + j);
                AUNode trkNode = sTrk.getSynthNode();
            	// Records the node's position in sSources, with 0 meaning the sound bank. A track
            	// whose node matches no source gets no soundSource key.
            	for (int k=0; k<sSources.getCount(); k++) {
            		if (trkNode == sSources.getSynthNode(k)) {
            			nsa.encodeIntForKey(k, "soundSource" + j);
            		}
            	}
        	}
        	// Create a File Object for the Midi file
        	File outf = new File(midiFilePath);
        // 	Save midi File
            try {
    
            	// The sequence, including any track edits, is written back over the file at
            	// midiFilePath; if this fails, the project data is still returned.
            	seq.saveSMF(outf, 0);
            } catch (Exception e) {
            	Utils.warningAlert("Unable to save Midi file:" + e);
            }
        }
        else {
        	nsa.encodeIntForKey(0, "numTracks");
        }

        nsa.finishEncoding();
        // The document is marked clean as soon as the data is built, before it is written to disk.
        updateChangeCount(NSDocument.ChangeCleared);
        
        return data;

    }
    
    /**
     * Decoding only fills the static projectDecoder; the values are applied to the window later in
     * windowControllerDidLoadNib, and the result reports whether decoding succeeded.
     */
    public boolean loadDataRepresentation(NSData data, String aType) {
        NSKeyedUnarchiver nua = new NSKeyedUnarchiver(data);
    	boolean ret = projectDecoder.decodeData (nua);
    	nua.finishDecoding();
        return ret;
    }

    private void loadTextViewWithInitialData(NSData data) {

    }
    
    /**
     * Resets the four graph units and then each source's synth, so every sound source starts from
     * a cleared state.
     */
    void resetUnits () {
        try {
            outputUnit.reset(0, 0);
            reverbUnit.reset(0, 0);
            mixerUnit.reset(0, 0);
            limiterUnit.reset(0, 0);
            for (int i=0; i<sSources.getCount(); i++) {
            	AUNode node = sSources.getSynthNode(i);
            	MusicDevice musicSynth = (MusicDevice) myAUGraph.getNodeInfo_AudioUnit(node);
            	musicSynth.reset(0, 0);
            }
        } catch (CAException e) {
        	Utils.warningAlert ("resetUnits:" + e);
        }
    }
}
