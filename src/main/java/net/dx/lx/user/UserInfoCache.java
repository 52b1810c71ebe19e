/*
 * Keeps user records in a static in-memory map keyed by user id, backed by a database table where
 * each user is stored as Gson JSON bytes. getInstance builds the single instance, which loads the
 * table into the map. Reads check the map first and fall back to a single-row query; saveUser and
 * removeUser update both the map and the table. close releases the database helper, after which
 * the next getInstance builds a fresh instance.
 */
package net.dx.lx.user;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dx.lx.bean.UserInfoBean;
import net.dx.lx.config.AppConfig;
import net.dx.utils.LogUtil;
import net.dx.utils.ObjectDb;

public class UserInfoCache {

    public static final String tag = UserInfoCache.class.getSimpleName();

    /**
     * Static, so it outlives a closed instance; getInstance resets it to an empty ArrayMap each
     * time it builds a new instance.
     */
    private static Map<String, UserInfoBean> cachedUsers;
    private static UserInfoCache instance = null;

    private UserInfoDbHelper dbHelper = null;
    private Gson gson;
    private Context context;


    private UserInfoCache(Context ctx) {
        // Only the application context is kept, so the singleton holds no reference to an activity
        // passed in.
        context = ctx.getApplicationContext();
        // gson is set before the helper exists, since the helper's serialize and deserialize read
        // it.
        gson = new Gson();
        dbHelper = new UserInfoDbHelper(context);

        Map<String, UserInfoBean> dbResult = dbHelper.queryAll(dbHelper.tableName);
        // A null result keeps the empty map that getInstance put in place.
        if (dbResult != null) {
            cachedUsers = dbResult;
        }
    }

    /**
     * Synchronized on the class, so two first calls cannot build two instances; cachedUsers is
     * reset before the constructor fills it.
     */
    public synchronized static UserInfoCache getInstance(Context ctx) {
        if (instance == null) {
            cachedUsers = new ArrayMap<>();
            instance = new UserInfoCache(ctx);
        }
        return instance;
    }

    public void close() {
        if (dbHelper != null) {
            dbHelper.close();
        }
        dbHelper = null;
        // The next getInstance builds a new cache with its own helper.
        instance = null;
    }

    public synchronized boolean saveUser(UserInfoBean user) {
        if (user == null) {
            return false;
        }

        // When an entry with the same id exists, it is updated in place via setNewValues and that
        // merged object is saved, so holders of the cached object see the change. Otherwise the
        // new bean itself is cached. The result is the database save's outcome.
        UserInfoBean u = cachedUsers.get(user.id);
        if (u != null) {
            LogUtil.info(UserInfoBean.TAG, tag);
            u.setNewValues(user);
        } else {
            cachedUsers.put(user.id, user);
            u = user;
        }
        return dbHelper.save(dbHelper.tableName, u);
    }

    public synchronized void saveUsers(List<UserInfoBean> users) {
        // A null list throws NullPointerException; null items are skipped by saveUser.
        for (UserInfoBean u : users) {
            saveUser(u);
        }
    }

    public synchronized UserInfoBean getUser(String userId) {
        // On a map miss, the row is read from the table and cached; an id found in neither returns
        // null.
        UserInfoBean user = cachedUsers.get(userId);
        if (user == null) {
            user = (UserInfoBean) dbHelper.query(dbHelper.tableName, userId);
            if (user != null) {
                cachedUsers.put(userId, user);
            }
        }
        return user;
    }

    public synchronized List<UserInfoBean> getUsersByIdCsv(String userIds) {
        // Example: "a,,b" yields ids a, empty and b; ids with no user are dropped, and the rest
        // keep their input order. A null argument throws NullPointerException.
        String[] ids = userIds.split(",");
        List<UserInfoBean> users = new ArrayList<>();

        for (String id : ids) {
            UserInfoBean u = getUser(id);
            if (u != null) {
                users.add(u);
            }
        }
        return users;
    }

    public synchronized List<UserInfoBean> getUsersByIdList(List<String> userIds) {
        List<UserInfoBean> users = new ArrayList<>();
        for (String id : userIds) {
            UserInfoBean u = getUser(id);
            if (u != null) {
                users.add(u);
            }
        }
        return users;
    }

    public synchronized List<UserInfoBean> getOtherUsers() {
        List<UserInfoBean> users = new ArrayList<UserInfoBean>();
        if (cachedUsers == null) {
            cachedUsers = dbHelper.queryAll(dbHelper.tableName);
        }
        for (Map.Entry<String, UserInfoBean> uEntry : cachedUsers.entrySet()) {
            // Excludes the local user, whose id AppConfig read at class load.
            if (!AppConfig.userId.equals(uEntry.getKey())) {
                users.add(uEntry.getValue());
            }
        }
        return users;
    }

    public synchronized List<UserInfoBean> getAllUsers() {
        List<UserInfoBean> users = new ArrayList<UserInfoBean>();
        if (cachedUsers == null) {
            cachedUsers = dbHelper.queryAll(dbHelper.tableName);
        }
        for (Map.Entry<String, UserInfoBean> uEntry : cachedUsers.entrySet()) {
            users.add(uEntry.getValue());
        }
        return users;
    }

    public synchronized void removeUser(String userId) {
        if (cachedUsers.containsKey(userId)) {
            cachedUsers.remove(userId);
        }
        dbHelper.delete(dbHelper.tableName, userId);
    }

    public synchronized void replaceAllUsers(List<UserInfoBean> users) {
        dbHelper.replaceAll(dbHelper.tableName, users);
    }

    public synchronized void clearAll() {
        dbHelper.clearTable(dbHelper.tableName);
    }


    /**
     * Inner, not static, so it uses the enclosing cache's gson; rows are keyed by the bean's id
     * field through getKey and setKey.
     */
    class UserInfoDbHelper extends ObjectDb {

        final String tableName = "tb_UserInfo";

        public UserInfoDbHelper(Context ctx) {
            super(ctx, AppConfig.dbName);
            createTable(tableName);
        }

        @Override
        public byte[] serialize(Object obj) {
            return toJsonBytes((UserInfoBean) obj);
        }

        @Override
        public Object deserialize(byte[] objBytes) {
            return fromJsonBytes(objBytes);
        }

        public byte[] toJsonBytes(UserInfoBean obj) {
            // getBytes here and new String in fromJsonBytes both use the platform default charset,
            // so writing and reading must run with the same one.
            return gson.toJson(obj).getBytes();
        }

        public UserInfoBean fromJsonBytes(byte[] objBytes) {
            String objJson = new String(objBytes);
            try {
                return gson.fromJson(objJson, UserInfoBean.class);
            } catch (JsonSyntaxException e) {
                // On malformed JSON this logs and returns null instead of throwing.
                LogUtil.error(tag, "数据加解密出现乱码，删除原有数据记录！");
                LogUtil.printException(e);
                return null;
            }
        }

        @Override
        public String getKey(Object obj) {
            return keyOf((UserInfoBean) obj);
        }

        @Override
        public void setKey(Object obj, String objKey) {
            assignKey((UserInfoBean) obj, objKey);
        }

        public String keyOf(UserInfoBean obj) {
            return obj.id;
        }

        public void assignKey(UserInfoBean obj, String objKey) {
            obj.id = objKey;
        }
    }
}
