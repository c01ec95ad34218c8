/*
 * Drives the MidiEdit sheet of one imported track the way its buttons and table cells would, and
 * checks the events through the sheet's own table. Each test imports a file made by
 * TestSupport.midiFile, opens the sheet by setting column 6 of the document's track table, then
 * works through the document's mec controller and the sub-sheets it holds. Assertions compare
 * whole event lists joined into one string, so a change in any event's time, type or value text
 * fails the entire line.
 */
import static org.junit.Assert.*;

import com.apple.cocoa.application.NSTableView;
import com.sun.media.sound.EmergencySoundbank;
import com.sun.media.sound.ModelPatch;
import com.sun.media.sound.SF2Instrument;
import com.sun.media.sound.SF2Soundbank;

import java.io.File;
import org.junit.Test;

public class MidiEditTest {

    /** The track's events as the sheet lists them: "time type value" a row. */
    static String rows(MidiEditController mec) {
        NSTableView t = mec.eventTable;
        StringBuilder sb = new StringBuilder();
        // Reads columns 0 to 2 of each row through the controller's own data source method, so the
        // string matches what the table would show; a track with no events gives the empty string.
        for (int r = 0; r < mec.numberOfRowsInTableView(t); r++) {
            sb.append(TestSupport.value(mec, t, 0, r)).append(' ').append(TestSupport.value(mec, t, 1, r))
                .append(' ').append(TestSupport.value(mec, t, 2, r)).append(';');
        }
        return sb.toString();
    }

    /** The events listed again from the track itself. */
    static String track(MidiEditController mec) {
        // Reloading rebuilds the sheet's list from the track, so the following rows call checks
        // what was stored rather than what the sheet still shows.
        mec.reload();
        return rows(mec);
    }

    @Test
    public void eventsAreListedAddedEditedAndDeleted() throws Exception {
        MyDocument doc = TestSupport.newDocument();
        // Program 40 on channel 1 with two beats of notes; the program change, volume and pan are
        // listed at beats 0, 1 and 2 because TestSupport places them at ticks 0, 480 and 960 with
        // 480 ticks a beat.
        doc.importMidi(TestSupport.midiFile(1, new int[] {1, 40, 2}).getPath());
        TestSupport.set(doc, doc.trackTable, 6, 0, 1);
        MidiEditController mec = doc.mec;
        NSTableView t = mec.eventTable;
        assertEquals("0 Program Change Violin;1 Volume 100;2 Pan Pot 64;", rows(mec));

        // New: a volume event at beat 3
        mec.newBtnPressed(mec.newBtn);
        NewEventController ne = mec.newController;
        ne.timeField.setStringValue("3");
        ne.typeField.selectItemAtIndex(1);
        // Type item 1 gives a Volume event, as the assertion shows; typeChanged is sent by hand as
        // the popup's action before the value is picked, and value index 90 comes back as 90.
        ne.typeChanged(ne.typeField);
        ne.popupValue.selectItemAtIndex(90);
        ne.saveBtnPressed(null);
        assertEquals("0 Program Change Violin;1 Volume 100;2 Pan Pot 64;3 Volume 90;", track(mec));

        // a row's Edit: program change, volume and pan sheets
        TestSupport.set(mec, t, 3, 0, 1);
        mec.pcController.valueField.selectItemAtIndex(0);
        mec.pcController.saveBtnPressed(null);
        TestSupport.set(mec, t, 3, 1, 1);
        mec.vController.volumeSlider.setIntValue(30);
        mec.vController.saveBtnPressed(null);
        TestSupport.set(mec, t, 3, 2, 1);
        mec.panController.panSlider.setIntValue(10);
        // Quit leaves the pan at 64 although the slider was moved; only the Save below stores 10.
        mec.panController.quitBtnPressed(null);
        assertEquals("0 Program Change Acoustic Grand Piano;1 Volume 30;2 Pan Pot 64;3 Volume 90;", track(mec));
        TestSupport.set(mec, t, 3, 2, 1);
        mec.panController.panSlider.setIntValue(10);
        mec.panController.saveBtnPressed(null);
        assertEquals("0 Program Change Acoustic Grand Piano;1 Volume 30;2 Pan Pot 10;3 Volume 90;", track(mec));

        // Delete the selected events, once confirmed
        t.selectRow(1, false);
        // The second call extends the selection, so rows 1 and 3, both volume events, go together;
        // tableClicked is what enables the Delete button.
        t.selectRow(3, true);
        mec.tableClicked(t);
        assertTrue(mec.deleteBtn.isEnabled());
        mec.deleteBtnPressed(mec.deleteBtn);
        assertEquals("0 Program Change Acoustic Grand Piano;2 Pan Pot 10;", track(mec));

        // the close button keeps the name typed
        mec.trackName.setStringValue("Solo");
        mec.quitBtnPressed(mec.quitBtn);
        // The typed name is read back from column 1 of the document's track table after the sheet
        // closes.
        assertEquals("Solo", TestSupport.value(doc, doc.trackTable, 1, 0));
    }

    @Test
    public void aDrumTrackOnABankWithoutDrumsTakesTheProgramChosen() throws Exception {
        SF2Soundbank melodic = EmergencySoundbank.createSoundbank();
        // Removing the percussion instrument at bank 0 program 0 leaves the bank with no drum kit
        // before it is saved and added as a source.
        melodic.removeInstrument((SF2Instrument) melodic.getInstrument(new ModelPatch(0, 0, true)));
        File f = new File(TestSupport.tempDir(), "Melodic.sf2");
        melodic.save(f);
        MyDocument doc = TestSupport.newDocument();
        doc.sSources.addSource("Melodic.sf2", f.getPath(), 1.0f, doc.fileName(), "None");
        doc.importMidi(TestSupport.midiFile(1, new int[] {10, 0, 2}).getPath());
        TestSupport.set(doc, doc.trackTable, 6, 0, 1);
        MidiEditController mec = doc.mec;
        // Item 1 of the sheet's popup is the Melodic source added above; channel 10 with program 0
        // makes this a drum track.
        mec.soundSource.selectItemAtIndex(1);
        mec.soundSourceChanged(mec.soundSource);

        // the program change sheet lists the bank's melodic programs from the first
        TestSupport.set(mec, mec.eventTable, 3, 0, 1);
        mec.pcController.valueField.selectItemAtIndex(40);
        // No alert is expected, and after reloading the stored value is 40, the same as the item
        // index, so the list starts at program 0.
        assertEquals("", TestSupport.alerts(() -> mec.pcController.saveBtnPressed(null)));
        mec.reload();
        assertEquals(40, ((ControlEvent) mec.controlEvents.objectAtIndex(0)).getEventValue());
    }
}
