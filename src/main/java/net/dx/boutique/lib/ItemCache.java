/*
 * Process-wide store of PkgBundleItem objects that other classes look up by id or package name.
 * init must run first: until then, adds are dropped with a log message and lookups return null.
 * Adds skip any item that is already present by equals, so duplicates are not stored.
 */
package net.dx.boutique.lib;

import java.util.ArrayList;
import java.util.List;

import net.dx.bean.lib.PkgBundleItem;
import net.dx.utils.LogUtil;

public class ItemCache {

    static final String TAG = ItemCache.class.getSimpleName();

    private static ItemCache instance = null;
    
    //保存Item的列表
    private List<PkgBundleItem> items = null;
    
    /**
     * Guards only the two add methods; the lookups and clear iterate or modify the list without
     * taking it.
     */
    private Object lock = new Object();

    public static ItemCache getInstance() {
        if (instance == null) {
            instance = new ItemCache();
        }
        return instance;
    }

    /**
     * Calling init again keeps the items already stored.
     */
    public void init() {
        if (items == null) {
            items = new ArrayList<PkgBundleItem>();
        }
    }
    
    public void addItem(PkgBundleItem item) {
        synchronized (lock) {
            if (items == null) {
                LogUtil.d(TAG, "是否没有初始化？-->initItemCache");
            } else if (!items.contains(item)) {
                items.add(item);
            }
        }
    }
    
    public void addItems(List<PkgBundleItem> itemList) {
        synchronized (lock) {
            if (items == null) {
                LogUtil.d(TAG, "是否没有初始化？-->initItemCache");
            } else {
                // Duplicates inside itemList are also skipped, because each item is checked
                // against the list as it grows.
                for(int i=0; i< itemList.size(); i++){
                    if(!items.contains(itemList.get(i))){
                        items.add(itemList.get(i));
                    }
                }
            }
        }
    }
    
    public PkgBundleItem findById(String id) {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                PkgBundleItem item = items.get(i);
                // Scans in insertion order and returns the first item whose id equals the
                // argument, or null if none does.
                if (item.id.equals(id)) {
                    return item;
                }
            }
        } else {
            LogUtil.d(TAG, "是否没有初始化？-->initItemCache");
        }
        return null;
    }
    
    public PkgBundleItem findByPkg(String pkgName) {   
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                PkgBundleItem item = items.get(i);
                // Like findById, this returns the first match. If two cached items share a package
                // name, the later one is never found here.
                if (item.pkg.equals(pkgName)) {
                    return item;
                }
            }
        } else {
            LogUtil.d(TAG, "是否没有初始化？-->initItemCache");
        }
        return null;
    }

    @Override
    public String toString() {
        return "ItemCache [itemList=" + items.toString() + "]";
    }
    
    /**
     * Empties the list but keeps it created, so adds keep working without another init.
     */
    public void clear(){
        items.clear();
    }
}
