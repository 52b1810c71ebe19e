/*
 * Result envelope for one paged query. It carries a success flag, a status string and paging
 * counters, with separate lists for items, bundles, comments and ids.
 */
package net.dx.bean.lib;

import java.util.ArrayList;
import java.util.List;

public class ResultBean {
    public boolean isSuccess = false;
    public String status = "";
    public int currPage = 0;
    public int countPage = 0;
    public int pageSize;
    public int recordCount = 0;

    /**
     * The lists start empty rather than null, so callers such as BoutiqueAdapter.setBundle can add
     * them directly.
     */
    public List<PkgBundleItem> pkgItems = new ArrayList<PkgBundleItem>();
    public List<PkgBundle> bundles = new ArrayList<PkgBundle>();
    public List<CommentBean> comments = new ArrayList<CommentBean>();
    public List<String> ids = new ArrayList<String>();

    @Override
    public String toString() {
        return "ResultBean [isSuccess=" + isSuccess + ", status=" + status
                + ", currPage=" + currPage + ", countPage=" + countPage
                + ", recordCount=" + recordCount + "]";
    }
}
