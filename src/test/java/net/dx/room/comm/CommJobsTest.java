package net.dx.room.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import net.dx.lx.bean.FileInfoBean;
import net.dx.lx.bean.HomeInfoBean;
import net.dx.lx.bean.ShareData;
import net.dx.lx.bean.UserInfoBean;
import net.dx.lx.config.AppConfig;
import net.dx.lx.fileshare.download.DownloadManager;
import net.dx.lx.fileshare.manager.UploadManager;
import net.dx.lx.fileshare.net.holder.HttpSocket;
import net.dx.lx.fileshare.view.holder.TransferManager;
import net.dx.lx.hotspot.RoomManager;
import net.dx.room.comm.DataBodyBean.DataType;
import net.dx.utils.FileUtil;
import net.dx.utils.ZWifiApUtil;

/**
 * The room's jobs over real UDP on loopback: the app (lx.local.ip) and other members outside it on
 * PEER_A and PEER_B.
 */
@RunWith(RobolectricTestRunner.class)
public class CommJobsTest {
    static {
        CommTestSettings.useAddresses(20);
    }

    private static final String PEER_A = "127.0.0.22";
    private static final String PEER_B = "127.0.0.23";

    private static final String GUEST_ID = "CY_020000000002";
    private static final String MEMBER_ID = "CY_020000000003";

