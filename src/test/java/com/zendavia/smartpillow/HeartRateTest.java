/*
 * Exercises MainActivity's startup and heart-rate tab against a PillowDevice installed under the
 * bound SN, whose readings and power the tests set. It also covers exit confirmation, the
 * first-run guide and the target sleep time screen. setUp marks the guide as seen, turns the
 * shadow Bluetooth adapter on and stores a logged-in user bound to the pillow. Each test then
 * calls start() or connected(); connected() also waits for the "已连接" title and for command 0x0B to
 * reach the pillow. Readings arrive asynchronously, so checks on them go through TestUtil.runUntil
 * with shows() predicates, and tearDown releases BleHelper and clears GlobalInfo before the next
 * test.
 */
package com.zendavia.smartpillow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zendavia.smartpillow.activity.BindDeviceActivity;
import com.zendavia.smartpillow.activity.MainActivity;
import com.zendavia.smartpillow.activity.SetTargetSleepTimeActivity;
import com.zendavia.smartpillow.bean.BleDevice;
import com.zendavia.smartpillow.bean.UserInfo;
import com.zendavia.smartpillow.bluetooth.BleHelper;
import com.zendavia.smartpillow.cofig.GlobalInfo;
import com.zendavia.smartpillow.fragment.HeartRateFragment;
import com.zendavia.smartpillow.util.JsonParser;
import com.zendavia.smartpillow2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubs.PillowDevice;

