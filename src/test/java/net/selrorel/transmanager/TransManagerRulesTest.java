/*
 * Pins the rules behind the manager's screens: when the new-file dot shows for a type, and which
 * row text and row-button action each upload or download state gives. Tables of states drive the
 * upload and download tests, so a new state needs one more table row with its two expected texts.
 * Setup and teardown come from TransTestSupport, and the share builders and row readers come from
 * TransManagerActivityTest.
 */
package net.selrorel.transmanager;

import static net.selrorel.transmanager.TransTestSupport.closeScreens;
import static net.selrorel.transmanager.TransTestSupport.follow;
import static net.selrorel.transmanager.TransTestSupport.freshDevice;
import static net.selrorel.transmanager.TransTestSupport.hasDot;
import static net.selrorel.transmanager.TransTestSupport.menuButton;
import static net.selrorel.transmanager.TransTestSupport.openTransManager;
import static net.selrorel.transmanager.TransTestSupport.received;
import static net.selrorel.transmanager.TransTestSupport.rowOf;
import static net.selrorel.transmanager.TransTestSupport.swipeLeft;
import static net.selrorel.transmanager.TransTestSupport.tap;
import static net.selrorel.transmanager.TransTestSupport.waitFor;
import static net.selrorel.transmanager.TransManagerActivityTest.download;
import static net.selrorel.transmanager.TransManagerActivityTest.speed;
import static net.selrorel.transmanager.TransManagerActivityTest.text;
import static net.selrorel.transmanager.TransManagerActivityTest.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.dx.lx.R;
import net.dx.lx.bean.ShareData;
import net.dx.lx.fileshare.download.DownloadManager;
import net.dx.lx.fileshare.download.ZDMTask.EDownLoadStatus;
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

