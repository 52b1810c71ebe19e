/*
 * Drives each room job end to end through the screens the app opens for it, under Robolectric,
 * with ShadowWifiRadio as the radio and a per-test temporary folder holding the rooms it knows.
 * Every test starts from RoomsTestSupport.fresh, which drops the room singletons and saves the
 * user Bob, and ends with RoomsTestSupport.end, which resets the radio and stops the client watch.
 * Tests that join first open the other instance's room so that a scan can find it. Hotspot, scan
 * and connect results arrive asynchronously, so each step is awaited with waitFor, which advances
 * the main looper between checks. The screens that get started are read from the intent queue of
 * Robolectric's shadows.
 */
package net.dx.lx.hotspot;

import static net.dx.lx.hotspot.RoomsTestSupport.OTHER_MAC;
import static net.dx.lx.hotspot.RoomsTestSupport.OTHER_NAME;
import static net.dx.lx.hotspot.RoomsTestSupport.OTHER_PICTURE;
import static net.dx.lx.hotspot.RoomsTestSupport.waitFor;
import static net.dx.lx.hotspot.RoomsTestSupport.wifiManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import net.dx.lx.DialogActivity;
import net.dx.lx.R;
import net.dx.lx.bean.HomeInfoBean;
import net.dx.lx.bean.HomeScanResultBean;
import net.dx.lx.bean.UserInfoBean;
import net.dx.lx.config.AppConfig;
import net.dx.lx.home.CreateHomeActivity;
import net.dx.lx.home.ScanHomeActivity;
import net.dx.lx.myself.Invite4FreeflowActivity;
import net.dx.room.comm.CommManager;
import net.dx.room.comm.DataBodyBean;
import net.dx.stubs.ShadowWifiRadio;
import net.dx.utils.ZWifiApUtil;
import net.dx.views.HorizontalListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The room jobs, each from the screen the app opens for it, over the Wi-Fi stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RoomJobsTest {

    /**
     * Compared as a string with the component of the started intent, so the test never refers to
     * that class itself.
     */
    private static final String FILE_CHOOSER = "net.dx.app.file.ChoiceFileActivity";

    /**
     * A new folder for every test. fresh points lx.rooms.dir at it, so rooms opened in one test
     * are gone in the next. guestRejoinsAfterLosingTheHostsHotspot deletes a room file from it.
     */
    @Rule
    public TemporaryFolder rooms = new TemporaryFolder();

    /**
     * The user that fresh saved and read back. Its id is what join requests and responseJoin
     * carry.
     */
    private UserInfoBean me;

    @Before
    public void setUp() throws Exception {
        // Must run before any activity is built, or the singletons would still carry the previous
        // test's radio, rooms folder and listeners.
        me = RoomsTestSupport.fresh(rooms.getRoot());
    }

    @After
    public void tearDown() {
        // Resets the radio and stops the controller's client watch, so no timer or listener
        // outlives this test.
        RoomsTestSupport.end();
    }

    @Test
    public void createOpensHotspotNamedForUserThenFileChooserAsHost() throws Exception {
        // setup() takes the screen through create, start and resume, and the hotspot creation
        // starts from there.
        final CreateHomeActivity activity = Robolectric.buildActivity(CreateHomeActivity.class).setup().get();
        final TextView progress = (TextView) activity.findViewById(R.id.create_progress);

        // The progress text shows its 100% success message only once the hotspot is up. The SSID
        // is then "cyp", the two-digit picture 03 and the nickname Bob.
        waitFor("the hotspot", () -> "100% 成功发起共享".equals(progress.getText().toString()));
        assertEquals("cyp03Bob", wifiManager().getWifiApConfiguration().SSID);
        assertEquals(ZWifiApUtil.WIFI_AP_STATE.WIFI_AP_STATE_ENABLED, HotspotManager.getInstance().getApState());
        // The screen finishes after it starts the file chooser. Waiting for that makes sure the
        // intent is queued before assertStarted pops it, and MODE 1 is the host's.
        waitFor("the file chooser", activity::isFinishing);
        assertStarted(activity, FILE_CHOOSER, 1);
    }

    @Test
    public void joinListsRoomJoinsItAsksHostAndOpensFileChooserAsGuest() throws Exception {
        // Opened before the scan screen exists, so that its first scan already sees the room.
        String ssid = RoomsTestSupport.openOtherRoom();
        final ScanHomeActivity activity = Robolectric.buildActivity(ScanHomeActivity.class).setup().get();
        // The listener is registered and CommManager started before the click, so the REQUEST_JOIN
        // sent by the click cannot be missed.
        BlockingQueue<DataBodyBean> requests = listen(DataBodyBean.DataType.REQUEST_JOIN);
        final HorizontalListView list = (HorizontalListView) activity.findViewById(R.id.userList);

        // Exactly one child means the scan listed the room opened above and nothing else.
        waitFor("the room in the list", () -> list.getChildCount() == 1);
        HomeScanResultBean room = (HomeScanResultBean) list.getAdapter().getItem(0);
        // The room's id comes from the host MAC through macAddress2Id. Its picture 5 comes from
        // the "cyp05" prefix and the name from the rest of the SSID.
        assertEquals(UserInfoBean.macAddress2Id(OTHER_MAC), room.id);
        assertEquals(OTHER_PICTURE, room.pic);
        assertEquals(OTHER_NAME, ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());

        // Clicking connects to the room's network and sends a REQUEST_JOIN that carries this user,
        // as the next assertion checks.
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor("the join request", () -> !requests.isEmpty());
        assertEquals(me.id, requests.poll().parseAs(UserInfoBean.class).id);
        // Android reports a readable SSID wrapped in double quotes, hence the added quotes.
        assertEquals("\"" + ssid + "\"", wifiManager().getConnectionInfo().getSSID());

        // the host answers with its room
        CommManager.getInstance(activity).onMessage(AppConfig.hostIp, RoomsTestSupport.responseJoin(me));
        // After the answer the screen opens the chooser with MODE 2, the guest's. The host is the
        // answer's member marked isHost, and this user's ip becomes AppConfig.localIp, which
        // RoomsTestSupport sets to 127.0.0.1.
        waitFor("the file chooser", activity::isFinishing);
        assertStarted(activity, FILE_CHOOSER, 2);
        assertEquals(OTHER_NAME, RoomManager.getInstance().getHost().getNickname());
        assertEquals(AppConfig.localIp, me.ip);
    }

    @Test
    public void guestRejoinsAfterLosingTheHostsHotspot() throws Exception {
        // The guest state is built without screens. joinOtherRoom connects and syncs, and host
        // mode is turned off so that losing the hotspot opens the guest's dialog.
        RoomsTestSupport.openOtherRoom();
        joinOtherRoom();
        RoomManager.getInstance().setHostMode(false);

        // the host's hotspot goes off, and comes back
        new File(rooms.getRoot(), OTHER_MAC.replace(":", "") + ".room").delete();
        // The room file is named after the MAC without colons plus ".room". Deleting it takes the
        // hotspot away, and RoomManager then starts DialogActivity with MODE false.
        DialogActivity dialog = openDialog(false);
        assertEquals("对不起\n你加入的共享连接已断开！", title(dialog));
        // Reopened before the retry, so that the rejoin's scan can find the room again.
        RoomsTestSupport.openOtherRoom();
        BlockingQueue<DataBodyBean> requests = listen(DataBodyBean.DataType.REQUEST_JOIN);

        // The right button retries the join. Once the host's answer arrives, the title turns to
        // the join-success message and the role stays guest.
        dialog.findViewById(R.id.btn_right).performClick();
        waitFor("the join request", () -> !requests.isEmpty());
        CommManager.getInstance(dialog).onMessage(AppConfig.hostIp, RoomsTestSupport.responseJoin(me));
        waitFor("the join", () -> "加入成功!".equals(title(dialog)));
        assertFalse(RoomManager.getInstance().isHost());

        // the radio joins the host's network again after the answer; nothing may crash
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        // Kept so that the finally block can restore it; otherwise later tests would have their
        // crashes collected here.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A crash on any thread without its own handler is recorded instead of ending the run, so
        // it can be asserted on below.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // Enabling the current network again makes the radio report a fresh connection, as
            // after a join answer.
            wifiManager().enableNetwork(wifiManager().getConnectionInfo().getNetworkId(), true);
            // waitFor serves here as a 3-second pump: the condition only turns true once the time
            // is up. Meanwhile the main looper runs any delayed connect work that falls within
            // that window.
            long end = System.currentTimeMillis() + 3000;
            waitFor("the delayed connect", () -> System.currentTimeMillis() > end);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Comparing with an empty list puts any collected throwables in the failure message.
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    @Test
    public void hostRecreatesAfterItsHotspotWentOff() throws Exception {
        // The screen is not kept; only the hotspot it creates matters here.
        Robolectric.buildActivity(CreateHomeActivity.class).setup();
        waitFor("the hotspot", () -> wifiManager().isWifiApEnabled());
        // Host mode makes RoomManager open the host's dialog when the hotspot goes.
        RoomManager.getInstance().setHostMode(true);

        // turned off outside the app
        wifiManager().stopSoftAp();
        // true means the dialog must have been started with MODE true, the host's.
        DialogActivity dialog = openDialog(true);
        assertEquals("对不起\n你创建的共享连接已断开！", title(dialog));

        // The right button creates the hotspot again. Its title then says that the share is up and
        // waiting for the other side.
        dialog.findViewById(R.id.btn_right).performClick();
        waitFor("the new hotspot", () -> "发起成功！\n等待对方加入...".equals(title(dialog)));
        assertTrue(wifiManager().isWifiApEnabled());
        assertTrue(RoomManager.getInstance().isHost());
    }

    @Test
    public void inviteOpensHotspotForOthersAndShowsItsSsid() throws Exception {
        // The create_progress view on the scan screen opens a bottom dialog, and that dialog's
        // "not installed" entry starts the invite screen.
        ScanHomeActivity scan = Robolectric.buildActivity(ScanHomeActivity.class).setup().get();
        scan.findViewById(R.id.create_progress).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_bottom_tv_not_installed).performClick();
        Intent intent = shadowOf(scan).getNextStartedActivity();
        assertEquals(Invite4FreeflowActivity.class.getName(), intent.getComponent().getClassName());

        // Built from that exact intent, so the invite screen knows it came from the bottom dialog.
        // That is what ties the hotspot's life to the screen's, as checked at the end.
        final Invite4FreeflowActivity invite = Robolectric.buildActivity(Invite4FreeflowActivity.class, intent).setup().get();
        final View succeed = invite.findViewById(R.id.ay_invite_freeflow_view_succeed);
        invite.findViewById(R.id.ay_invite_freeflow_btn_opt).performClick();
        waitFor("the invite hotspot", () -> succeed.getVisibility() == View.VISIBLE);
        // The expected SSID is a fixed string resource and is not built from the user, unlike the
        // room SSIDs.
        String ssid = invite.getString(R.string.invite_free_flow_create_network_hint_cy);
        assertEquals(ssid, ((TextView) invite.findViewById(R.id.ay_invite_freeflow_tv_ssid)).getText().toString());
        assertEquals("创建成功，使用吧！", ((Button) invite.findViewById(R.id.ay_invite_freeflow_btn_opt)).getText().toString());
        assertEquals(ssid, wifiManager().getWifiApConfiguration().SSID);

        // opened from the bottom dialog, the hotspot closes with the screen
        invite.onBackPressed();
        // Checked right after the back press without waiting, so the hotspot must be turned off
        // synchronously.
        assertFalse(wifiManager().isWifiApEnabled());
    }

    @Test
    public void inviteHotspotCanBeMadeAgainAfterItWentOff() throws Exception {
        // Built without an intent, unlike the test above.
        final Invite4FreeflowActivity invite = Robolectric.buildActivity(Invite4FreeflowActivity.class).setup().get();
        final View succeed = invite.findViewById(R.id.ay_invite_freeflow_view_succeed);
        final Button opt = (Button) invite.findViewById(R.id.ay_invite_freeflow_btn_opt);
        opt.performClick();
        waitFor("the invite hotspot", () -> succeed.getVisibility() == View.VISIBLE);

        // turned off outside the app, then made again from the same screen
        wifiManager().stopSoftAp();
        // The screen notices that the hotspot went off on its own. It resets the button to its
        // create label and hides the success view, so the same button can make the hotspot again.
        waitFor("the screen reset", () -> "创建免流量网络".equals(opt.getText().toString()));
        assertEquals(View.GONE, succeed.getVisibility());
        opt.performClick();
        waitFor("the invite hotspot again", () -> succeed.getVisibility() == View.VISIBLE);
        assertTrue(wifiManager().isWifiApEnabled());
    }

    @Test
    public void joinRippleEndsWithTheScanScreen() throws Exception {
        RoomsTestSupport.openOtherRoom();
        // The controller is kept so that the activity can be driven through pause, stop and
        // destroy later.
        ActivityController<ScanHomeActivity> scan = Robolectric.buildActivity(ScanHomeActivity.class).setup();
        final HorizontalListView list = (HorizontalListView) scan.get().findViewById(R.id.userList);
        waitFor("the room in the list", () -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The private rippleThread is read by reflection. It must be alive right after the click,
        // or the check after destroy would pass without proving anything.
        Thread ripple = (Thread) RoomsTestSupport.field(ScanHomeActivity.class, "rippleThread").get(scan.get());
        assertTrue(ripple.isAlive());

        // destroyed while the join runs, e.g. turned or closed by the system
        scan.pause().stop().destroy();
        // The 2-second bound makes a thread that never stops fail the assertion instead of hanging
        // the test.
        ripple.join(2000);
        assertFalse(ripple.isAlive());
    }

    @Test
    public void hostRemovesGuestThatLeftTheHotspot() throws Exception {
        Robolectric.buildActivity(CreateHomeActivity.class).setup();
        waitFor("the hotspot", () -> wifiManager().isWifiApEnabled());
        RoomManager room = RoomManager.getInstance();
        room.setHostMode(true);
        UserInfoBean guest = new UserInfoBean();
        guest.id = UserInfoBean.macAddress2Id(OTHER_MAC);
        guest.ip = "127.0.0.2";
        room.addUser(guest);
        String myMac = wifiManager().getConnectionInfo().getMacAddress();
        ShadowWifiRadio.editArp(myMac, guest.ip, OTHER_MAC, true);
        // Each run() call is one pass of the watch on the test thread, so each pass's effect can
        // be checked right after it.
        PeerWatchTask watch = new PeerWatchTask(HotspotController.getInstance());
        watch.run();
        // On the first pass the ARP entry is present, so the guest stays.
        assertTrue(room.getHomeInfo().getUserInfos2Map().containsKey(guest.id));

        // false removes the ARP entry. The next pass drops the guest but keeps this user, the
        // host.
        ShadowWifiRadio.editArp(myMac, guest.ip, OTHER_MAC, false);
        watch.run();
        assertFalse(room.getHomeInfo().getUserInfos2Map().containsKey(guest.id));
        assertTrue(room.getHomeInfo().getUserInfos2Map().containsKey(me.id));
    }

    /** Joins the other instance's room as the scan screen does, and takes in its answer. */
    private void joinOtherRoom() throws Exception {
        // Follows the scan screen's steps directly on HotspotManager, without the screen.
        HotspotManager manager = HotspotManager.getInstance();
        final List<HomeScanResultBean> found = new ArrayList<HomeScanResultBean>();
        // Collects the rooms that scanRooms keeps from each result. The scan is stopped once one
        // room is found, so later results don't add to the list.
        manager.setScanResultListener(results -> found.addAll(manager.scanRooms(results)));
        waitFor("the room", () -> !found.isEmpty());
        manager.stopScan();
        // An array, so that the lambda can set it. |= keeps it true once any CONNECTED state
        // arrives, even if other states follow.
        final boolean[] connected = new boolean[1];
        manager.joinRoom(found.get(0), state -> connected[0] |= state == NetworkInfo.State.CONNECTED);
        waitFor("the connection", () -> connected[0]);
        // The answer's HomeInfoBean goes straight into syncFromHome, instead of being sent as a
        // message through CommManager.
        RoomManager.getInstance().syncFromHome(RoomsTestSupport.responseJoin(me).parseAs(HomeInfoBean.class));
    }

    /** The reconnect dialog that RoomManager opens, built from the intent it started. */
    private static DialogActivity openDialog(boolean host) throws Exception {
        // The app's queue of started intents is polled until one appears. The assignment inside
        // the condition keeps that intent for the checks below.
        final Intent[] started = new Intent[1];
        waitFor("the reconnect dialog", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(DialogActivity.class.getName(), started[0].getComponent().getClassName());
        // The default value passed is !host, so a missing MODE extra fails the check.
        assertEquals(host, started[0].getBooleanExtra("MODE", !host));
        return Robolectric.buildActivity(DialogActivity.class, started[0]).setup().get();
    }

    private static String title(DialogActivity dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString();
    }

    private static BlockingQueue<DataBodyBean> listen(DataBodyBean.DataType type) {
        // A blocking queue can take entries from the listener's thread while the test polls it.
        final BlockingQueue<DataBodyBean> got = new LinkedBlockingQueue<DataBodyBean>();
        Map<DataBodyBean.DataType, CommManager.BodyListener> listeners = new HashMap<DataBodyBean.DataType, CommManager.BodyListener>();
        listeners.put(type, (from, body) -> got.add(body));
        CommManager comm = CommManager.getInstance(RuntimeEnvironment.getApplication());
        // The listener is added before start(), so nothing that arrives right after starting is
        // missed.
        comm.addListener(listeners);
        comm.start();
        return got;
    }

    private static void assertStarted(Activity from, String screen, int mode) {
        // Pops the next intent started by that screen. The MODE default of 0 means a missing extra
        // fails the mode check.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(screen, next.getComponent().getClassName());
        assertEquals(mode, next.getIntExtra("MODE", 0));
    }
}
