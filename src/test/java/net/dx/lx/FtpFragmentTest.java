/*
 * Drives the main pager to its FTP page under Robolectric and checks both outcomes of showing it.
 * Each test gets its own temporary folder through the lx.rooms.dir property, and tearDown
 * disconnects Wi-Fi and removes that folder, so nothing joined or written carries into the next
 * test. Robolectric only records service starts, so the test takes the recorded intent and builds
 * FTPServerService from it by hand. A real FTPClient then talks to the address ShadowWifiRadio
 * reports, to list, download and upload through the running server.
 */
package net.dx.lx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import net.dx.lx.ftp.FTPServerService;
import net.dx.stubs.ShadowWifiRadio;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The FTP page (page 0 of the main pager): shown with Wi-Fi and storage it starts the FTP server,
 * which a real FTP client on loopback can use; leaving it stops the server. Without Wi-Fi or
 * storage it shows the error panel and starts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiRadio.class)
public class FtpFragmentTest {

    /**
     * Made fresh in setUp and emptied and deleted in tearDown, so each test starts with an empty
     * folder.
     */
    private File roomsDir;

    @Before
    public void setUp() throws Exception {
        roomsDir = Files.createTempDirectory("ftp-rooms").toFile();
        // Set per test and cleared in tearDown, so a later test never sees a folder that no longer
        // exists.
        System.setProperty("lx.rooms.dir", roomsDir.getPath());
    }

    @After
    public void tearDown() {
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).disconnect();
        System.clearProperty("lx.rooms.dir");
        // Empties the folder first, because File.delete does not remove a directory that still has
        // entries.
        for (File f : roomsDir.listFiles()) {
            f.delete();
        }
        roomsDir.delete();
    }

    /** Joins an open hotspot named LabNet, as the Wi-Fi radio stand-in offers it. */
    private static void joinWifi() throws Exception {
        ShadowWifiRadio.openRoom("LabNet", "02:AA:BB:CC:DD:EE", null, ProcessHandle.current().pid());
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        // The SSID is wrapped in literal double quotes, the form WifiConfiguration takes for a
        // plain-text network name.
        config.SSID = "\"LabNet\"";
        // addNetwork returns the new network id, and enableNetwork with true connects to it; the
        // assert fails the test if joining does not work.
        assertTrue(wifi.enableNetwork(wifi.addNetwork(config), true));
    }

    /** The main screen, with the services it starts by itself (the share service) set aside. */
    private static ViewPager openMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Drops the service starts made while the screen was created, so the next
        // getNextStartedService returns only what the FTP page starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        return (ViewPager) main.findViewById(R.id.ay_main_pager);
    }

    private static void idle() {
        // Page changes and fragment callbacks are posted to the main looper; without this, no
        // assertion would see their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(ViewPager pager, int id) {
        return ((TextView) pager.findViewById(id)).getText().toString();
    }

    @Test
    public void pageServesStorageOverFtpWhileShown() throws Exception {
        joinWifi();
        // Storage must be mounted, or the page shows its storage error instead (see the second
        // test).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The file sits in the external storage root, which the listing below shows to be the
        // folder the FTP server serves.
        File shared = new File(Environment.getExternalStorageDirectory(), "hello.txt");
        shared.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(shared)) {
            out.write("hello over ftp".getBytes(StandardCharsets.UTF_8));
        }

        ViewPager pager = openMain();
        pager.setCurrentItem(0);
        idle();
        // The page must start exactly FTPServerService; anything else recorded first would fail
        // this check.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FTPServerService.class.getName(), started.getComponent().getClassName());
        // create then startCommand with flags 0 and start id 1 runs the service's lifecycle, so
        // its server actually listens before the client connects.
        ServiceController<FTPServerService> service = Robolectric.buildService(FTPServerService.class, started).create()
                .startCommand(0, 1);
        idle();
        assertTrue(FTPServerService.isRunning());
        assertTrue(text(pager, R.id.ft_ftp_tv_current_wifi).contains("LabNet"));
        String address = ShadowWifiRadio.localIp();
        assertEquals("ftp://" + address + ":" + FTPServerService.getPort(), text(pager, R.id.ft_ftp_tv_hint_input_value));

        FTPClient client = new FTPClient();
        client.connect(address, FTPServerService.getPort());
        try {
            assertTrue(client.login("anonymous", "guest@example.com"));
            // In passive mode the client opens each data connection to the server, so no
            // connection back to the test is needed.
            client.enterLocalPassiveMode();
            assertTrue(Arrays.asList(client.listNames()).contains("hello.txt"));
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            assertTrue(client.retrieveFile("hello.txt", got));
            assertEquals("hello over ftp", got.toString("UTF-8"));
            assertTrue(client.storeFile("from-pc.txt", new ByteArrayInputStream("sent from a pc".getBytes(StandardCharsets.UTF_8))));
            // The upload lands beside hello.txt, which shows that the FTP root is the external
            // storage folder.
            assertEquals("sent from a pc", new String(Files.readAllBytes(new File(shared.getParentFile(), "from-pc.txt").toPath()),
                    StandardCharsets.UTF_8));
            client.logout();
        } finally {
            client.disconnect();
        }

        // Leaving page 0 must ask the service to stop; Robolectric records that as a stopped
        // service.
        pager.setCurrentItem(1);
        idle();
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        // The recorded stop does not run onDestroy, so the test destroys the service itself; only
        // then does isRunning turn false.
        service.destroy();
        idle();
        assertFalse(FTPServerService.isRunning());
        // Once the server is off, the address hint is replaced by this fixed text.
        assertEquals("服务处于关闭状态!", text(pager, R.id.ft_ftp_tv_hint_input_value));
    }

    @Test
    public void withoutWifiOrStorageThePageShowsItsErrorAndStartsNothing() throws Exception {
        // No Wi-Fi is joined and no storage is mounted here; the Wi-Fi message is the one shown.
        ViewPager pager = openMain();
        pager.setCurrentItem(0);
        idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(View.VISIBLE, pager.findViewById(R.id.ft_ftp_tv_hint_error).getVisibility());
        assertEquals(View.GONE, pager.findViewById(R.id.ft_ftp_ll_center).getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ft_ftp_hint_error_wifi),
                text(pager, R.id.ft_ftp_tv_hint_error));

        // Moving off page 0 first means that coming back runs the page's checks again with the new
        // state.
        pager.setCurrentItem(1);
        joinWifi();
        // With Wi-Fi now present but storage unmounted, the storage message replaces the Wi-Fi one
        // and still nothing starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pager.setCurrentItem(0);
        idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ft_ftp_hint_error_sdcard),
                text(pager, R.id.ft_ftp_tv_hint_error));
    }
}
