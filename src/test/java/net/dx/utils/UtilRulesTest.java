/*
 * Checks two shared helpers on plain input: FileUtil.getTotalSize on a file, a folder and a
 * missing path, and StringUtil's count formatting and substring counting.
 */
package net.dx.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The shared counting and sizing rules, on plain input. */
public class UtilRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void totalSizeOfAFileIsItsLengthAndOfAFolderWhatItHolds() throws Exception {
        File folder = tmp.newFolder("cache");
        File file = new File(folder, "a.bin");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[1500]);
        out.close();
        // The empty sub folder adds nothing, so the folder's total equals its one file's 1500
        // bytes.
        new File(folder, "sub").mkdir();
        assertEquals(1500, FileUtil.getTotalSize(file));
        assertEquals(1500, FileUtil.getTotalSize(folder));
        // A path that does not exist gives -1, which differs from the 0 of an empty file.
        assertEquals(-1, FileUtil.getTotalSize(new File(folder, "gone")));
    }

    /**
     * The timeout makes a call that never returns fail the test instead of hanging the run.
     */
    @Test(timeout = 10000)
    public void countsAreFormattedAndCountedRight() {
        // With true the count takes a k suffix, so 1500 gives 1.5k; with false it takes 万, so
        // 12345 gives 1.2万 and 123456 gives 12.3万, one decimal in each case.
        assertEquals("1.5k", StringUtil.formatCount(1500, true));
        assertEquals("1.2万", StringUtil.formatCount(12345, false));
        assertEquals("12.3万", StringUtil.formatCount(123456, false));
        assertEquals(3, StringUtil.countOccurrences("/storage/emulated/0", "/"));
        // An empty needle gives 0 matches.
        assertEquals(0, StringUtil.countOccurrences("/storage", ""));
    }
}
