/*
 * Checks the rules behind choosing files on a fresh Robolectric device: how FileUtil maps
 * extensions to a file type and a MIME kind, how ChoiceFileActivity counts selected files and sums
 * their sizes, how the folder browser moves between directories, how photos are grouped, and what
 * the document list shows when nothing matches. Each test builds its files under the
 * external-storage root that setUp empties, then opens the activity through FileTestSupport.open.
 * It then polls with waitFor, because folder listings and media scans finish on background work
 * and delayed messages.
 */
package net.dx.app.file;

import static net.dx.app.file.FileTestSupport.count;
import static net.dx.app.file.FileTestSupport.file;
import static net.dx.app.file.FileTestSupport.freshDevice;
import static net.dx.app.file.FileTestSupport.open;
import static net.dx.app.file.FileTestSupport.tap;
import static net.dx.app.file.FileTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import net.dx.lx.R;
import net.dx.lx.bean.FileInfoBean;
import net.dx.utils.FileUtil;
import net.dx.utils.FileUtil.FILE_TYPE;
import net.dx.utils.FileUtil.FILE_TYPE_MIME;
import net.dx.utils.StringUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that choosing files rests on. */
@RunWith(RobolectricTestRunner.class)
public class ChoiceFileRulesTest {

    /**
     * The emptied external-storage root; setUp replaces it before every test, so files made by one
     * test never reach the next.
     */
    File root;

    @Before
    public void setUp() {
        root = freshDevice();
    }

    @Test
    public void fileTypeFollowsTheExtensionLists() {
        Context c = RuntimeEnvironment.getApplication();
        // Matching ignores case: the upper-case MP3 here and PDF below still map to their kinds.
        assertEquals(FILE_TYPE.MUSIC, FileUtil.getFileType(new File("/x/Song.MP3"), c));
        assertEquals(FILE_TYPE.PHOTO, FileUtil.getFileType(new File("/x/a.jpeg"), c));
        assertEquals(FILE_TYPE.VIDEO, FileUtil.getFileType(new File("/x/a.mkv"), c));
        assertEquals(FILE_TYPE.APP, FileUtil.getFileType(new File("/x/a.apk"), c));
        assertEquals(FILE_TYPE.DOC, FileUtil.getFileType(new File("/x/a.docx"), c));
        // An unknown extension and a name with no dot both fall back to OTHER.
        assertEquals(FILE_TYPE.OTHER, FileUtil.getFileType(new File("/x/a.xyz"), c));
        assertEquals(FILE_TYPE.OTHER, FileUtil.getFileType(new File("/x/README"), c));
        // root is an existing directory, so it reports FOLDER whatever its name.
        assertEquals(FILE_TYPE.FOLDER, FileUtil.getFileType(root, c));
        assertEquals(FILE_TYPE_MIME.PDF, FileUtil.getMimeType(new File("/x/a.PDF"), c));
        assertEquals(FILE_TYPE_MIME.EXCEL, FileUtil.getMimeType(new File("/x/a.xlsx"), c));
        assertEquals(FILE_TYPE_MIME.WORD, FileUtil.getMimeType(new File("/x/a.wps"), c));
        assertEquals(FILE_TYPE_MIME.ZIP, FileUtil.getMimeType(new File("/x/a.rar"), c));
    }

    /**
     * Builds a bean with only path, name and size set; the name is the last path segment, so
     * bean("/x/a", 100) is named a.
     */
    static FileInfoBean bean(String path, long size) {
        FileInfoBean f = new FileInfoBean();
        f.setPath(path);
        f.setName(new File(path).getName());
        f.setFileSize(size);
        return f;
    }

    @Test
    public void selectionCountsEachPathOnceAndAddsItsSize() throws Exception {
        ChoiceFileActivity a = open(0, 0).get();
        // Selection is keyed by path: the second select of /x/a changes nothing, so after /x/b the
        // count is 2 and the size 100 + 1000 = 1100.
        a.setFileSelected(bean("/x/a", 100), true);
        a.setFileSelected(bean("/x/a", 100), true);
        a.setFileSelected(bean("/x/b", 1000), true);
        a.updateBottomBar(false);
        assertEquals("清空(2)", a.clearButton.getText().toString());
        assertEquals(StringUtil.formatBytes(1100), a.folderView.getText().toString());

        // Deselecting also counts each path once: two removals of /x/a drop it once, leaving 1
        // file of 1000 bytes.
        a.setFileSelected(bean("/x/a", 100), false);
        a.setFileSelected(bean("/x/a", 100), false);
        a.updateBottomBar(false);
        assertEquals("清空(1)", a.clearButton.getText().toString());
        assertEquals(StringUtil.formatBytes(1000), a.folderView.getText().toString());

        a.setFileSelected(bean("/x/b", 1000), false);
        a.updateBottomBar(false);
        // With nothing selected the label carries no count and the button is disabled.
        assertEquals("清空", a.clearButton.getText().toString());
        assertFalse(a.clearButton.isEnabled());
        assertTrue(a.getSelectedFiles().isEmpty());
    }

