/*
 * Pins down the rules that the room jobs depend on, each checked on its own: how an SSID carries
 * picture and nickname within 32 bytes, how a join password follows from the BSSID and matches the
 * hotspot's own, how the system's AP state numbers map, what the create screens do when no hotspot
 * can be opened, and how the peer watch recognises guests by MAC. Setup and teardown go through
 * RoomsTestSupport as in RoomJobsTest. Failures are forced by blockRadio, which points
 * lx.rooms.dir below a regular file.
 */
package net.dx.lx.hotspot;

import static net.dx.lx.hotspot.RoomsTestSupport.OTHER_MAC;
import static net.dx.lx.hotspot.RoomsTestSupport.OTHER_NAME;
import static net.dx.lx.hotspot.RoomsTestSupport.waitFor;
import static net.dx.lx.hotspot.RoomsTestSupport.wifiManager;
import static net.dx.utils.ZWifiApUtil.WIFI_AP_STATE.WIFI_AP_STATE_DISABLED;
import static net.dx.utils.ZWifiApUtil.WIFI_AP_STATE.WIFI_AP_STATE_DISABLING;
import static net.dx.utils.ZWifiApUtil.WIFI_AP_STATE.WIFI_AP_STATE_ENABLED;
import static net.dx.utils.ZWifiApUtil.WIFI_AP_STATE.WIFI_AP_STATE_ENABLING;
import static net.dx.utils.ZWifiApUtil.WIFI_AP_STATE.WIFI_AP_STATE_FAILED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.dx.lx.DialogActivity;
import net.dx.lx.R;
import net.dx.lx.bean.HomeScanResultBean;
import net.dx.lx.bean.UserInfoBean;
import net.dx.lx.home.CreateHomeActivity;
import net.dx.stubs.ShadowWifiRadio;
import net.dx.utils.ZWifiApUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the room jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RoomRulesTest {

    /**
     * A new folder for every test. blockRadio creates its file in it, and failedCreateOffersRetry
     * points the radio back at it.
     */
    @Rule
    public TemporaryFolder rooms = new TemporaryFolder();

    private UserInfoBean me;

    @Before
    public void setUp() throws Exception {
        // Gives every test fresh singletons and the saved user Bob; me is then read by the
        // peer-watch test.
        me = RoomsTestSupport.fresh(rooms.getRoot());
    }

    @After
    public void tearDown() {
        // Resets the radio and the controller's watch and listener after every test.
        RoomsTestSupport.end();
    }

    @Test
    public void ssidCarriesPictureAndNicknameThereAndBack() {
        HotspotManager manager = HotspotManager.getInstance();
        UserInfoBean user = new UserInfoBean();
        user.setNickname(OTHER_NAME);
        user.picture = 12;
        // Picture 12 gives the prefix "cyp12". The nickname holds a space, "&" and Chinese
        // characters, so the encoding must survive the round trip through decodeNickname.
        String ssid = manager.buildSsid(user);

        assertTrue(ssid.startsWith("cyp12"));
        assertTrue(manager.isRoomSsid(ssid));
        assertEquals(12, manager.parsePicture(ssid));
        assertEquals(OTHER_NAME, manager.decodeNickname(ssid));
        // a name over 13 characters keeps what follows its first space
        user.setNickname("Mr Christopher Columbus");
        // "Mr Christopher Columbus" has 23 characters, so only "Christopher Columbus" after its
        // first space is kept.
        assertEquals("Christopher Columbus", manager.decodeNickname(manager.buildSsid(user)));
        // an SSID holds 32 bytes: a long name loses its end, a Chinese one after three characters
        user.setNickname("Mr Christopher Columbus of Genoa");
        // After the "cyp12" prefix takes 5 of the 32 bytes, the rest of the name is cut to
        // "Christopher Columbus of Gen".
        assertEquals("Christopher Columbus of Gen", manager.decodeNickname(manager.buildSsid(user)));
        user.setNickname("小明的华为手机");
        ssid = manager.buildSsid(user);
        assertTrue(ssid.getBytes(StandardCharsets.UTF_8).length <= 32);
        // For a multi-byte name the byte check guards the 32-byte limit. Of the seven characters
        // only the first three remain.
        assertEquals("小明的", manager.decodeNickname(ssid));
        // An SSID without the room prefix is not taken for a room.
        assertFalse(manager.isRoomSsid("ChuanYa-Free"));
    }

    @Test
    public void joinPasswordComesFromBssidAsTheHotspotTakesItFromItsMac() {
        HotspotManager manager = HotspotManager.getInstance();
        WifiConfiguration join = manager.buildConfiguration("cyp05x", OTHER_MAC, HomeScanResultBean.TYPE_WPA);
        // buildConfiguration wraps both the SSID and the key in double quotes, as
        // WifiConfiguration expects.
        assertEquals("\"cyp05x\"", join.SSID);
        assertEquals("\"44113322\"", join.preSharedKey);
        // An open network gets no key.
        assertNull(manager.buildConfiguration("cyp05x", OTHER_MAC, HomeScanResultBean.TYPE_NO_PASSWD).preSharedKey);

        String myMac = wifiManager().getConnectionInfo().getMacAddress();
        // The hotspot's own key, made from this device's MAC, is stored without quotes. A guest's
        // key for that MAC as BSSID is quoted, hence the wrapping before comparing.
        WifiConfiguration ap = manager.getApController().createApConfiguration("cyp03Bob");
        assertEquals(manager.buildConfiguration("cyp03Bob", myMac, HomeScanResultBean.TYPE_WPA).preSharedKey,
                "\"" + ap.preSharedKey + "\"");
    }

    @Test
    public void apStatesMapFromTheSystemsValues() throws Exception {
        // In the order of the system's own constants, starting at DISABLING, which the loop
        // depends on.
        ZWifiApUtil.WIFI_AP_STATE[] states = { WIFI_AP_STATE_DISABLING, WIFI_AP_STATE_DISABLED,
                WIFI_AP_STATE_ENABLING, WIFI_AP_STATE_ENABLED, WIFI_AP_STATE_FAILED };
        for (int i = 0; i < states.length; i++) {
            // The system's values are taken as consecutive from WIFI_AP_STATE_DISABLING.
            assertEquals(states[i], ZWifiApUtil.toApState(WifiManager.WIFI_AP_STATE_DISABLING + i));
            // older releases counted from 0
            assertEquals(states[i], ZWifiApUtil.toApState(i));
        }
        // A value that fits neither range maps to FAILED.
        assertEquals(WIFI_AP_STATE_FAILED, ZWifiApUtil.toApState(99));

        final ZWifiApUtil util = new ZWifiApUtil(RuntimeEnvironment.getApplication());
        // The radio starts off in every test.
        assertEquals(WIFI_AP_STATE_DISABLED, util.getWifiApState());
        assertTrue(util.setWifiApEnabled(HotspotController.getInstance().createApConfiguration("cyp03Bob"), true));
        // Right after enabling, the state is ENABLING. Only waitFor, running the looper, takes it
        // to ENABLED.
        assertEquals(WIFI_AP_STATE_ENABLING, util.getWifiApState());
        waitFor("the hotspot", util::isWifiApEnabled);
        assertEquals("cyp03Bob", util.getWifiApConfiguration().SSID);
    }

    @Test
    public void failedCreateOffersRetry() throws Exception {
        // Blocked before the screen is built, so that its first attempt fails.
        blockRadio();
        CreateHomeActivity activity = Robolectric.buildActivity(CreateHomeActivity.class).setup().get();
        final TextView progress = (TextView) activity.findViewById(R.id.create_progress);
        Button button = (Button) activity.findViewById(R.id.create_btn);
        waitFor("the failure", () -> "发起失败".equals(progress.getText().toString()));
        assertEquals("重新发起", button.getText().toString());

        // Points the radio back at a real folder before the click, so the retry succeeds. This
        // shows the button really creates the hotspot again rather than only changing its text.
        System.setProperty("lx.rooms.dir", rooms.getRoot().getPath());
        button.performClick();
        waitFor("the hotspot", () -> "100% 成功发起共享".equals(progress.getText().toString()));
    }

    @Test
    public void failedRecreateSaysSoAndOffersTheWayBack() throws Exception {
        blockRadio();
        // MODE true opens the host's dialog directly, without RoomManager starting it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogActivity.class).putExtra("MODE", true);
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
        final TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
        Button right = (Button) dialog.findViewById(R.id.btn_right);

        right.performClick();
        waitFor("the failure", () -> "操作失败".equals(title.getText().toString()));
        assertEquals("返回", right.getText().toString());
        // The button's tag holds the dialog's state, which the next click acts on. CREATEFAIL goes
        // with the "return" label.
        assertEquals(DialogActivity.STATE.CREATEFAIL, right.getTag());
    }

    @Test
    public void guestIsKnownByMacAndOnlyRoomMembersAreRemoved() throws Exception {
        // The hotspot is opened through ZWifiApUtil directly, with no screen.
        assertTrue(new ZWifiApUtil(RuntimeEnvironment.getApplication())
                .setWifiApEnabled(HotspotController.getInstance().createApConfiguration("cyp03Bob"), true));
        waitFor("the hotspot", () -> wifiManager().isWifiApEnabled());
        RoomManager room = RoomManager.getInstance();
        room.setHostMode(true);
        UserInfoBean guest = new UserInfoBean();
        guest.id = UserInfoBean.macAddress2Id(OTHER_MAC);
        // The guest is added with no ip, only its MAC-derived id, so the watch can only match it
        // by MAC.
        room.addUser(guest);
        String myMac = wifiManager().getConnectionInfo().getMacAddress();
        // This MAC belongs to no room member.
        String strangerMac = "02:99:99:99:99:99";
        ShadowWifiRadio.editArp(myMac, "127.0.0.2", OTHER_MAC, true);
        ShadowWifiRadio.editArp(myMac, "127.0.0.3", strangerMac, true);
        PeerWatchTask watch = new PeerWatchTask(HotspotController.getInstance());
        watch.run();

        // the guest comes back under another address, and a device not in the room leaves
        ShadowWifiRadio.editArp(myMac, "127.0.0.4", OTHER_MAC.toUpperCase(), true);
        ShadowWifiRadio.editArp(myMac, "127.0.0.3", strangerMac, false);
        watch.run();
        Map<String, UserInfoBean> members = room.getHomeInfo().getUserInfos2Map();
        assertTrue(members.containsKey(guest.id));
        assertTrue(members.containsKey(me.id));
        // Two members means the host and the guest; the stranger neither joined nor caused a
        // removal.
        assertEquals(2, members.size());
    }

    /** The Wi-Fi stand-in can't open a hotspot when its rooms folder can't be made. */
    private void blockRadio() throws Exception {
        // newFile creates a regular file, so a "rooms" folder below it can never be created.
        File notAFolder = rooms.newFile("file");
        System.setProperty("lx.rooms.dir", new File(notAFolder, "rooms").getPath());
    }
}
