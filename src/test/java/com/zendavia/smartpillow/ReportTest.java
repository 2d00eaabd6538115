/*
 * Robolectric tests of the sleep reports. setUp registers an account, logs it in and binds pillow
 * SN on a PillowServer through the app's own HttpUtil, saves the account, and installs a
 * PillowDevice. Nights reach the app in two ways: from the pillow by the sync button, or from the
 * server history that login pulls. The tests then read the day or month report, the calendars and
 * the charts. start drives login to a connected MainActivity and report opens its report tab,
 * while draw and drawn lay views out at a fixed size and collect drawn text through ShadowCanvas.
 * Static state is reset per test: the DAO singletons and report type in setUp, and BleHelper,
 * GlobalInfo and the server in tearDown.
 */
package com.zendavia.smartpillow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.zendavia.smartpillow.activity.LoginActivity;
import com.zendavia.smartpillow.activity.MainActivity;
import com.zendavia.smartpillow.bean.Analysis;
import com.zendavia.smartpillow.bean.BarChartEntity;
import com.zendavia.smartpillow.bean.Detail;
import com.zendavia.smartpillow.bluetooth.*;
import com.zendavia.smartpillow.cofig.*;
import com.zendavia.smartpillow.db.*;
import com.zendavia.smartpillow.fragment.HeartRateFragment;
import com.zendavia.smartpillow.fragment.SleepReportFragment;
import com.zendavia.smartpillow.util.*;
import com.zendavia.smartpillow.view.*;
import com.zendavia.smartpillow2.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.view.ColumnChartView;
import stubs.PillowDevice;
import stubs.PillowServer;

