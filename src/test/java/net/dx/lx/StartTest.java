/*
 * Follows the app's start from the splash screen: the first run must open the guide, create the
 * inbox folder and a local user with three chances, and the guide's button must open the main
 * screen. A second splash then goes straight to the main screen. nextScreen is shared with the
 * other start tests, which reach the main screen the same way.
 */
package net.dx.lx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import net.dx.lx.bean.UserInfoBean;
import net.dx.lx.config.AppConfig;
import net.dx.lx.splash.GuideActivity;
import net.dx.lx.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: Splash prepares folders and the local user, then opens the guide on a first
 * run and the main screen once the guide's button has stored the version.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Runs the main looper until the activity starts another one. */
    static Intent nextScreen(Activity activity) throws InterruptedException {
        // Polls up to 200 times; each round advances the looper clock 10 ms, so about two seconds
        // of looper time in all.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            // Also lets real time pass, for work that the looper clock does not drive.
            Thread.sleep(10);
        }
        // Names the activity that never moved on, so a failure shows which screen stuck.
        throw new AssertionError(activity.getClass().getSimpleName() + " opened nothing");
    }

    @Test
    public void firstRunOpensGuideAndLaterRunsOpenMain() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent guide = nextScreen(splash);
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        // The splash screen finishes itself once it has opened the guide.
        assertTrue(splash.isFinishing());
        assertTrue(new File(AppConfig.inboxDir).isDirectory());
        UserInfoBean user = CrashApplication.getInstance().getUserInfo();
        assertNotNull(user);
        assertEquals(AppConfig.userId, user.id);
        // A new user starts with three chances.
        assertEquals(3, user.chanceCount);

        Activity guideScreen = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        guideScreen.findViewById(R.id.ay_guide_btn_experience).performClick();
        Intent main = shadowOf(guideScreen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        Activity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The version stored by the guide's button makes this second start skip the guide.
        assertEquals(MainActivity.class.getName(), nextScreen(again).getComponent().getClassName());
    }
}
