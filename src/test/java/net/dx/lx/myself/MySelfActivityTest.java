/*
 * Covers the user's own screen as it is reached from the main screen's "more" popup, and the
 * screens it opens: nickname, picture, help and the share dialog. Each test starts from a saved
 * user named Tester with 3 picture changes and 1536 bytes of flow, stored through a freshly built
 * UserInfoCache. Screens started for a result are built from their exact intents, and their
 * results are handed back with receiveResult, as the system would. The last tests check the
 * nickname rules, the picture screen with no chances left, and the row that results leave in the
 * user table.
 */
package net.dx.lx.myself;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.time.Duration;

import net.dx.boutique.lib.BoutiqueActivity;
import net.dx.lx.CrashApplication;
import net.dx.lx.MainActivity;
import net.dx.lx.ModifyPictureActivity;
import net.dx.lx.R;
import net.dx.lx.bean.UserInfoBean;
import net.dx.lx.config.AppConfig;
import net.dx.lx.home.CreateHomeActivity;
import net.dx.lx.home.ScanHomeActivity;
import net.dx.lx.user.UserInfoCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The user's own screen, opened from the main "more" popup, and the screens it opens: nickname,
 * picture, help and the share dialog; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MySelfActivityTest {

    /**
     * The test's application, which holds the user store and saves and reads the user.
     */
    private CrashApplication app;
    private UserInfoBean user;

    /**
     * The local user as SplashActivity leaves it: saved, with this week's chances. The user store is
     * a process-wide singleton; it is built anew so that it writes to this test's database.
     */
    @Before
    public void setUp() throws Exception {
        app = (CrashApplication) RuntimeEnvironment.getApplication();
        // UserInfoCache is a process-wide singleton. Clearing its instance makes getInstance open
        // this test's database.
        Field instance = UserInfoCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app.userStore = UserInfoCache.getInstance(app);
        user = new UserInfoBean();
        user.id = AppConfig.userId;
        user.setNickname("Tester");
        user.picture = 3;
        user.chanceCount = 3;
        // 1536 bytes, which the screen shows as 1536 / 1024 = "1.50" with the unit "KB".
        user.flow = 1536;
        app.saveUserInfo(user);
    }

    private static void idle() {
        // Runs only the work due now, without moving the looper's clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MySelfActivity openMyself() {
        return Robolectric.buildActivity(MySelfActivity.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Pops the intent the click started and loads its class, so callers can compare classes.
     */
    private static Class<?> clickOpens(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        return Class.forName(next.getComponent().getClassName());
    }

    /** Runs the screen that the activity started for a result and hands it its intent. */
    private static <T extends Activity> T openForResult(Activity from, int id, Class<T> type) {
        from.findViewById(id).performClick();
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** Hands the finished screen's result back to the activity that started it. */
    private static void returnResult(Activity from, Activity finished) {
        // Only a finished screen has its final result code and intent.
        assertTrue(finished.isFinishing());
        ShadowActivity result = shadowOf(finished);
        // receiveResult finds the request code by the finished screen's intent, so
        // onActivityResult gets the code it asked with.
        shadowOf(from).receiveResult(finished.getIntent(), result.getResultCode(), result.getResultIntent());
    }

    /** The drawable resource that the image view shows. */
    private static int shown(Activity activity, int id) {
        // getCreatedFromResId gives the drawable's resource id, so what is shown can be compared
        // with AppConfig.defaultPictures.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int pictureIndex(int drawable) {
        // Returns the drawable's place in defaultPictures, or -1 if it is not one of them.
        for (int i = 0; i < AppConfig.defaultPictures.length; i++) {
            if (AppConfig.defaultPictures[i] == drawable) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void popupOpensMyselfWhichShowsTheUserAndOpensItsRows() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The top-right button opens the "more" popup; its myself row starts MySelfActivity.
        main.findViewById(R.id.comm_top_btn_right).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.popup_more_ll_myself).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MySelfActivity.class.getName(), opened.getComponent().getClassName());

        MySelfActivity myself = Robolectric.buildActivity(MySelfActivity.class, opened).setup().get();
        assertEquals("Tester", text(myself, R.id.ay_myself_tv_nickname));
        assertEquals("1.50", text(myself, R.id.ay_myself_tv_flow_value));
        assertEquals("KB", text(myself, R.id.ay_myself_tv_flow_unit));
        assertEquals("V1.0", text(myself, R.id.ay_myself_tv_version));
        assertEquals(HelpActivity.class, clickOpens(myself, R.id.ay_myself_tv_help));
        assertEquals(Invite4FreeflowActivity.class, clickOpens(myself, R.id.ay_myself_tv_free_invite));
        myself.findViewById(R.id.ay_myself_tv_apps).performClick();
        Intent apps = shadowOf(myself).getNextStartedActivity();
        assertEquals(BoutiqueActivity.class.getName(), apps.getComponent().getClassName());
        // Only checked to be present.
        assertNotNull(apps.getStringExtra("class_code"));
    }

    @Test
    public void aNewNicknameIsSavedAndShown() {
        MySelfActivity myself = openMyself();
        ModifyNicknameActivity nickname = openForResult(myself, R.id.ay_myself_tv_nickname, ModifyNicknameActivity.class);
        assertEquals("Tester", ((EditText) nickname.findViewById(R.id.ay_modify_nickname_et_nickname)).getText().toString());
        ((EditText) nickname.findViewById(R.id.ay_modify_nickname_et_nickname)).setText(" 小明_2 ");
        nickname.findViewById(R.id.ay_modify_nickname_btn_right).performClick();
        returnResult(myself, nickname);

        assertEquals("小明_2", text(myself, R.id.ay_myself_tv_nickname));
        assertEquals("小明_2", app.getUserInfo().getNickname());
    }

    @Test
    public void pictureScreenTurnsAvatarsAndConfirmSavesTheOneShown() {
        MySelfActivity myself = openMyself();
        ModifyPictureActivity picture = openForResult(myself, R.id.ay_myself_iv_picture, ModifyPictureActivity.class);
        Button right = (Button) picture.findViewById(R.id.ay_modify_picture_btn_right);
        assertEquals("本周剩余 3 次修改头像机会", text(picture, R.id.ay_modify_picture_tv_hint));

        right.performClick(); // try: the avatars turn
        idle();
        // 250 ms lets the avatars turn, after which the button shows its stop label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(picture.getString(R.string.modify_picture_btn_stop), right.getText().toString());
        right.performClick(); // stop on the one shown
        int shown = pictureIndex(shown(picture, R.id.ay_modify_picture_iv_picture));
        // 500 ms more after stopping shows the avatar no longer changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(shown, pictureIndex(shown(picture, R.id.ay_modify_picture_iv_picture)));
        assertTrue(shown > 3);
        assertEquals(picture.getString(R.string.modify_picture_btn_confirm_modify), right.getText().toString());
        right.performClick();
        returnResult(myself, picture);

        assertEquals(shown, app.getUserInfo().picture);
        // A confirmed change uses one of the three chances: 3 becomes 2.
        assertEquals(2, app.getUserInfo().chanceCount);
        assertEquals(AppConfig.defaultPictures[shown], shown(myself, R.id.ay_myself_iv_picture));
    }

    @Test
    public void helpButtonsOpenCreateAndScan() throws Exception {
        MySelfActivity myself = openMyself();
        myself.findViewById(R.id.ay_myself_tv_help).performClick();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(myself).getNextStartedActivity())
                .setup().get();
        assertEquals(CreateHomeActivity.class, clickOpens(help, R.id.ay_help_btn_create));
        assertEquals(ScanHomeActivity.class, clickOpens(help, R.id.ay_help_btn_join));
    }

    @Test
    public void shareDialogReportsNothingSentAndItsCancelClosesIt() {
        MySelfActivity myself = openMyself();
        myself.findViewById(R.id.ay_myself_tv_share).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        GridView grid = (GridView) dialog.findViewById(R.id.dialog_share_gv);
        assertEquals(MySelfActivity.SHARE_MEDIAS.length, grid.getAdapter().getCount());
        // The grid's first entry reports a failure with code -1 in a toast and closes the dialog.
        grid.performItemClick(null, 0, 0);
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("分享失败 : error code : -1", ShadowToast.getTextOfLatestToast());

        myself.findViewById(R.id.ay_myself_tv_share).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.findViewById(R.id.share_cancel_btn).performClick();
        assertFalse(dialog.isShowing());
    }

    // ---- the rules the jobs rest on

    @Test
    public void nicknameRulesShowTheirHintAndKeepConfirmOff() {
        // The initial nickname "a#b" contains "#", which the rules do not allow.
        Intent intent = new Intent(app, ModifyNicknameActivity.class).putExtra("key_nickname", "a#b");
        ModifyNicknameActivity nickname = Robolectric.buildActivity(ModifyNicknameActivity.class, intent).setup().get();
        EditText edit = (EditText) nickname.findViewById(R.id.ay_modify_nickname_et_nickname);

        // the initial text is not checked as typed: confirm tells what is wrong and keeps the screen
        nickname.confirmButton.performClick();
        // Confirming shows the special-character message as a toast, and the screen stays open.
        assertEquals("昵称不能包含特殊字符(除汉字、字母、数字、下划线外均为特殊字符)", ShadowToast.getTextOfLatestToast());
        assertFalse(nickname.isFinishing());

        // Each case holds typed text and its hint. Spaces only count as empty, nine letters exceed
        // 8 characters, five Chinese characters exceed 4, and a space inside counts as special.
        String[][] cases = { { "   ", "昵称不能为空！" }, { "abcdefghi", "昵称最长支持4个汉字或8个字符(字母、数字、下划线)" },
                { "五个汉字啊", "昵称最长支持4个汉字或8个字符(字母、数字、下划线)" },
                { "a b", "昵称不能包含特殊字符(除汉字、字母、数字、下划线外均为特殊字符)" } };
        for (String[] c : cases) {
            edit.setText(c[0]);
            assertEquals(c[1], nickname.hintView.getText().toString());
            assertFalse(nickname.confirmButton.isEnabled());
        }
        // Four Chinese characters are the limit and pass: the hint returns to its prompt and
        // confirm turns on.
        edit.setText("四个汉字");
        assertEquals(nickname.getString(R.string.modify_nickname_enter_hint), nickname.hintView.getText().toString());
        assertTrue(nickname.confirmButton.isEnabled());
    }

    @Test
    public void withNoChancesLeftThePictureScreenOnlyCloses() {
        // With a chance count of 0 the screen only offers to wait until next week.
        Intent intent = new Intent(app, ModifyPictureActivity.class).putExtra("key_picture", 3).putExtra("key_chance_count", 0);
        ModifyPictureActivity picture = Robolectric.buildActivity(ModifyPictureActivity.class, intent).setup().get();
        assertEquals(picture.getString(R.string.modify_picture_hint_have_no_chance), text(picture, R.id.ay_modify_picture_tv_hint));
        assertEquals(View.GONE, picture.findViewById(R.id.ay_modify_picture_btn_left).getVisibility());
        assertEquals(R.drawable.picture_weep, shown(picture, R.id.ay_modify_picture_iv_picture));
        Button right = (Button) picture.findViewById(R.id.ay_modify_picture_btn_right);
        assertEquals(picture.getString(R.string.modify_picture_btn_next_week), right.getText().toString());
        right.performClick();
        assertTrue(picture.isFinishing());
        // The result is cancelled, so MySelfActivity saves nothing.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picture).getResultCode());
    }

    @Test
    public void resultsAreSavedToTheUserTableAndReadBack() {
        MySelfActivity myself = openMyself();
        // requestCodeOne carries a nickname result, requestCodeTwo a picture result.
        myself.onActivityResult(AppConfig.requestCodeOne, Activity.RESULT_OK, new Intent().putExtra("key_nickname", "Neo"));
        // The result carries 3 chances, yet 2 are saved, as checked below, because a picture
        // result uses one.
        myself.onActivityResult(AppConfig.requestCodeTwo, Activity.RESULT_OK,
                new Intent().putExtra("key_picture", 7).putExtra("key_chance_count", 3));
        // a cancelled screen changes nothing
        myself.onActivityResult(AppConfig.requestCodeTwo, Activity.RESULT_CANCELED, null);

        // Reads the stored row directly instead of through the app, so the test checks what was
        // written to the database.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(AppConfig.dbName).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // The user is kept in tb_UserInfo, keyed by its id, as Gson JSON in obj_data.
        Cursor c = db.rawQuery("SELECT obj_data FROM tb_UserInfo WHERE obj_key = ?", new String[] { AppConfig.userId });
        assertTrue(c.moveToFirst());
        UserInfoBean saved = new Gson().fromJson(new String(c.getBlob(0)), UserInfoBean.class);
        c.close();
        db.close();
        assertEquals("Neo", saved.getNickname());
        assertEquals(7, saved.picture);
        assertEquals(2, saved.chanceCount);
        // Flow is not touched by either result and stays 1536.
        assertEquals(1536, saved.flow);
    }
}
