package net.dx.room.comm;

import java.lang.reflect.Field;

import net.dx.lx.CrashApplication;
import net.dx.lx.bean.UserInfoBean;
import net.dx.lx.config.AppConfig;
import net.dx.lx.hotspot.RoomManager;

/**
 * What the room message tests share: the addresses (each test class runs the app on a loopback
 * address of its own, so that classes run side by side in parallel JVMs do not share ports, and
 * its members outside the app on the next ones), and a fresh room for each test.
 */
public final class CommTestSettings {
    private CommTestSettings() {
    }

    /**
     * Makes 127.0.0.(base + 1) the app's own address and the host's (read once, when AppConfig
     * first loads); the members outside the app take base + 2 and up.
     */
    public static void useAddresses(int base) {
        System.setProperty("lx.local.ip", "127.0.0." + (base + 1));
        System.setProperty("lx.host.ip", "127.0.0." + (base + 1));
    }

    /**
     * Drops the CommManager and RoomManager that an earlier test made with its own application
     * (the sockets, UdpServer and AckServer, stay open for the whole run) and saves this
     * instance's user, as the splash screen does.
     */
    static void freshRoom() throws Exception {
        Field field = CommManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        CommManager old = (CommManager) field.get(null);
        if (old != null && UdpServer.getInstanceOrNull() != null) {
            UdpServer.getInstanceOrNull().removeListener(old);
        }
        field.set(null, null);
        RoomManager.instance = null;
        UserInfoBean me = new UserInfoBean();
        me.id = AppConfig.userId;
        me.setNickname("me");
        CrashApplication.getInstance().saveUserInfo(me);
    }
}
