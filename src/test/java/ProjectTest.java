/*
 * Saves a project, moves its MIDI file and sound bank beside the saved copy and opens it again,
 * checking that mixer settings, sources, effects and track edits survive. Documents are opened
 * through the shared NSDocumentController with MyDocument as the document class, as Main sets up.
 * Opening finds the moved files beside the project without any alert, the event deleted before
 * saving stays gone, and a project whose MIDI file is missing still opens but reports it.
 */
import static org.junit.Assert.*;

import com.apple.cocoa.application.NSDocumentController;
import com.apple.cocoa.foundation.NSKeyedArchiver;
import com.apple.cocoa.foundation.NSMutableData;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import org.junit.Test;

public class ProjectTest {

    static MyDocument open(File project) {
        NSDocumentController dc = NSDocumentController.sharedDocumentController();
        dc.setDocumentClass(MyDocument.class);
        // The second argument false opens the document without showing its window.
        return (MyDocument) dc.openDocumentWithContentsOfFile(project.getPath(), false);
    }

    @Test
    public void aSavedProjectOpensAgainWithItsFilesMovedBesideIt() throws Exception {
        File songDir = TestSupport.tempDir();
        File song = TestSupport.midiFile(1, new int[] {1, 40, 2});
        File gm = new File(songDir, "GM.sf2");
        com.sun.media.sound.EmergencySoundbank.createSoundbank().save(gm);
        // a project that names only its MIDI file
        NSMutableData first = new NSMutableData();
        NSKeyedArchiver ka = new NSKeyedArchiver(first);
        ka.encodeObjectForKey("Default", "soundBank");
        ka.encodeObjectForKey("Small Room", "reverbType");
        ka.encodeObjectForKey(song.getPath(), "midiFilePath");
        ka.finishEncoding();
        File firstFile = new File(songDir, "first.mmp");
        first.writeToURL(firstFile.toURI().toURL(), true);
        MyDocument doc = open(firstFile);
        assertEquals(1, doc.numberOfRowsInTableView(doc.trackTable));

        doc.masterVolume.setFloatValue(40);
        doc.masterVolChange(doc.masterVolume);
        doc.bankVolume.setFloatValue(70);
        doc.bankVolChanged(doc.bankVolume);
        doc.reverbType.selectItemWithTitle("Plate");
        doc.reverbTypeChange(doc.reverbType);
        doc.saveToDiskBtn.setState(1);
        doc.saveToDiskPressed(doc.saveToDiskBtn);
        doc.outputFilePath.setStringValue("/tmp/mix.aiff");
        // Source 1, at volume 0.8; it shows as row 0 of the source table since index 0 is the
        // bank.
        doc.sSources.addSource("GM.sf2", gm.getPath(), 0.8f, doc.fileName(), "None");
        // Column 2 sets the effect: 2 is the Peak Limiter, whose parameter 2 is then set to 6.
        TestSupport.set(doc, doc.soundSourceTable, 2, 0, 2);
        Hashtable params = new Hashtable();
        params.put(2, 6f);
        doc.sSources.setEffectParams(1, params);
        TestSupport.set(doc, doc.trackTable, 1, 0, "Lead");
        TestSupport.set(doc, doc.trackTable, 3, 0, 1);
        // In the MidiEdit sheet track 0 moves to popup item 1, GM.sf2, and event row 2, the pan at
        // beat 2, is deleted.
        TestSupport.set(doc, doc.trackTable, 6, 0, 1);
        doc.mec.soundSource.selectItemAtIndex(1);
        doc.mec.soundSourceChanged(doc.mec.soundSource);
        doc.mec.eventTable.selectRow(2, false);
        doc.mec.deleteBtnPressed(doc.mec.deleteBtn);

        // File ▸ Save writes what dataRepresentationOfType answers; the MIDI file is written back
        File projDir = TestSupport.tempDir();
        File project = new File(projDir, "p.mmp");
        assertTrue(doc.dataRepresentationOfType("MidiMaster Project").writeToURL(project.toURI().toURL(), true));
        File movedSong = new File(projDir, song.getName());
        File movedBank = new File(projDir, gm.getName());
        // Both files are moved, not copied, so the paths stored in the project no longer lead to
        // them.
        assertTrue(song.renameTo(movedSong));
        assertTrue(gm.renameTo(movedBank));

        MyDocument[] opened = new MyDocument[1];
        String said = TestSupport.alerts(() -> opened[0] = open(project));
        // No alert: the moved files are found next to the project.
        assertEquals("", said);
        MyDocument again = opened[0];
        assertEquals(40f, again.masterVolume.floatValue(), 0.01);
        assertEquals(70f, again.bankVolume.floatValue(), 0.01);
        assertEquals("Plate", again.reverbType.titleOfSelectedItem());
        assertEquals(1, again.saveToDiskBtn.state());
        assertEquals("/tmp/mix.aiff", again.outputFilePath.stringValue());
        assertEquals(1, again.numberOfRowsInTableView(again.soundSourceTable));
        assertEquals("GM.sf2", again.sSources.getName(1));
        assertEquals(0.8f, again.sSources.getVolume(1), 0.001);
        assertEquals("Peak Limiter", again.sSources.getEffectName(1));
        // The effect is encoded and decoded again to read parameter 2.
        assertEquals(6f, Utils.decodeEffect(again.sSources.encodeEffect(1)).get(2));
        assertEquals("Lead", TestSupport.value(again, again.trackTable, 1, 0));
        assertEquals(1, TestSupport.value(again, again.trackTable, 3, 0));
        assertEquals("GM.sf2", TestSupport.value(again, again.trackTable, 2, 0));
        TestSupport.set(again, again.trackTable, 6, 0, 1);
        // Only the program change and volume remain; the pan deleted before saving is gone from
        // the moved file.
        assertEquals("0 Program Change Violin;1 Volume 100;", MidiEditTest.rows(again.mec));

        // with the MIDI file found nowhere
        assertTrue(movedSong.delete());
        // A copy in a fresh directory has no MIDI file beside it, and the moved song was deleted
        // above.
        File copy = new File(TestSupport.tempDir(), "copy.mmp");
        Files.copy(project.toPath(), copy.toPath());
        // Opening still answers a document; the missing file is only reported.
        said = TestSupport.alerts(() -> assertNotNull(open(copy)));
        assertTrue(said, said.contains("Unable to locate midi file, place it in the same directory as your project file"));
    }
}
