import com.apple.cocoa.application.NSDocumentController;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/** Makes documents, MIDI files and recordings for the tests. */
class TestSupport {

    static MyDocument newDocument() {
        NSDocumentController dc = NSDocumentController.sharedDocumentController();
        dc.setDocumentClass(MyDocument.class);
        // The new document also becomes the current one, which StartTest checks.
        return (MyDocument) dc.newDocument(null);
    }

    static File tempDir() throws Exception {
        File d = Files.createTempDirectory("mm").toFile();
        d.deleteOnExit();
        return d;
    }

    /**
     * A MIDI file at 120 beats a minute; each track is {channel (1-16), program, beats of notes}: a program change,
     * a volume at beat 1, a pan at beat 2, then one note a beat. A format 0 file holds all in its one track.
     */
    static File midiFile(int type, int[]... tracks) throws Exception {
        // 480 ticks a beat: the volume sits at tick 480 (beat 1), the pan at 960 (beat 2).
        Sequence seq = new Sequence(Sequence.PPQ, 480);
        Track tempo = seq.createTrack();
        // A tempo event (type 0x51) setting the 120 beats a minute named above, always in the
        // first track.
        tempo.add(new MidiEvent(new MetaMessage(0x51, new byte[] {7, (byte) 0xA1, 0x20}, 3), 0));
        for (int[] t : tracks) {
            // Format 0 puts every channel's events into that first track.
            Track trk = type == 0 ? tempo : seq.createTrack();
            // Channels are given as 1 to 16 and sent as 0 to 15; 9 is channel 10, the drums, which
            // gets its own key.
            int ch = t[0] - 1;
            trk.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, ch, t[1], 0), 0));
            trk.add(new MidiEvent(new ShortMessage(ShortMessage.CONTROL_CHANGE, ch, 7, 100), 480));
            trk.add(new MidiEvent(new ShortMessage(ShortMessage.CONTROL_CHANGE, ch, 10, 64), 960));
            for (int b = 0; b < t[2]; b++) {
                int key = ch == 9 ? 38 : 60;
                trk.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, ch, key, 110), b * 480));
                // Each note ends at tick 400 of its beat, before the next one starts.
                trk.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, ch, key, 0), b * 480 + 400));
            }
        }
        File f = new File(tempDir(), "song.mid");
        MidiSystem.write(seq, type, f);
        return f;
    }

    static NSTableColumn col(NSTableView table, int index) {
        return (NSTableColumn) table.tableColumns().objectAtIndex(index);
    }

    static Object value(NSTableView.DataSource owner, NSTableView table, int column, int row) {
        return owner.tableViewObjectValueForLocation(table, col(table, column), row);
    }

    /** What the table does when the user edits or clicks a cell. */
    static void set(NSTableView.DataSource owner, NSTableView table, int column, int row, Object value) {
        owner.tableViewSetObjectValueForLocation(table, value, col(table, column), row);
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        // setAccessible lets the tests read private fields.
        f.setAccessible(true);
        return f.get(o);
    }

    /** Plays from the current position for the given time with Save to Disk on; answers the samples recorded. */
    static short[] record(MyDocument doc, long millis) throws Exception {
        File out = new File(tempDir(), "out.aiff");
        doc.outputFilePath.setStringValue(out.getPath());
        doc.saveToDiskBtn.setState(1);
        doc.saveToDiskPressed(doc.saveToDiskBtn);
        doc.playBtnPressed(doc.playBtn);
        Thread.sleep(millis);
        doc.stopBtnPressed(doc.stopBtn);
        // the file is closed and its header sizes written by the file save thread
        byte[] b = null;
        // Polls for up to 100 × 20 ms = 2 s until the FORM size equals the file length less its
        // 8-byte header.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            b = Files.readAllBytes(out.toPath());
            // More than 54 bytes means the whole header is there.
            if (b.length > 54 && readInt(b, 4) == b.length - 8) break;
        }
        // AIFF layout here: a 12-byte FORM header, then a 26-byte COMM chunk with the frame count
        // at 22, then a 16-byte SSND header with its size at 42; samples start at 54.
        if (readInt(b, 4) != b.length - 8) throw new AssertionError("FORM size does not match the file");
        if (readInt(b, 42) != b.length - 46) throw new AssertionError("SSND size does not match the file");
        // Four bytes a frame: two channels of 16-bit samples.
        if (readInt(b, 22) * 4 != b.length - 54) throw new AssertionError("frame count does not match the samples");
        short[] s = new short[(b.length - 54) / 2];
        // Big-endian: the high byte keeps its sign, and the low byte is masked to 0 to 255.
        for (int i = 0; i < s.length; i++) s[i] = (short) ((b[54 + 2 * i] << 8) | (b[55 + 2 * i] & 0xff));
        return s;
    }

    static int loudest(short[] samples) {
        int max = 0;
        // Math.abs works on the short widened to int, so -32768 becomes 32768 without overflow.
        for (short s : samples) max = Math.max(max, Math.abs(s));
        return max;
    }

    static int readInt(byte[] b, int at) {
        // Big-endian, the byte order AIFF uses for its integers.
        return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
    }

    /** Runs the action and answers what it wrote to standard error (where alerts go with no display). */
    static String alerts(Runnable action) {
        PrintStream old = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush, so every write reaches the buffer before it is read.
        System.setErr(new PrintStream(bytes, true));
        try {
            action.run();
        } finally {
            // System.err is restored even if the action throws.
            System.setErr(old);
        }
        return bytes.toString();
    }
}