/** Main screen, heart-rate tab and target sleep time, with the pillow's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HeartRateTest {

    /**
     * Serves as both the pillow's serial number and its address, so the installed PillowDevice and
     * the bound user refer to the same device.
     */
    private static final String SN = "A1B2C3";
    /**
     * The app's "appConfig" preferences, which hold main_guide and the saved target sleep times.
     */
    private SharedPreferences prefs;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("appConfig", Context.MODE_PRIVATE);
        // With the guide marked as seen, no first-run dialog covers the tab;
        // firstRunShowsTheGuideOnce removes this key.
        prefs.edit().putBoolean("main_guide", true).commit();
        // Bluetooth is on, so start() moves straight to connecting;
        // bluetoothOffAsksToEnableThenConnects turns it off again.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        login(SN);
    }

    @After
    public void tearDown() {
        // Releasing the BleHelper and clearing GlobalInfo keep this test's connection and user out
        // of the next test.
        BleHelper.getInstance(RuntimeEnvironment.getApplication()).release();
        GlobalInfo.clearCache();
    }

    /** What LoginActivity leaves behind: the user and, if bound, the pillow (SN as its address). */
    private static void login(String sn) {
        // The user is parsed from JSON, with id 7 and the same number for account and phone.
        UserInfo user = JsonParser.parseObject("{\"id\":7,\"account\":\"13800000000\",\"phone\":\"13800000000\"}", UserInfo.class);
        // A null sn leaves the user without a device, the unbound case.
        if (sn != null) {
            BleDevice d = new BleDevice();
            d.setSn(sn);
            // The address is set to the SN too, matching the value the PillowDevice is installed
            // under.
            d.setAddress(sn);
            user.setDevice(d);
        }
        GlobalInfo.setUser(user);
    }

    private MainActivity start() {
        // The controller is kept so tests can pause, resume or destroy MainActivity later.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Builds a predicate for TestUtil.runUntil that becomes true once the view's text exactly
     * equals s.
     */
    private static Callable<Boolean> shows(final Activity a, final int id, final String s) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return s.equals(text(a, id));
            }
        };
    }

    private MainActivity connected(PillowDevice pillow) throws Exception {
        MainActivity a = start();
        // Right after setup the title still reads "正在连接"; the connection completes later.
        assertEquals("正在连接", text(a, R.id.tv_title));
        TestUtil.runUntil(shows(a, R.id.tv_title, "已连接"));
        // awaitCommand returns false if 0x0B has not arrived within 3000 ms, which fails the test.
        assertTrue(pillow.awaitCommand(0x0B, 3000));
        return a;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Runs the tasks the click posted, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectsToBoundPillowAndShowsLiveReadings() throws Exception {
        PillowDevice pillow = PillowDevice.install(SN);
        // From the assertions below, these values appear as heart rate 72, breath rate 16 and
        // "电量：80%". State 0 shows the monitoring tip.
        pillow.setLive(72, 16, 0, 80);
        MainActivity a = connected(pillow);
        TestUtil.runUntil(shows(a, R.id.tv_heart_rate, "72"));
        assertEquals("16", text(a, R.id.tv_breath_rate));
        assertEquals("电量：80%", text(a, R.id.tv_battery));
        assertEquals("智能枕头正在监测您的睡眠", text(a, R.id.tv_monitor_tips));
        assertTrue(pillow.isRealtimeOn());

        pillow.setLive(150, 20, 6, 79);// rates over 127 and the body-move state
        TestUtil.runUntil(shows(a, R.id.tv_sleep_state, "体动"));
        // While state 6 is shown, the heart-rate number is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.tv_heart_rate).getVisibility());
        pillow.setLive(150, 20, 0, 79);
        // Back in state 0, the heart rate 150 shows in full and the state label is hidden.
        TestUtil.runUntil(shows(a, R.id.tv_heart_rate, "150"));
        assertEquals(View.GONE, a.findViewById(R.id.tv_sleep_state).getVisibility());
        // State 4 with zero rates shows "离床".
        pillow.setLive(0, 0, 4, 79);
        TestUtil.runUntil(shows(a, R.id.tv_sleep_state, "离床"));

        main.pause();// leaving the tab stops the live readings
        // Pausing sends 0x0B again, and afterwards the pillow reports realtime off.
        assertTrue(pillow.awaitCommand(0x0B, 3000));
        assertFalse(pillow.isRealtimeOn());
    }

    @Test
    public void startsAndStopsANight() throws Exception {
        PillowDevice pillow = PillowDevice.install(SN);
        pillow.setLive(60, 14, 0, 90);
        final MainActivity a = connected(pillow);
        // When connected and not recording, the button reads "开始睡眠".
        assertEquals("开始睡眠", text(a, R.id.btn_start_stop));
        click(a, R.id.btn_start_stop);
        // Starting sends 0x1E. The button then reads "起床" and the pillow records.
        assertTrue(pillow.awaitCommand(0x1E, 3000));
        assertEquals("起床", text(a, R.id.btn_start_stop));
        assertTrue(pillow.isRecording());

        // a short night: asks first; Cancel keeps recording, OK stops without a report
        click(a, R.id.btn_start_stop);
        // The latest dialog is the short-night question, identified by its no_report_tips text.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.no_report_tips), ((TextView) ask.findViewById(R.id.tv_content)).getText().toString());
        // Cancel dismisses the dialog and leaves the pillow recording.
        ask.findViewById(R.id.btn_cancel).performClick();
        assertFalse(ask.isShowing());
        assertTrue(pillow.isRecording());
        click(a, R.id.btn_start_stop);
        // OK sends 0x1E again and ends the recording, and the heart-rate tab stays selected.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(pillow.awaitCommand(0x1E, 3000));
        assertEquals("开始睡眠", text(a, R.id.btn_start_stop));
        assertFalse(pillow.isRecording());
        assertTrue(((RadioButton) a.findViewById(R.id.rb_heart_rate)).isChecked());
    }

    @Test
    public void longNightStopsAndOpensTheReport() throws Exception {
        PillowDevice pillow = PillowDevice.install(SN);
        MainActivity a = connected(pillow);
        click(a, R.id.btn_start_stop);
        assertTrue(pillow.awaitCommand(0x1E, 3000));
        assertEquals("起床", text(a, R.id.btn_start_stop));
        // the night began 11 minutes ago (the tab times it by the wall clock)
        Field start = HeartRateFragment.class.getDeclaredField("startSleepTime");
        // startSleepTime is a private static field, so it is read and written with a null target.
        start.setAccessible(true);
        // Subtracting 11 * 60 = 660 from the stored start time dates the night 11 minutes earlier,
        // long enough that stopping asks no question.
        start.setInt(null, start.getInt(null) - 11 * 60);
        // no question; the report tab opens
        a.findViewById(R.id.btn_start_stop).performClick();
        // The null result shows that no dialog was created during this test.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(((RadioButton) a.findViewById(R.id.rb_sleep_report)).isChecked());
        // Idling lets the report tab finish its posted work before the sync icon is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.findViewById(R.id.iv_sync).isShown());
    }

    @Test
    public void disconnectThenNotConnectedThenReconnectByTitleIcon() throws Exception {
        PillowDevice pillow = PillowDevice.install(SN);
        pillow.setLive(70, 15, 0, 50);
        final MainActivity a = connected(pillow);
        TestUtil.runUntil(shows(a, R.id.tv_heart_rate, "70"));
        pillow.setPowered(false);
        // With the pillow powered off, the title waits for "已断开" and the readings fall back to
        // "--".
        TestUtil.runUntil(shows(a, R.id.tv_title, "已断开"));
        assertEquals("--", text(a, R.id.tv_heart_rate));
        assertEquals("电量：--", text(a, R.id.tv_battery));
        // The title's right-hand icon appears for reconnecting.
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_right).getVisibility());

        click(a, R.id.btn_start_stop);// not connected: only a tip
        Dialog tips = ShadowDialog.getLatestDialog();
        assertEquals("连接设备", ((TextView) tips.findViewById(R.id.tv_title)).getText().toString());
        assertFalse(pillow.isRecording());

        // With power restored, tapping that icon starts a new connection, and the icon hides once
        // the title reads "已连接".
        pillow.setPowered(true);
        click(a, R.id.iv_right);
        assertEquals("正在连接", text(a, R.id.tv_title));
        TestUtil.runUntil(shows(a, R.id.tv_title, "已连接"));
        TestUtil.runUntil(shows(a, R.id.tv_heart_rate, "70"));
        assertEquals(View.GONE, a.findViewById(R.id.iv_right).getVisibility());
    }

    @Test
    public void pillowOutOfReachEndsDisconnected() throws Exception {
        // The pillow is installed but unpowered, so the scan cannot find it.
        PillowDevice.install(SN).setPowered(false);
        MainActivity a = start();
        TestUtil.runUntil(shows(a, R.id.tv_title, "已断开"));// the scan (12 s) finds nothing and no address is cached
    }

    @Test
    public void noDeviceTitleIconOpensBinding() {
        // Replaces setUp's bound user with one that has no device.
        login(null);
        MainActivity a = start();
        assertEquals("未绑定设备", text(a, R.id.tv_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_no_device).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layout_data).getVisibility());
        // Without a bound device, no scan starts.
        assertFalse(BleHelper.getInstance(a).isScanning());
        click(a, R.id.iv_right);
        assertEquals(BindDeviceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksBeforeExit() {
        MainActivity a = start();
        // The back key is sent through onKeyDown, which opens the exit question.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定退出吗？", shadowOf(d).getMessage().toString());
        // The negative button keeps the activity open.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the positive button lets the finish take effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToEnableThenConnects() throws Exception {
        // Bluetooth is off before start(), so MainActivity asks for it to be enabled instead of
        // scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        PillowDevice.install(SN);
        MainActivity a = start();
        Intent ask = shadowOf(a).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        assertFalse(BleHelper.getInstance(a).isScanning());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The adapter is enabled before RESULT_OK arrives, so the connection can proceed to "已连接".
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, null);
        TestUtil.runUntil(shows(a, R.id.tv_title, "已连接"));

        // refused: the app closes
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With Bluetooth off again, pause and resume make the activity issue a new enable request.
        main.pause().resume();
        // Answering that request with RESULT_CANCELED finishes the activity.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void firstRunShowsTheGuideOnce() {
        // Removing the key recreates a first run.
        prefs.edit().remove("main_guide").commit();
        MainActivity a = start();
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        assertEquals(a.getString(R.string.guide_main_msg), ((TextView) guide.findViewById(R.id.tv_content)).getText().toString());
        guide.findViewById(R.id.btn_ok).performClick();
        assertFalse(guide.isShowing());
        assertTrue(prefs.getBoolean("main_guide", false));
        // The first activity is destroyed and ShadowDialog is reset, so getLatestDialog can only
        // be non-null if the second start shows the guide again.
        main.pause().stop().destroy();
        ShadowDialog.reset();
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void targetSleepTimeIsPickedSavedAndShown() {
        MainActivity a = start();
        // With no target saved, the label reads "设置闹钟".
        assertEquals("设置闹钟", text(a, R.id.tv_clock));
        click(a, R.id.tv_clock);
        Intent set = shadowOf(a).getNextStartedActivity();
        assertEquals(SetTargetSleepTimeActivity.class.getName(), set.getComponent().getClassName());
        // Pausing MainActivity mirrors the launch of another screen, and main.resume() below
        // refreshes the label.
        main.pause();
        SetTargetSleepTimeActivity s = Robolectric.buildActivity(SetTargetSleepTimeActivity.class, set).setup().get();
        // drag the bedtime hour wheel up by one item: 22 -> 23
        View wheel = s.findViewById(R.id.go2bed_time_hour);
        // step is 2 * 20 scaled pixels, which the test takes as one wheel item. At scaledDensity
        // 1.0 that is 40 px, so the drag runs from y 200 to y 160 and moves the hour from 22 to
        // 23.
        float step = 2 * 20 * s.getResources().getDisplayMetrics().scaledDensity;
        long t = SystemClock.uptimeMillis();
        // Down, move and up are dispatched in order, a second apart, at a fixed x of 10.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 10, 200 - step, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 10, 200 - step, 0));
        click(s, R.id.btn_save);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(s.isFinishing());
        // Bedtime is saved as 23:00, and the untouched wake time is saved as 7:30.
        assertEquals(23, prefs.getInt("go2bed_time_h", -1));
        assertEquals(0, prefs.getInt("go2bed_time_m", -1));
        assertEquals(7, prefs.getInt("leavebed_time_h", -1));
        assertEquals(30, prefs.getInt("leavebed_time_m", -1));
        main.resume();
        // After resume, the label reads "已设置".
        assertEquals("已设置", text(a, R.id.tv_clock));
    }
}
