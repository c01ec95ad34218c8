/*
 * Checks the state a fresh document starts in and that a wrong registration key is refused without
 * writing a preferences file. The document made through TestSupport.newDocument becomes the
 * controller's current document, and its playing controls stay disabled until a MIDI file is
 * imported.
 */
import static org.junit.Assert.*;

import com.apple.cocoa.application.NSDocumentController;

import java.io.File;
import org.junit.Test;

public class StartTest {

    @Test
    public void aNewProjectOpensWaitingForAMidiFile() {
        MyDocument doc = TestSupport.newDocument();
        assertSame(doc, NSDocumentController.sharedDocumentController().currentDocument());
        // Six reverb types with Plate last; the effect list holds two effects, numbered so Matrix
        // Reverb is 1 and Peak Limiter 2.
        assertEquals(6, doc.reverbType.numberOfItems());
        doc.reverbType.selectItemAtIndex(5);
        assertEquals("Plate", doc.reverbType.titleOfSelectedItem());
        assertEquals("Default", doc.soundBank.titleOfSelectedItem());
        assertEquals(2, doc.auEffects.getEffectCount());
        assertEquals("Matrix Reverb", doc.auEffects.getEffect(1).getName());
        assertEquals(2, doc.auEffects.getEffectNo("Peak Limiter"));
        // The default output file is Out.aiff in the user's home.
        assertEquals(System.getProperty("user.home") + "/Out.aiff", doc.outputFilePath.stringValue());
        assertEquals(0, doc.numberOfRowsInTableView(doc.trackTable));
        assertFalse(doc.playBtn.isEnabled());
        assertFalse(doc.stopBtn.isEnabled());
        assertFalse(doc.rewindBtn.isEnabled());
        assertFalse(doc.timeField.isEnabled());
    }

    @Test
    public void aWrongKeyIsRefusedAndNoKeyIsMade() {
        assertFalse(Utils.checkRegistration());
        RegistrationController rc = new RegistrationController();
        rc.getWindow();
        rc.regKey.setStringValue("1234-5678-9012-3456");
        String said = TestSupport.alerts(() -> rc.enterKeyPressed(rc.regKey));
        assertTrue(said, said.contains("Invalid Registration Key"));
        // After the refused key the preferences file does not exist and the registration check
        // still fails.
        assertFalse(new File("/Library/Preferences/MidiPlayer.plist").exists());
        assertFalse(Utils.checkRegistration());
    }
}
