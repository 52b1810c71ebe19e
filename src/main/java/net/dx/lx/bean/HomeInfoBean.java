/*
 * Represents a home, a named group of users whose members sit in a map keyed by string, and builds
 * ordered lists of those members for display. Each method that walks the members locks on the
 * member map while iterating, so code that changes homeMembers elsewhere should hold the same
 * lock. In the ordered lists the host is moved to the front and the other members follow in the
 * map's iteration order.
 */
package net.dx.lx.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dx.data.collection.cache.LimitedCache;
import net.dx.lx.CrashApplication;

public class HomeInfoBean {
    public final static String      TAG         = HomeInfoBean.class.getSimpleName();
    /** 家庭名 */
    public String                   name;
    /** 时间 */
    public long                     time;
    /** 家庭成员 value:用户对象 */
    public Map<String, UserInfoBean> homeMembers = new LimitedCache<>();

    /**
     * 获取用户对象List集合 - 排序
     * 
     * @return
     */
    public List<UserInfoBean> getUserInfos2List() {
        // Each host found goes to index 0, and the empty-list branch has the same effect as
        // inserting at 0. With members A, H (host) and B in iteration order, the result is [H, A,
        // B].
        List<UserInfoBean> list = new ArrayList<UserInfoBean>();
        synchronized (homeMembers) {
            for (Map.Entry<String, UserInfoBean> entry : homeMembers.entrySet()) {
                UserInfoBean val = entry.getValue();
                if (val.isHost) {
                    if (list.size() > 0)
                        list.add(0, val);
                    else
                        list.add(val);
                } else {
                    list.add(val);
                }
            }
        }
        return list;
    }

    /**
     * 获取去掉当前用户的用户对象List集合 - 排序
     * 
     * @return
     */
    public List<UserInfoBean> getOtherUserInfos() {
        List<UserInfoBean> list = new ArrayList<UserInfoBean>();
        synchronized (homeMembers) {
            // Members whose id equals the current user's id are left out. When the current user is
            // the host, the remaining members keep plain map order with no host reordering.
            UserInfoBean bean = CrashApplication.getInstance().getUserInfo();
            if (bean.isHost) {
                for (Map.Entry<String, UserInfoBean> entry : homeMembers.entrySet()) {
                    UserInfoBean val = entry.getValue();
                    if (!val.id.equals(bean.id)) {
                        list.add(val);
                    }
                }
            } else {
                for (Map.Entry<String, UserInfoBean> entry : homeMembers.entrySet()) {
                    UserInfoBean val = entry.getValue();
                    if (!val.id.equals(bean.id)) {
                        if (val.isHost) {
                            if (list.size() > 0) {
                                list.add(0, val);
                            } else {
                                list.add(val);
                            }
                        } else {
                            list.add(val);
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * 获取用户对象集合
     * 
     * @return
     */
    public Map<String, UserInfoBean> getUserInfos2Map() {
        // Returns the live map itself, not a copy; callers that iterate it should lock on it as
        // the list methods do.
        return homeMembers;
    }

    /**
     * 获取房主
     * 
     * @return
     */
    public UserInfoBean getHost() {
        // Returns the first member marked as host in iteration order, or null when no member is.
        synchronized (homeMembers) {
            for (Map.Entry<String, UserInfoBean> entry : homeMembers.entrySet()) {
                UserInfoBean val = entry.getValue();
                if (val.isHost) {
                    return val;
                }
            }
        }
        return null;
    }

}
