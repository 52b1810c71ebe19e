/*
 * Checks two rules the start depends on by running the splash screen and reading back what it
 * stored. The weekly reset saves a user whose loginTime lies just after or just before this week's
 * start, taken from TimeUtil.getWeekRange, and reads chanceCount after the start. The store test
 * clears the private static singletons by reflection, so UserInfoCache and ShareDataStore must
 * read from their database rather than from memory.
 */
package net.dx.lx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Field;
import java.util.Map;

import net.dx.lx.bean.ShareData;
import net.dx.lx.bean.UserInfoBean;
import net.dx.lx.config.AppConfig;
import net.dx.lx.fileshare.manager.ShareDataStore;
import net.dx.lx.splash.SplashActivity;
import net.dx.lx.user.UserInfoCache;
import net.dx.utils.TimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the start rests on: the weekly reset of the user's chances, and the object store in
 * both its forms (a map of users, a list of shares).
 */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {

    private static UserInfoBean userLoggedInAt(long loginTime) {
        UserInfoBean user = new UserInfoBean();
        user.id = AppConfig.userId;
        user.setNickname("me");
        user.chanceCount = 1;
        user.loginTime = loginTime;
        // Saved before the start so the splash screen reads this user instead of creating one.
        CrashApplication.getInstance().saveUserInfo(user);
        return user;
    }

    private static int chancesAfterStart() throws Exception {
        StartTest.nextScreen(Robolectric.buildActivity(SplashActivity.class).setup().get());
        // The count is read after the splash screen has opened its next screen, so its start work
        // has run.
        return CrashApplication.getInstance().getUserInfo().chanceCount;
    }

    @Test
    public void chancesAreResetOnTheWeeksFirstStartOnly() throws Exception {
        // The "mon" entry is the start of the current week in milliseconds.
        long monday = TimeUtil.getWeekRange().get("mon");
        // One minute (60000 ms) after the week's start is the same week, so the count stays at 1.
        userLoggedInAt(monday + 60000);
        assertEquals(1, chancesAfterStart());

        // One millisecond before the week's start falls in the week before, so the count is reset
        // to 3.
        userLoggedInAt(monday - 1);
        assertEquals(3, chancesAfterStart());
    }

    /** Drops a singleton, so the next getInstance opens this test's database. */
    private static void forget(Class<?> type) throws Exception {
        // Needs a static field named "instance"; without one this throws NoSuchFieldException and
        // the test fails.
        Field instance = type.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field to null needs no object, so the first argument is null.
        instance.set(null, null);
    }

    @Test
    public void usersAndSharesComeBackFromTheDatabase() throws Exception {
        forget(UserInfoCache.class);
        forget(ShareDataStore.class);
        UserInfoBean saved = new UserInfoBean();
        saved.id = AppConfig.userId;
        saved.setNickname("me");
        saved.loginTime = 1234;
        UserInfoCache.getInstance(RuntimeEnvironment.getApplication()).saveUser(saved);
        // Cleared again after saving, so getUser must load the user from the database;
        // assertNotSame shows a new object came back.
        forget(UserInfoCache.class);
        UserInfoBean read = UserInfoCache.getInstance(RuntimeEnvironment.getApplication()).getUser(AppConfig.userId);
        assertNotSame(saved, read);
        assertEquals("me", read.getNickname());
        assertEquals(1234, read.loginTime);

        ShareDataStore store = ShareDataStore.getInstance(RuntimeEnvironment.getApplication());
        ShareData first = new ShareData("/sdcard/a.txt");
        ShareData second = new ShareData("/sdcard/b.txt");
        store.addShare(first);
        store.addShare(second);
        // Rereads the shares; they come back in the order added, first at index 0.
        store.reloadShares();
        assertEquals(2, store.getAllShares().size());
        assertEquals(first.id, store.getAllShares().get(0).id);
        // The name is the last part of the path given to the constructor, "b.txt" from
        // "/sdcard/b.txt".
        assertEquals("b.txt", store.getAllShares().get(1).name);
    }
}
