package net.dx.room.comm;

/**
 * Points the app at this machine for the room tests when the run gives no settings: the app's own
 * address and the host's are 127.0.0.1, and the peers outside the app take 127.0.0.2 and up.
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
}
