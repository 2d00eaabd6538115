package com.zendavia.smartpillow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zendavia.smartpillow.activity.LoginActivity;
import com.zendavia.smartpillow.activity.MainActivity;
import com.zendavia.smartpillow.bean.Analysis;
import com.zendavia.smartpillow.bean.Detail;
import com.zendavia.smartpillow.bluetooth.BleHelper;
import com.zendavia.smartpillow.cofig.AppConfig;
import com.zendavia.smartpillow.cofig.GlobalInfo;
import com.zendavia.smartpillow.cofig.WebConfig;
import com.zendavia.smartpillow.db.AnalysisDao;
import com.zendavia.smartpillow.db.DetailDao;
import com.zendavia.smartpillow.db.SummaryDao;
import com.zendavia.smartpillow.fragment.SleepReportFragment;
import com.zendavia.smartpillow.util.HttpUtil;
import com.zendavia.smartpillow.util.JsonParser;
import com.zendavia.smartpillow.util.SleepUtil;
import com.zendavia.smartpillow.view.AdviceDialog;
import com.zendavia.smartpillow.view.DayReportChartDialog;
import com.zendavia.smartpillow.view.MonthReportChartDialog;
import com.zendavia.smartpillow.view.SleepIndicator;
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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Callable;

import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.view.ColumnChartView;
import stubs.PillowDevice;
import stubs.PillowServer;

