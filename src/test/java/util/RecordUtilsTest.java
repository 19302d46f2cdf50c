/*
 * Checks that RecordUtils.createFilePath creates the folder it is given and always returns a
 * prefixed, suffixed path that does not exist yet, even after the previously returned paths have
 * been created on disk.
 */
package util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class RecordUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void createFilePathMakesTheFolderAndNeverReturnsAnExistingFile() throws Exception {
        String dir = folder.getRoot() + "/0VoiceChanger/Records/";
        String first = RecordUtils.createFilePath(dir, "Record_", ".mp3");
        assertTrue(new File(dir).isDirectory());
        assertTrue(first.startsWith(dir + "Record_") && first.endsWith(".mp3"));
        assertFalse(new File(first).exists());
        for (int i = 0; i < 3; i++) {
            // Creating the returned file each round forces the next call to pick another name;
            // three rounds check three successive clashes.
            assertTrue(new File(first).createNewFile());
            String next = RecordUtils.createFilePath(dir, "Record_", ".mp3");
            assertNotEquals(first, next);
            assertFalse(new File(next).exists());
            first = next;
        }
    }
}
