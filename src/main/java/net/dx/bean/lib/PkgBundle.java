package net.dx.bean.lib;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.dx.utils.LogUtil;

/**
 * Tree node. Each bundle holds its own items and child bundles. parent is set by addChild or
 * appendChildren. totalSize counts only this bundle's own items, never its children's.
 */
public class PkgBundle {
    public String bundleId = "";
    public String name = "";
    public String comment = "";
    public String groupCode = "";
    public int count = 0;
    public String classImg = "";
    public String specImg = "";
    public PkgBundle parent = null;

    protected List<PkgBundle> children = new ArrayList<PkgBundle>();
    protected List<PkgBundleItem> items = new ArrayList<PkgBundleItem>();

    public long totalSize = 0;

    protected String extraA = "";
    protected String extraB = "";
    protected String extraC = "";

    protected String getParentId() {
        // A root bundle reports "".
        return parent != null ? parent.bundleId : "";
    }

    /**
     * Each id is followed by a comma. For example, children "a" and "b" give "a,b,", and no
     * children gives "".
     */
    protected String getChildIds() {
        String childIds = "";
        for (PkgBundle p : children) {
            childIds += p.bundleId;
            childIds += ",";
        }
        return childIds;
    }

    protected String getItemIds() {
        String itemIds = "";
        for (PkgBundleItem item : items) {
            itemIds += item.id;
            itemIds += ",";
        }
        return itemIds;
    }

    /**
     * Pre-order and includes the bundle itself first. For example, root with children A (holding
     * A1) and B gives [root, A, A1, B].
     */
    private static List<PkgBundle> collectDescendants(PkgBundle bundle) {
        List<PkgBundle> descendants = new ArrayList<PkgBundle>();
        descendants.add(bundle);
        for (PkgBundle child : bundle.children) {
            List<PkgBundle> tree = collectDescendants(child);
            descendants.addAll(tree);
        }
        return descendants;
    }

    protected List<PkgBundle> getDescendants() {
        return collectDescendants(this);
    }

    private static void printBundleTree(PkgBundle bundle, String indent) {
        // Indentation grows by four spaces per level.
        LogUtil.log("", indent + "Bundle " + bundle.name + " " + bundle.bundleId);
        for (PkgBundleItem item : bundle.items) {
            LogUtil.log("", indent + "    app " + item.name + " " + item.id);
        }
        for (PkgBundle child : bundle.children) {
            printBundleTree(child, indent + "    ");
        }
    }

    protected void printTree() {
        printBundleTree(this, "");
    }