/** Nights: sync from the pillow, server history, day and month reports, calendars, chart dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /**
     * The phone is both the account name and the login field. SN is the pillow serial used for
     * upload, binding and every DAO lookup.
     */
    private static final String PHONE = "13900000006", PW = "pw0006", SN = "RPT006";
    private Application app;
    private PillowServer server;
    private PillowDevice pillow;
    /**
     * accountId from the login reply. History uploads and raw-data queries are made under it.
     */
    private long uid;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.getSharedPreferences("appConfig", 0).edit().putBoolean("main_guide", true).commit();// heart-rate tab's guide seen
        // Each DAO keeps its singleton in a static field named instance. Nulling it makes the next
        // getInstance build a new one.
        for (Class<?> c : new Class<?>[]{SummaryDao.class, DetailDao.class, AnalysisDao.class}) {
            Field f = c.getDeclaredField("instance");// singletons still on an earlier test's database
            f.setAccessible(true);
            f.set(null, null);
        }
        // The report type is static on SleepReportFragment, so it goes back to the day report.
        // Month tests set REPORT_MONTH themselves before building the activity.
        SleepReportFragment.setReportType(SleepReportFragment.REPORT_DAY);
        // Started first, because the rest of setUp registers, logs in and binds through it.
        server = TestUtil.startServer();
        pillow = PillowDevice.install(SN);
        // the account and its bound pillow, as registration, an earlier login and binding leave them
        String who = "{phone:'" + PHONE + "',nameOrEmailOrPhone:'" + PHONE + "',password:'" + PW + "'";
        call("POST", "/api/user/register/verification", who + "}");
        // Registration carries the SMS code the server recorded for the verification request, so
        // the two calls keep this order.
        call("POST", "/api/user/register", who + ",verifyCode:'" + server.lastSmsCode(PHONE) + "'}");
        // The login body carries lastCaptcha(), so the captcha is requested first.
        call("GET", "/login/captcha", null);
        JSONObject login = new JSONObject(call("POST", "/login", who + ",captcha:'" + server.lastCaptcha() + "'}"));
        GlobalInfo.setTOKEN(login.getString("token"));
        uid = login.getLong("accountId");
        // Uploads the pillow with its MAC from PillowDevice, then binds it to this account under
        // the token set above.
        call("POST", "/api/device/upload", "{sn:'" + SN + "',mac:'" + pillow.getAddress() + "'}");
        call("POST", "/api/device/" + SN + "/bindMe", "{}");
        // The saved account lets start sign in with one click on the login button, without typing.
        AppConfig.saveAccount(PHONE, PW, (int) uid, GlobalInfo.getTOKEN(), PillowServer.TOKEN_SECONDS);
        // Every night the tests upload, the earliest at 01:30 on day 1, lies after this point, so
        // all of them are pulled.
        AppConfig.saveServerReportStartTime(PHONE, SN, day(1, 0, 0) - 7200);// history pulled up to then
    }

    @After
    public void tearDown() throws Exception {
        BleHelper.getInstance(app).release();
        GlobalInfo.clearCache();
        server.stop();
    }

    private static String call(String method, String path, String json) throws Exception {
        // A null body stays null rather than an empty JSONObject. The response body comes back as
        // a string.
        return HttpUtil.doCommen4String(method, WebConfig.SERVER_HOST + path, json == null ? null : new JSONObject(json));
    }

    /** Seconds of a time last month, here. */
    private static int day(int day, int h, int m) {
        // Steps back one month from now and sets day, hour and minute in the default time zone.
        // Milliseconds are left from now, and the division by 1000 drops them.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -1);
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), day, h, m, 0);
        return (int) (c.getTimeInMillis() / 1000);
    }

    private static String format(String pattern, int time) {
        // time is in seconds, and the product is taken as long because seconds times 1000
        // overflows an int.
        return new SimpleDateFormat(pattern).format(new Date(time * 1000L));
    }

    /** 480 minutes: 10 restless, then quiet at heart rates 64, 60, 54; off the pillow 100-104, snoring 300-319, breath pauses 400-402. */
    private static int[][] knownNight() {
        // Starts from 480 quiet minutes at breath rate 15. The rows are heart rate, breath rate,
        // status and status value.
        int[][] n = flat(480, 0, 15);
        for (int i = 0; i < 480; i++) {
            // Over the 475 minutes that keep a heart rate the sum is 700 + 9920 + 10200 + 7560 =
            // 28380, or about 59.7 a minute, which fits the asserted average of 60.
            n[0][i] = i < 10 ? 70 : i < 170 ? 64 : i < 340 ? 60 : 54;
            n[1][i] = i < 10 ? 16 : 15;
            // Status 1 marks the 10 restless minutes, 5 the 20 snoring minutes and 3 the 3
            // breath-pause minutes, matching the counts 10, 20 and 3 asserted in
            // analysesAKnownNight.
            n[2][i] = i < 10 ? 1 : i >= 300 && i < 320 ? 5 : i >= 400 && i < 403 ? 3 : 0;
            // Each pause minute gets value 15, so the three pauses sum to the asserted pause time
            // of 45.
            n[3][i] = n[2][i] == 3 ? 15 : 0;
            if (i >= 100 && i < 105) {
                // Runs after the rows above are set, so these 5 minutes end with zero rates and
                // status 4 whatever was written before.
                n[0][i] = n[1][i] = 0;
                n[2][i] = 4;
            }
        }
        return n;
    }

    /** Quiet minutes at one heart and breath rate. */
    private static int[][] flat(int minutes, int hr, int br) {
        // The status and status-value rows stay all 0, as new int[] leaves them.
        int[][] n = new int[4][minutes];
        Arrays.fill(n[0], hr);
        Arrays.fill(n[1], br);
        return n;
    }

    private static Detail detail(int start, int[][] n) throws Exception {
        // Built by parsing JSON, so the keys must match the field names JsonParser maps onto
        // Detail.
        return JsonParser.parseObject(new JSONObject().put("sn", SN).put("startTime", start).put("heartRate", new JSONArray(n[0]))
                .put("breathRate", new JSONArray(n[1])).put("status", new JSONArray(n[2])).put("statusValue", new JSONArray(n[3])).toString(), Detail.class);
    }

    /** A night on the server, uploaded as a sync on another phone does. */
    private void upload(int start, int[][] n) throws Exception {
        Detail d = detail(start, n);
        // The uid ties the upload to this account, whose history the app pulls at login.
        d.setUid(uid);
        assertTrue(HttpUtil.uploadHistoryData(d));
    }

    private static Callable<Boolean> shows(Activity a, int id, String s) {
        // A null s only requires the view to exist and be shown. findViewById is repeated because
        // the view may not exist yet.
        return () -> a.findViewById(id) != null && a.findViewById(id).isShown() && (s == null || s.equals(text(a, id)));
    }

    /**
     * Joins the texts of several views with '|' so that one assertion checks a whole row of the
     * report.
     */
    private static String text(Activity a, int... ids) {
        String s = "";
        for (int id : ids) {
            s += (s.isEmpty() ? "" : "|") + ((TextView) a.findViewById(id)).getText();
        }
        return s;
    }

    private static int icon(Activity a, int id) {
        // Icons are compared by the R.drawable id that their drawable was created from.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PopupWindow popup() {
        return shadowOf(app).getLatestPopupWindow();
    }

    /** Lays the view out at 620x360 px, draws it and returns what was drawn. */
    private static ShadowCanvas draw(View v) {
        // Exact 620x360 specs make the layout, and the touch coordinates worked out from it,
        // independent of the device configuration.
        v.measure(View.MeasureSpec.makeMeasureSpec(620, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 620, 360);
        // A bitmap-backed canvas lets ShadowCanvas record each text and circle drawn on it.
        Canvas c = new Canvas(Bitmap.createBitmap(620, 360, Bitmap.Config.ARGB_8888));
        v.draw(c);
        return shadowOf(c);
    }

    /** The texts drawn by the view, each followed by '|'. */
    private static String drawn(View v) {
        ShadowCanvas c = draw(v);
        String s = "";
        for (int i = 0; i < c.getTextHistoryCount(); i++) {
            s += c.getDrawnTextEvent(i).text + "|";
        }
        return s;
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time, event time and meta state are 0. The looper is then idled so the work the
        // view posts runs.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the login screen (stored account), with the night history pulled, to the main screen linked to the pillow. */
    private MainActivity start() throws Exception {
        // The intent to MainActivity only appears after the server answers the login, hence the
        // wait.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_button).performClick();
        Intent[] next = new Intent[1];
        TestUtil.waitUntil(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // Built from the login's intent so that it gets whatever extras login put in.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        // Allows up to 40 steps of 100 ms of looper time, 4 s in all, for the pillow to connect.
        // The assertion below fails if it never does.
        for (int i = 0; i < 40 && !BleHelper.getInstance(app).isConnected(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(BleHelper.getInstance(app).isConnected());
        return main;
    }

    /** The report tab of a new main screen. */
    private static MainActivity report(MainActivity a) throws Exception {
        // The tab counts as open once tv_date is shown. Its text is left to the caller.
        click(a, R.id.rb_sleep_report);
        TestUtil.waitUntil(shows(a, R.id.tv_date, null));
        return a;
    }

    @Test
    public void syncsNightsFromThePillow() throws Exception {
        MainActivity a = report(start());
        // Before any sync the date is today and no score view exists.
        assertEquals(format("yyyy-MM-dd", (int) (System.currentTimeMillis() / 1000)), text(a, R.id.tv_date));
        assertEquals(null, a.findViewById(R.id.tv_sleep_score));// no nights yet
        click(a, R.id.iv_sync);
        TestUtil.waitUntil(() -> app.getString(R.string.tips_download_no_data).equals(ShadowToast.getTextOfLatestToast()));
        int start = day(10, 23, 0);
        int[][] n = knownNight();
        pillow.addNight(start, n[0], n[1], n[2], n[3]);
        click(a, R.id.iv_sync);
        // 94 is the knownNight score worked out in analysesAKnownNight, and the date moves to the
        // synced night.
        TestUtil.waitUntil(shows(a, R.id.tv_sleep_score, "94"));
        assertEquals(format("yyyy-MM-dd", start), text(a, R.id.tv_date));
        assertTrue(pillow.awaitCommand(0x14, 1000));// marked done on the pillow
        // The night went up to the server as raw data: i holds its start in milliseconds and d a
        // base64 payload of 1926 bytes.
        JSONArray up = new JSONArray(call("GET", "/api/user/" + uid + "/detail/raw_data?initOffset=0&termOffset=" + Long.MAX_VALUE, null));
        assertEquals(start * 1000L, up.getJSONObject(0).getLong("i"));
        assertEquals(1926, android.util.Base64.decode(up.getJSONObject(0).getString("d"), 0).length);
        // With the pillow off and a second of looper time for the link to drop, a sync is refused
        // at once with the disconnected toast.
        pillow.setPowered(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(a, R.id.iv_sync);
        assertEquals(app.getString(R.string.tips_download_data_device_disconnect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void syncsAgainAfterAFailedDetailAndPastAnEmptyNight() throws Exception {
        // Sets the bedtime target to 23:30. Below, a 00:10 bedtime, 40 minutes late, must leave
        // the level icon hidden.
        app.getSharedPreferences("appConfig", 0).edit().putInt("go2bed_time_h", 23).putInt("go2bed_time_m", 30).commit();
        MainActivity a = report(start());
        pillow.addNight(day(8, 23, 0), new int[0], new int[0], new int[0], new int[0]);// a night without minutes
        final BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        IBaseCallback off = new IBaseCallback() {// Bluetooth goes off once the nights are listed
            @Override
            public void onDataCallback(CallbackData cd) {
                // Bluetooth goes off only on the summary reply, so the listing succeeds and the
                // detail requests that follow find the adapter off.
                if (cd.getType() == CallbackType.TYPE_QUERY_HISTORY_SUMMARY) {
                    shadowOf(bt).setEnabled(false);
                }
            }

            @Override
            public void onStateChanged(CONNECTION_STATE state) {
            }
        };
        BleHelper.getInstance(app).registListener(off);
        click(a, R.id.iv_sync);
        TestUtil.waitUntil(() -> app.getString(R.string.tips_download_data_fail).equals(ShadowToast.getTextOfLatestToast()));
        // Removed before the retry so the second sync runs undisturbed.
        BleHelper.getInstance(app).unRegistListener(off);
        shadowOf(bt).setEnabled(true);
        int start = day(10, 0, 10);// 40 minutes after the 23:30 target
        int[][] n = knownNight();
        pillow.addNight(start, n[0], n[1], n[2], n[3]);
        click(a, R.id.iv_sync);// both nights are asked for again
        TestUtil.waitUntil(shows(a, R.id.tv_go2bed_time1, "00:10"));
        // The date is the start less 21600 s, 6 hours, so a night beginning at 00:10 on day 10 is
        // filed under day 9.
        assertEquals(format("yyyy-MM-dd", start - 21600), text(a, R.id.tv_date));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.iv_go2bed_time_level).getVisibility());
    }

    @Test
    public void syncThatLosesThePillowEnds() throws Exception {
        MainActivity a = report(start());
        int[][] n = knownNight();
        pillow.addNight(day(10, 23, 0), n[0], n[1], n[2], n[3]);
        pillow.setPowerLostOn(0x0D);// while the pillow is asked for the night's minutes
        click(a, R.id.iv_sync);
        TestUtil.waitUntil(() -> app.getString(R.string.tips_download_data_fail).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the sync's progress dialog must be closed, not left open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void syncsByItselfAfterANightIsStopped() throws Exception {
        MainActivity a = start();
        // Live values for the monitor. The heart rate of 62 reappears as the average once the
        // stopped night is synced.
        pillow.setLive(62, 14, 0, 90);
        click(a, R.id.btn_start_stop);
        // Command 0x1E reaching the pillow shows the start button took effect.
        assertTrue(pillow.awaitCommand(0x1E, 3000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(12));
        Field t = HeartRateFragment.class.getDeclaredField("startSleepTime");// the tab times it by the wall clock
        t.setAccessible(true);
        // startSleepTime is static and counted in seconds. Moving it back 12 minutes matches the
        // 12 minutes of looper time, so the stop sees the duration the report then shows.
        t.setInt(null, t.getInt(null) - 12 * 60);
        click(a, R.id.btn_start_stop);// a long night: stopped, and the report tab opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));// the automatic sync waits 3 s
        TestUtil.waitUntil(shows(a, R.id.tv_sleep_duration, "0小时12分钟"));
        assertEquals("62次/分", text(a, R.id.tv_avg_hr));
        assertTrue(pillow.awaitCommand(0x14, 1000));
    }

    @Test
    public void pullsTheServerHistoryAndShowsTheDayReport() throws Exception {
        upload(day(9, 22, 30), flat(60, 130, 22));// rates over 127
        upload(day(10, 23, 0), knownNight());
        int empty = (int) (System.currentTimeMillis() / 1000) - 2;// the last day fetched has only an entry without data
        // An entry without data at the newest time. The history pull ends on it and keeps its time
        // as the next start.
        call("PUT", "/api/user/" + uid + "/detail/raw_data/" + empty * 1000L + "?mac=" + SN, null);
        app.getSharedPreferences("appConfig", 0).edit().putInt("go2bed_time_h", 22).putInt("go2bed_time_m", 0)
                .putInt("leavebed_time_h", 7).putInt("leavebed_time_m", 30).commit();
        MainActivity a = report(start());
        // 130 is above a signed byte's 127, so this catches a rate that wrapped negative on its
        // way to the database.
        assertEquals(130, AnalysisDao.getInstance(app).getAnalysis(SN, day(9, 22, 30)).getAvgHr());
        assertEquals(empty, AppConfig.getServerReportStartTime(PHONE, SN));// the next login goes on from there
        // Wake time 15 is 10 restless plus 5 off-pillow minutes, light 325 is 5 h 25 min and deep
        // 140 is 2 h 20 min. Efficiency is (325 + 140) / 480 = 0.969, shown as 96%.
        assertEquals(format("yyyy-MM-dd", day(10, 23, 0)) + "|94|优秀|23:00~07:00|8小时0分钟|0小时15分钟|5小时25分钟|2小时20分钟|暂无|96%|10分钟|平均心率：60|平均呼吸率：15",
                text(a, R.id.tv_date, R.id.tv_sleep_score, R.id.tv_sleep_level, R.id.tv_sleep_time, R.id.tv_sleep_duration,
                        R.id.tv_wake_duration, R.id.tv_light_duration, R.id.tv_deep_duration, R.id.tv_remind,
                        R.id.tv_sleep_efficiency, R.id.tv_asleep_duration, R.id.tv_avg_hr1, R.id.tv_avg_br1));
        // against the targets 22:00 and 07:30 only the bedtime is an hour off
        assertEquals("目标上床时间 22:00|23:00|目标起床时间 07:30|07:00", text(a, R.id.tv_target_go2bedtime,
                R.id.tv_go2bed_time1, R.id.tv_target_leavebedtime, R.id.tv_leavebed_time1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_go2bed_time_level).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.iv_leavebed_time_level).getVisibility());
        // Each of these charts must have drawn at least one text, since drawn ends every text with
        // '|'.
        for (int id : new int[]{R.id.layout_leavebed_chart, R.id.layout_hr_chart, R.id.layout_br_chart,
                R.id.layout_bodymove_chart, R.id.layout_snore_chart, R.id.layout_br_pause}) {
            assertTrue(drawn(((ViewGroup) a.findViewById(id)).getChildAt(0)).contains("|"));
        }
        String state = drawn(((ViewGroup) a.findViewById(R.id.layout_sleepstate_chart)).getChildAt(0));
        // The state chart must draw both the falling-asleep mark and the 5-minute leave at minutes
        // 100-104.
        assertTrue(state, state.contains("入睡|") && state.contains("离床5分钟|"));
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.layout_fenxian_tips)).getChildCount());// one a breath pause
    }

    @Test
    public void showsTheMonthReport() throws Exception {
        upload(day(1, 1, 30), flat(60, 60, 15));// the month before's last night
        upload(day(3, 23, 0), knownNight());
        upload(day(4, 1, 30), flat(120, 60, 15));// the same night's day, fewer minutes: left out
        upload(day(5, 22, 0), flat(90, 58, 14));
        // Set before the activity is built, because the report tab reads this static type when it
        // opens.
        SleepReportFragment.setReportType(SleepReportFragment.REPORT_MONTH);
        MainActivity a = report(start());
        TestUtil.waitUntil(shows(a, R.id.chart_deep_light_sleep, null));
        assertEquals(format("yyyy-MM", day(3, 0, 0)), text(a, R.id.tv_date));
        List<Column> days = ((ColumnChartView) a.findViewById(R.id.chart_deep_light_sleep)).getColumnChartData().getColumns();
        String deepRest = "";
        for (int d = 0; d < 5; d++) {
            deepRest += (int) days.get(d).getValues().get(0).getValue() + "/" + (int) days.get(d).getValues().get(1).getValue() + " ";
        }
        // Deep/other minutes for days 1-5. Day 3 holds knownNight's 140 deep and 340 others (325
        // light plus 15 awake), and day 5 holds 90 with none deep. Day 1 at 01:30 and day 4 at
        // 01:30 fall back 6 hours to the previous day, so day 4 stays empty.
        assertEquals("0/0 0/0 140/340 0/0 0/90 ", deepRest);
        assertEquals(Integer.parseInt(format("M", day(3, 0, 0))) + "月有1天出现呼吸暂停，请注意", text(a, R.id.tv_fenxian_tips));
        // tapping day 3 of the bedtime chart shows its bubble
        View chart = a.findViewById(R.id.chartview_go2bed_time);
        draw(chart);
        // 620 px less margins of 20 and 25, split over the month's columns. 2.5 bar widths past
        // x=25 is the middle of the third column, day 3.
        float bar = (620 - 20 - 25) / (float) days.size();
        touch(chart, MotionEvent.ACTION_DOWN, 25 + bar * 2.5f, 100);
        assertTrue(drawn(chart).contains(format("yyyy-MM-dd", day(3, 0, 0)) + " | 23:00|"));
    }

    @Test
    public void picksDaysAndMonths() throws Exception {
        upload(day(3, 23, 0), knownNight());
        upload(day(10, 22, 0), flat(90, 58, 14));
        MainActivity a = report(start());
        click(a, R.id.iv_cal);
        View cal = popup().getContentView().findViewById(R.id.calendar);
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(day(1, 12, 0) * 1000L);
        // Column of day 1 in a Sunday-first week, with Sunday as 0.
        int col = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        for (int d : new int[]{4, 3}) {// 4 has no report, 3 has
            int pos = col + d - 1;
            // Cells are 42 px wide from x=8 and 38 px tall from y=36. Adding 21 and 19 aims at the
            // centre of cell pos.
            touch(cal, MotionEvent.ACTION_UP, 8 + (pos % 7) * 42 + 21, 36 + (pos / 7) * 38 + 19);
        }
        // Day 4 raises the no_report toast first, then day 3 loads with score 94.
        assertEquals(app.getString(R.string.no_report), ShadowToast.getTextOfLatestToast());
        TestUtil.waitUntil(shows(a, R.id.tv_sleep_score, "94"));
        assertEquals(format("yyyy-MM-dd", day(3, 0, 0)), text(a, R.id.tv_date));

        // day to month by the type pop, then the month picker
        click(a, R.id.tv_report_type);
        popup().getContentView().findViewById(R.id.tv_type1).performClick();
        TestUtil.waitUntil(shows(a, R.id.chart_deep_light_sleep, null));
        assertEquals("月报告", text(a, R.id.tv_report_type));
        click(a, R.id.iv_cal);
        GridView months = popup().getContentView().findViewById(R.id.gridView);
        // other is six months from last month, so it never holds an uploaded night.
        int m = Integer.parseInt(format("M", day(3, 0, 0))) - 1, other = (m + 6) % 12;
        for (int i : new int[]{m, other}) {// last month is marked
            ImageView mark = months.getAdapter().getView(i, null, months).findViewById(R.id.iv_item_calendar);
            // Only a month with reports gets the report mark; other months get the transparent
            // drawable.
            assertEquals(i == m ? R.drawable.bg_date_report_item : R.drawable.transparent, shadowOf(mark.getDrawable()).getCreatedFromResId());
        }
        // The item is clicked with position and id both other and no view.
        months.performItemClick(null, other, other);// a month without nights
        TestUtil.waitUntil(shows(a, R.id.tv_date, format("yyyy-", day(3, 0, 0)) + String.format("%02d", other + 1)));
        assertEquals(null, a.findViewById(R.id.chart_deep_light_sleep));
    }

    @Test
    public void monthPickerTurnsYearsWithoutAPillow() throws Exception {
        start();
        // Clears the bound device after login. A new MainActivity is then built so the tab opens
        // with no pillow.
        GlobalInfo.setUserDevice(null);// none bound
        SleepReportFragment.setReportType(SleepReportFragment.REPORT_MONTH);
        MainActivity a = report(Robolectric.buildActivity(MainActivity.class).setup().get());
        click(a, R.id.iv_cal);
        View pop = popup().getContentView();
        int y = Calendar.getInstance().get(Calendar.YEAR);
        for (int id : new int[]{R.id.iv_pre, R.id.iv_next}) {
            pop.findViewById(id).performClick();
            // iv_pre goes back one year and iv_next forward again, so the label returns to the
            // current year.
            assertEquals(String.valueOf(id == R.id.iv_pre ? y - 1 : y), ((TextView) pop.findViewById(R.id.tv_date)).getText().toString());
        }
    }

    @Test
    public void chartDialogsOpenAndDraw() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AdviceDialog advice = new AdviceDialog(a, "早点睡");
        advice.show();
        assertEquals("早点睡", ((TextView) advice.findViewById(R.id.tv_content)).getText());
        advice.findViewById(R.id.btn_ok).performClick();
        assertFalse(advice.isShowing());

        Dialog day = new DayReportChartDialog(a);
        day.show();
        for (int id : new int[]{R.id.rc_heartrate, R.id.rc_breathrate, R.id.cc_dahan}) {
            // Each chart's drawn text must include 21:20.
            assertTrue(drawn(day.findViewById(id)).contains("21:20|"));
        }
        assertTrue(drawn(day.findViewById(R.id.hrc_state)).contains("清醒|"));
        Dialog month = new MonthReportChartDialog(a, 30);
        month.show();
        // The month chart draws one circle per day, 30 here.
        assertEquals(30, draw(month.findViewById(R.id.month_chart)).getCirclePaintHistoryCount());

        // The unit comes from the unitText attribute and is drawn as "/分" after the value.
        SleepIndicator indicator = new SleepIndicator(a, Robolectric.buildAttributeSet().addAttribute(R.attr.unitText, "分").build());
        indicator.setVal("85", Color.GREEN);
        assertEquals("85|/分|", drawn(indicator));
        assertEquals(Paint.Style.FILL, draw(indicator).getDrawnTextEvent(0).paint.getStyle());

        TextView tv = new TextView(a);
        // An empty target string leaves the text unchanged.
        ViewUtils.setSpecifiedTextsColor(tv, "深睡", "", Color.RED);// nothing to colour
        assertEquals("深睡", tv.getText().toString());
    }

    @Test
    public void barChartDrawsAWeekInsideAndDropsAStaleSelection() throws Exception {
        BarChartView chart = new BarChartView(Robolectric.buildActivity(Activity.class).setup().get());
        List<BarChartEntity> week = new ArrayList<>();
        ArrayList<String> dates = new ArrayList<>();
        for (int i = 1; i <= 7; i++) {
            // Day i has a first value of 10*i and two zeros, while setData below gets only two
            // colours.
            week.add(new BarChartEntity(String.valueOf(i), new Float[]{10f * i, 0f, 0f}));
            dates.add("d" + i);
        }
        chart.setOnItemBarClickListener(p -> { });
        chart.setdrawAppropriateRec(false, "", 0, 0, new ArrayList<String>(), 100, false, null, dates, true);
        chart.setData(week, new int[]{Color.GREEN, Color.RED}, "", "");// two bar colours
        chart.setWeekDateList(dates);
        ShadowCanvas c = draw(chart);
        float last = -1;
        for (int i = 0; i < c.getTextHistoryCount(); i++) {
            // Keeps the x of the last "d7" drawn across the whole text history.
            last = "d7".equals(c.getDrawnTextEvent(i).text) ? c.getDrawnTextEvent(i).x : last;
        }
        assertTrue("d7 at " + last, last > 0 && last < 600);// the seventh day's label is inside the chart
        // A touch just right of the d7 label selects day 7. The data then shrinks to 3 days, and
        // drawing must still work with a selection past its end.
        touch(chart, MotionEvent.ACTION_DOWN, last + 5, 100);// selects day 7
        chart.setData(week.subList(0, 3), new int[]{Color.GREEN}, "", "");
        chart.setWeekDateList(dates.subList(0, 3));
        assertTrue(drawn(chart).contains("d3|"));
    }

    @Test
    public void analysesAKnownNight() throws Exception {
        Detail d = detail(day(10, 23, 0), knownNight());
        Analysis an = SleepUtil.sleepAnalysis(d);
        // 8 h in bed (-0), one leave (-3), 23:00 an hour late (-3), 140 min deep (-0), asleep in 10 min (-0)
        assertEquals(Arrays.asList(480, 60, 15, 1, 10, 20, 3, 45, 10, 15, 325, 140, 94),
                Arrays.asList(an.getDuration(), an.getAvgHr(), an.getAvgBr(), an.getLeavePillowCount(), an.getTurnOverCount(),
                        an.getSnoreCount(), an.getBreathPauseCount(), an.getBreathPauseTime(), an.getAsleepTime(),
                        an.getAwakeTime(), an.getLightTime(), an.getDeepTime(), (int) an.getScore()));
        byte[] s = an.getSleepState();// before sleep, light, off the pillow, deep
        assertEquals("0 2 1 3", s[5] + " " + s[50] + " " + s[102] + " " + s[400]);
        // 200 does not fit a signed byte. Comparing both objects as JSON checks that the stored
        // detail comes back unchanged.
        d.getHeartRate()[0] = 200;// stored and read back whole
        DetailDao.getInstance(app).addDetail(Collections.singletonList(d));
        assertEquals(JsonParser.obj2Json(d), JsonParser.obj2Json(DetailDao.getInstance(app).getDetail(SN, d.getStartTime())));
    }

    @Test
    public void gradesTheIndicatorsAtTheirEdges() throws Exception {
        int[][] cases = {// day, h, m, duration, leaves, deep, light, moves, snores, breath, heart, minutes to sleep
            {20, 21, 0, 421, 1, 84, 274, 120, 19, 20, 100, 29},// good
            {21, 22, 30, 421, 2, 80, 274, 121, 100, 21, 101, 30},// fair
            {22, 7, 59, 305, 6, 28, 200, 201, 101, 11, 39, 30}};// poor, counted
        // Icons expected per case: ic_good for good, ic_poor for fair and ic_warn for poor.
        int[] icons = {R.drawable.ic_good, R.drawable.ic_poor, R.drawable.ic_warn};
        int[] ids = {R.id.iv_go2bed_time, R.id.iv_onbed_time, R.id.iv_deep_time, R.id.iv_leave_bed, R.id.iv_body_move,
                R.id.iv_snore_count, R.id.iv_avg_br, R.id.iv_avg_hr, R.id.iv_sleep_efficiency};
        // start only logs in and connects. Each case stores its analysis and then builds its own
        // MainActivity so the report reads it.
        start();
        for (int k = 0; k < 3; k++) {
            int[] c = cases[k];
            Analysis an = new Analysis();
            an.setSN(SN);
            an.setStartTime(day(c[0], c[1], c[2]));
            an.setDuration(c[3]);
            an.setLeavePillowCount(c[4]);
            an.setDeepTime(c[5]);
            an.setLightTime(c[6]);
            an.setTurnOverCount(c[7]);
            an.setSnoreCount(c[8]);
            an.setAvgBr(c[9]);
            an.setAvgHr(c[10]);
            an.setAsleepTime(c[11]);
            // A 10-byte sleep state and a 10-minute detail let the report open. The graded values
            // come from the Analysis fields set above.
            an.setSleepState(new byte[10]);
            AnalysisDao.getInstance(app).addAnalysis(Collections.singletonList(an));
            // Stored under the analysis start time so the report finds a detail for the same
            // night.
            DetailDao.getInstance(app).addDetail(Collections.singletonList(detail(an.getStartTime(), flat(10, 60, 15))));
            MainActivity a = report(Robolectric.buildActivity(MainActivity.class).setup().get());
            for (int id : ids) {
                assertEquals(k + "/" + id, icons[k], icon(a, id));
            }
            // The poor case fails all nine graded indicators and the remind text counts them. The
            // other two cases show 暂无.
            assertEquals(k < 2 ? "暂无" : "有9项指标不达标", text(a, R.id.tv_remind));
            // Only 29 minutes to fall asleep shows green; the 30 minutes of the fair case already
            // turns red.
            assertEquals(k < 1 ? R.drawable.iv_green : R.drawable.iv_red, icon(a, R.id.iv_asleep_duration_level));
        }
    }
}
