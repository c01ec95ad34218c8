/*
 * Checks how Utils.checkPath locates a file a project names: it answers the stored path when only
 * that exists, the same name in the project file's directory when that exists too, and null when
 * neither does.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class UtilsTest {

    @Test
    public void checkPathPrefersTheProjectDirectory() throws Exception {
        File projDir = Files.createTempDirectory("proj").toFile();
        File elsewhere = Files.createTempDirectory("else").toFile();
        File project = new File(projDir, "p.mmp");
        File moved = new File(projDir, "song.mid");
        File original = new File(elsewhere, "song.mid");
        // The project file itself is never created; only its directory matters.
        original.createNewFile();
        // only at its own path
        assertEquals(original.getPath(), Utils.checkPath(original.getPath(), project.getPath()));
        // next to the project file too: that one wins
        moved.createNewFile();
        assertEquals(moved.getPath(), Utils.checkPath(original.getPath(), project.getPath()));
        // nowhere
        assertNull(Utils.checkPath(new File(elsewhere, "gone.mid").getPath(), project.getPath()));
    }
}