    /**
     * search an {@link PkgBundleItem} with given itemId under current Bundle.
     * 
     * @param bundle : root bundle
     * @param itemId : search target item id
     * @param recursive : if true, search under children Bundle recursively.
     * @return {@link PkgBundleItem} found or null if not
     */
    private static PkgBundleItem searchItemById(PkgBundle bundle, String itemId, boolean recursive) {
        // This bundle's own items are searched first, then each child subtree depth-first. The
        // first match wins.
        for (PkgBundleItem pkgBundleItem : bundle.items) {
            if (pkgBundleItem.id.equals(itemId)) {
                return pkgBundleItem;
            }
        }
        if (recursive) {
            for (PkgBundle child : bundle.children) {
                PkgBundleItem ret = searchItemById(child, itemId, recursive);
                if (ret != null) {
                    return ret;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    private static PkgBundleItem searchItemByPkg(PkgBundle bundle, String itemPkg,
            boolean recursive) {
        for (PkgBundleItem pkgBundleItem : bundle.items) {
            if (pkgBundleItem.pkg.equals(itemPkg)) {
                return pkgBundleItem;
            }
        }
        if (recursive) {
            for (PkgBundle child : bundle.children) {
                PkgBundleItem ret = searchItemByPkg(child, itemPkg, recursive);
                if (ret != null) {
                    return ret;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Blank ids are skipped, which also absorbs empty pieces from a comma-split list. A repeated
     * id adds its matches again.
     */
    private static List<PkgBundleItem> searchItemsByIds(PkgBundle bundle, String[] itemIds,
            boolean recursive) {
        List<PkgBundleItem> ret = new ArrayList<PkgBundleItem>();
        for (String itemId : itemIds) {
            if (itemId.length() < 1) {
                continue;
            }
            for (PkgBundleItem pkgBundleItem : bundle.items) {
                if (pkgBundleItem.id.equals(itemId)) {
                    ret.add(pkgBundleItem);
                }
            }
            if (recursive) {
                for (PkgBundle child : bundle.children) {
                    List<PkgBundleItem> returns = searchItemsByIds(child, new String[] { itemId },
                            recursive);
                    ret.addAll(returns);
                }
            }
        }
        return ret;
    }

    /**
     * search the {@link PkgBundle} matches id in childeren.
     * 
     * @param bundle : root bundle
     * @param targetId : search target id
     * @param recursive : if true, search under descendants recursively.
     * @return {@link PkgBundle} found or null if not
     */
    private static PkgBundle searchChildById(PkgBundle bundle, String targetId, boolean recursive) {
        // Only children are compared, never the bundle itself. A child's whole subtree is searched
        // before its later siblings.
        for (PkgBundle child : bundle.children) {
            if (child.bundleId.equals(targetId)) {
                return child;
            }
            if (recursive) {
                PkgBundle ret = searchChildById(child, targetId, recursive);
                if (ret != null) {
                    return ret;
                }
            }
        }
        return null;
    }

    /**
     * search the {@link PkgBundleItem} matches item ID in items.
     * 
     * @param targetId : search target id
     * @param recursive : if true, search under descendants recursively.
     * @return {@link PkgBundleItem} found or null if not
     */
    public PkgBundleItem getItemById(String targetId, boolean recursive) {
        return searchItemById(this, targetId, recursive);
    }

    /**
     * search the {@link PkgBundleItem} matches package name in items.
     * 
     * @param targetPkg : search target pkg
     * @param recursive : if true, search under descendants recursively.
     * @return {@link PkgBundleItem} found or null if not
     */
    public PkgBundleItem getItemByPkg(String targetPkg, boolean recursive) {
        return searchItemByPkg(this, targetPkg, recursive);
    }

    /**
     * search the {@link PkgBundleItem}s matches item ID in items.
     * 
     * @param targetIds : search target ids
     * @param recursive : if true, search under descendants recursively.
     * @return list of {@link PkgBundleItem}s found
     */
    public List<PkgBundleItem> getItemsByIds(String[] targetIds, boolean recursive) {
        return searchItemsByIds(this, targetIds, recursive);
    }

    /**
     * search the {@link PkgBundleItem}s matches item ID in items.
     * 
     * @param targetIds : search target ids, separated by ','
     * @param recursive : if true, search under descendants recursively.
     * @return list of {@link PkgBundleItem}s found
     */
    public List<PkgBundleItem> getItemsByIdList(String targetIds, boolean recursive) {
        // For example, "a,,b," splits into ["a", "", "b"]. split drops the trailing empty piece,
        // and the search skips the blank one.
        String[] ids = targetIds.split(",");
        return searchItemsByIds(this, ids, recursive);
    }

    private static List<PkgBundleItem> collectItems(PkgBundle bundle, boolean recursive) {
        List<PkgBundleItem> ret = new ArrayList<PkgBundleItem>();
        ret.addAll(bundle.items);
        if (recursive) {
            for (PkgBundle child : bundle.children) {
                List<PkgBundleItem> items = collectItems(child, recursive);
                ret.addAll(items);
            }
        }
        return ret;
    }

    /**
     * get all {@link PkgBundleItem}s under the bundle. set recursive to 'true' to get items from
     * all descendants.
     * 
     * @param recursive : if true, search under descendants recursively.
     * @return list of {@link PkgBundleItem}s
     */
    public List<PkgBundleItem> getItems(boolean recursive) {
        return collectItems(this, recursive);
    }

    /**
     * In recursive mode, direct children come first, then each child's own descendants. For
     * example, children A (holding A1) and B give [A, B, A1], which differs from getDescendants
     * order.
     */
    private static List<PkgBundle> collectChildren(PkgBundle bundle, boolean recursive) {
        List<PkgBundle> ret = new ArrayList<PkgBundle>();
        ret.addAll(bundle.children);
        if (recursive) {
            for (PkgBundle child : bundle.children) {
                List<PkgBundle> children = collectChildren(child, recursive);
                ret.addAll(children);
            }
        }
        return ret;
    }

    /**
     * get all children (as {@link PkgBundle}) under the bundle. set recursive to 'true' to get
     * items from all descendants.
     * 
     * @param recursive : if true, search under descendants recursively.
     * @return list of {@link PkgBundle}s
     */
    public List<PkgBundle> getChildren(boolean recursive) {
        return collectChildren(this, recursive);
    }

    /**
     * get one specified child, the same as {{@link #searchChildById(PkgBundle, String, boolean)}}
     * 
     * @param targetId : search target id
     * @param recursive : if true, search under descendants recursively.
     * @return <pre>{@link PkgBundle}</pre> found or null if not
     */
    public PkgBundle getChildById(String targetId, boolean recursive) {
        return PkgBundle.searchChildById(this, targetId, recursive);
    }

    /**
     * add a new {@link PkgBundleItem} into childred bundle items. <br/>
     * NOTE : this only calculate the size but not add bundle size to parent automatically.
     * 
     * @param item : new item to add.
     * @return : true if added, false if exists.
     */
    public boolean addItem(PkgBundleItem item) {
        boolean ret = false;
        // Duplicates are checked by id only among this bundle's direct items, so the same id may
        // still exist in a child.
        if (PkgBundle.searchItemById(this, item.id, false) == null) {
            totalSize += item.size;
            this.items.add(item);
            ret = true;
        }
        return ret;
    }

    public void addItems(List<PkgBundleItem> items) {
        for (PkgBundleItem pkgBundleItem : items) {
            this.addItem(pkgBundleItem);
        }
    }

    /**
     * Unlike addItems, there is no duplicate check, yet every item's size is still added to
     * totalSize.
     */
    public void appendItems(List<PkgBundleItem> items) {
        for (PkgBundleItem pkgBundleItem : items) {
            totalSize += pkgBundleItem.size;
        }
        this.items.addAll(items);
    }

    public boolean addChild(PkgBundle bundle) {
        boolean ret = false;
        // Duplicates are checked by bundleId among direct children only. parent is reassigned only
        // when the bundle is actually added.
        if (PkgBundle.searchChildById(this, bundle.bundleId, false) == null) {
            bundle.parent = this;
            this.children.add(bundle);
            ret = true;
        }
        return ret;
    }

    public void addChildren(List<PkgBundle> bundles) {
        for (PkgBundle pkgBundle : bundles) {
            this.addChild(pkgBundle);
        }
    }

    /**
     * No duplicate check. Every bundle in the list is reparented to this one.
     */
    public void appendChildren(List<PkgBundle> bundles) {
        Iterator<PkgBundle> iterator = bundles.iterator();
        while (iterator.hasNext()) {
            iterator.next().parent = this;
        }
        this.children.addAll(bundles);
    }

    public String describe() {
        String ret = "PkgBundle [id=" + bundleId + ", name=" + name + ", comment=" + comment
                + ", groupCode=" + groupCode + ", count=" + count + ", classImg=" + classImg
                + ", specImg=" + specImg + "]";
        return ret;
    }
}
