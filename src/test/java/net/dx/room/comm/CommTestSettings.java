package net.dx.room.comm;

import java.lang.reflect.Field;

import net.dx.lx.CrashApplication;
import net.dx.lx.bean.UserInfoBean;
import net.dx.lx.config.AppConfig;
import net.dx.lx.hotspot.RoomManager;

/**
 * What the room message tests share: the settings that point the app at this machine when the run
 * gives none (the app's own address and the host's are 127.0.0.1), the addresses of the members
 * outside the app (apart from those of a second instance of the app, 127.0.0.x), and a fresh room
 * for each test.
 */
final class CommTestSettings {
    static final String PEER_A = "127.0.1.2";
    static final String PEER_B = "127.0.1.3";

    private CommTestSettings() {
    }

    static void apply() {
        if (System.getProperty("lx.local.ip") == null) {
            System.setProperty("lx.local.ip", "127.0.0.1");
        }
        if (System.getProperty("lx.host.ip") == null) {
            System.setProperty("lx.host.ip", "127.0.0.1");
        }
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
