/*
 * Robolectric tests that drive ChoiceFileActivity through its tabs, selection bar and send flow,
 * one behaviour per test. Each test starts from the root returned by freshDevice, writes files
 * under it with FileTestSupport.file, opens the activity with open, and reads the fragments' views
 * through find. Background loads are awaited with waitFor, and queued work is run with settle
 * before asserting. RoomManager, UploadManager and HotspotManager are reached through getInstance,
 * so the room state a test sets up is the one the opened activity sees.
 */
package net.dx.app.file;

import static net.dx.app.file.FileTestSupport.count;
import static net.dx.app.file.FileTestSupport.file;
import static net.dx.app.file.FileTestSupport.freshDevice;
import static net.dx.app.file.FileTestSupport.open;
import static net.dx.app.file.FileTestSupport.settle;
import static net.dx.app.file.FileTestSupport.tap;
import static net.dx.app.file.FileTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.dx.lx.R;
import net.dx.lx.bean.FileInfoBean;
import net.dx.lx.bean.HomeInfoBean;
import net.dx.lx.bean.ShareData;
import net.dx.lx.bean.UserInfoBean;
import net.dx.lx.fileshare.ShareTestSupport;
import net.dx.lx.fileshare.manager.UploadManager;
import net.dx.lx.fileshare.net.holder.SocketService;
import net.dx.lx.home.CreateHomeActivity;
import net.dx.lx.hotspot.HotspotManager;
import net.dx.lx.hotspot.RoomManager;
import net.dx.room.comm.CommTestSettings;
import net.dx.room.comm.DataBodyBean;
import net.dx.room.comm.LoopbackPeer;
import net.dx.utils.StringUtil;
import net.dx.utils.ZWifiApUtil;
import net.dx.views.CustomCheckBox;
import net.selrorel.transmanager.TransManagerActivity;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Choosing files to send, one test per job, each from ChoiceFileActivity as the program opens it. */
@RunWith(RobolectricTestRunner.class)
public class ChoiceFileActivityTest {
    static {
        // The app on an address that no other part of this machine answers for.
        CommTestSettings.useAddresses(40);
    }

    /**
     * A separate folder that the hotspot test passes as lx.rooms.dir; JUnit creates and deletes it
     * around each test.
     */
    @Rule
    public TemporaryFolder rooms = new TemporaryFolder();

    File root;

    @Before
    public void setUp() {
        // freshDevice returns the root that every test writes its files under.
        root = freshDevice();
    }

    /**
     * The page's view must already exist, so call this only after open has created the fragments.
     * The cast is unchecked, so a wrong id shows up as a ClassCastException where the result is
     * assigned.
     */
    static <T extends View> T find(ChoiceFileActivity a, android.support.v4.app.Fragment page, int id) {
        return (T) page.getView().findViewById(id);
    }

    @Test
    public void appTabListsInstalledAppsButThisOne() throws Exception {
        // A fake installed app whose source file is 1234 bytes, so the size of the app entry can
        // be checked against it.
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.example.notes";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        pkg.applicationInfo.nonLocalizedLabel = "Notes";
        pkg.applicationInfo.sourceDir = file(root, "apps/notes.apk", 1234).getAbsolutePath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkg);

