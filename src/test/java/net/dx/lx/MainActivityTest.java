/*
 * Opens MainActivity the way a first run reaches it (splash, guide, guide's button), then checks
 * what its pager, popup, home buttons, local grid and back key do. The setup keeps the
 * ActivityController so one test can recreate the screen. opened() takes recorded activity starts
 * one at a time, so each click's target is checked in the order the clicks happen. Looper idling
 * follows each step whose effect is posted rather than done at once.
 */
package net.dx.lx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;

import net.dx.app.file.ChoiceFileActivity;
import net.dx.lx.fileshare.net.holder.SocketService;
import net.dx.lx.home.CreateHomeActivity;
import net.dx.lx.home.ScanHomeActivity;
import net.dx.lx.myself.MySelfActivity;
import net.dx.lx.splash.GuideActivity;
import net.dx.lx.splash.SplashActivity;
import net.selrorel.transmanager.TransManagerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen as the start opens it: the guide's button on a first run.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept beside main so the rotation test can recreate the activity and fetch the new instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void openMainFromTheStart() throws Exception {
        // nextScreen runs the looper until the splash screen starts the guide, whose intent is
        // then used to build it.
        Intent guide = StartTest.nextScreen(Robolectric.buildActivity(SplashActivity.class).setup().get());
        GuideActivity guideScreen = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        guideScreen.findViewById(R.id.ay_guide_btn_experience).performClick();
        // MainActivity is built from the guide's own intent, so it gets the same extras as in the
        // app.
        Intent intent = shadowOf(guideScreen).getNextStartedActivity();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        // Flushes posted work such as fragment attachment before any test looks at views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String opened() {
        // Each call takes one recorded start off the queue; null when nothing was started since
        // the last call.
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void pagerOpensOnHomeAndTitleDotsAndMoreButtonFollowThePage() {
        ViewPager pager = (ViewPager) main.findViewById(R.id.ay_main_pager);
        assertEquals(MainActivity.PAGE_HOME, pager.getCurrentItem());
        assertEquals(main.getString(R.string.title_home), main.titleView.getText().toString());
        assertEquals(View.VISIBLE, main.rightButton.getVisibility());
        // The more button and the dot show on the home page; the other pages below hide the button
        // with INVISIBLE, which keeps its space in the layout.
        assertEquals(View.VISIBLE, main.dotImage.getVisibility());

        pager.setCurrentItem(MainActivity.PAGE_LOCAL);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.title_local_files), main.titleView.getText().toString());
        assertEquals(View.INVISIBLE, main.rightButton.getVisibility());

        pager.setCurrentItem(MainActivity.PAGE_FTP);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.title_ftp), main.titleView.getText().toString());
        assertEquals(View.INVISIBLE, main.rightButton.getVisibility());
    }

    @Test
    public void morePopupShowsTheUserClearsTheDotAndOpensItsScreens() {
        // Opening the more popup hides the dot.
        main.rightButton.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(View.INVISIBLE, main.dotImage.getVisibility());
        View menu = popup.getContentView();
        // The nickname shown comes from the user CrashApplication holds, which the splash step
        // created.
        assertEquals(CrashApplication.getInstance().getUserInfo().getNickname(),
                ((TextView) menu.findViewById(R.id.popup_more_tv_nickname)).getText().toString());

        menu.findViewById(R.id.popup_more_ll_myself).performClick();
        // Choosing an entry dismisses the popup before the new screen opens.
        assertFalse(popup.isShowing());
        assertEquals(MySelfActivity.class.getName(), opened());

        main.rightButton.performClick();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.popup_more_ll_transmanager).performClick();
        assertEquals(TransManagerActivity.class.getName(), opened());

        main.rightButton.performClick();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Lets the popup's content view attach before it is given focus and a key.
        shadowOf(Looper.getMainLooper()).idle();
        menu = popup.getContentView();
        menu.requestFocus();
        // The back key is delivered to the focused content view, which must close the popup.
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(popup.isShowing());
    }

    @Test
    public void homeButtonsOpenCreateAndJoinAndTheHintCycles() {
        main.findViewById(R.id.ft_home_btn_create).performClick();
        assertEquals(CreateHomeActivity.class.getName(), opened());
        main.findViewById(R.id.ft_home_btn_join).performClick();
        assertEquals(ScanHomeActivity.class.getName(), opened());

        TextView hint = (TextView) main.findViewById(R.id.ft_home_tv_hint);
        String first = hint.getText().toString();
        // Advances the looper clock by four seconds so the delayed hint change runs; the text must
        // differ within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNotEquals(first, hint.getText().toString());
    }

    @Test
    public void localGridListsSixTypesAndOpensChoiceFileWithTheIndex() {
        GridView grid = (GridView) main.findViewById(R.id.ft_local_gridview);
        assertEquals(6, grid.getAdapter().getCount());
        // Clicks position 3 with id 3 and no view; the chosen index travels as the "Index" extra.
        grid.performItemClick(null, 3, 3);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ChoiceFileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("Index", -1));
    }

    @Test
    public void backExitsOnlyOnASecondPressWithinTheWindow() {
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // A back key release; the first press only shows a toast and leaves the screen open.
        main.dispatchKeyEvent(up);
        assertFalse(main.isFinishing());
        // The toast's text is fixed in the code, not taken from resources.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // A second press within the window finishes the screen.
        main.dispatchKeyEvent(up);
        assertTrue(main.isFinishing());
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        // Exiting stops the share service, and that is the first service stop recorded.
        assertEquals(SocketService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void rotationRecreatesTheScreenAndTheShareServiceRunsOn() {
        // recreate destroys the activity and builds a new one, as a configuration change does.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(main, controller.get());
        main = controller.get();
        // No service stop is recorded: recreation, unlike exit, leaves the share service running.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        assertEquals(MainActivity.PAGE_HOME, ((ViewPager) main.findViewById(R.id.ay_main_pager)).getCurrentItem());
        // Reruns the back-key test on the new instance, so exit and its service stop still work
        // after recreation.
        backExitsOnlyOnASecondPressWithinTheWindow();
    }
}
