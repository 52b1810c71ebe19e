/*
 * Checks that a recursive lookup on the root bundle finds items held only by a child bundle, given
 * a comma-separated id list, each once and in the listed order.
 */
package net.dx.bean.lib;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/** Looking items up in a tree of bundles. */
public class PkgBundleTest {

    @Test
    public void aRecursiveLookupByTwoIdsFindsEachChildItemOnce() {
        PkgBundle root = new PkgBundle();
        PkgBundle child = new PkgBundle();
        child.bundleId = "games";
        root.addChild(child);
        for (String id : new String[] { "101", "102" }) {
            PkgBundleItem item = new PkgBundleItem();
            item.id = id;
            child.addItem(item);
        }

        // true makes the lookup descend into child bundles; the root itself holds no items.
        List<PkgBundleItem> found = root.getItemsByIdList("101,102", true);
        assertEquals(2, found.size());
        assertEquals("101", found.get(0).id);
        assertEquals("102", found.get(1).id);
    }
}
