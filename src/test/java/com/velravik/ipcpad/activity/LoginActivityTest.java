/*
 * Exercises the login, help and registration screens in a tablet configuration, with a
 * PlatformServer started before each test and its loopback address put in ipcpad.platform. The
 * static helpers here, await, awaitLoginInit, tap, toast and started, are shared by the other
 * screen tests. await pumps the main looper while the screens' threads work. started consumes the
 * next started intent, so a call whose result is ignored discards the help launch of a first
 * start. After each test, awaitLoginInit lets the login screens' threads end before the server
 * stops.
 */
package com.velravik.ipcpad.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.velravik.ipcpad.App;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.utils.NetUtil;
import com.velravik.platform.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** The login screen's jobs against the platform stand-in on loopback, on a tablet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class LoginActivityTest {
    static final String USER = "anna@mail.example";
    static final String PASS = "secret1";

    PlatformServer server;

    @Before
    public void startServer() {
        server = PlatformServer.start(0, null);
        System.setProperty("ipcpad.platform", "127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        awaitLoginInit();
        System.clearProperty("ipcpad.platform");
        server.stop();
    }

    /**
     * Waits for the threads of the login screens: their init, 3 s after onCreate, empties the
     * camera list, which must not happen in a later test.
     */
    public static void awaitLoginInit() {
        // Matches only threads whose class is nested in LoginActivity (name prefix
        // LoginActivity$); a plain Thread running one of its Runnables would not match.
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(LoginActivity.class.getName() + "$")));
    }

    /** Runs the main looper until the condition holds (the screens' tasks run on real threads). */
    public static void await(BooleanSupplier done) {
        // A 20 s deadline; each round runs the main looper's posted tasks, then sleeps 50 ms so
        // background threads can post their results.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static LoginActivity start() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    static EditText field(Activity a, int id) {
        return (EditText) a.findViewById(id);
    }

    /** Taps a field (Robolectric keeps the activity's current focus apart from the window's). */
    static EditText tap(Activity a, int id) {
        EditText e = field(a, id);
        e.requestFocus();
        shadowOf(a).setCurrentFocus(e);
        return e;
    }

    /** Types as a user would: the user name first (editing it clears the password). */
    static void type(LoginActivity a, String user, String pass) {
        tap(a, R.id.et_login_username).setText(user);
        field(a, R.id.et_login_password).setText(pass);
    }

    static String started(Activity a) {
        // getNextStartedActivity removes the intent it returns, so a second call yields the next
        // one or null.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /** Clicks and waits for the toast (or the screen) the click leads to. */
    static void clickAndAwait(Activity a, int id, BooleanSupplier done) {
        ShadowToast.reset();
        a.findViewById(id).performClick();
        await(done);
    }

    static BooleanSupplier toast(int res) {
        return () -> App.getInstance().getString(res).equals(ShadowToast.getTextOfLatestToast());
    }

    static BooleanSupplier opened(Activity a, Class<?> c) {
        return () -> c.getName().equals(started(a));
    }

    @Test
    public void firstStartOpensHelpOnceOverTheLoginScreen() {
        LoginActivity a = start();
        // The first start opens HelpActivity over the login screen, whose login button still
        // shows.
        assertEquals(HelpActivity.class.getName(), started(a));
        assertTrue(a.findViewById(R.id.bt_login).isShown());
        // A second start in the same test opens nothing.
        assertNull(started(start()));
    }

    static int image(View v) {
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    static View page(ViewPager vp, int drawable) {
        // Children are matched by their drawable rather than taken by index.
        for (int i = 0; i < vp.getChildCount(); i++) {
            if (image(vp.getChildAt(i)) == drawable) {
                return vp.getChildAt(i);
            }
        }
        throw new AssertionError("page not shown");
    }

    @Test
    public void helpPagesAdvanceOnTapWithTheDotsAndTheLastPageCloses() {
        HelpActivity h = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ViewPager vp = (ViewPager) h.findViewById(R.id.vp_help);
        int[] pages = {R.drawable.introduce1, R.drawable.introduce2, R.drawable.introduce3, R.drawable.introduce4};
        int[] dots = {R.id.iv_help_dot1, R.id.iv_help_dot2, R.id.iv_help_dot3, R.id.iv_help_dot4};
        assertEquals(4, vp.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(i, vp.getCurrentItem());
            for (int d = 0; d < 4; d++) {
                // Only the current page's dot has the focused drawable.
                assertEquals(d == i ? R.drawable.page_indicator_focused : R.drawable.page_indicator_unfocused,
                        image(h.findViewById(dots[d])));
            }
            assertFalse(h.isFinishing());
            page(vp, pages[i]).performClick();
            // The tap's advance takes effect once the looper runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Tapping the fourth page finishes the screen.
        assertTrue(h.isFinishing());
    }

    /**
     * The method's qualifiers replace the class's tablet ones for this test.
     */
    @Config(qualifiers = "normal-port")
    @Test
    public void phoneGetsTheNotAPadDialog() {
        LoginActivity a = start();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(a.getString(R.string.is_not_pad), shadowOf(d).getMessage().toString());
        // The login layout is never inflated.
        assertNull(a.findViewById(R.id.bt_login));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(a.isFinishing());
    }

    @Test
    public void emptyUserNameLogsInLocally() {
        LoginActivity a = start();
        // Discards the help intent so that the next started() sees only what the login opens.
        started(a);
        // Focuses the empty user name, so the login that follows is local.
        tap(a, R.id.et_login_username);
        clickAndAwait(a, R.id.bt_login, opened(a, MainActivity.class));
        assertTrue(App.getInstance().isLocalLogin());
    }

    @Test
    public void onlineLoginChecksInTheCodesOrder() {
        assertEquals(0, NetUtil.registAccount(USER, PASS));
        LoginActivity a = start();
        started(a);
        // A name that is not a mail address fails with the user/password error even with the right
        // password, before the empty-password check that follows.
        type(a, "anna", PASS);
        clickAndAwait(a, R.id.bt_login, toast(R.string.username_password_error));
        type(a, USER, "");
        clickAndAwait(a, R.id.bt_login, toast(R.string.login_please_input_password));
        type(a, USER, "wrong");
        clickAndAwait(a, R.id.bt_login, toast(R.string.username_password_error));
        type(a, "nobody@mail.example", PASS);
        clickAndAwait(a, R.id.bt_login, toast(R.string.username_password_error));
        // None of the failed attempts opened the main screen.
        assertNull(started(a));
        type(a, USER, PASS);
        clickAndAwait(a, R.id.bt_login, opened(a, MainActivity.class));
        assertEquals(USER, App.getInstance().getLoginName());
        assertFalse(App.getInstance().isLocalLogin());
    }

    @Test
    public void theSaveBoxRemembersTheLoginForTheNextStart() {
        assertEquals(0, NetUtil.registAccount(USER, PASS));
        LoginActivity a = start();
        type(a, USER, PASS);
        // Checks the save box before logging in.
        a.findViewById(R.id.bt_login_save).performClick();
        clickAndAwait(a, R.id.bt_login, opened(a, MainActivity.class));
        LoginActivity next = start();
        assertEquals(USER, field(next, R.id.et_login_username).getText().toString());
        assertEquals(PASS, field(next, R.id.et_login_password).getText().toString());
        assertTrue(((CheckBox) next.findViewById(R.id.cb_login_save)).isChecked());

        // Unchecks the box and logs in again from the password field, so the following start shows
        // no saved name.
        next.findViewById(R.id.bt_login_save).performClick();
        tap(next, R.id.et_login_password);
        clickAndAwait(next, R.id.bt_login, opened(next, MainActivity.class));
        assertEquals("", field(start(), R.id.et_login_username).getText().toString());
    }

    @Test
    public void registeringReturnsTheUserNameToTheLoginScreen() {
        LoginActivity login = start();
        started(login);
        login.findViewById(R.id.bt_login_regist).performClick();
        Intent toRegist = shadowOf(login).getNextStartedActivity();
        RegistActivity r = Robolectric.buildActivity(RegistActivity.class, toRegist).setup().get();
        registerAs(r, USER, PASS, PASS);
        await(r::isFinishing);
        // RegistActivity finishes with result code 161; feeding that and its intent back to the
        // login screen fills the name and leaves the password empty.
        assertEquals(161, shadowOf(r).getResultCode());
        shadowOf(login).receiveResult(toRegist, 161, shadowOf(r).getResultIntent());
        assertEquals(USER, field(login, R.id.et_login_username).getText().toString());
        assertEquals("", field(login, R.id.et_login_password).getText().toString());
    }

    static void registerAs(RegistActivity r, String user, String pass, String again) {
        field(r, R.id.et_regist_username).setText(user);
        field(r, R.id.et_regist_password).setText(pass);
        field(r, R.id.et_regist_password_again).setText(again);
        ShadowToast.reset();
        r.findViewById(R.id.bt_regist_regist).performClick();
    }

    @Test
    public void registrationChecksInTheCodesOrder() {
        assertEquals(0, NetUtil.registAccount(USER, PASS));
        RegistActivity r = Robolectric.buildActivity(RegistActivity.class).setup().get();
        registerAs(r, "", PASS, PASS);
        // Local checks toast at once, so no await; only the already-exists answer needs the
        // server.
        assertTrue(toast(R.string.regist_cannot_be_empty).getAsBoolean());
        registerAs(r, "anna", "", "");
        assertTrue(toast(R.string.regist_cannot_be_empty).getAsBoolean());
        registerAs(r, "anna", PASS, "other");
        // The mail format is checked before the two passwords are compared.
        assertTrue(toast(R.string.regist_email_error).getAsBoolean());
        registerAs(r, "bo@mail.example", PASS, "other");
        assertTrue(toast(R.string.regist_password_again_error).getAsBoolean());
        registerAs(r, USER, PASS, PASS);
        await(toast(R.string.regist_already_exists));
        assertFalse(r.isFinishing());
    }

    void forget(LoginActivity a, String mail, int expected) {
        ShadowToast.reset();
        a.findViewById(R.id.bt_login_forget).performClick();
        // The forget button opens a dialog whose field takes the mail.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_forget_password)).setText(mail);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(toast(expected));
    }

    @Test
    public void retrievingAPasswordByMail() {
        assertEquals(0, NetUtil.registAccount(USER, PASS));
        LoginActivity a = start();
        // In turn: a malformed name, an unknown mail, a registered mail.
        forget(a, "anna", R.string.retrieve_username_error);
        forget(a, "nobody@mail.example", R.string.retrieve_username_not_exist);
        forget(a, USER, R.string.retrieve_username_ok);
    }

    @Test
    public void testButtonLogsInAsTheTestAccountWithoutHeartbeat() {
        // Registers the test account directly through NetUtil, so the test button has an account
        // to log into.
        assertEquals(0, NetUtil.registAccount("tester@account.example", "PASSWORD_PLACEHOLDER"));
        LoginActivity a = start();
        started(a);
        clickAndAwait(a, R.id.bt_login_test, opened(a, MainActivity.class));
        assertTrue(App.getInstance().isTestAccount());
        // No service is started and the server holds no login for the app's push token.
        assertNull(shadowOf(App.getInstance()).getNextStartedService());
        assertNull(server.getPushTokenLogin(App.getInstance().getPushToken()));
    }
}