/** Nights: sync from the pillow, server history, day and month reports, calendars, chart dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    private static final String PHONE = "13900000006", PW = "pw0006", SN = "RPT006";
    private Application app;
    private PillowServer server;
    private PillowDevice pillow;
    private long uid;

    /** MainActivity without its first tab, whose layout belongs to another issue. */
    public static class Main extends MainActivity {
        @Override
        protected void initUI() {
            connectDeviceIfNeed();
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        for (Class<?> c : new Class<?>[]{SummaryDao.class, DetailDao.class, AnalysisDao.class}) {
            Field f = c.getDeclaredField("instance");// singletons still on an earlier test's database
            f.setAccessible(true);
            f.set(null, null);
        }
        SleepReportFragment.setReportType(SleepReportFragment.REPORT_DAY);
        server = TestUtil.startServer();
        pillow = PillowDevice.install(SN);
        // the account and its bound pillow, as registration, an earlier login and binding leave them
        call("POST", "/api/user/register/verification", "{phone:'" + PHONE + "'}");
        call("POST", "/api/user/register", "{phone:'" + PHONE + "',password:'" + PW + "',verifyCode:'" + server.lastSmsCode(PHONE) + "'}");
        call("GET", "/login/captcha", null);
        JSONObject login = new JSONObject(call("POST", "/login", "{nameOrEmailOrPhone:'" + PHONE + "',password:'" + PW + "',captcha:'" + server.lastCaptcha() + "'}"));
        GlobalInfo.setTOKEN(login.getString("token"));
        uid = login.getLong("accountId");
        call("POST", "/api/device/upload", "{sn:'" + SN + "',mac:'" + pillow.getAddress() + "'}");
        call("POST", "/api/device/" + SN + "/bindMe", "{}");
        AppConfig.saveAccount(PHONE, PW, (int) uid, GlobalInfo.getTOKEN(), PillowServer.TOKEN_SECONDS);
        AppConfig.saveServerReportStartTime(PHONE, SN, day(1, 0, 0) - 7200);// history pulled up to then
    }

    @After
    public void tearDown() throws Exception {
        BleHelper.getInstance(app).release();
        GlobalInfo.clearCache();
        server.stop();
    }

    private static String call(String method, String path, String json) throws Exception {
        return HttpUtil.doCommen4String(method, WebConfig.SERVER_HOST + path, json == null ? null : new JSONObject(json));
    }

    /** Seconds of a time last month, here. */
    private static int day(int day, int h, int m) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -1);
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), day, h, m, 0);
        return (int) (c.getTimeInMillis() / 1000);
    }

    private static String format(String pattern, int time) {
        return new SimpleDateFormat(pattern).format(new Date(time * 1000L));
    }

    /** 480 minutes: 10 restless, then quiet at heart rates 64, 60, 54; off the pillow 100-104, snoring 300-319, breath pauses 400-402. */
    private static int[][] knownNight() {
        int[][] n = flat(480, 0, 15);
        for (int i = 0; i < 480; i++) {
            n[0][i] = i < 10 ? 70 : i < 170 ? 64 : i < 340 ? 60 : 54;
            n[1][i] = i < 10 ? 16 : 15;
            n[2][i] = i < 10 ? 1 : i >= 300 && i < 320 ? 5 : i >= 400 && i < 403 ? 3 : 0;
            n[3][i] = n[2][i] == 3 ? 15 : 0;
            if (i >= 100 && i < 105) {
                n[0][i] = n[1][i] = 0;
                n[2][i] = 4;
            }
        }
        return n;
    }

    /** Quiet minutes at one heart and breath rate. */
    private static int[][] flat(int minutes, int hr, int br) {
        int[][] n = new int[4][minutes];
        Arrays.fill(n[0], hr);
        Arrays.fill(n[1], br);
        return n;
    }

    private static Detail detail(int start, int[][] n) {
        Detail d = new Detail();
        d.setSN(SN);
        d.setStartTime(start);
        d.setHeartRate(new short[n[0].length]);
        d.setBreathRate(new short[n[0].length]);
        d.setStatus(new byte[n[0].length]);
        d.setStatusValue(new byte[n[0].length]);
        for (int i = 0; i < n[0].length; i++) {
            d.getHeartRate()[i] = (short) n[0][i];
            d.getBreathRate()[i] = (short) n[1][i];
            d.getStatus()[i] = (byte) n[2][i];
            d.getStatusValue()[i] = (byte) n[3][i];
        }
        return d;
    }

    /** A night on the server, uploaded as a sync on another phone does. */
    private void upload(int start, int[][] n) {
        Detail d = detail(start, n);
        d.setUid(uid);
        assertTrue(HttpUtil.uploadHistoryData(d));
    }

    private static void until(Callable<Boolean> c) throws Exception {
        for (int i = 0; !c.call(); i++) {// the login's history pull takes a few seconds
            if (i > 2000) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static Callable<Boolean> shows(final Activity a, final int id, final String s) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View v = a.findViewById(id);
                return v != null && v.isShown() && (s == null || s.equals(text(a, id)));
            }
        };
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String texts(Activity a, int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            sb.append(text(a, id)).append('|');
        }
        return sb.toString();
    }

    private static int icon(Activity a, int id) {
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
        v.measure(View.MeasureSpec.makeMeasureSpec(620, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 620, 360);
        Canvas c = new Canvas(Bitmap.createBitmap(620, 360, Bitmap.Config.ARGB_8888));
        v.draw(c);
        return shadowOf(c);
    }

    private static String texts(ShadowCanvas c) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < c.getTextHistoryCount(); i++) {
            sb.append(c.getDrawnTextEvent(i).text).append('|');
        }
        return sb.toString();
    }

    private static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the login screen (stored account), with the night history pulled, to the main screen linked to the pillow. */
    private Main start() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_button).performClick();
        final Intent[] next = new Intent[1];
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (next[0] = shadowOf(login).getNextStartedActivity()) != null;
            }
        });
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        Main main = Robolectric.buildActivity(Main.class, next[0]).setup().get();
        for (int i = 0; i < 40 && !BleHelper.getInstance(app).isConnected(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(BleHelper.getInstance(app).isConnected());
        return main;
    }

    /** The report tab of a new main screen. */
    private static Main report(Main a) throws Exception {
        click(a, R.id.rb_sleep_report);
        until(shows(a, R.id.tv_date, null));
        return a;
    }

    @Test
    public void syncsNightsFromThePillow() throws Exception {
        int start = day(10, 23, 0);
        int[][] n = knownNight();
        pillow.addNight(start, n[0], n[1], n[2], n[3]);
        Main a = report(start());
        click(a, R.id.iv_sync);
        until(shows(a, R.id.tv_sleep_score, "94"));
        assertEquals(format("yyyy-MM-dd", start), text(a, R.id.tv_date));
        assertTrue(pillow.awaitCommand(0x14, 1000));// marked done on the pillow
        JSONArray up = new JSONArray(call("GET", "/api/user/" + uid + "/detail/raw_data?initOffset=0&termOffset=" + Long.MAX_VALUE, null));
        assertEquals(start * 1000L, up.getJSONObject(0).getLong("i"));
        assertEquals(1926, android.util.Base64.decode(up.getJSONObject(0).getString("d"), 0).length);
    }

    @Test
    public void syncsByItselfAfterANightIsStopped() throws Exception {
        Main a = start();
        BleHelper ble = BleHelper.getInstance(app);
        pillow.setLive(62, 14, 0, 90);
        ble.startSleep();
        assertTrue(pillow.awaitCommand(0x1E, 3000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(12));
        ble.stopSleep();// what the heart-rate tab does when a night is stopped
        a.go2ReportTab();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));// the automatic sync waits 3 s
        until(shows(a, R.id.tv_sleep_duration, "0小时12分钟"));
        assertEquals("62次/分", text(a, R.id.tv_avg_hr));
        assertTrue(pillow.awaitCommand(0x14, 1000));
    }

    @Test
    public void pullsTheServerHistoryAfterLogin() throws Exception {
        upload(day(10, 23, 0), knownNight());
        upload(day(12, 22, 30), flat(60, 130, 22));// rates over 127
        Main a = report(start());
        assertEquals(format("yyyy-MM-dd", day(12, 22, 30)), text(a, R.id.tv_date));
        assertEquals("130次/分", text(a, R.id.tv_avg_hr));
        assertEquals(R.drawable.ic_poor, icon(a, R.id.iv_avg_hr));
        assertEquals(94, AnalysisDao.getInstance(app).getAnalysis(SN, day(10, 23, 0)).getScore());
    }

    @Test
    public void showsTheDayReport() throws Exception {
        upload(day(10, 23, 0), knownNight());
        app.getSharedPreferences("appConfig", 0).edit().putInt("go2bed_time_h", 22).putInt("go2bed_time_m", 0)
                .putInt("leavebed_time_h", 7).putInt("leavebed_time_m", 30).commit();
        Main a = report(start());
        assertEquals("94|优秀|23:00~07:00|8小时0分钟|0小时15分钟|5小时25分钟|2小时20分钟|暂无|96%|10分钟|平均心率：60|平均呼吸率：15|",
                texts(a, R.id.tv_sleep_score, R.id.tv_sleep_level, R.id.tv_sleep_time, R.id.tv_sleep_duration,
                        R.id.tv_wake_duration, R.id.tv_light_duration, R.id.tv_deep_duration, R.id.tv_remind,
                        R.id.tv_sleep_efficiency, R.id.tv_asleep_duration, R.id.tv_avg_hr1, R.id.tv_avg_br1));
        int[] ids = {R.id.iv_go2bed_time, R.id.iv_onbed_time, R.id.iv_deep_time, R.id.iv_leave_bed, R.id.iv_body_move,
                R.id.iv_snore_count, R.id.iv_avg_br, R.id.iv_avg_hr, R.id.iv_sleep_efficiency};
        for (int i = 0; i < ids.length; i++) {// late to bed and snoring 20 times are fair, the rest good
            assertEquals(i == 0 || i == 5 ? R.drawable.ic_poor : R.drawable.ic_good, icon(a, ids[i]));
        }
        assertEquals(R.drawable.iv_green, icon(a, R.id.iv_asleep_duration_level));
        // against the targets 22:00 and 07:30 only the bedtime is an hour off
        assertEquals("目标上床时间 22:00|23:00|目标起床时间 07:30|07:00|", texts(a, R.id.tv_target_go2bedtime,
                R.id.tv_go2bed_time1, R.id.tv_target_leavebedtime, R.id.tv_leavebed_time1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_go2bed_time_level).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.iv_leavebed_time_level).getVisibility());
        for (int id : new int[]{R.id.layout_leavebed_chart, R.id.layout_hr_chart, R.id.layout_br_chart,
                R.id.layout_bodymove_chart, R.id.layout_snore_chart, R.id.layout_br_pause}) {
            assertTrue(texts(draw(((ViewGroup) a.findViewById(id)).getChildAt(0))).contains("|"));
        }
        String state = texts(draw(((ViewGroup) a.findViewById(R.id.layout_sleepstate_chart)).getChildAt(0)));
        assertTrue(state, state.contains("入睡|") && state.contains("离床5分钟|"));
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.layout_fenxian_tips)).getChildCount());// one a breath pause
    }

    @Test
    public void showsTheMonthReport() throws Exception {
        upload(day(1, 1, 30), flat(60, 60, 15));// the month before's last night
        upload(day(3, 23, 0), knownNight());
        upload(day(4, 1, 30), flat(120, 60, 15));// the same night's day, fewer minutes: left out
        upload(day(5, 22, 0), flat(90, 58, 14));
        SleepReportFragment.setReportType(SleepReportFragment.REPORT_MONTH);
        Main a = report(start());
        until(shows(a, R.id.chart_deep_light_sleep, null));
        assertEquals(format("yyyy-MM", day(3, 0, 0)), text(a, R.id.tv_date));
        java.util.List<Column> days = ((ColumnChartView) a.findViewById(R.id.chart_deep_light_sleep)).getColumnChartData().getColumns();
        String deepRest = "";
        for (int d = 0; d < 5; d++) {
            deepRest += (int) days.get(d).getValues().get(0).getValue() + "/" + (int) days.get(d).getValues().get(1).getValue() + " ";
        }
        assertEquals("0/0 0/0 140/340 0/0 0/90 ", deepRest);
        assertEquals((Integer.parseInt(format("M", day(3, 0, 0)))) + "月有1天出现呼吸暂停，请注意", text(a, R.id.tv_fenxian_tips));
        // tapping day 3 of the bedtime chart shows its bubble
        View chart = a.findViewById(R.id.chartview_go2bed_time);
        draw(chart);
        float bar = (620 - 20 - 25) / (float) days.size();
        touch(chart, MotionEvent.ACTION_DOWN, 25 + bar * 2.5f, 100);
        assertTrue(texts(draw(chart)).contains(format("yyyy-MM-dd", day(3, 0, 0)) + " | 23:00|"));
    }

    @Test
    public void picksDaysAndMonths() throws Exception {
        upload(day(3, 23, 0), knownNight());
        upload(day(10, 22, 0), flat(90, 58, 14));
        Main a = report(start());
        click(a, R.id.iv_cal);
        View cal = popup().getContentView().findViewById(R.id.calendar);
        assertEquals(format("yyyy-MM", day(10, 0, 0)), ((TextView) popup().getContentView().findViewById(R.id.tv_date)).getText());
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(day(1, 12, 0) * 1000L);
        int col = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        for (int d : new int[]{4, 3}) {// 4 has no report, 3 has
            int pos = col + d - 1;
            touch(cal, MotionEvent.ACTION_UP, 8 + (pos % 7) * 42 + 21, 36 + (pos / 7) * 38 + 19);
        }
        assertEquals(app.getString(R.string.no_report), ShadowToast.getTextOfLatestToast());
        until(shows(a, R.id.tv_sleep_score, "94"));
        assertEquals(format("yyyy-MM-dd", day(3, 0, 0)), text(a, R.id.tv_date));

        // day to month by the type pop, then the month picker
        click(a, R.id.tv_report_type);
        TextView type = popup().getContentView().findViewById(R.id.tv_type1);
        assertEquals("月报告", type.getText());
        type.performClick();
        until(shows(a, R.id.chart_deep_light_sleep, null));
        assertEquals("月报告", text(a, R.id.tv_report_type));
        click(a, R.id.iv_cal);
        GridView months = popup().getContentView().findViewById(R.id.gridView);
        int m = Integer.parseInt(format("M", day(3, 0, 0))) - 1, other = (m + 6) % 12;
        assertEquals(format("yyyy", day(3, 0, 0)), ((TextView) popup().getContentView().findViewById(R.id.tv_date)).getText());
        for (int i : new int[]{m, other}) {// last month is marked
            ImageView mark = months.getAdapter().getView(i, null, months).findViewById(R.id.iv_item_calendar);
            assertEquals(i == m ? R.drawable.bg_date_report_item : R.drawable.transparent, shadowOf(mark.getDrawable()).getCreatedFromResId());
        }
        months.performItemClick(null, other, other);
        until(shows(a, R.id.tv_date, format("yyyy-", day(3, 0, 0)) + String.format("%02d", other + 1)));
        assertEquals(null, a.findViewById(R.id.chart_deep_light_sleep));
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
            assertTrue(texts(draw(day.findViewById(id))).contains("21:20|"));
        }
        assertTrue(texts(draw(day.findViewById(R.id.hrc_state))).contains("清醒|"));
        Dialog month = new MonthReportChartDialog(a, 30);
        month.show();
        assertEquals(30, draw(month.findViewById(R.id.month_chart)).getCirclePaintHistoryCount());

        SleepIndicator indicator = new SleepIndicator(a, Robolectric.buildAttributeSet().addAttribute(R.attr.unitText, "分").build());
        indicator.setVal("85", Color.GREEN);
        assertEquals("85|/分|", texts(draw(indicator)));
    }

    @Test
    public void analysesAKnownNight() {
        Detail d = detail(day(10, 23, 0), knownNight());
        Analysis an = SleepUtil.sleepAnalysis(d);
        // 8 h in bed (-0), one leave (-3), 23:00 an hour late (-3), 140 min deep (-0), asleep in 10 min (-0)
        assertEquals(Arrays.asList(480, 60, 15, 1, 10, 20, 3, 45, 10, 15, 325, 140, 94),
                Arrays.asList(an.getDuration(), an.getAvgHr(), an.getAvgBr(), an.getLeavePillowCount(), an.getTurnOverCount(),
                        an.getSnoreCount(), an.getBreathPauseCount(), an.getBreathPauseTime(), an.getAsleepTime(),
                        an.getAwakeTime(), an.getLightTime(), an.getDeepTime(), (int) an.getScore()));
        byte[] s = an.getSleepState();// before sleep, light, off the pillow, deep
        assertEquals("0 2 1 3", s[5] + " " + s[50] + " " + s[102] + " " + s[400]);
        // stored and read back whole
        d.getHeartRate()[0] = 200;
        DetailDao.getInstance(app).addDetail(Collections.singletonList(d));
        AnalysisDao.getInstance(app).addAnalysis(Collections.singletonList(an));
        assertEquals(JsonParser.obj2Json(d), JsonParser.obj2Json(DetailDao.getInstance(app).getDetail(SN, d.getStartTime())));
        Analysis back = AnalysisDao.getInstance(app).getLastAnalysis(SN);
        back.setId(0);
        assertEquals(JsonParser.obj2Json(an), JsonParser.obj2Json(back));
    }

    @Test
    public void gradesTheIndicatorsAtTheirEdges() throws Exception {
        int[][] cases = {// day, h, m, duration, leaves, deep, light, moves, snores, breath, heart, minutes to sleep
            {20, 21, 0, 421, 1, 84, 274, 120, 19, 20, 100, 29},// good
            {21, 22, 30, 421, 2, 80, 274, 121, 100, 21, 101, 30},// fair
            {22, 7, 59, 305, 6, 28, 200, 201, 101, 11, 39, 30}};// poor, counted
        int[] icons = {R.drawable.ic_good, R.drawable.ic_poor, R.drawable.ic_warn};
        int[] ids = {R.id.iv_go2bed_time, R.id.iv_onbed_time, R.id.iv_deep_time, R.id.iv_leave_bed, R.id.iv_body_move,
                R.id.iv_snore_count, R.id.iv_avg_br, R.id.iv_avg_hr, R.id.iv_sleep_efficiency};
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
            an.setSleepState(new byte[10]);
            AnalysisDao.getInstance(app).addAnalysis(Collections.singletonList(an));
            DetailDao.getInstance(app).addDetail(Collections.singletonList(detail(an.getStartTime(), flat(10, 60, 15))));
            Main a = report(Robolectric.buildActivity(Main.class).setup().get());
            for (int id : ids) {
                assertEquals(k + "/" + id, icons[k], icon(a, id));
            }
            assertEquals(k < 2 ? "暂无" : "有9项指标不达标", text(a, R.id.tv_remind));
            assertEquals(k < 1 ? R.drawable.iv_green : R.drawable.iv_red, icon(a, R.id.iv_asleep_duration_level));
        }
    }

    @Test
    public void showsWhenThereIsNoData() throws Exception {
        Main a = report(start());
        assertEquals(format("yyyy-MM-dd", (int) (System.currentTimeMillis() / 1000)), text(a, R.id.tv_date));
        assertEquals(null, a.findViewById(R.id.tv_sleep_score));
        click(a, R.id.iv_sync);
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getString(R.string.tips_download_no_data).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        pillow.setPowered(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(a, R.id.iv_sync);
        assertEquals(app.getString(R.string.tips_download_data_device_disconnect), ShadowToast.getTextOfLatestToast());
        click(a, R.id.tv_report_type);
        popup().getContentView().findViewById(R.id.tv_type1).performClick();
        until(shows(a, R.id.tv_date, format("yyyy-MM", (int) (System.currentTimeMillis() / 1000))));
        assertEquals(null, a.findViewById(R.id.chart_deep_light_sleep));
    }
}
