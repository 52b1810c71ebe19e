/*
 * Starting the store sends the locally kept install records to the server and marks each one by
 * the answer. Records go straight into PackageRecordStore before the screen opens. The upload runs
 * in the background, so the test waits until no record is STATUS_UNCHECKED, then reads what the
 * server got and each record's status.
 */
package net.dx.boutique.lib;

import static net.dx.boutique.lib.StoreTestSupport.freshStore;
import static net.dx.boutique.lib.StoreTestSupport.openStore;
import static net.dx.boutique.lib.StoreTestSupport.stop;
import static net.dx.boutique.lib.StoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import net.dx.bean.lib.InstallInfo;
import net.dx.bean.lib.PkgBundleItem;
import net.dx.boutique.server.StoreServer;
import net.dx.store.record.PackageRecordStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Opening the store uploads the records of apps installed through it and marks what was taken. */
@RunWith(RobolectricTestRunner.class)
public class InstallRecordUploadTest {

    private StoreServer server;

    @Before
    public void setUp() throws Exception {
        server = freshStore();
    }

    @After
    public void tearDown() {
        stop(server);
    }

    /**
     * Only id, pkg, name and versionCode are set; the record's id becomes pkg + "&" + versionCode,
     * as the lookups below show.
     */
    private static void installedThroughStore(String id, String pkg, int versionCode) {
        PkgBundleItem item = new PkgBundleItem();
        item.id = id;
        item.pkg = pkg;
        item.name = pkg;
        item.versionCode = versionCode;
        PackageRecordStore.getInstance(RuntimeEnvironment.getApplication()).addRecord(item);
    }

    @Test
    public void onStartUploadsTheRecordsAndMarksTakenAndRefusedOnes() throws Exception {
        installedThroughStore("101", "net.example.notes", 3);
        installedThroughStore("999", "org.elsewhere.app", 1);
        // Its id is a part of the taken "net.example.notes&3", but not an entry of its own.
        installedThroughStore("998", "example.notes", 3);
        PackageRecordStore store = PackageRecordStore.getInstance(RuntimeEnvironment.getApplication());

        // The upload begins in the screen's start-up, which setup runs; the returned controller is
        // not needed.
        openStore();
        waitFor("records checked", () -> {
            for (InstallInfo info : store.getAllRecords()) {
                if (info.status == InstallInfo.STATUS_UNCHECKED) {
                    return false;
                }
            }
            return true;
        });

        // All three records go out in a single request, whose body gives each one's id, package
        // and version code as strings.
        assertEquals(1, server.getRecords().size());
        String sent = server.getRecords().get(0);
        assertTrue(sent, sent.contains("\"AppId\":\"101\",\"PackageName\":\"net.example.notes\",\"VersionCode\":\"3\""));
        Map<String, Integer> status = new HashMap<String, Integer>();
        for (InstallInfo info : store.getAllRecords()) {
            status.put(info.id, info.status);
        }
        // Only the record the server took becomes PASSED; the other two both become FAILED.
        assertEquals(Integer.valueOf(InstallInfo.STATUS_PASSED), status.get("net.example.notes&3"));
        assertEquals(Integer.valueOf(InstallInfo.STATUS_FAILED), status.get("org.elsewhere.app&1"));
        assertEquals(Integer.valueOf(InstallInfo.STATUS_FAILED), status.get("example.notes&3"));
    }
}