    @Test
    public void folderNavigationGoesUpOneLevelAndNeverAboveTheRoot() throws Exception {
        // One file two folders deep gives exactly one entry at each level: A at the root, B inside
        // A.
        file(root, "A/B/c.bin", 10);
        ChoiceFileActivity a = open(5, 0).get();
        final OtherFragment other = (OtherFragment) a.otherFragment;
        final ListView list = (ListView) other.getView().findViewById(R.id.directory_list);
        final TextView path = (TextView) other.getView().findViewById(R.id.directory);
        final String a1 = root.getAbsolutePath() + "/A";
        // Listings load in the background, so each step waits for the row count and the path label
        // instead of asserting at once.
        waitFor(() -> count(list) == 1);
        tap(list, 0);
        waitFor(() -> path.getText().toString().equals(a1) && count(list) == 1);
        tap(list, 0);
        waitFor(() -> path.getText().toString().equals(a1 + "/B"));

        // Below the root navigateUp moves one level up and returns false; it returns true only at
        // the root, where the path then stays put.
        assertFalse(other.navigateUp());
        waitFor(() -> path.getText().toString().equals(a1));
        // The on-screen back button also moves up one level, and it is hidden once the root is
        // shown.
        other.getView().findViewById(R.id.directory_back).performClick();
        waitFor(() -> path.getText().toString().equals(root.getAbsolutePath()));
        assertEquals(View.GONE, other.getView().findViewById(R.id.directory_back).getVisibility());
        assertTrue(other.navigateUp());
        assertTrue(other.navigateUp());
        assertEquals(root.getAbsolutePath(), path.getText().toString());
    }

    @Test
    public void photosGroupAsRecentEightThenOneGroupPerFolderNewestFirst() throws Exception {
        // Ten 60000-byte photos alternate between Even and Odd, with 1.jpg oldest at 1000 ms and
        // 10.jpg newest at 10000 ms.
        for (int i = 1; i <= 10; i++) {
            String bucket = i % 2 == 0 ? "Even" : "Odd";
            file(root, bucket + "/" + i + ".jpg", 60000).setLastModified(i * 1000L);
        }
        // small.jpg is the newest file but smaller than the rest; the assertions expect it in no
        // group, since recent starts with 10.jpg and each folder holds only five.
        file(root, "Odd/small.jpg", 40000).setLastModified(99000);
        ChoiceFileActivity a = open(3, 0).get();
        final ExpandableListView list = (ExpandableListView) a.photoFragment.getView().findViewById(R.id.file_photo_group);
        // Three groups: the recent group first, then one per folder.
        waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 3);
        ExpandableListAdapter groups = list.getExpandableListAdapter();

        List<FileInfoBean> recent = ((FileInfoBean) groups.getGroup(0)).getChildList();
        assertEquals("最近照片", ((FileInfoBean) groups.getGroup(0)).getName());
        // The recent group takes the eight newest across both folders, newest first: 10.jpg down
        // to 3.jpg.
        assertEquals(8, recent.size());
        assertEquals("10.jpg", recent.get(0).getName());
        assertEquals("3.jpg", recent.get(7).getName());
        for (int g = 1; g < 3; g++) {
            List<FileInfoBean> folder = ((FileInfoBean) groups.getGroup(g)).getChildList();
            assertEquals(5, folder.size());
            // Within a folder group the five photos run newest first, and every child's father
            // name equals its group's name.
            assertTrue(folder.get(0).getTime() > folder.get(4).getTime());
            for (FileInfoBean f : folder) {
                assertEquals(((FileInfoBean) groups.getGroup(g)).getName(), f.getFatherName());
            }
        }
    }

    @Test
    public void docScanWithNoDocumentsEndsOnTheEmptyView() throws Exception {
        // The only file is music, so the document scan finds nothing.
        file(root, "song.mp3", 20);
        ChoiceFileActivity a = open(4, 0).get();
        final View loading = a.docFragment.getView().findViewById(R.id.load_file);
        final View empty = a.docFragment.getView().findViewById(R.id.empty_file);
        // The loading view going away marks the scan's end; only then must the empty view show.
        waitFor(() -> loading.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, empty.getVisibility());
    }
}
