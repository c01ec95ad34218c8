/*
 * Checks import, playback timing, recording and the mixing controls of a document through its
 * buttons and tables. Playback tests time the running transport with Thread.sleep and read the
 * time field, which counts beats at the 120 beats a minute of TestSupport's files, two beats each
 * second. Sound is checked with TestSupport.record, which turns Save to Disk on, plays from the
 * current position, stops and returns the 16-bit samples, so tests rewind before each further
 * recording. Column 3 of the track table mutes, column 4 solos, column 5 holds the channel and
 * setting column 6 opens the MidiEdit sheet.
 */
import static org.junit.Assert.*;

import com.apple.cocoa.application.NSColor;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class PlayTest {

    @Test
    public void aFormat0FileIsSplitIntoOneTrackPerChannel() throws Exception {
        MyDocument doc = TestSupport.newDocument();
        // A format 0 file holds both channels in one track; the import gives one row per channel,
        // channel 1 named after its program and channel 10 named Drums.
        doc.importMidi(TestSupport.midiFile(0, new int[] {1, 40, 2}, new int[] {10, 0, 2}).getPath());
        assertEquals(2, doc.numberOfRowsInTableView(doc.trackTable));
        assertEquals("1", TestSupport.value(doc, doc.trackTable, 0, 0));
        assertEquals("Violin", TestSupport.value(doc, doc.trackTable, 1, 0));
        assertEquals("Default Bank", TestSupport.value(doc, doc.trackTable, 2, 0));
        assertEquals(1, TestSupport.value(doc, doc.trackTable, 5, 0));
        assertEquals("Drums", TestSupport.value(doc, doc.trackTable, 1, 1));
        assertEquals(10, TestSupport.value(doc, doc.trackTable, 5, 1));
        assertTrue(doc.playBtn.isEnabled());
    }

    @Test
    public void aFileThatIsNotMidiIsRefused() throws Exception {
        MyDocument doc = TestSupport.newDocument();
        File bad = new File(TestSupport.tempDir(), "bad.mid");
        // Plain text under a .mid name: the import alerts and adds no track.
        Files.write(bad.toPath(), "not a midi file".getBytes());
        String said = TestSupport.alerts(() -> doc.importMidi(bad.getPath()));
        assertTrue(said, said.contains("The midi file is corrupt and can not be loaded"));
        assertEquals(0, doc.numberOfRowsInTableView(doc.trackTable));
    }

    @Test
    public void playStartsAtTheTimeFieldAndStopsRewoundAtTheEnd() throws Exception {
        MyDocument doc = TestSupport.newDocument();
        // one beat of notes: the song ends 4 seconds (8 beats) after its last event
        doc.importMidi(TestSupport.midiFile(1, new int[] {1, 0, 1}).getPath());
        doc.timeField.setStringValue("6");
        doc.timeChanged(doc.timeField);
        doc.playBtnPressed(doc.playBtn);
        assertFalse(doc.playBtn.isEnabled());
        assertTrue(doc.stopBtn.isEnabled());
        // Starting at beat 6, 0.8 s adds 1.6 beats, so the field reads 7; by 2.8 s the position
        // would be past beat 11, beyond the end at beat 10 (last event at beat 2 plus 8), so play
        // has stopped and the field is back at 0.
        Thread.sleep(800);
        assertEquals(7, doc.timeField.intValue());
        Thread.sleep(2000);
        assertTrue(doc.playBtn.isEnabled());
        assertEquals(0, doc.timeField.intValue());
        // Rewind goes back to the start
        doc.timeField.setStringValue("5");
        doc.timeChanged(doc.timeField);
        Thread.sleep(400);
        // Rewind is pressed while stopped, with the field set to 5, and still returns the position
        // to 0.
        doc.rewindBtnPressed(doc.rewindBtn);
        Thread.sleep(400);
        assertEquals(0, doc.timeField.intValue());
    }

    @Test
    public void anUnregisteredCopyStops30SecondsAfterTheStartPoint() throws Exception {
        MyDocument doc = TestSupport.newDocument();
        doc.importMidi(TestSupport.midiFile(1, new int[] {1, 0, 100}).getPath());
        doc.timeField.setStringValue("10");
        doc.timeChanged(doc.timeField);
        doc.playBtnPressed(doc.playBtn);
        // Starting at beat 10, 30 seconds is 60 beats, so play is still running at 29 s, stopped
        // by 31.5 s, and the field rests at 70 instead of rewinding; the 100 beats of notes keep
        // the song from ending first.
        Thread.sleep(29000);
        assertFalse(doc.playBtn.isEnabled());
        Thread.sleep(2500);
        assertTrue(doc.playBtn.isEnabled());
        assertEquals(70, doc.timeField.intValue());
    }

    @Test
    public void saveToDiskRecordsWhatPlaysAsAiffAndShowsClipping() throws Exception {
        MyDocument doc = TestSupport.newDocument();
        int[][] chords = new int[8][];
        // Eight tracks on channels 1 to 8 with programs 30 to 37, each with four beats of notes
        // sounding together.
        for (int i = 0; i < 8; i++) chords[i] = new int[] {i + 1, 30 + i, 4};
        doc.importMidi(TestSupport.midiFile(1, chords).getPath());
        // half the tracks on a second source: the mixer's sum of the two clips
        doc.sSources.addSource("Second", null, 1.0f, null, "None");
        // For rows 0 to 3, column 6 opens that track's MidiEdit sheet, whose popup item 1 is the
        // added source.
        for (int row = 0; row < 4; row++) {
            TestSupport.set(doc, doc.trackTable, 6, row, 1);
            doc.mec.soundSource.selectItemAtIndex(1);
            doc.mec.soundSourceChanged(doc.mec.soundSource);
        }
        assertSame(NSColor.whiteColor(), doc.clipInd.color());
        short[] samples = TestSupport.record(doc, 1500);
        // TestSupport's header check counts four bytes a frame, two samples, so more than 88200
        // samples means more than 44100 frames in the 1.5 s played.
        assertTrue(samples.length > 44100 * 2);
        // 32767 is the largest 16-bit sample, so the output clipped, and the clip indicator has
        // turned from white to red.
        assertEquals(32767, TestSupport.loudest(samples));
        assertSame(NSColor.redColor(), doc.clipInd.color());
    }

    @Test
    public void mutedTracksAndTracksLeftOutBySoloAreSilent() throws Exception {
        MyDocument doc = TestSupport.newDocument();
        // Track 0 has eight beats of notes on channel 1; track 1 on channel 2 has none, so it
        // makes no sound even when played.
        doc.importMidi(TestSupport.midiFile(1, new int[] {1, 0, 8}, new int[] {2, 0, 0}).getPath());
        TestSupport.set(doc, doc.trackTable, 1, 0, "Lead");
        assertEquals("Lead", TestSupport.value(doc, doc.trackTable, 1, 0));
        // Column 1 renames the track; column 3 set to 1 mutes track 0.
        TestSupport.set(doc, doc.trackTable, 3, 0, 1);
        assertEquals(0, TestSupport.loudest(TestSupport.record(doc, 800)));
        // unmuted, but only the silent track soloed
        TestSupport.set(doc, doc.trackTable, 3, 0, 0);
        // Soloing only the silent track keeps track 0 out although it is no longer muted; the
        // rewind restarts from beat 0 since record plays from the current position.
        TestSupport.set(doc, doc.trackTable, 4, 1, 1);
        doc.rewindBtnPressed(doc.rewindBtn);
        assertEquals(0, TestSupport.loudest(TestSupport.record(doc, 800)));
        TestSupport.set(doc, doc.trackTable, 4, 0, 1);
        doc.rewindBtnPressed(doc.rewindBtn);
        // With track 0 soloed as well its notes are heard again; 1000 is the level the tests take
        // as sound.
        assertTrue(TestSupport.loudest(TestSupport.record(doc, 800)) > 1000);
    }

    @Test
    public void aTrackEditOpensTheMidiEditSheetExceptWhilePlaying() throws Exception {
        MyDocument doc = TestSupport.newDocument();
        doc.importMidi(TestSupport.midiFile(1, new int[] {1, 0, 8}).getPath());
        doc.playBtnPressed(doc.playBtn);
        TestSupport.set(doc, doc.trackTable, 6, 0, 1);
        // While playing, the cell does not open the sheet and mec stays null; after Stop the same
        // cell opens it, named after program 0.
        assertNull(doc.mec);
        doc.stopBtnPressed(doc.stopBtn);
        TestSupport.set(doc, doc.trackTable, 6, 0, 1);
        assertEquals("Acoustic Grand Piano", doc.mec.trackName.stringValue());
    }

    @Test
    public void theMixControlsSetVolumesAndTheSoundBank() throws Exception {
        String home = System.getProperty("user.home");
        File banks = new File(TestSupport.tempDir(), "Library/Audio/Sounds/Banks");
        banks.mkdirs();
        com.sun.media.sound.EmergencySoundbank.createSoundbank().save(new File(banks, "GM.sf2"));
        new com.sun.media.sound.SF2Soundbank().save(new File(banks, "Empty.sf2"));
        // the sound banks are looked up in ~/Library/Audio/Sounds/Banks whenever one is chosen
        System.setProperty("user.home", banks.getParentFile().getParentFile().getParentFile().getParent());
        try {
            mix();
        } finally {
            System.setProperty("user.home", home);
        }
    }

    private void mix() throws Exception {
        MyDocument doc = TestSupport.newDocument();
        // Two items right after the document is made, with the temporary folder holding two banks.
        assertEquals(2, doc.soundBank.numberOfItems());
        doc.importMidi(TestSupport.midiFile(1, new int[] {1, 0, 8}).getPath());
        doc.soundBank.selectItemWithTitle("GM.sf2");
        doc.soundBankChanged(doc.soundBank);
        // Choosing a bank renames the sound source shown in column 2 of the track.
        assertEquals("GM.sf2", TestSupport.value(doc, doc.trackTable, 2, 0));
        doc.soundBank.selectItemWithTitle("Empty.sf2");
        String said = TestSupport.alerts(() -> doc.soundBankChanged(doc.soundBank));
        // The empty bank is refused with an alert; GM.sf2 is chosen again so the recordings below
        // play it.
        assertTrue(said, said.contains("This sound font / bank contains no useful instruments"));
        doc.soundBank.selectItemWithTitle("GM.sf2");
        doc.soundBankChanged(doc.soundBank);
        doc.bankVolume.setFloatValue(50);
        doc.bankVolChanged(doc.bankVolume);
        // The slider works in percent: 50 gives source 0, the bank, a volume of 0.5.
        assertEquals(0.5f, doc.sSources.getVolume(0), 0.001);
        doc.masterVolume.setFloatValue(0);
        doc.masterVolChange(doc.masterVolume);
        // Master volume 0 silences the whole recording.
        assertEquals(0, TestSupport.loudest(TestSupport.record(doc, 800)));
        doc.masterVolume.setFloatValue(100);
        doc.masterVolChange(doc.masterVolume);
        doc.rewindBtnPressed(doc.rewindBtn);
        int smallRoom = TestSupport.loudest(TestSupport.record(doc, 800));
        assertTrue(smallRoom > 1000);
        doc.reverbType.selectItemWithTitle("Large Hall");
        doc.reverbTypeChange(doc.reverbType);
        doc.rewindBtnPressed(doc.rewindBtn);
        // The same passage recorded with Large Hall must peak below 80 percent of the earlier
        // recording.
        assertTrue(TestSupport.loudest(TestSupport.record(doc, 800)) < smallRoom * 0.8);
    }
}