    private Application app;
    private RoomManager room;
    private CommManager comm;
    private TransferManager transfers;
    private final List<LoopbackPeer> peers = new ArrayList<LoopbackPeer>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CommTestSettings.freshRoom();
        comm = CommManager.getInstance(app);
        room = RoomManager.getInstance();
        comm.start();
    }

    @After
    public void tearDown() {
        for (LoopbackPeer peer : peers) {
            peer.close();
        }
        BroadcastSender.getInstance(app).clearAll();
        if (transfers != null) {
            transfers.destroy();
        }
        room.reset();
    }

    /** The transfers of this test's application, listening for files, cancels and leavers. */
    private TransferManager transfers() {
        // One made by an earlier test listens through that test's CommManager.
        TransferManager.getInstance(app).destroy();
        transfers = TransferManager.getInstance(app);
        return transfers;
    }

    @Test
    public void hostAddsJoiningGuestAnswersWithRoomAndUpdatesOthers() throws Exception {
        room.setHostMode(true);
        LoopbackPeer member = peer(PEER_B);
        room.addUser(user(MEMBER_ID, member.ip));
        LoopbackPeer guest = peer(PEER_A);
        shadowOf(app).clearBroadcastIntents();

        guest.send(AppConfig.localIp, new DataBodyBean(DataType.REQUEST_JOIN, true, runNumber(), user(GUEST_ID, null)));

        HomeInfoBean answer = guest.await(DataType.RESPONSE_JOIN, 5000).parseAs(HomeInfoBean.class);
        assertEquals(guest.ip, answer.homeMembers.get(GUEST_ID).ip);
        assertTrue(answer.homeMembers.containsKey(room.getLocalUser().id));
        assertTrue(member.await(DataType.UPDATE, 5000).parseAs(HomeInfoBean.class).homeMembers.containsKey(GUEST_ID));
        assertEquals(guest.ip, room.getHomeInfo().homeMembers.get(GUEST_ID).ip);
        assertNotNull(broadcast("net.dx.HOMEMANAGE_CHANGED"));
    }

    @Test
    public void guestAsksToJoinAndTakesTheRoomThatTheHostSends() throws Exception {
        room.setHostMode(false);
        LoopbackPeer host = peer(PEER_A);
        // As the join screen does once connected to the host's hotspot.
        comm.sendRequestJoin(host.ip, room.getLocalUser());
        assertEquals(room.getLocalUser().id, host.await(DataType.REQUEST_JOIN, 5000).parseAs(UserInfoBean.class).id);

        HomeInfoBean home = new HomeInfoBean();
        UserInfoBean hostUser = user(GUEST_ID, host.ip);
        hostUser.isHost = true;
        home.homeMembers.put(GUEST_ID, hostUser);
        home.homeMembers.put(MEMBER_ID, user(MEMBER_ID, PEER_B));

        host.send(AppConfig.localIp, new DataBodyBean(DataType.UPDATE, true, runNumber(), home));

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                HomeInfoBean now = room.getHomeInfo();
                return now != null && now.homeMembers.containsKey(room.getLocalUser().id);
            }
        });
        assertEquals(host.ip, room.getHost().ip);
        assertTrue(room.getHomeInfo().homeMembers.containsKey(MEMBER_ID));
    }

    @Test
    public void memberThatLeavesIsRemovedOthersUpdatedAndItsUploadsCancelled() throws Exception {
        room.setHostMode(true);
        LoopbackPeer stays = peer(PEER_A);
        LoopbackPeer leaves = peer(PEER_B);
        room.addUser(user(GUEST_ID, stays.ip));
        UserInfoBean leaving = user(MEMBER_ID, leaves.ip);
        room.addUser(leaving);
        transfers().sendFiles(files(1), Collections.singletonList(leaving));
        assertNotNull(leaves.await(DataType.SEND_FILE, 5000));
        shadowOf(app).clearBroadcastIntents();

        ZWifiApUtil.ClientInfo gone = new ZWifiApUtil.ClientInfo();
        gone.macAddress = "02:00:00:00:00:03";
        room.onClientLeft(gone);

        HomeInfoBean update = stays.await(DataType.UPDATE, 5000).parseAs(HomeInfoBean.class);
        assertFalse(update.homeMembers.containsKey(MEMBER_ID));
        assertTrue(update.homeMembers.containsKey(GUEST_ID));
        Intent changed = broadcast("net.dx.USER_CHANGED");
        assertEquals(MEMBER_ID, changed.getStringExtra("UserId"));
        shadowOf(Looper.getMainLooper()).idle();
        ShareData upload = UploadManager.getInstance(app).findShare("file0" + MEMBER_ID);
        assertEquals(HttpSocket.EUploadStatus.STAT_PASSIVE_CANCEL.ordinal(),
                upload.getTmpStatus(ShareData.EKeySd.KEY_UPLAOD_STATUS.ordinal()));
    }

    @Test
    public void localUserLeavingEndsAllItsTransfers() throws Exception {
        room.setHostMode(true);
        LoopbackPeer other = peer(PEER_A);
        UserInfoBean otherUser = user(GUEST_ID, other.ip);
        room.addUser(otherUser);
        transfers().sendFiles(files(2), Collections.singletonList(otherUser));
        assertNotNull(other.await(DataType.SEND_FILE, 5000));
        assertFalse(UploadManager.getInstance(app).getShares().isEmpty());

        room.exitRoom();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(broadcast("net.dx.USER_CHANGED").getBooleanExtra("LocalUser", false));
        assertTrue(UploadManager.getInstance(app).getShares().isEmpty());
    }

    @Test
    public void filesAndCancelsReachTheOtherSide() throws Exception {
        room.setHostMode(true);
        LoopbackPeer other = peer(PEER_A);
        UserInfoBean otherUser = user(GUEST_ID, other.ip);
        room.addUser(otherUser);
        transfers();

        // Enough files that the list takes several datagrams.
        transfers.sendFiles(files(80), Collections.singletonList(otherUser));
        List<FileInfoBean> offered = other.await(DataType.SEND_FILE, 5000)
                .parseToken(new TypeToken<List<FileInfoBean>>() { });
        assertEquals(80, offered.size());
        assertEquals("file79" + GUEST_ID, offered.get(79).getId());
        assertTrue(other.datagrams.size() > 1);

        transfers.sendCancelDownload(GUEST_ID, "file0" + GUEST_ID);
        assertEquals("file0" + GUEST_ID, other.await(DataType.CANCEL_DOWN, 5000).parseAs(String.class));
        transfers.sendCancelUpload(GUEST_ID, "file1" + GUEST_ID);
        assertEquals("file1" + GUEST_ID, other.await(DataType.CANCEL_UP, 5000).parseAs(String.class));

        // The other way: files offered by the other side become downloads here.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        JsonObject incoming = new Gson().toJsonTree(files(1).get(0)).getAsJsonObject();
        incoming.addProperty("id", "incoming");
        incoming.addProperty("remoteId", GUEST_ID);
        incoming.addProperty("fileUrl", "http://" + other.ip + ":7248/incoming");
        JsonArray offer = new JsonArray();
        offer.add(incoming);
        other.send(AppConfig.localIp, new DataBodyBean(DataType.SEND_FILE, true, runNumber(), offer));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DownloadManager.getInstance(app).findTask("incoming") != null;
            }
        });
    }

    private LoopbackPeer peer(String ip) throws Exception {
        LoopbackPeer peer = new LoopbackPeer(ip);
        peers.add(peer);
        return peer;
    }

    private static String runNumber() {
        return AppConfig.localIp + "-" + System.currentTimeMillis();
    }

    private static UserInfoBean user(String id, String ip) {
        UserInfoBean user = new UserInfoBean();
        user.id = id;
        user.ip = ip;
        user.setNickname("user" + id.substring(id.length() - 1));
        return user;
    }

    private static List<FileInfoBean> files(int count) {
        List<FileInfoBean> files = new ArrayList<FileInfoBean>();
        for (int i = 0; i < count; i++) {
            FileInfoBean file = new FileInfoBean();
            file.setId("file" + i);
            file.setName("a file with a rather long name, number " + i + ".txt");
            file.setPath("/sdcard/some/folder/with/a/long/path/file" + i + ".txt");
            file.setType(FileUtil.FILE_TYPE.DOC);
            file.setMime(FileUtil.FILE_TYPE_MIME.TXT);
            file.setFileSize(1000 + i);
            files.add(file);
        }
        return files;
    }

    /** The last broadcast with that action. */
    private Intent broadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        assertNotNull(action, found);
        return found;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }
}
