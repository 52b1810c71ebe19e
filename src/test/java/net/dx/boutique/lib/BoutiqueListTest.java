/*
 * Opens the store list against a local StoreServer with a fixed catalog and checks what the list
 * shows as pages arrive. The catalog gives ten items on page one, two on page two and then an
 * empty page. Loads run off the main thread, so the tests wait on adapter counts or toasts. The
 * list is laid out before any row or its footer is read or clicked.
 */
package net.dx.boutique.lib;

import static net.dx.boutique.lib.StoreTestSupport.freshStore;
import static net.dx.boutique.lib.StoreTestSupport.layout;
import static net.dx.boutique.lib.StoreTestSupport.openStore;
import static net.dx.boutique.lib.StoreTestSupport.row;
import static net.dx.boutique.lib.StoreTestSupport.stop;
import static net.dx.boutique.lib.StoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import net.dx.boutique.server.StoreServer;
import net.dx.lx.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The store's list: a category's first page from the server, paging, the empty page, refresh. */
@RunWith(RobolectricTestRunner.class)
public class BoutiqueListTest {

    private StoreServer server;

    @Before
    public void setUp() throws Exception {
        server = freshStore();
    }

    @After
    public void tearDown() {
        stop(server);
    }

    @Test
    public void listShowsTheCategorysFirstPage() throws Exception {
        BoutiqueActivity activity = openStore().get();
        waitFor("first page", () -> activity.adapter.getCount() == 10);

        assertEquals(View.VISIBLE, activity.listView.getVisibility());
        assertEquals(View.GONE, activity.preshowView.getVisibility());
        View first = row(activity, "101");
        assertEquals("便签", ((TextView) first.findViewById(R.id.lv_boutique_title_tv)).getText().toString());
        // Only the start is checked: the download count as the row formats it, followed by the
        // separator.
        assertTrue(((TextView) first.findViewById(R.id.lv_boutique_count_tv)).getText().toString().startsWith("12.8万次下载 | "));
        assertEquals("下载", ((TextView) first.findViewById(R.id.lv_boutique_download_tv)).getText().toString());
    }

    @Test
    public void loadMoreAppendsThenTheEmptyPageSaysNoMoreAndRefreshReloadsPageOne() throws Exception {
        BoutiqueActivity activity = openStore().get();
        waitFor("first page", () -> activity.adapter.getCount() == 10);
        // The footer exists as a view only after the list has been measured and laid out.
        layout(activity.listView);

        activity.listView.findViewById(R.id.xlistview_footer_content).performClick();
        waitFor("second page", () -> activity.adapter.getCount() == 12);
        // page holds the last page that brought items.
        assertEquals(2, activity.page);

        activity.listView.findViewById(R.id.xlistview_footer_content).performClick();
        waitFor("empty page", () -> "没有更多了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(12, activity.adapter.getCount());
        // The empty page adds no rows and leaves page at 2.
        assertEquals(2, activity.page);
        layout(activity.listView);
        // With nothing more to load, the footer content is hidden and can no longer be clicked.
        assertEquals(View.GONE, activity.listView.findViewById(R.id.xlistview_footer_content).getVisibility());

        // refresh drops the loaded pages and loads page one again, so the count falls from 12 back
        // to 10.
        activity.refresh();
        waitFor("page one again", () -> activity.adapter.getCount() == 10);
        assertEquals(1, activity.page);
    }

    @Test
    public void withoutClassCodeItSaysSoAndEnds() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BoutiqueActivity.class);
        // Only create() runs, because without class_code the activity shows its toast and finishes
        // there.
        BoutiqueActivity activity = Robolectric.buildActivity(BoutiqueActivity.class, intent).create().get();

        assertEquals("参数不正确", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUnreachableServerShowsTheRetryViewAndRetryLoads() throws Exception {
        // Nothing listens on port 1 of the loopback address, so the load fails at connect. The
        // retry below only works because the address is read again for each request.
        System.setProperty("lx.store.url", "http://127.0.0.1:1");
        BoutiqueActivity activity = openStore().get();
        // The loading view going away marks the end of the failed load.
        waitFor("failed load", () -> activity.preshowView.getVisibility() == View.GONE);
        assertEquals(0, activity.adapter.getCount());
        assertEquals(View.VISIBLE, activity.emptyView.getVisibility());

        System.setProperty("lx.store.url", "http://127.0.0.1:" + server.getPort());
        activity.emptyView.findViewById(R.id.refresh_btn).performClick();
        waitFor("first page", () -> activity.adapter.getCount() == 10);
    }

    @Test
    public void aRowScrolledAwayAndReusedIsNoLongerFoundUnderItsEarlierApp() throws Exception {
        BoutiqueActivity activity = openStore().get();
        waitFor("first page", () -> activity.adapter.getCount() == 10);
        // A list 300 px tall shows only a few rows, so scrolling makes it reuse row views for
        // other items.
        activity.listView.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        activity.listView.layout(0, 0, 720, 300);
        assertEquals("101", activity.findItemView("net.example.notes").getTag());

        for (int i = 0; i < 6; i++) {
            activity.listView.scrollListBy(250);
        }
        View notes = activity.findItemView("net.example.notes");
        // After 6 * 250 = 1500 px of scrolling, findItemView must return null or a view still
        // tagged 101, never a reused row tagged with another item.
        assertTrue(notes == null || "101".equals(notes.getTag()));
    }
}