        ChoiceFileActivity a = open(0, 0).get();
        final GridView grid = find(a, a.appFragment, R.id.file_app);
        // Exactly one entry is expected: the app installed above.
        waitFor(() -> count(grid) == 1);
        FileInfoBean app = (FileInfoBean) grid.getAdapter().getItem(0);
        assertEquals("Notes", app.getName());
        assertEquals(1234, app.getFileSize());
        assertEquals(0, a.filePager.getCurrentItem());
        // The title of page 0 is checked against its fixed label.
        assertEquals("应用", a.filePager.getAdapter().getPageTitle(0));
    }

    @Test
    public void musicTabSearchFiltersNamesAndCloseClears() throws Exception {
        file(root, "m/Alpha.mp3", 1000);
        file(root, "m/beta song.mp3", 2000);
        ChoiceFileActivity a = open(1, 0).get();
        final ListView list = find(a, a.musicFragment, R.id.file_music);
        waitFor(() -> count(list) == 2);

        TextView search = find(a, a.musicFragment, R.id.autoTextView);
        // An upper-case query matching a lower-case name shows the filter ignores case, and it
        // applies without waiting.
        search.setText("BETA");
        assertEquals(1, count(list));
        assertEquals("beta song.mp3", ((FileInfoBean) list.getAdapter().getItem(0)).getName());
        // The close button empties the query and brings back the full list.
        find(a, a.musicFragment, R.id.close).performClick();
        assertEquals("", search.getText().toString());
        assertEquals(2, count(list));
    }

    @Test
    public void musicSearchTypedWhileTheListLoadsFiltersItWhenItComes() throws Exception {
        file(root, "m/Alpha.mp3", 1000);
        file(root, "m/beta song.mp3", 2000);
        // The loads wait behind five busy workers, as on a slow phone.
        CountDownLatch busy = new CountDownLatch(1);
        // Each task blocks on the latch and holds a worker until countDown.
        for (int i = 0; i < 5; i++) {
            FileExecutors.executor.execute(() -> {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                }
            });
        }
        ChoiceFileActivity a;
        try {
            // The query is typed while the file load is still held back.
            a = open(1, 0).get();
            ((TextView) find(a, a.musicFragment, R.id.autoTextView)).setText("BETA");
        } finally {
            // In finally so the workers are released even if opening fails, which leaves no
            // executor threads stuck for later tests.
            busy.countDown();
        }
        final ListView list = find(a, a.musicFragment, R.id.file_music);
        final View loading = find(a, a.musicFragment, R.id.load_file);
        // Once the loading view is gone the list must already show only the match, so a filter
        // typed early is applied when the data arrives.
        waitFor(() -> loading.getVisibility() == View.GONE);
        assertEquals(1, count(list));
        assertEquals("beta song.mp3", ((FileInfoBean) list.getAdapter().getItem(0)).getName());
    }

    @Test
    public void videoTabListsMediaStoreVideos() throws Exception {
        File trip = file(root, "v/trip.mp4", 5000);
        ChoiceFileActivity a = open(2, 0).get();
        final GridView grid = find(a, a.videoFragment, R.id.file_video);
        waitFor(() -> count(grid) == 1);
        // Identified by path: the one video written under the storage root.
        assertEquals(trip.getPath(), ((FileInfoBean) grid.getAdapter().getItem(0)).getPath());
    }

    @Test
    public void photoTabGroupsByFolderOpensOneGroupAndChecksAWholeGroup() throws Exception {
        // Two photos in one folder and one in another, each with its own modification time.
        file(root, "Camera/1.jpg", 60000).setLastModified(30000);
        file(root, "Camera/2.jpg", 70000).setLastModified(10000);
        file(root, "Shots/3.png", 80000).setLastModified(20000);
        ChoiceFileActivity a = open(3, 0).get();
        final ExpandableListView groups = find(a, a.photoFragment, R.id.file_photo_group);
        waitFor(() -> groups.getExpandableListAdapter() != null && groups.getExpandableListAdapter().getGroupCount() == 3);
        // The first group starts expanded.
        assertTrue(groups.isGroupExpanded(0));

        ((PhotoFragment) a.photoFragment).onGroupClick(groups, null, 2, 2);
        // Opening group 2 closes group 0, so only one group is open at a time.
        assertFalse(groups.isGroupExpanded(0));
        assertTrue(groups.isGroupExpanded(2));

        int camera = 1;
        // Searched from group 1 onward until the group named Camera is found, because its index
        // depends on how the adapter orders groups.
        while (!"Camera".equals(((FileInfoBean) groups.getExpandableListAdapter().getGroup(camera)).getName())) {
            camera++;
        }
        // The group's own check box, as its header shows it.
        View header = groups.getExpandableListAdapter().getGroupView(camera, false, null, groups);
        ((android.widget.CheckBox) header.findViewById(R.id.photo_group_check)).setChecked(true);
        // Checking the group selects both of its photos, opens that group, and leaves it the only
        // open one. The clear button's label carries the count 2.
        assertEquals(2, a.getSelectedFiles().size());
        assertTrue(groups.isGroupExpanded(camera));
        int open = 0;
        for (int g = 0; g < 3; g++) {
            open += groups.isGroupExpanded(g) ? 1 : 0;
        }
        assertEquals(1, open);
        assertEquals("清空(2)", a.clearButton.getText().toString());
    }

    @Test
    public void docTabScansExternalStorageInTheBackground() throws Exception {
        // Five candidates: a document in a folder, a text file, a music file, an empty document,
        // and a document in a hidden folder. Only two may be listed.
        file(root, "Docs/report.pdf", 300);
        file(root, "notes.txt", 20);
        file(root, "song.mp3", 20);
        file(root, "empty.doc", 0);
        file(root, ".hidden/secret.doc", 20);
        ChoiceFileActivity a = open(4, 0).get();
        final ListView list = find(a, a.docFragment, R.id.file_doc);
        final View loading = find(a, a.docFragment, R.id.load_file);
        // Both conditions are checked together, so a partial list shown while the scan still runs
        // does not pass.
        waitFor(() -> count(list) == 2 && loading.getVisibility() == View.GONE);
        assertEquals(FileInfoBean.class, list.getAdapter().getItem(0).getClass());
    }

    @Test
    public void otherTabBrowsesFoldersFirstAndBackGoesUpToTheRootOnly() throws Exception {
        // The expected order lists folders A and B before the file z.bin.
        file(root, "A/a.bin", 10);
        file(root, "B/b.bin", 10);
        file(root, "z.bin", 10);
        ChoiceFileActivity a = open(5, 0).get();
        final ListView list = find(a, a.otherFragment, R.id.directory_list);
        final TextView path = find(a, a.otherFragment, R.id.directory);
        waitFor(() -> count(list) == 3);
        assertEquals("A", ((FileInfoBean) list.getAdapter().getItem(0)).getName());
        assertEquals("B", ((FileInfoBean) list.getAdapter().getItem(1)).getName());
        assertEquals("z.bin", ((FileInfoBean) list.getAdapter().getItem(2)).getName());

        // Tapping a folder row enters it: the path line ends with the folder name and the up arrow
        // appears.
        tap(list, 0);
        waitFor(() -> path.getText().toString().endsWith("/A"));
        assertEquals(View.VISIBLE, find(a, a.otherFragment, R.id.directory_back).getVisibility());
        // Back first climbs to the root without finishing; only a back press at the root finishes
        // the activity.
        a.onBackPressed();
        waitFor(() -> path.getText().toString().equals(root.getAbsolutePath()));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void tapsSelectCountAndSizeAndClearUntickEveryTab() throws Exception {
        file(root, "m/a.mp3", 1000);
        file(root, "z.bin", 2048);
        ChoiceFileActivity a = open(1, 0).get();
        final ListView music = find(a, a.musicFragment, R.id.file_music);
        final ListView other = find(a, a.otherFragment, R.id.directory_list);
        waitFor(() -> count(music) == 1 && count(other) == 2);

        View row = tap(music, 0);
        // Row 1 is z.bin, which comes after folder m, the folder that holds the music file.
        tap(other, 1);
        assertTrue(((CustomCheckBox) row.findViewById(R.id.file_check)).isChecked());
        assertEquals("清空(2)", a.clearButton.getText().toString());
        // The size line shows the total of both files, 1000 + 2048 = 3048 bytes, formatted by
        // StringUtil.
        assertEquals(StringUtil.formatBytes(3048), a.folderView.getText().toString());
        assertTrue(a.nextButton.isEnabled());

        // Clear unticks the selections in every tab, and next is disabled once nothing is chosen.
        a.clearButton.performClick();
        settle();
        assertTrue(a.getSelectedFiles().isEmpty());
        assertFalse(a.nextButton.isEnabled());
        // Rebinding the same row through the adapter shows whether its check box follows the
        // cleared selection.
        row = music.getAdapter().getView(0, row, music);
        assertFalse(((CustomCheckBox) row.findViewById(R.id.file_check)).isChecked());
    }

    @Test
    public void nextWithNoRoomCreatesOneAndGoesOnOnlyWhenItSucceeded() throws Exception {
        file(root, "z.bin", 10);
        ChoiceFileActivity a = open(5, 0).get();
        final ListView other = find(a, a.otherFragment, R.id.directory_list);
        waitFor(() -> count(other) == 1);
        tap(other, 0);
        ShadowActivity shadow = shadowOf(a);

        // With no room, next first asks CreateHomeActivity for a result, with the MODE extra set.
        a.nextButton.performClick();
        ShadowActivity.IntentForResult create = shadow.getNextStartedActivityForResult();
        assertEquals(CreateHomeActivity.class.getName(), create.intent.getComponent().getClassName());
        assertTrue(create.intent.getBooleanExtra("MODE", false));
        // Result code 0 leaves no room and opens no send dialog.
        shadow.receiveResult(create.intent, 0, null);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(RoomManager.getInstance().getHomeInfo());

        a.nextButton.performClick();
        // Result code 1 makes this instance the room host and opens the send dialog.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, 1, null);
        settle();
        assertTrue(RoomManager.getInstance().isHost());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sendAsksForAUserThenHandsTheFilesToTheTransferManager() throws Exception {
        File z = file(root, "z.bin", 10);
        ChoiceFileActivity a = open(5, 1).get();
        // The other tab lists only z.bin, which pickTheFileForBob requires.
        Dialog dialog = pickTheFileForBob(a, "127.0.0.2");
        Button send = (Button) dialog.findViewById(R.id.dlg_custom_btn_right);
        // Send with no user picked shows a toast and leaves the dialog open.
        send.performClick();
        assertEquals("请先选择用户", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        GridView users = (GridView) dialog.findViewById(R.id.user_menu);
        // The user grid holds one entry: the joined user.
        assertEquals(1, count(users));
        tap(users, 0);
        send.performClick();
        assertFalse(dialog.isShowing());
        // A successful send closes the dialog and empties the selection. The share record for user
        // id bob and this path appears asynchronously.
        assertTrue(a.getSelectedFiles().isEmpty());
        waitFor(() -> sentTo("bob", z.getAbsolutePath()));
    }

    @Test
    public void hostWithItsHotspotOnSendsAFileThatTheGuestFetches() throws Exception {
        // 50000 test bytes are written as the only file, so a byte-for-byte compare checks the
        // whole transfer.
        byte[] data = ShareTestSupport.bytes(50000, 7);
        ShareTestSupport.write(new File(root, "z.bin"), data);
        // Sets lx.rooms.dir to the rule's temporary folder.
        System.setProperty("lx.rooms.dir", rooms.getRoot().getPath());
        ServiceController<SocketService> server = ShareTestSupport.startServer();
        // The peer is closed by try-with-resources, and the hotspot and server are stopped in
        // finally, even when an assertion fails.
        try (LoopbackPeer guest = new LoopbackPeer("127.0.0.42")) {
            // CreateHomeActivity opens the hotspot, then the chooser as the room's host.
            HotspotManager.getInstance().createRoom(RoomManager.getInstance().getLocalUser(), null);
            // Sending starts only after the access point reports that it is enabled.
            waitFor(() -> HotspotManager.getInstance().getApState() == ZWifiApUtil.WIFI_AP_STATE.WIFI_AP_STATE_ENABLED);
            Dialog dialog = pickTheFileForBob(open(5, 1).get(), guest.ip);
            tap((GridView) dialog.findViewById(R.id.user_menu), 0);
            dialog.findViewById(R.id.dlg_custom_btn_right).performClick();

            // The guest fetches what it is offered, as its downloader asks for it.
            FileInfoBean offered = guest.await(DataBodyBean.DataType.SEND_FILE, 5000)
                    .parseToken(new TypeToken<List<FileInfoBean>>() { }).get(0);
            // The offered entry carries its own URL and id; the id goes in the Obj_Id header.
            HttpURLConnection fetch = (HttpURLConnection) new URL(offered.getFileUrl()).openConnection();
            fetch.setRequestProperty("Obj_Id", offered.getId());
            fetch.setRequestProperty("Server_Tag", "true");
            // The fetched body must equal the written bytes exactly.
            assertArrayEquals(data, ShareTestSupport.read(fetch.getInputStream()));
        } finally {
            HotspotManager.getInstance().stopHotspot();
            server.destroy();
        }
    }

    @Test
    public void hostBarFollowsAJoinAfterTheSendDialogWasClosed() throws Exception {
        ChoiceFileActivity host = open(0, 1).get();
        // Called directly, with nothing selected, it opens the send dialog.
        host.onNextClicked();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The left button closes the dialog.
        dialog.findViewById(R.id.dlg_custom_btn_left).performClick();
        settle();
        assertFalse(dialog.isShowing());
        bobJoins(null);
        settle();
        // A join after the dialog closed still reaches the host's user list, which now holds two.
        assertEquals(2, host.userAdapter.getCount());
    }

    /** Bob (at bobIp) joins the room, the only file on the storage is picked, and the send dialog opens. */
    private static Dialog pickTheFileForBob(ChoiceFileActivity a, String bobIp) throws Exception {
        bobJoins(bobIp);
        final ListView other = find(a, a.otherFragment, R.id.directory_list);
        // The storage root must hold exactly one file for this wait to end.
        waitFor(() -> count(other) == 1);
        tap(other, 0);
        a.nextButton.performClick();
        settle();
        return ShadowDialog.getLatestDialog();
    }

    /** Bob, at that address, joins the room that this instance hosts. */
    private static void bobJoins(String ip) {
        UserInfoBean bob = new UserInfoBean();
        bob.id = "bob";
        // May be null for tests that never connect to the user.
        bob.ip = ip;
        bob.setNickname("Bob");
        RoomManager.getInstance().addUser(bob);
    }

    static boolean sentTo(String user, String path) {
        // Scans every share the upload manager holds. Tests poll this with waitFor because the
        // hand-off happens in the background.
        for (ShareData s : UploadManager.getInstance(RuntimeEnvironment.getApplication()).getShares()) {
            if (user.equals(s.remoteId) && path.equals(s.filePath)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void userBarsFollowTheRoomAndTheTopBarFollowsTransfers() throws Exception {
        ChoiceFileActivity host = open(0, 1).get();
        // As host, the host bar shows with only the local user in it.
        assertEquals(View.VISIBLE, host.hostUserBar.getVisibility());
        assertEquals(1, host.userAdapter.getCount());
        bobJoins(null);
        settle();
        assertEquals(2, host.userAdapter.getCount());

        // A download count above zero shows the progress dot; back at zero, the other dot shows.
        Intent count = new Intent("action_transmanager_download_count_change").putExtra("count4Downloading", 2);
        host.sendBroadcast(count);
        settle();
        assertEquals(View.VISIBLE, host.progressDot.getVisibility());
        host.sendBroadcast(count.putExtra("count4Downloading", 0));
        settle();
        assertEquals(View.VISIBLE, host.dotImage.getVisibility());
        // The right title button opens TransManagerActivity.
        host.rightButton.performClick();
        assertEquals(TransManagerActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // Dropping the instance makes the next getInstance build a new RoomManager. syncFromHome
        // then fills it with a home whose only member is a host.
        RoomManager.instance = null;
        UserInfoBean alice = new UserInfoBean();
        alice.id = "alice";
        alice.isHost = true;
        alice.setNickname("Alice");
        HomeInfoBean home = new HomeInfoBean();
        home.homeMembers.put(alice.id, alice);
        RoomManager.getInstance().syncFromHome(home);
        // In that room this instance is a guest: the local bar shows the host's nickname and the
        // local user's own.
        ChoiceFileActivity guest = open(0, 2).get();
        assertEquals(View.VISIBLE, guest.localUserBar.getVisibility());
        assertEquals("Alice", guest.hostNameView.getText().toString());
        assertEquals(RoomManager.getInstance().getLocalUser().getNickname(), guest.localNameView.getText().toString());
    }

    @Test
    public void backInARoomAsksFirstThenLeavesIt() throws Exception {
        ChoiceFileActivity a = open(0, 1).get();
        a.onBackPressed();
        // In a room, back first opens a confirm dialog, which is checked by its title.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("退出共享", ((TextView) ask.findViewById(R.id.dlg_custom_tv_title)).getText().toString());
        // The left button cancels: the dialog closes, the activity stays, and the room is kept.
        ask.findViewById(R.id.dlg_custom_btn_left).performClick();
        assertFalse(ask.isShowing());
        assertFalse(a.isFinishing());
        assertNotNull(RoomManager.getInstance().getHomeInfo());

        a.onBackPressed();
        // The right button leaves: the activity finishes, the home is cleared, and this instance
        // is no longer host.
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_custom_btn_right).performClick();
        assertTrue(a.isFinishing());
        assertNull(RoomManager.getInstance().getHomeInfo());
        assertFalse(RoomManager.getInstance().isHost());
    }
}