/** The rules the transfer manager's jobs rest on: the new-file dot and the row menu by state. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class TransManagerRulesTest {

    @Before
    public void setUp() {
        freshDevice();
    }

    @After
    public void tearDown() {
        closeScreens();
    }

    @Test
    public void dotMarksFilesReceivedSinceTheTypeWasLastOpened() throws Exception {
        received(FileUtil.FILE_TYPE.MUSIC, "a.mp3");
        TransManagerActivity tm = openTransManager();
        assertTrue(hasDot(tm, FileUtil.FILE_TYPE.MUSIC));

        // Opening the type's screen marks its files as seen.
        tap((ListView) tm.findViewById(R.id.ay_tm_xlistview), rowOf(tm, FileUtil.FILE_TYPE.MUSIC));
        final FileTypeActivity ft = follow(tm, FileTypeActivity.class);
        waitFor(() -> ft.listView.getCount() == 1);
        // Each check opens a new main screen, so the dot is worked out from the current files and
        // not taken from the old screen's rows.
        assertFalse(hasDot(openTransManager(), FileUtil.FILE_TYPE.MUSIC));

        // A partial download is no new file; a finished one is.
        received(FileUtil.FILE_TYPE.MUSIC, "b.mp3.dm!");
        assertFalse(hasDot(openTransManager(), FileUtil.FILE_TYPE.MUSIC));
        // Only when the finished file appears does the dot come back.
        received(FileUtil.FILE_TYPE.MUSIC, "b.mp3");
        assertTrue(hasDot(openTransManager(), FileUtil.FILE_TYPE.MUSIC));
    }

    @Test
    public void uploadRowsShowStateAndOfferCancelDeleteOrOpen() throws Exception {
        // Each row holds the stored upload status, the text expected in the row's speed field, and
        // the text of the button a tap shows. A null status leaves the share without a stored
        // status, and it must read like pending.
        Object[][] states = {
            // upload status (null: none yet), row text, menu text
            {null, "等待", "取消"},
            {EUploadStatus.STAT_PENDING, "等待", "取消"},
            {EUploadStatus.STAT_CANCELED, "取消", "删除"},
            {EUploadStatus.STAT_FAILED, "失败", "删除"},
            {EUploadStatus.STAT_PASSIVE_CANCEL, "Ta已经取消", "删除"},
        };
        List<ShareData> shares = new ArrayList<ShareData>();
        for (Object[] s : states) {
            // The names f0, f1 and so on follow table order, because shares.size() grows by one
            // for each row.
            ShareData sd = upload("f" + shares.size());
            if (s[0] != null) {
                // The status is stored as an ordinal under KEY_UPLAOD_STATUS through setTmpStatus.
                sd.setTmpStatus(ShareData.EKeySd.KEY_UPLAOD_STATUS.ordinal(), ((EUploadStatus) s[0]).ordinal());
            }
            shares.add(sd);
        }
        ShareData done = upload("done.txt");
        // A finished upload, added last, is expected to offer 打开.
        done.status = ShareData.EStatusSd.STAT_UPLOADED;
        shares.add(done);
        // All shares are added in one call before the screen opens.
        UploadManager.getInstance(RuntimeEnvironment.getApplication()).addShares(shares);

        TransManagerActivity tm = openTransManager();
        tap((ListView) tm.findViewById(R.id.ay_tm_xlistview), rowOf(tm, FileUtil.FILE_TYPE.SENDER));
        CurrentSenderActivity cs = follow(tm, CurrentSenderActivity.class);
        // Rows are newest first, so done.txt is row 0 and table row i sits at last - i. With six
        // shares, f0 is row 5 and f4 is row 1.
        int last = shares.size() - 1;
        for (int i = 0; i < states.length; i++) {
            assertEquals("f" + i, text(cs.listView, last - i, R.id.ay_tm_detail_tv_name));
            assertEquals(states[i][1], speed(cs.listView, last - i));
            tap(cs.listView, last - i);
            assertEquals(states[i][2], menuButton().getText().toString());
        }
        tap(cs.listView, 0);
        assertEquals("打开", menuButton().getText().toString());
        // A swipe offers the screen's own action whatever the row's state.
        swipeLeft(cs.listView, 0);
        // The swipe shows 取消 even on the finished row.
        assertEquals("取消", menuButton().getText().toString());
    }

    @Test
    public void downloadRowsShowStateAndOfferRefuseDeleteOrOpen() throws Exception {
        // Each row holds the task status, the expected speed-field text, and the expected button
        // text.
        Object[][] states = {
            // task status, row text, menu text
            {EDownLoadStatus.STAT_READY_DM, "等待接收", "拒收"},
            {EDownLoadStatus.STAT_STOPPED, "Ta已经取消", "删除"},
            {EDownLoadStatus.STAT_FAILED, "失败", "删除"},
            {EDownLoadStatus.STAT_FINISHED, "完成", "删除"},
        };
        DownloadManager downloads = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 0; i < states.length; i++) {
            ShareData sd = download("f" + i);
            downloads.prepareDownload(sd, true, false);
            // The state goes onto the task found by the share's id and also into the share's
            // temporary status under KEY_DOWNLAOD_STATUS.
            downloads.findTask(sd.id).status = (EDownLoadStatus) states[i][0];
            sd.setTmpStatus(ShareData.EKeySd.KEY_DOWNLAOD_STATUS.ordinal(), ((EDownLoadStatus) states[i][0]).ordinal());
        }
        ShareData got = download("got.txt");
        downloads.prepareDownload(got, true, false);
        // got.txt is marked as needing install after it is registered, and it is expected to offer
        // 打开.
        got.status = ShareData.EStatusSd.STAT_NEEDS_INSTALL;

        TransManagerActivity tm = openTransManager();
        tap((ListView) tm.findViewById(R.id.ay_tm_xlistview), rowOf(tm, FileUtil.FILE_TYPE.RECEIVER));
        CurrentReceiverActivity cr = follow(tm, CurrentReceiverActivity.class);
        // Here last is states.length, 4, because got.txt is the one extra entry. It sits at row 0,
        // and f0 to f3 sit at rows 4 to 1.
        int last = states.length;
        for (int i = 0; i < states.length; i++) {
            assertEquals("f" + i, text(cr.listView, last - i, R.id.ay_tm_detail_tv_name));
            assertEquals(states[i][1], speed(cr.listView, last - i));
            tap(cr.listView, last - i);
            assertEquals(states[i][2], menuButton().getText().toString());
        }
        tap(cr.listView, 0);
        assertEquals("打开", menuButton().getText().toString());
        swipeLeft(cr.listView, 0);
        // A swipe offers 拒收, the receiver screen's own action, whatever the row's state.
        assertEquals("拒收", menuButton().getText().toString());
    }
}
