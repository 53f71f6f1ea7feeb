/*
 * Packs 50000 random bytes in a fixed pack folder under root1 and checks that the result is
 * standard gzip holding the same bytes. It then unpacks the file back in place. It also checks
 * that a plain text file and a folder are refused with error alerts.
 */
package elnenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

/** Pack and unpack. */
public class PackTest extends Harness {
    @Test
    public void packThenUnpackGivesTheBytesBackAndRefusals() throws Exception {
        File dir = new File(root, "pack");
        new File(dir, "sub").mkdirs();
        byte[] bytes = new byte[50000];
        new java.util.Random(3).nextBytes(bytes);
        Files.write(new File(dir, "a.bin").toPath(), bytes);
        Files.write(new File(dir, "b.txt").toPath(), "plain".getBytes());
        enter("root1/");
        enter("pack/");
        highlight("a.bin");
        menu(0, app.archiveMenuId);
        assertFalse(new File(dir, "a.bin").exists());
        byte[] packed = Files.readAllBytes(new File(dir, "a.bin.gz").toPath());
        assertArrayEquals(bytes, new GZIPInputStream(new ByteArrayInputStream(packed)).readAllBytes());
        highlight("a.bin.gz");
        // The pane gives the .gz entry type code 4.
        assertTrue(pane(0).getSelectedEntry().isType((byte) 4));
        menu(1, app.archiveMenuId);
        assertArrayEquals(bytes, Files.readAllBytes(new File(dir, "a.bin").toPath()));
        assertFalse(new File(dir, "a.bin.gz").exists());
        highlight("b.txt");
        // Unpacking a file that is not gzip raises an error and leaves the file in place.
        menu(1, app.archiveMenuId);
        assertEquals("Yig'ilmagan fayl.", app.errorAlert.getString());
        answer(true);
        assertTrue(new File(dir, "b.txt").exists());
        highlight("sub/");
        menu(0, app.archiveMenuId);
        assertEquals("Bu jarayonda xatolik bor!", app.errorAlert.getString());
        answer(true);
    }
}
