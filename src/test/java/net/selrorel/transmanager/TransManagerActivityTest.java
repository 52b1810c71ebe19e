/*
 * Drives the transfer manager end to end under Robolectric. Files and queued transfers are set up
 * through TransTestSupport and the real upload and download managers. The main screen, and the
 * type, sender and receiver screens it opens, are then checked by reading row views and by
 * tapping, swiping and pulling. Each test starts from freshDevice and ends with closeScreens,
 * because the manager instances outlive a test. The upload, download, text and speed helpers are
 * shared with TransManagerRulesTest.
 */
package net.selrorel.transmanager;

import static net.selrorel.transmanager.TransTestSupport.closeScreens;
import static net.selrorel.transmanager.TransTestSupport.countText;
import static net.selrorel.transmanager.TransTestSupport.follow;
import static net.selrorel.transmanager.TransTestSupport.freshDevice;
import static net.selrorel.transmanager.TransTestSupport.hasDot;
import static net.selrorel.transmanager.TransTestSupport.menuButton;
import static net.selrorel.transmanager.TransTestSupport.openTransManager;
import static net.selrorel.transmanager.TransTestSupport.pullDown;
import static net.selrorel.transmanager.TransTestSupport.received;
import static net.selrorel.transmanager.TransTestSupport.row;
import static net.selrorel.transmanager.TransTestSupport.rowOf;
import static net.selrorel.transmanager.TransTestSupport.settle;
import static net.selrorel.transmanager.TransTestSupport.swipeLeft;
import static net.selrorel.transmanager.TransTestSupport.tap;
import static net.selrorel.transmanager.TransTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import net.dx.lx.R;
import net.dx.lx.bean.ShareData;
import net.dx.lx.fileshare.download.DownloadManager;
import net.dx.lx.fileshare.manager.UploadManager;
import net.dx.lx.fileshare.net.holder.HttpSocket.EUploadStatus;
import net.dx.utils.FileUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The transfer manager, one test per job, each from TransManagerActivity as the app opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class TransManagerActivityTest {

    /**
     * Storage and both transfer lists are reset before each test, because the managers are shared
     * across tests.
     */
    @Before
    public void setUp() {
        freshDevice();
    }

    @After
    public void tearDown() {
        closeScreens();
    }

    /**
     * Builds an outgoing share for a file under /sdcard that is marked as needing upload to peer.
     * Its length is 100, so progress 40 reads as 40 %.
     */
    static ShareData upload(String name) {
        ShareData sd = new ShareData("/sdcard/" + name);
        sd.curStatus = ShareData.EStatusSd.UPLOAD;
        sd.status = ShareData.EStatusSd.STAT_NEEDS_UPLOAD;
        sd.remoteId = "peer";
        sd.length = 100;
        return sd;
    }

    /**
     * Builds an incoming share with no local path, only a name and a download URL made from that
     * name; the tests check only how the entry is queued and shown.
     */
    static ShareData download(String name) {
        ShareData sd = new ShareData(null);
        sd.name = name;
        sd.remoteId = "peer";
        sd.downUrl = "http://127.0.0.1:1/" + name;
        return sd;
    }

    @Test
    public void typeRowsCountReceivedFilesAndLongPressClearsAType() throws Exception {
        File a = received(FileUtil.FILE_TYPE.PHOTO, "a.jpg");
        File b = received(FileUtil.FILE_TYPE.PHOTO, "b.jpg");
        // The .dm! suffix marks an unfinished download. It must not be counted and must survive
        // the clear.
        File partial = received(FileUtil.FILE_TYPE.PHOTO, "c.jpg.dm!");
        received(FileUtil.FILE_TYPE.DOC, "d.txt");

        TransManagerActivity tm = openTransManager();
        // Two photos, not three, because the partial file is left out; a type with no files reads
        // 0.
        assertEquals("2", countText(tm, FileUtil.FILE_TYPE.PHOTO));
        assertEquals("1", countText(tm, FileUtil.FILE_TYPE.DOC));
        assertEquals("0", countText(tm, FileUtil.FILE_TYPE.MUSIC));
        assertEquals("0", countText(tm, FileUtil.FILE_TYPE.SENDER));
        // The dot shows for a type that has files received since it was last opened; MUSIC has
        // none yet.
        assertTrue(hasDot(tm, FileUtil.FILE_TYPE.PHOTO));
        assertFalse(hasDot(tm, FileUtil.FILE_TYPE.MUSIC));

        // The new file is picked up by pulling the list down, and the reload is polled with
        // waitFor instead of being read at once.
        received(FileUtil.FILE_TYPE.MUSIC, "e.mp3");
        ListView list = (ListView) tm.findViewById(R.id.ay_tm_xlistview);
        pullDown(list);
        waitFor(() -> "1".equals(countText(tm, FileUtil.FILE_TYPE.MUSIC)));
        assertTrue(hasDot(tm, FileUtil.FILE_TYPE.MUSIC));

        int pos = rowOf(tm, FileUtil.FILE_TYPE.PHOTO);
        // The long press goes straight to the listener; the id is pos - 1 because list position 0
        // is the pull header.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, pos), pos, pos - 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The confirmation names the type in brackets.
        assertEquals("是否清除【图片】里面的所有内容？",
                ((TextView) dialog.findViewById(R.id.dlg_custom_tv_message)).getText().toString());
        // The right button confirms, and settle lets the deletion and the recount run.
        dialog.findViewById(R.id.dlg_custom_btn_right).performClick();
        settle();

        // Both finished photos are gone and the partial one stays; the photo dot clears and the
        // other types keep their counts.
        assertFalse(a.exists() || b.exists());
        assertTrue(partial.exists());
        assertEquals("0", countText(tm, FileUtil.FILE_TYPE.PHOTO));
        assertFalse(hasDot(tm, FileUtil.FILE_TYPE.PHOTO));
        assertEquals("1", countText(tm, FileUtil.FILE_TYPE.DOC));
    }

    @Test
    public void typeScreenListsOpensAndDeletesFiles() throws Exception {
        // b is written before a, and the screen is still expected to list a.jpg first.
        File b = received(FileUtil.FILE_TYPE.PHOTO, "b.jpg");
        File a = received(FileUtil.FILE_TYPE.PHOTO, "a.jpg");
        received(FileUtil.FILE_TYPE.PHOTO, "c.jpg.dm!");
        TransManagerActivity tm = openTransManager();

        tap((ListView) tm.findViewById(R.id.ay_tm_xlistview), rowOf(tm, FileUtil.FILE_TYPE.PHOTO));
        final FileTypeActivity ft = follow(tm, FileTypeActivity.class);
        // The count of 2 leaves out c.jpg.dm!; the list fills in the background, so it is polled.
        waitFor(() -> ft.listView.getCount() == 2);
        assertEquals("图片", ft.leftButton.getText().toString());
        assertEquals("a.jpg", ((ShareData) ft.listView.getItemAtPosition(0)).name);
        // Opening it has seen the type's files: the dot goes.
        settle();
        assertFalse(hasDot(tm, FileUtil.FILE_TYPE.PHOTO));

        // Tapping a file starts an ACTION_VIEW intent on its file URI, checked here with
        // getNextStartedActivity.
        tap(ft.listView, 0);
        Intent view = shadowOf(ft).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(a), view.getData());

        // A left swipe on row 1 (b.jpg) shows a 删除 button in a popup. Clicking it deletes the
        // file, and the main screen's photo count drops from 2 to 1.
        swipeLeft(ft.listView, 1);
        assertEquals("删除", menuButton().getText().toString());
        menuButton().performClick();
        settle();
        assertFalse(b.exists());
        assertEquals(1, ft.listView.getCount());
        assertEquals("1", countText(tm, FileUtil.FILE_TYPE.PHOTO));
    }

    @Test
    public void senderScreenFollowsUploadsAndCancelsOne() throws Exception {
        // The shares queued on this instance are the ones the screens read, because it is the same
        // instance the app gets.
        UploadManager uploads = UploadManager.getInstance(RuntimeEnvironment.getApplication());
        ShareData first = upload("song.mp3");
        uploads.queueShare(first);
        TransManagerActivity tm = openTransManager();
        assertEquals("1", countText(tm, FileUtil.FILE_TYPE.SENDER));

        tap((ListView) tm.findViewById(R.id.ay_tm_xlistview), rowOf(tm, FileUtil.FILE_TYPE.SENDER));
        CurrentSenderActivity cs = follow(tm, CurrentSenderActivity.class);
        assertEquals("最近发送", cs.leftButton.getText().toString());
        assertEquals(1, cs.listView.getCount());
        // A share that is queued but not yet started reads 等待 in the speed field.
        assertEquals("等待", speed(cs.listView, 0));

        // Progress is set on the share and then announced; after settle the row shows "40 % ",
        // with a trailing space.
        first.progress = 40;
        uploads.setUploadStatus(first, EUploadStatus.STAT_UPLOADING);
        uploads.notifyProgressBytes(first, 40, 100);
        settle();
        assertEquals("40 % ", text(cs.listView, 0, R.id.ay_tm_detail_item_tv_percent));

        // A newer upload goes to the top, so film.mp4 becomes row 0 and song.mp3 moves to row 1.
        uploads.queueShare(upload("film.mp4"));
        settle();
        assertEquals(2, cs.listView.getCount());
        assertEquals("film.mp4", text(cs.listView, 0, R.id.ay_tm_detail_tv_name));

        // Tapping the running upload offers 取消. That flags the share as stopped and drops its row,
        // and the main count goes back to 1.
        tap(cs.listView, 1);
        assertEquals("取消", menuButton().getText().toString());
        menuButton().performClick();
        settle();
        assertTrue(first.isStopUpload);
        assertEquals(1, cs.listView.getCount());
        assertEquals("film.mp4", text(cs.listView, 0, R.id.ay_tm_detail_tv_name));
        assertEquals("1", countText(tm, FileUtil.FILE_TYPE.SENDER));
    }

    @Test
    public void receiverScreenFollowsDownloadsAndRefusesOne() throws Exception {
        DownloadManager downloads = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
        ShareData first = download("photo.jpg");
        // Registering the download before the screen opens makes the receiver row count 1.
        downloads.prepareDownload(first, true, false);
        TransManagerActivity tm = openTransManager();
        assertEquals("1", countText(tm, FileUtil.FILE_TYPE.RECEIVER));

        tap((ListView) tm.findViewById(R.id.ay_tm_xlistview), rowOf(tm, FileUtil.FILE_TYPE.RECEIVER));
        CurrentReceiverActivity cr = follow(tm, CurrentReceiverActivity.class);
        assertEquals("最近接收", cr.leftButton.getText().toString());
        assertEquals(1, cr.listView.getCount());
        // An entry that has not started reads 等待接收.
        assertEquals("等待接收", speed(cr.listView, 0));

        // Newest first again: notes.txt takes row 0.
        downloads.prepareDownload(download("notes.txt"), true, false);
        settle();
        assertEquals(2, cr.listView.getCount());
        assertEquals("notes.txt", text(cr.listView, 0, R.id.ay_tm_detail_tv_name));

        // The pending photo.jpg offers 拒收. Refusing it removes its row, and with one row left the
        // empty-list view stays hidden.
        tap(cr.listView, 1);
        assertEquals("拒收", menuButton().getText().toString());
        menuButton().performClick();
        settle();
        assertEquals(1, cr.listView.getCount());
        assertEquals("notes.txt", text(cr.listView, 0, R.id.ay_tm_detail_tv_name));
        assertEquals(View.GONE, cr.noDataView.getVisibility());
    }

    /**
     * Reads a TextView inside the row at list position pos; row settles first, so the latest
     * adapter data is laid out.
     */
    static String text(ListView list, int pos, int id) {
        return ((TextView) row(list, pos).findViewById(id)).getText().toString();
    }

    /**
     * The speed field also carries the state text, such as 等待 or 失败, which the state tables
     * compare.
     */
    static String speed(ListView list, int pos) {
        return text(list, pos, R.id.ay_tm_detail_item_tv_speed);
    }
}
