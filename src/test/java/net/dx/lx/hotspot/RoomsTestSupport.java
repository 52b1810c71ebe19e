/*
 * Provides the shared fixtures for the room tests as static helpers. fresh resets the app between
 * tests by clearing each singleton's private "instance" field by reflection, after stopping the
 * old controller's watch and detaching the old CommManager from its UDP server; end resets the
 * radio and the new controller. openOtherRoom and responseJoin play the other instance: its
 * hotspot on ShadowWifiRadio and its host's answer to a join. waitFor drives Robolectric's main
 * looper until a condition holds. fresh must run before any screen is built, and end after every
 * test.
 */
package net.dx.lx.hotspot;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.dx.lx.CrashApplication;
import net.dx.lx.bean.HomeInfoBean;
import net.dx.lx.bean.UserInfoBean;
import net.dx.lx.config.AppConfig;
import net.dx.room.comm.CommManager;
import net.dx.room.comm.DataBodyBean;
import net.dx.stubs.ShadowWifiRadio;
import net.dx.utils.URLEncoderUtil;

import org.robolectric.RuntimeEnvironment;

/**
 * What the room tests share: this instance on 127.0.0.1 (as the comm tests have it) with a saved
 * user, a fresh rooms folder for the Wi-Fi stand-in, another instance's room, and waiting.
 */
final class RoomsTestSupport {

    /** The other instance of the app: its MAC, the password the BSSID rule gives, its nickname. */
    static final String OTHER_MAC = "02:11:22:33:44:55";
    /**
     * The key the radio gives OTHER_MAC's room. RoomRulesTest expects the BSSID rule to produce
     * the same one.
     */
    static final String OTHER_PASSWORD = "44113322";
    /**
     * Has a space, "&" and Chinese characters, so the SSID encoding is exercised both ways.
     */
    static final String OTHER_NAME = "小 明&Co";
    /**
     * A single digit, so that openOtherRoom's literal "0" pads it to the two digits of "cyp05".
     */
    static final int OTHER_PICTURE = 5;

    static {
        // Set in the static initializer, so both are in place before any test method gets to use
        // this class. A value that is already set, for example given on the command line, is kept.
        if (System.getProperty("lx.local.ip") == null) {
            System.setProperty("lx.local.ip", "127.0.0.1");
        }
        if (System.getProperty("lx.host.ip") == null) {
            System.setProperty("lx.host.ip", "127.0.0.1");
        }
    }

    private RoomsTestSupport() {
    }

    /**
     * Points the Wi-Fi stand-in at an empty rooms folder, drops the room singletons of an earlier
     * test and saves this instance's user (as the splash screen does); returns that user.
     */
    static UserInfoBean fresh(File roomsDir) throws Exception {
        // Set first, so everything created after this sees the test's folder.
        System.setProperty("lx.rooms.dir", roomsDir.getPath());
        // The old controller's client watch is stopped before the instance is dropped, so it does
        // not keep running into the next test.
        HotspotController controller = (HotspotController) field(HotspotController.class, "instance").get(null);
        if (controller != null) {
            controller.stopClientWatch();
        }
        // The old CommManager is removed from its UDP server's listeners by reflection. Otherwise
        // messages would still reach the dropped instance.
        CommManager comm = (CommManager) field(CommManager.class, "instance").get(null);
        if (comm != null) {
            Object udp = field(CommManager.class, "udpServer").get(comm);
            Class<?> listener = Class.forName("net.dx.room.comm.UdpServer$MessageListener");
            Method remove = udp.getClass().getDeclaredMethod("removeListener", listener);
            remove.setAccessible(true);
            remove.invoke(udp, comm);
        }
        // Cleared only after the detaching above, so the next getInstance call builds a new
        // object.
        for (Class<?> c : new Class<?>[] { HotspotController.class, HotspotManager.class, RoomManager.class, CommManager.class }) {
            field(c, "instance").set(null, null);
        }
        UserInfoBean me = new UserInfoBean();
        me.id = AppConfig.userId;
        me.setNickname("Bob");
        me.picture = 3;
        CrashApplication.getInstance().saveUserInfo(me);
        // Returns the stored copy, so tests compare against what the app itself reads.
        return CrashApplication.getInstance().getUserInfo();
    }

    static void end() {
        // Runs after every test, so the next test's radio starts empty.
        ShadowWifiRadio.reset();
        HotspotController controller = HotspotController.getInstance();
        controller.stopClientWatch();
        controller.setScanResultListener(null);
    }

    static Field field(Class<?> c, String name) throws NoSuchFieldException {
        // getDeclaredField looks only in c itself, so each singleton's own "instance" field is
        // named.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static WifiManager wifiManager() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** Opens the other instance's room: "cyp05" and its encoded nickname, WPA with its password. */
    static String openOtherRoom() throws Exception {
        // "cyp0" plus 5 gives "cyp05", followed by the encoded nickname.
        String ssid = "cyp0" + OTHER_PICTURE + URLEncoderUtil.encode(OTHER_NAME);
        ShadowWifiRadio.openRoom(ssid, OTHER_MAC, OTHER_PASSWORD, ProcessHandle.current().pid());
        return ssid;
    }

    /** The room that the other instance's host sends back on a join: itself and the guest. */
    static DataBodyBean responseJoin(UserInfoBean guest) {
        HomeInfoBean home = new HomeInfoBean();
        UserInfoBean host = new UserInfoBean();
        host.id = UserInfoBean.macAddress2Id(OTHER_MAC);
        host.setNickname(OTHER_NAME);
        host.picture = OTHER_PICTURE;
        host.isHost = true;
        // Both members are keyed by id: the host by its MAC-derived id and marked isHost, which is
        // how the guest finds its host.
        home.homeMembers.put(host.id, host);
        home.homeMembers.put(guest.id, guest);
        return new DataBodyBean(DataBodyBean.DataType.RESPONSE_JOIN, true, "1", home);
    }

    /** Runs the main thread's work (its clock going along) until cond holds; fails after 15 s. */
    static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        // A wall-clock deadline, while idleFor moves the looper's own clock 50 ms per round. fail
        // throws, which ends the loop.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // The short sleep gives background threads such as the radio's or the UDP server's
            // time to run between rounds.
            Thread.sleep(20);
        }
    }
}
