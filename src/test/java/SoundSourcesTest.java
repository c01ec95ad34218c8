/*
 * Runs sound sources through the document's source table: added from a file, renamed, given a
 * volume and an effect, the effect edited, used by a track and deleted. Rows of soundSourceTable
 * stand for sources from index 1, as the effect names read by source index show, and the
 * AUEditController behind a row's Edit sits in a private sSources field read by reflection.
 * Recordings check that a track still sounds after the source before its own is deleted, and that
 * an effect parameter lowers the level.
 */
import static org.junit.Assert.*;

import com.apple.cocoa.application.NSTableView;

import java.io.File;
import org.junit.Test;

public class SoundSourcesTest {

    @Test
    public void sourcesAreAddedRenamedGivenEffectsAndDeleted() throws Exception {
        File dir = TestSupport.tempDir();
        File gm = new File(dir, "GM.sf2");
        File empty = new File(dir, "Empty.sf2");
        com.sun.media.sound.EmergencySoundbank.createSoundbank().save(gm);
        new com.sun.media.sound.SF2Soundbank().save(empty);
        MyDocument doc = TestSupport.newDocument();
        NSTableView ss = doc.soundSourceTable;
        doc.importMidi(TestSupport.midiFile(1, new int[] {1, 0, 8}).getPath());
        // as Add does with the file chosen in its open panel
        String said = TestSupport.alerts(() -> doc.sSources.addSource("Empty.sf2", empty.getPath(), 1.0f, doc.fileName(), "None"));
        assertTrue(said, said.contains("This sound font / bank contains no useful instruments"));
        doc.sSources.addSource("GM.sf2", gm.getPath(), 1.0f, doc.fileName(), "None");
        assertEquals(2, doc.numberOfRowsInTableView(ss));

        // Row 1 is source 2: column 0 names it, column 4 sets its volume and column 2 its effect,
        // 1 being Matrix Reverb.
        TestSupport.set(doc, ss, 0, 1, "Strings");
        assertEquals("Strings", TestSupport.value(doc, ss, 0, 1));
        TestSupport.set(doc, ss, 4, 1, 0.5);
        assertEquals(0.5f, TestSupport.value(doc, ss, 4, 1));
        TestSupport.set(doc, ss, 2, 1, 1);
        assertEquals("Matrix Reverb", doc.sSources.getEffectName(2));
        assertEquals(1, TestSupport.value(doc, ss, 2, 1));

        // the effect's Edit: a row per parameter, whose slider sets it
        TestSupport.set(doc, ss, 3, 1, 1);
        AUEditController edit = (AUEditController) TestSupport.field(doc.sSources, "auEditController");
        NSTableView params = edit.paramTable;
        assertEquals(1, edit.numberOfRowsInTableView(params));
        assertEquals("Dry/Wet Mix", TestSupport.value(edit, params, 0, 0));
        assertEquals(0f, TestSupport.value(edit, params, 1, 0));
        assertEquals(100f, TestSupport.value(edit, params, 3, 0));
        assertEquals("%", TestSupport.value(edit, params, 5, 0));
        TestSupport.set(edit, params, 2, 0, 40.0);
        assertEquals(40f, TestSupport.value(edit, params, 4, 0));
        // The value set through the table is also what the source encodes for parameter 0.
        assertEquals(40f, Utils.decodeEffect(doc.sSources.encodeEffect(2)).get(0));
        edit.closeBtnPressed(null);
        // Closing clears the field, so it is read again after the next Edit below.
        assertNull(TestSupport.field(doc.sSources, "auEditController"));

        // the track moves to Strings (the MidiEdit sheet's Sound Source popup)
        TestSupport.set(doc, doc.trackTable, 6, 0, 1);
        // Popup item 2 is source 2, Strings; the track table's column 2 then shows its name.
        doc.mec.soundSource.selectItemAtIndex(2);
        doc.mec.soundSourceChanged(doc.mec.soundSource);
        assertEquals("Strings", TestSupport.value(doc, doc.trackTable, 2, 0));
        ss.selectRow(1, false);
        // A source used by a track is not deleted; the alert says so and both rows stay.
        said = TestSupport.alerts(() -> doc.ssDelBtnPressed(doc.ssDelBtn));
        assertTrue(said, said.contains("Sound Source is in use, Delete rejected"));
        assertEquals(2, doc.numberOfRowsInTableView(ss));
        // deleting the source before it keeps Strings connected through its effect
        ss.selectRow(0, false);
        // Row 0 is source 1, unused; once it is removed Strings moves up to row 0 and the track
        // still sounds through it.
        doc.ssDelBtnPressed(doc.ssDelBtn);
        assertEquals(1, doc.numberOfRowsInTableView(ss));
        assertEquals("Strings", TestSupport.value(doc, ss, 0, 0));
        assertTrue(TestSupport.loudest(TestSupport.record(doc, 800)) > 1000);

        // the Peak Limiter with its Pre-Gain turned down in its Edit window is quieter than None
        TestSupport.set(doc, ss, 2, 0, 0);
        doc.rewindBtnPressed(doc.rewindBtn);
        int none = TestSupport.loudest(TestSupport.record(doc, 800));
        TestSupport.set(doc, ss, 2, 0, 2);
        TestSupport.set(doc, ss, 3, 0, 1);
        edit = (AUEditController) TestSupport.field(doc.sSources, "auEditController");
        assertEquals("Pre-Gain", TestSupport.value(edit, edit.paramTable, 0, 2));
        // Parameter row 2 is Pre-Gain; at -20 the peak must drop below a fifth of the level
        // without an effect.
        TestSupport.set(edit, edit.paramTable, 2, 2, -20.0);
        edit.closeBtnPressed(null);
        doc.rewindBtnPressed(doc.rewindBtn);
        assertTrue(TestSupport.loudest(TestSupport.record(doc, 800)) < none / 5);
    }
}
