/*
 * Robolectric tests drive the login, registration, password, user-info and room-joining flows
 * against a stub server that is started fresh for each test, with GlobalInfo's cache cleared
 * around it. The helpers type into fields, tap a view and wait for the toast or started activity
 * that follows. settle drains the AsyncTask serial queue so that captcha and sync work has landed
 * before the test reads the screen or server.lastCaptcha. seedUser and seedDeviceAndNight put
 * users, a bound pillow and a night of data on the server directly through HttpUtil, so each test
 * starts from the state it needs without going through the UI.
 */
package com.zendavia.smartpillow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zendavia.smartpillow.activity.ChangePasswordActivity;
import com.zendavia.smartpillow.activity.FindPasswordActivity;
import com.zendavia.smartpillow.activity.LoginActivity;
import com.zendavia.smartpillow.activity.MainActivity;
import com.zendavia.smartpillow.activity.RegActivity;
import com.zendavia.smartpillow.activity.UserInfoActivity;
import com.zendavia.smartpillow.cofig.AppConfig;
import com.zendavia.smartpillow.cofig.GlobalInfo;
import com.zendavia.smartpillow.cofig.WebConfig;
import com.zendavia.smartpillow.db.DetailDao;
import com.zendavia.smartpillow.net.NetHelper;
import com.zendavia.smartpillow.util.HttpUtil;
import com.zendavia.smartpillow2.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.HashMap;

import stubs.PillowServer;

