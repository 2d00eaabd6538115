/*
 * Robolectric tests walk binding a pillow by SN and by scan, the My device screen with unbinding,
 * refusals and failed connects, and how the Bluetooth link recovers, against a stub server and
 * stub pillows. setUp grants location, reports Bluetooth on, starts the server and installs a
 * pillow under SN; tearDown releases the shared BleHelper and clears GlobalInfo so no link or
 * token survives into the next test. register and login go straight through HttpUtil and set the
 * same state the app's own tasks set, so a test can begin past the login screen. next builds the
 * activity named by the last started intent, and pickScanned feeds BindDeviceActivity the result a
 * scan would return.
 */
package com.zendavia.smartpillow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavia.smartpillow.activity.BindDeviceActivity;
import com.zendavia.smartpillow.activity.DeviceInfoActivity;
import com.zendavia.smartpillow.activity.DeviceListActivity;
import com.zendavia.smartpillow.activity.LoginActivity;
import com.zendavia.smartpillow.activity.MainActivity;
import com.zendavia.smartpillow.bean.BleDevice;
import com.zendavia.smartpillow.bean.UserInfo;
import com.zendavia.smartpillow.bluetooth.BleHelper;
import com.zendavia.smartpillow.bluetooth.CONNECTION_STATE;
import com.zendavia.smartpillow.bluetooth.CallbackData;
import com.zendavia.smartpillow.bluetooth.CallbackType;
import com.zendavia.smartpillow.bluetooth.IBaseCallback;
import com.zendavia.smartpillow.cofig.AppConfig;
import com.zendavia.smartpillow.cofig.GlobalInfo;
import com.zendavia.smartpillow.cofig.WebConfig;
import com.zendavia.smartpillow.util.HttpUtil;
import com.zendavia.smartpillow.util.JsonParser;
import com.zendavia.smartpillow2.R;

import org.json.JSONObject;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import stubs.PillowDevice;
import stubs.PillowServer;

