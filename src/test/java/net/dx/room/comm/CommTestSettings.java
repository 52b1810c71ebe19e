package net.dx.room.comm;

import java.lang.reflect.Field;

import net.dx.lx.hotspot.RoomManager;

/**
 * What the room message tests share: the settings that point the app at this machine when the run
 * gives none (the app's own address and the host's are 127.0.0.1; the peers outside the app take
 * 127.0.0.2 and up), and a fresh room for each test.
 */
final class CommTestSettings {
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
     * Drops the CommManager and RoomManager that an earlier test made with its own application;
     * the sockets (UdpServer, AckServer) stay open for the whole run.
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
    }
}