/** Account flows (register, login, stored accounts, passwords, user info, the pillow's room) against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * PW and NEW_PW differ, so the change-password form never refuses them as equal; PHONE passes
     * the phone check that "12345" fails in the last test.
     */
    private static final String PHONE = "13800138000", PW = "secret1", NEW_PW = "secret2", SN = "AB1234";

    /**
     * Replaced in every test by start, so server-side users, SMS codes and captchas never carry
     * over between tests.
     */
    private PillowServer server;

    @Before
    public void start() throws Exception {
        // Cleared before the server starts and again after it stops, so a token, user or device
        // set in one test is not seen by the next.
        GlobalInfo.clearCache();
        server = TestUtil.startServer();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        GlobalInfo.clearCache();
    }

    // ---- helpers ----

    private static String str(int id) {
        // Reads strings from the app's own resources, so the assertions compare against exactly
        // the text the activities show.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void text(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /**
     * setup runs create, start and resume, so views exist and tasks started in onCreate are
     * already queued when the activity is returned; a null intent gives a plain launch.
     */
    private static <T extends Activity> T open(Class<T> cls, Intent i) {
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** Waits until every AsyncTask queued so far (serial executor) has run and posted its result. */
    private static void settle() throws Exception {
        // A one-element array, because the anonymous task can only capture effectively final
        // locals yet must flip the flag.
        final boolean[] done = {false};
        // execute queues on AsyncTask's serial executor, so this empty task runs only after every
        // task queued before it, and its onPostExecute is posted to the main thread behind their
        // results.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... v) {
                return null;
            }

            protected void onPostExecute(Void v) {
                done[0] = true;
            }
        }.execute();
        TestUtil.waitUntil(() -> done[0]);
    }

    /** Taps an enabled view and returns the text of the toast it leads to. */
    private static String tapForToast(Activity a, int id) throws Exception {
        // The count is taken before the tap, so a toast from an earlier step cannot satisfy the
        // wait, and the same message shown twice in a row is still noticed.
        int n = ShadowToast.shownToastCount();
        View v = a.findViewById(id);
        // performClick fires the listener even on a disabled view, so this check keeps the test to
        // taps a user could make, e.g. not during the code countdown.
        assertTrue(v.isEnabled());
        v.performClick();
        TestUtil.waitUntil(() -> ShadowToast.shownToastCount() > n);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps an enabled view and returns the intent of the screen it opens, checking its class. */
    private static Intent tapForActivity(Activity a, int id, Class<?> cls) throws Exception {
        View v = a.findViewById(id);
        assertTrue(v.isEnabled());
        v.performClick();
        // peek leaves the intent in place; getNextStartedActivity then consumes it, so a later
        // call only sees activities started after this tap.
        TestUtil.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Fills the login form (with the captcha the server drew when one is asked for). */
    private void fillLogin(LoginActivity a, String phone, String pw) throws Exception {
        text(a, R.id.edt_phone_num, phone);
        text(a, R.id.et_password, pw);
        // Typing may queue a captcha request; settle lets it finish so the visibility check and
        // lastCaptcha see its outcome.
        settle();
        if (a.findViewById(R.id.layout_verify_code).getVisibility() == View.VISIBLE) {
            assertNotNull(((ImageView) a.findViewById(R.id.iv_verify_code)).getDrawable());
            // lastCaptcha is the text of the image the server drew last, which is the one the
            // screen just loaded.
            text(a, R.id.edt_verify_code, server.lastCaptcha());
        }
    }

    /**
     * Returns the login screen, not the main one; the main screen is only checked by the class of
     * the started intent.
     */
    private LoginActivity loginToMain(String phone, String pw) throws Exception {
        LoginActivity a = open(LoginActivity.class, null);
        fillLogin(a, phone, pw);
        tapForActivity(a, R.id.login_button, MainActivity.class);
        return a;
    }

    /** Puts a user on the server, as RegActivity's calls do. */
    private void seedUser(String phone, String pw) throws Exception {
        HashMap<String, String> args = new HashMap<>();
        args.put("phone", phone);
        // The first post asks for an SMS code; the same map, now with password and code added,
        // then registers, so the phone is sent both times.
        HttpUtil.sendPost(WebConfig.URL_REG_VERIFICATION, args);
        args.put("password", pw);
        args.put("verifyCode", server.lastSmsCode(phone));
        // Asserted here so a later login failure points at the login and not at the seeding.
        assertEquals("success", HttpUtil.sendPost(WebConfig.URL_REG, args));
    }

    /** Binds the pillow SN to the user and uploads one night of an hour starting at start, as BindDeviceTask and HttpUtil do. */
    private void seedDeviceAndNight(String phone, String pw, int start) throws Exception {
        // Requests a captcha first so the server has one drawn for lastCaptcha to read.
        HttpUtil.doCommen("GET", WebConfig.URL_GET_CODE, null);
        HashMap<String, String> args = new HashMap<>();
        args.put("nameOrEmailOrPhone", phone);
        args.put("password", pw);
        args.put("captcha", server.lastCaptcha());
        JSONObject login = new JSONObject(HttpUtil.sendPost(WebConfig.URL_LOGIN, args));
        // The token goes into GlobalInfo, as the app's login does, before the device and data
        // calls below.
        GlobalInfo.setTOKEN(login.getString("token"));
        args.clear();
        args.put("sn", SN);
        args.put("mac", "00:11:22:33:44:55");
        HttpUtil.sendPost(WebConfig.URL_REGIST_DEVICE, args);
        assertEquals("ok", HttpUtil.sendPost(String.format(WebConfig.URL_BIND_DEVICE, SN), new HashMap<String, String>()));
        ByteBuffer night = ByteBuffer.allocate(6 + 60 * 4).putInt(start).putShort((short) (60 * 4));
        for (int m = 0; m < 60; m++) {
            night.put((byte) 60).put((byte) 15).put((byte) 0).put((byte) 0);
        }
        // start is in seconds and is widened with 1000L before multiplying, since about 1.7e9 ×
        // 1000 overflows an int.
        String url = WebConfig.URL_DATA + "/" + login.getInt("accountId") + "/detail/raw_data/" + start * 1000L + "?mac=" + SN;
        assertEquals("ok", HttpUtil.sendPut(url, night.array()));
        // Drops the token set above so the UI login under test starts with nothing cached.
        GlobalInfo.clearCache();
    }

    // ---- account flows ----

    @Test
    public void registerWithSmsCodeThenLogin() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        // RegActivity is built from the intent the login screen actually started, so it gets the
        // same extras.
        RegActivity reg = open(RegActivity.class, tapForActivity(login, R.id.reg_button, RegActivity.class));
        Dialog guide = ShadowDialog.getLatestDialog();
        guide.findViewById(R.id.btn_ok).performClick();
        assertFalse(guide.isShowing());
        // The registration form is present exactly once after the guide dialog closes.
        assertEquals(1, ((ViewGroup) reg.findViewById(R.id.layout_view)).getChildCount()); // the form once

        text(reg, R.id.edt_phone_num, PHONE);
        Button getCode = reg.findViewById(R.id.btn_getcode);
        getCode.performClick();
        // The code request runs asynchronously; the button turning disabled marks the start of the
        // countdown.
        TestUtil.waitUntil(() -> !getCode.isEnabled());
        // get_code_time is formatted with the regex "\\d+" as its argument, so the label matches
        // whatever number of seconds is left.
        assertTrue(getCode.getText().toString().matches(reg.getString(R.string.get_code_time, "\\d+")));
        // Advances the paused main looper's clock by 60 s, running every posted countdown tick,
        // after which the button is enabled again with its retry label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(getCode.isEnabled());
        assertEquals("重新获取", getCode.getText().toString());

        text(reg, R.id.edt_verify_code, server.lastSmsCode(PHONE));
        text(reg, R.id.et_password, PW);
        tapForActivity(reg, R.id.next_btn, LoginActivity.class);
        assertEquals(str(R.string.regist_success), ShadowToast.getTextOfLatestToast());
        loginToMain(PHONE, PW);
    }

    @Test
    public void loginWithCaptchaStoresAccountPullsNightsThenMain() throws Exception {
        seedUser(PHONE, PW);
        // Two days before now, in seconds, the start time of the seeded night.
        int night = (int) (System.currentTimeMillis() / 1000L) - 2 * 86400;
        seedDeviceAndNight(PHONE, PW, night);
        // days up to the day before were pulled on an earlier login (from 2018 on it is a call a day, ~30 s here)
        AppConfig.saveServerReportStartTime(PHONE, SN, night - 86400);

        LoginActivity a = open(LoginActivity.class, null);
        // A fresh install has no stored account, so the captcha is shown before anything is typed.
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_verify_code).getVisibility());
        fillLogin(a, PHONE, PW);
        tapForActivity(a, R.id.login_button, MainActivity.class);
        assertEquals(str(R.string.syn_data_success), ShadowToast.getTextOfLatestToast());
        assertTrue(AppConfig.getAccount(PHONE).isAuthorizeValide());
        assertEquals(PHONE, GlobalInfo.getUser().getPhone());
        assertEquals(SN, GlobalInfo.getUserDevice().getSn());
        assertEquals(SN, AppConfig.getUserDevice(PHONE).getSn());
        // Reading 60 from the DAO proves the night downloaded at login was stored under this SN
        // and start time.
        assertEquals(60, DetailDao.getInstance(a).getDetail(SN, night).getHeartRate()[0]);
    }

    @Test
    public void storedTokenSkipsCaptchaUntilTheServerExpiresIt() throws Exception {
        seedUser(PHONE, PW);
        // Leaves the account stored with a token the server still accepts.
        loginToMain(PHONE, PW);

        // next start: the stored account's token is valid, so no captcha and the password is filled in
        LoginActivity a = open(LoginActivity.class, null);
        assertEquals(View.GONE, a.findViewById(R.id.layout_verify_code).getVisibility());
        assertEquals(PW, ((EditText) a.findViewById(R.id.et_password)).getText().toString());
        tapForActivity(a, R.id.login_button, MainActivity.class);

        // the server lets the token run out: login fails and asks for a captcha, with its image
        server.expireTokens();
        a = open(LoginActivity.class, null);
        // The stored token is sent without a captcha and the server refuses it, so the login fails
        // with a toast.
        assertEquals(str(R.string.login_fail), tapForToast(a, R.id.login_button));
        // Lets the captcha request triggered by the failure finish before its layout and image are
        // checked.
        settle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_verify_code).getVisibility());
        assertNotNull(((ImageView) a.findViewById(R.id.iv_verify_code)).getDrawable());
        assertFalse(AppConfig.getAccount(PHONE).isAuthorizeValide());

        fillLogin(a, PHONE, PW);
        tapForActivity(a, R.id.login_button, MainActivity.class);
        // the new token is stored: the next start skips the captcha again
        assertTrue(AppConfig.getAccount(PHONE).isAuthorizeValide());
        assertEquals(View.GONE, open(LoginActivity.class, null).findViewById(R.id.layout_verify_code).getVisibility());
    }

    @Test
    public void accountPickerPicksAndDeletes() throws Exception {
        AppConfig.saveAccount("13900000001", "pw0001", 1, "t1", 3600);
        AppConfig.saveAccount("13900000002", "pw0002", 2, "t2", 3600);
        AppConfig.updateAccount("13900000001", 1);
        AppConfig.updateAccount("13900000002", 2);
        LoginActivity a = open(LoginActivity.class, null);
        EditText account = a.findViewById(R.id.edt_phone_num);
        assertEquals("13900000002", account.getText().toString()); // last active first

        a.findViewById(R.id.iv_more).performClick();
        // The account picker is a PopupWindow, so it is read from the application shadow rather
        // than from the activity's views.
        PopupWindow pop = shadowOf(a.getApplication()).getLatestPopupWindow();
        ListView list = pop.getContentView().findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is the older account, since the list runs last active first.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertFalse(pop.isShowing());
        assertEquals("13900000001", account.getText().toString());
        assertEquals("pw0001", ((EditText) a.findViewById(R.id.et_password)).getText().toString());

        // left is the number of accounts expected after each deletion; the first pass reopens the
        // picker, which closed after the pick above, the second reuses the same list, and row 0 is
        // deleted each time.
        for (int left = 1; left >= 0; left--) {
            if (left == 1) {
                a.findViewById(R.id.iv_more).performClick();
                pop = shadowOf(a.getApplication()).getLatestPopupWindow();
                list = pop.getContentView().findViewById(R.id.list);
            }
            list.getAdapter().getView(0, null, list).findViewById(R.id.iv_del).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work the dialog's confirm posted, so the stored accounts and the adapter
            // are updated before they are counted.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(left, AppConfig.getAccountCount());
            assertEquals(left, list.getAdapter().getCount());
        }
        // the last one gone: the picker closes and the form is cleared
        assertFalse(pop.isShowing());
        assertEquals("", account.getText().toString());
    }

    @Test
    public void forgotPasswordSetsANewOne() throws Exception {
        seedUser(PHONE, PW);
        LoginActivity login = open(LoginActivity.class, null);
        FindPasswordActivity f = open(FindPasswordActivity.class,
                tapForActivity(login, R.id.tv_forget_password, FindPasswordActivity.class));
        text(f, R.id.edt_phone_num, PHONE);
        f.findViewById(R.id.btn_getcode).performClick();
        // The code request is asynchronous; waiting for the server to hold a code avoids typing
        // null.
        TestUtil.waitUntil(() -> server.lastSmsCode(PHONE) != null);
        text(f, R.id.edt_verify_code, server.lastSmsCode(PHONE));
        text(f, R.id.et_password, NEW_PW);
        tapForActivity(f, R.id.next_btn, LoginActivity.class);
        assertEquals(str(R.string.modify_password_success), ShadowToast.getTextOfLatestToast());
        loginToMain(PHONE, NEW_PW);
    }

    @Test
    public void changePasswordForgetsTheStoredAccount() throws Exception {
        seedUser(PHONE, PW);
        loginToMain(PHONE, PW);
        ChangePasswordActivity c = open(ChangePasswordActivity.class, null);
        text(c, R.id.edt_phone_num, PHONE);
        text(c, R.id.et_old_password, PW);
        text(c, R.id.et_new_password, NEW_PW);
        tapForActivity(c, R.id.next_btn, LoginActivity.class);
        // After a password change the stored account is removed, so the old password is no longer
        // offered at the next start.
        assertNull(AppConfig.getAccount(PHONE));
        loginToMain(PHONE, NEW_PW);
    }

    @Test
    public void userInfoShowsThePhone() throws Exception {
        seedUser(PHONE, PW);
        loginToMain(PHONE, PW);
        UserInfoActivity u = open(UserInfoActivity.class, null);
        assertEquals(PHONE, ((TextView) u.findViewById(R.id.tv_phone)).getText().toString());
    }

    @Test
    public void connectServerJoinsThePillowsRoom() throws Exception {
        // Joins the room named "D:" plus the SN; the server counts its members and then pushes a
        // message the app logs under its tag.
        NetHelper.getInstance().connectServer(SN);
        TestUtil.waitUntil(() -> server.roomSize("D:" + SN) == 1);
        server.sendToRoom("D:" + SN, "hello");
        TestUtil.waitUntil(() -> ShadowLog.getLogsForTag("SmartPillow").stream()
                .anyMatch(l -> l.msg.endsWith("onMessage msg:hello")));
    }

    // ---- error paths ----

    @Test
    public void failedDownloadIsNotReportedDoneOnTheNextCall() throws Exception {
        String dir = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        // Two calls: the second checks that the first failure leaves nothing behind that makes a
        // repeat report true.
        for (int i = 0; i < 2; i++) {
            // p -> p is the progress callback, returning each value unchanged.
            assertFalse(HttpUtil.downloadFile(WebConfig.SERVER_HOST + "/none.img", "none.img", dir, p -> p));
        }
    }

    @Test
    public void loginRefusesEmptyFieldsWrongCaptchaAndWrongPassword() throws Exception {
        seedUser(PHONE, PW);
        LoginActivity a = open(LoginActivity.class, null);
        // The checks run in order (account, then password, then captcha), so each field filled in
        // moves the refusal on to the next one.
        assertEquals(str(R.string.input_account_null), tapForToast(a, R.id.login_button));
        text(a, R.id.edt_phone_num, PHONE);
        assertEquals(str(R.string.please_set_password_null), tapForToast(a, R.id.login_button));
        text(a, R.id.et_password, PW);
        assertEquals(str(R.string.please_verify_code), tapForToast(a, R.id.login_button));
        // Lets the captcha drawn for this screen arrive before a wrong code is typed against it.
        settle();
        text(a, R.id.edt_verify_code, "0000"); // never drawn: no 0 among captcha letters
        assertEquals("验证码错误", tapForToast(a, R.id.login_button));
        // fillLogin types the right captcha, so only the password can cause this refusal.
        fillLogin(a, PHONE, "wrong1");
        assertEquals("用户名或密码错误", tapForToast(a, R.id.login_button));
        // No failed attempt stores the account.
        assertNull(AppConfig.getAccount(PHONE));
    }

    @Test
    public void passwordFormsRefuseBadInputAndWrongSmsCode() throws Exception {
        RegActivity r = open(RegActivity.class, null);
        text(r, R.id.edt_phone_num, "12345");
        assertEquals(str(R.string.input_phone_error), tapForToast(r, R.id.btn_getcode));
        text(r, R.id.edt_phone_num, PHONE);
        assertEquals(str(R.string.please_set_password_null), tapForToast(r, R.id.next_btn));
        text(r, R.id.et_password, "12345");
        assertEquals(str(R.string.please_set_password), tapForToast(r, R.id.next_btn));
        text(r, R.id.et_password, PW);
        assertEquals(str(R.string.please_code), tapForToast(r, R.id.next_btn));
        r.findViewById(R.id.btn_getcode).performClick();
        TestUtil.waitUntil(() -> server.lastSmsCode(PHONE) != null);
        // Picks a code guaranteed to differ from the one the server sent, whatever it was.
        String wrong = "0000".equals(server.lastSmsCode(PHONE)) ? "1111" : "0000";
        text(r, R.id.edt_verify_code, wrong);
        assertEquals("验证码错误", tapForToast(r, R.id.next_btn)); // the server's message

        // A second user whose phone never got a code from this form, so the wrong code fails on
        // the server side.
        seedUser("13800138001", PW);
        FindPasswordActivity f = open(FindPasswordActivity.class, null);
        text(f, R.id.edt_phone_num, "13800138001");
        text(f, R.id.edt_verify_code, wrong);
        text(f, R.id.et_password, NEW_PW);
        assertEquals(str(R.string.modify_password_fail), tapForToast(f, R.id.next_btn));

        ChangePasswordActivity c = open(ChangePasswordActivity.class, null);
        text(c, R.id.edt_phone_num, PHONE);
        assertEquals(str(R.string.please_set_password_null), tapForToast(c, R.id.next_btn));
        text(c, R.id.et_old_password, PW);
        // Old and new passwords are equal, so the form refuses before any request.
        text(c, R.id.et_new_password, PW);
        assertEquals(str(R.string.old_new_pswd_same), tapForToast(c, R.id.next_btn));
    }
}