/** Binding a pillow by SN and by scan, My device and unbinding, with the server and pillow stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private static final String PHONE = "13900000001", PW = "pw123456", SN = "AB12CD";

    private PillowServer server;
    private PillowDevice pillow;

    @Before
    public void setUp() throws Exception {
        // Location granted and the shadow adapter reported on, the state the scan and connect
        // flows are tested in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        server = TestUtil.startServer();
        // Installs the stub pillow advertising this SN; the handle gives its address, power
        // switch, last command and link drop.
        pillow = PillowDevice.install(SN);
    }

    @After
    public void tearDown() throws Exception {
        // The BleHelper from getInstance is shared across activities, so its link is released here
        // or the next test would start connected.
        BleHelper.getInstance(RuntimeEnvironment.getApplication()).release();
        GlobalInfo.clearCache();
        server.stop();
    }

    private static HashMap<String, String> map(String... kv) {
        HashMap<String, String> m = new HashMap<>();
        // Reads key/value pairs; an odd number of arguments makes kv[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    private void register(String phone) throws Exception {
        HttpUtil.sendPost(WebConfig.URL_REG_VERIFICATION, map("phone", phone));
        // The SMS code is read from the server after the verification request that made it.
        HttpUtil.sendPost(WebConfig.URL_REG, map("phone", phone, "password", PW, "verifyCode", server.lastSmsCode(phone)));
    }

    /** Registers and sets the state LoginTask sets: token, stored account, user. */
    private void login(String phone) throws Exception {
        register(phone);
        // A captcha is requested first so lastCaptcha has one to return for the login post.
        HttpUtil.doCommen("GET", WebConfig.URL_GET_CODE, null);
        JSONObject t = new JSONObject(HttpUtil.sendPost(WebConfig.URL_LOGIN,
                map("nameOrEmailOrPhone", phone, "password", PW, "captcha", server.lastCaptcha())));
        GlobalInfo.setTOKEN(t.getString("token"));
        AppConfig.saveAccount(phone, PW, t.getInt("accountId"), t.getString("token"), t.getInt("expired"));
        // The user info request comes after setTOKEN, so it is made as the user just logged in.
        GlobalInfo.setUser(JsonParser.parseObject(HttpUtil.sendGet(WebConfig.URL_GET_USERINFO, null), UserInfo.class));
    }

    /** Upload and bindMe for the user logged in, as BindDeviceTask sends them. */
    private void bindOnServer(String sn) throws Exception {
        // The SN doubles as the mac here; the version is empty.
        HttpUtil.sendPost(WebConfig.URL_REGIST_DEVICE, map("sn", sn, "mac", sn, "ver", "", "model", "SleepBelt"));
        assertEquals("ok", HttpUtil.sendPost(String.format(WebConfig.URL_BIND_DEVICE, sn), map()));
    }

    private static String boundOnServer() throws Exception {
        // Returns the server's raw list text; tests check it contains the SN, or is "[]" when
        // nothing is bound.
        return HttpUtil.sendGet(WebConfig.URL_DEVICE_LIST, null);
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Consumes the started intent; if nothing was started it is null and getComponent throws.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void bindBySnFromLoginThenMainConnects() throws Exception {
        register(PHONE);
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edt_phone_num, PHONE);
        type(login, R.id.et_password, PW);
        // the captcha drawn last, once the captcha tasks queued so far have run
        FutureTask<String> captcha = new FutureTask<>(server::lastCaptcha);
        // Runs only after the captcha tasks LoginActivity queued, so once it is done captcha.get()
        // returns at once with the right text.
        AsyncTask.SERIAL_EXECUTOR.execute(captcha);
        TestUtil.waitUntil(captcha::isDone);
        type(login, R.id.edt_verify_code, captcha.get());
        login.findViewById(R.id.login_button).performClick();
        TestUtil.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);

        // The controller is kept so mainShowsConnected can destroy this screen when the new main
        // screen replaces it.
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class,
                shadowOf(login).getNextStartedActivity()).setup();
        MainActivity main = mc.get();
        assertEquals(main.getString(R.string.no_device), text(main, R.id.tv_title));
        main.findViewById(R.id.iv_right).performClick();
        final BindDeviceActivity bind = next(main, BindDeviceActivity.class);
        // Closing the guide stores its flag, checked on the next line, so the guide is not shown
        // again.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(bind.getSharedPreferences("appConfig", 0).getBoolean("bind_device_guide", false));
        type(bind, R.id.edt_sn, SN);
        bind.findViewById(R.id.btn_add).performClick();
        // BindDeviceActivity finishes only when the bind succeeds.
        TestUtil.waitUntil(bind::isFinishing);

        assertEquals(bind.getString(R.string.tips_bind_device_success), ShadowToast.getTextOfLatestToast());
        assertEquals(SN, AppConfig.getUserDevice(PHONE).getSn());
        assertTrue(boundOnServer().contains(SN));
        mainShowsConnected(mc, shadowOf(bind).getNextStartedActivity());
    }

    /** The main screen bind started with CLEAR_TOP replaces the old one, then connects to the bound pillow. */
    private void mainShowsConnected(ActivityController<MainActivity> old, Intent intent) throws Exception {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Destroys the old main screen, as CLEAR_TOP would, before building the new one from the
        // intent.
        old.destroy();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        final BleHelper ble = BleHelper.getInstance(main);
        // Waits for both the link and the title, which is status_connect_ formatted with an empty
        // argument.
        TestUtil.runUntil(() -> ble.isConnected() && text(main, R.id.tv_title).equals(main.getString(R.string.status_connect_, "")));
        assertEquals(pillow.getAddress(), ble.getAddress());
    }

    @Test
    public void bindByScanListsPillowsOnceAndBinds() throws Exception {
        login(PHONE);
        // A second pillow, so the scan list should hold two entries.
        PillowDevice.install("XY98ZW");
        // Stands in for the main screen behind the bind screen, later replaced via
        // mainShowsConnected.
        ActivityController<MainActivity> oldMain = Robolectric.buildActivity(MainActivity.class).setup();
        final BindDeviceActivity bind = Robolectric.buildActivity(BindDeviceActivity.class).setup().get();
        bind.findViewById(R.id.rb_scan).performClick();
        assertEquals(View.GONE, bind.findViewById(R.id.layout_body_sn).getVisibility());
        bind.findViewById(R.id.btn_scan).performClick();
        Intent req = shadowOf(bind).getNextStartedActivity();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, req).setup().get();

        // a device of another kind is left out
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice band = adapter.getRemoteDevice("11:22:33:44:55:66");
        shadowOf(band).setName("Mi Band 3");
        // Iterates a copy so a callback that stops scanning during onLeScan cannot change the list
        // being walked.
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            cb.onLeScan(band, -50, new byte[0]);
        }
        final ListView lv = (ListView) list.findViewById(R.id.list);
        TestUtil.runUntil(() -> lv.getCount() == 2);
        // Two more seconds of adverts; the count staying at 2 shows repeated adverts don't add
        // rows and the foreign device is left out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));// several adverts each
        assertEquals(2, lv.getCount());
        // Scan order is not fixed, so the row for SN is found by its item rather than by position.
        int pos = SN.equals(((BleDevice) lv.getItemAtPosition(0)).getSn()) ? 0 : 1;
        View row = lv.getAdapter().getView(pos, null, lv);
        assertEquals("LZ-OTA " + SN, ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(pillow.getAddress(), ((TextView) row.findViewById(R.id.tv_mac)).getText().toString());
        lv.performItemClick(null, pos, 0);
        assertTrue(list.isFinishing());
        // Hands the list's result back to the bind screen, as the framework would after the list
        // finishes.
        shadowOf(bind).receiveResult(req, Activity.RESULT_OK, shadowOf(list).getResultIntent());

        TestUtil.runUntil(() -> shadowOf(bind).peekNextStartedActivity() != null);
        BleDevice saved = AppConfig.getUserDevice(PHONE);
        assertEquals(SN, saved.getSn());
        assertEquals(pillow.getAddress(), saved.getAddress());
        // The version is the one the pillow reported over the link, saved with the device.
        assertEquals("V1.4.1", saved.getVersion());
        assertTrue(BleHelper.getInstance(bind).isConnected());
        assertTrue(boundOnServer().contains(SN));
        mainShowsConnected(oldMain, shadowOf(bind).getNextStartedActivity());
    }

    @Test
    public void myDeviceUnbindsDisconnectsAndForgets() throws Exception {
        login(PHONE);
        bindOnServer(SN);
        // The stored record uses the SN as its address; the link itself is opened with the
        // pillow's real address below.
        BleDevice dev = new BleDevice();
        dev.setSn(SN);
        dev.setAddress(SN);
        GlobalInfo.setUserDevice(dev);
        AppConfig.saveUserDevice(PHONE, dev);
        final BleHelper ble = BleHelper.getInstance(RuntimeEnvironment.getApplication());
        ble.connectDevice(pillow.getAddress());
        TestUtil.runUntil(ble::isConnected);

        final DeviceInfoActivity info = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
        assertEquals(SN, text(info, R.id.tv_sn));
        assertEquals(View.GONE, info.findViewById(R.id.layout_no_device).getVisibility());
        info.findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestUtil.waitUntil(info::isFinishing);
        assertFalse(ble.isConnected());
        assertNull(GlobalInfo.getUserDevice());
        assertNull(AppConfig.getUserDevice(PHONE));
        // Unbinding removes the device on the server too, leaving an empty list.
        assertEquals("[]", boundOnServer());

        // A second screen opened with no device shows only the empty state, whose add button leads
        // to binding.
        DeviceInfoActivity none = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
        assertEquals(View.GONE, none.findViewById(R.id.layout_device).getVisibility());
        none.findViewById(R.id.btn_add).performClick();
        assertEquals(BindDeviceActivity.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void badSnAndServerRefusalBindNothing() throws Exception {
        // Another user binds SN first, so this user's bind is refused by the server.
        login("13900000002");
        bindOnServer(SN);
        login(PHONE);
        final BindDeviceActivity bind = Robolectric.buildActivity(BindDeviceActivity.class).setup().get();
        // Each bad SN is refused locally with the hint toast.
        for (String bad : new String[]{"AB12C", "AB-12C", ""}) {
            type(bind, R.id.edt_sn, bad);
            bind.findViewById(R.id.btn_add).performClick();
            assertEquals(bind.getString(R.string.hint_sn), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof com.zendavia.smartpillow.view.GuideDialog);// no task ran

        type(bind, R.id.edt_sn, SN);
        bind.findViewById(R.id.btn_add).performClick();
        // Waits for the server's refusal message shown as a toast.
        TestUtil.waitUntil(() -> "设备已被其他用户绑定".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(bind.isFinishing());
        assertNull(shadowOf(bind).getNextStartedActivity());
        assertNull(AppConfig.getUserDevice(PHONE));
        assertEquals("[]", boundOnServer());
    }

    @Test
    public void connectFailureBindsNothing() throws Exception {
        login(PHONE);
        // The powered-off pillow makes the connect attempt fail.
        pillow.setPowered(false);
        final BindDeviceActivity bind = Robolectric.buildActivity(BindDeviceActivity.class).setup().get();
        pickScanned(bind);

        TestUtil.runUntil(() -> bind.getString(R.string.tips_bind_device_fail).equals(ShadowToast.getTextOfLatestToast()));
        // showedToast looks through every toast shown, so the connect failure is found even though
        // the bind failure came after it.
        assertTrue(ShadowToast.showedToast(bind.getString(R.string.connect_fail)));
        assertFalse(BleHelper.getInstance(bind).isConnected());
        assertNull(shadowOf(bind).getNextStartedActivity());
        assertNull(AppConfig.getUserDevice(PHONE));
        assertEquals("[]", boundOnServer());
    }

    @Test
    public void bindByScanEndsWhenThePillowAnsweredBeforeTheTaskRan() throws Exception {
        login(PHONE);
        final BindDeviceActivity bind = Robolectric.buildActivity(BindDeviceActivity.class).setup().get();
        // another task of the app holds AsyncTask's queue until the pillow has told its version
        final CountDownLatch busy = new CountDownLatch(1);
        // Occupies the serial executor, so the bind task cannot start until the latch opens.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        pickScanned(bind);
        // The pillow has received this command before the queue is freed, so its answer reached
        // the app before the task ran.
        TestUtil.runUntil(() -> pillow.getLastCommand() == 0x0E);
        busy.countDown();

        TestUtil.runUntil(() -> shadowOf(bind).peekNextStartedActivity() != null);
        assertEquals("V1.4.1", AppConfig.getUserDevice(PHONE).getVersion());
        assertTrue(boundOnServer().contains(SN));
    }

    /** The link answers each request after its drops and disconnects: data state, summaries, a reconnect. */
    @Test
    public void pillowAnswersAcrossDropsAndDisconnects() throws Exception {
        final BleHelper ble = BleHelper.getInstance(RuntimeEnvironment.getApplication());
        // A concurrent list, because answer reads it while callbacks may still be adding to it.
        final List<CallbackData> got = new CopyOnWriteArrayList<>();
        ble.registListener(new IBaseCallback() {
            @Override
            public void onDataCallback(CallbackData cd) {
                got.add(cd);
            }

            @Override
            public void onStateChanged(CONNECTION_STATE state) {
            }
        });
        ble.connectDevice(pillow.getAddress());
        TestUtil.runUntil(ble::isConnected);
        ble.setDataState(1000, 2000, (byte) 1);
        TestUtil.runUntil(() -> answer(got, CallbackType.TYPE_SET_DATA_STATE) != null);
        assertTrue(answer(got, CallbackType.TYPE_SET_DATA_STATE).isSuccess());

        // the summary query is under way when the app disconnects (logout, unbind, an upgrade error)
        ble.querySummary(0);
        // Disconnects while the summary query is still pending, so the query after the reconnect
        // must still get an answer.
        ble.disconnect(false);
        ble.connectDevice(pillow.getAddress());
        TestUtil.runUntil(ble::isConnected);
        // Cleared so the answer checked below can only come from the query after the reconnect.
        got.clear();
        ble.querySummary(0);
        TestUtil.runUntil(() -> answer(got, CallbackType.TYPE_QUERY_HISTORY_SUMMARY) != null);
        assertTrue(answer(got, CallbackType.TYPE_QUERY_HISTORY_SUMMARY).isSuccess());

        // out of range and back: the reconnect closes the dropped link's client
        BluetoothGatt dropped = ble.getGatt();
        pillow.dropLink();
        TestUtil.runUntil(() -> ble.isConnected() && ble.getGatt() != dropped);
        assertTrue(shadowOf(dropped).isClosed());
    }

    /** Binds by scan: the device list hands back the pillow. */
    private void pickScanned(BindDeviceActivity bind) {
        bind.findViewById(R.id.rb_scan).performClick();
        bind.findViewById(R.id.btn_scan).performClick();
        // Starts the device list but never builds it; the result is made by hand with the pillow's
        // SN and address.
        Intent req = shadowOf(bind).getNextStartedActivity();
        BleDevice dev = new BleDevice();
        dev.setSn(SN);
        dev.setAddress(pillow.getAddress());
        shadowOf(bind).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE, dev));
    }

    /**
     * Returns the first collected callback of that type, or null while none has arrived.
     */
    private static CallbackData answer(List<CallbackData> got, int type) {
        for (CallbackData cd : got) {
            if (cd.getType() == type) {
                return cd;
            }
        }
        return null;
    }
}
