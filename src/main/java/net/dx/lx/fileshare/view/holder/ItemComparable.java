/*
 * Comparator for sorting ShareData items. Only Name mode compares anything: it orders names with a
 * Collator for the Chinese locale. Title, Groupname and DirAndFile leave the result at 0, so every
 * pair compares as equal and a stable sort keeps the original order.
 */
package net.dx.lx.fileshare.view.holder;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import net.dx.lx.bean.ShareData;

public class ItemComparable implements Comparator {

    /**
     * The raw Comparator accepts any Object, and the casts throw ClassCastException for anything
     * that is not a ShareData.
     */
    @Override
    public int compare(Object o1, Object o2) {
        ShareData item1 = (ShareData) o1;
        ShareData item2 = (ShareData) o2;
        return compareShareData(item1, item2);
    }

    private ECompare sortType = ECompare.Name;
    private Collator collator;

    public static enum ECompare{
        Name, Title, Groupname, DirAndFile
    }

    public ItemComparable(ECompare type){
        sortType = type;
        collator = Collator.getInstance(Locale.CHINA);// 获得实例
    }

    public int compareShareData(ShareData model1, ShareData model2){
        int result = 0;
        // A null item compares as equal to anything, so it stays where it is under a stable sort.
        if(model1 == null || model2 == null){
            return result;
        }
        switch(sortType){
            case Name:
                result = collator.compare(model1.name, model2.name);
                break;
            case Title:
                break;
            case Groupname:
                break;
            case DirAndFile:
                break;
            default:
                break;
        }
        return result;
    }

}
