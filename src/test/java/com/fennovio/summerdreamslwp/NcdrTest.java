/*
 * Checks that Ncdr.main, given a project's app path, writes the sound and art files encrypted
 * under encrypted names, removes the art it took from res/drawable and leaves other drawables in
 * place. It also checks that encrypt and decrypt with one key round-trip a single file. Because
 * the paths are joined with backslashes, each "folder" here is one name containing backslashes,
 * inside or beside the project folder.
 */
package com.fennovio.summerdreamslwp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

/** Ncdr builds Windows paths; on Linux each "a\b" is one name, so the folders are laid out so. */
public class NcdrTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The folder is created first, so a name with backslashes becomes a single folder.
     */
    private File write(File dir, String name, String text) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void mainEncryptsTheArtUnderEncryptedNamesAndOneFileRoundTrips() throws Throwable {
        File project = tmp.newFolder("project");
        // These two sit beside the project folder, while the drawable folder sits inside it. The
        // result must still include the files from all three.
        write(new File(tmp.getRoot(), "project\\assets"), "sound_1.wav", "one");
        write(new File(tmp.getRoot(), "project\\drawable"), "ground_1_hor.png", "two");
        File res = new File(project, "app\\res\\drawable");
        write(res, "stamp_star_1fr_10pr.png", "three");
        // This name has none of the words the other files carry, so it must stay where it is.
        write(res, "ic_launcher.png", "icon");

        Ncdr.main(new String[] {project.getPath() + "/app"});

        Map<String, String> written = new TreeMap<>();
        String prefix = "app\\assets\\";
        for (File file : project.listFiles()) {
            // Only files that main wrote carry this prefix, so the input folders are skipped.
            if (file.getName().startsWith(prefix)) {
                String name = Ncdr.decryptName(file.getName().substring(prefix.length()));
                written.put(name, new String(Ncdr.decodeFile(new FileInputStream(file)), StandardCharsets.UTF_8));
                // The stored bytes must differ from the plain text, which shows that the copy is
                // encrypted.
                assertFalse(read(file).equals(written.get(name)));
            }
        }
        assertEquals(Map.of("sound_1.wav", "one", "ground_1_hor.png", "two", "stamp_star_1fr_10pr.png", "three"), written);
        assertFalse(new File(res, "stamp_star_1fr_10pr.png").exists());
        assertTrue(new File(res, "ic_launcher.png").exists());

        File plain = write(tmp.getRoot(), "note.txt", "a plain note");
        // The encrypted copy lands in the project folder under the same prefix, as the path on the
        // next line expects.
        Ncdr.encrypt("own key!", plain);
        File encrypted = new File(project, prefix + Ncdr.encryptName("note.txt"));
        byte[] cipher = Files.readAllBytes(encrypted.toPath());
        File moved = new File(tmp.newFolder("in"), encrypted.getName().substring(prefix.length()));
        Files.write(moved.toPath(), cipher);
        // Decrypting a copy kept elsewhere writes the plain text to the prefixed path in the
        // project folder and leaves the copy's bytes unchanged.
        Ncdr.decrypt("own key!", moved);
        assertEquals("a plain note", read(encrypted));
        assertArrayEquals(cipher, Files.readAllBytes(moved.toPath()));
    }
}
