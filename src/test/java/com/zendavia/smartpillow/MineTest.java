/*
 * Exercises the Mine tab of MainActivity under Robolectric against a PillowDevice installed for
 * the serial SN. setUp seeds the session that login would leave: a token, a user and a bound
 * pillow. Each test then opens the tab through openMine and drives it by clicks. The helpers chain
 * together: openMine keeps the activity in main, click reads the next started intent, screen
 * builds the target activity from that intent, and versionShown waits for the firmware label and
 * returns any dialog still showing. tearDown releases the BleHelper singleton and clears
 * GlobalInfo so that connections and session do not leak into the next test.
 */
package com.zendavia.smartpillow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zendavia.smartpillow.activity.AboutUsActivity;
import com.zendavia.smartpillow.activity.ChangePasswordActivity;
import com.zendavia.smartpillow.activity.DeviceInfoActivity;
import com.zendavia.smartpillow.activity.FunctionIntroduceActivity;
import com.zendavia.smartpillow.activity.LoginActivity;
import com.zendavia.smartpillow.activity.MainActivity;
import com.zendavia.smartpillow.activity.MonitorPrincipleActivity;
import com.zendavia.smartpillow.activity.ProductIntroduceActivity;
import com.zendavia.smartpillow.activity.UseHelpActivity;
import com.zendavia.smartpillow.activity.UserAgreementActivity;
import com.zendavia.smartpillow.activity.UserInfoActivity;
import com.zendavia.smartpillow.activity.YinSiZhengCeActivity;
import com.zendavia.smartpillow.bean.BleDevice;
import com.zendavia.smartpillow.bean.UserInfo;
import com.zendavia.smartpillow.bluetooth.BleHelper;
import com.zendavia.smartpillow.cofig.GlobalInfo;
import com.zendavia.smartpillow.constant.Constant;
import com.zendavia.smartpillow.util.FirmwareFile;
import com.zendavia.smartpillow.util.JsonParser;
import com.zendavia.smartpillow2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;

import stubs.PillowDevice;

/** Mine tab: versions, menu screens, logout and the firmware upgrade against the pillow's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {

    /**
     * Serial of the bound pillow. The same value goes into the user's BleDevice and into
     * PillowDevice.install, and the tab must show it as tv_device.
     */
    private static final String SN = "M1N2E3";
    private PillowDevice pillow;
    /**
     * Set by openMine. click and several assertions read started intents and strings from it, so
     * openMine must run first in every test.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // Stores main_guide as true before any activity is built. commit is used rather than apply
        // so the value is written synchronously.
        app.getSharedPreferences("appConfig", Context.MODE_PRIVATE).edit().putBoolean("main_guide", true).commit();
        // The shadow adapter reports Bluetooth as enabled, so the app's Bluetooth path sees the
        // radio on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // what LoginActivity leaves behind: token, user and the bound pillow
        GlobalInfo.setTOKEN("token");
        // The JSON carries no device, so a BleDevice holding SN is attached to the user by hand
        // below.
        UserInfo user = JsonParser.parseObject("{\"id\":8,\"account\":\"13800000008\",\"phone\":\"13800000008\"}", UserInfo.class);
        BleDevice d = new BleDevice();
        d.setSn(SN);
        user.setDevice(d);
        GlobalInfo.setUser(user);
        // FIRMWARE_NAME is static, and the tests assert that the app rewrites it by firmware type.
        // It is reset to the type-0 image before each test.
        Constant.FIRMWARE_NAME = "dsp_app_141.img";
        // Installed after the user is bound. The handle lets tests set the version and type, break
        // the flash or drop the link.
        pillow = PillowDevice.install(SN);
    }

    @After
    public void tearDown() {
        BleHelper.getInstance(RuntimeEnvironment.getApplication()).release();
        GlobalInfo.clearCache();
    }

    /** Main screen, then the Mine tab; returns its view. */
    private View openMine() {
        // setup() takes the activity through create, start and resume before the tab button is
        // clicked.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rb_mine).performClick();
        // Runs the pending main-thread work, such as the fragment switch, so the Mine fragment
        // sits in R.id.content before its view is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getFragmentManager().findFragmentById(R.id.content).getView();
    }

    /**
     * Builds a condition for TestUtil.runUntil that is true once the TextView id under v reads
     * exactly s.
     */
    private static Callable<Boolean> shows(final View v, final int id, final String s) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return s.equals(text(v, id));
            }
        };
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Returns the next intent started from main, or null if none was started. Robolectric removes
     * it from its queue, so each click consumes one intent.
     */
    private Intent click(View v, int id) {
        v.findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private static View screen(Class<? extends Activity> cls, Intent intent) {
        // Checks that the intent targets cls before building that activity, then returns its decor
        // view so titles and content can be read.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get().getWindow().getDecorView();
    }

    private static void press(AlertDialog d, int which) {
        // Drains the looper after the click so that whatever the button starts has posted its
        // effects before the caller asserts.
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the pillow's version reply and returns the upgrade offer it led to, if any. */
    private AlertDialog versionShown(View mine, String ver) throws Exception {
        // The latest alert dialog is read only after the label shows ver, so an offer raised by
        // that version reply is included.
        TestUtil.runUntil(shows(mine, R.id.tv_firmware_ver, ver));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // An absent or dismissed dialog counts as no offer, which lets tests assertNull when no
        // upgrade applies.
        return offer != null && offer.isShowing() ? offer : null;
    }

    @Test
    public void menuOpensEachScreen() {
        View mine = openMine();
        assertEquals(SN, text(mine, R.id.tv_device));
        assertEquals("V1.0", text(mine, R.id.tv_app_ver));

        assertEquals(DeviceInfoActivity.class.getName(), click(mine, R.id.tv_my_device).getComponent().getClassName());
        assertEquals(UserInfoActivity.class.getName(), click(mine, R.id.tv_user_info).getComponent().getClassName());
        assertEquals(ChangePasswordActivity.class.getName(), click(mine, R.id.tv_change_password).getComponent().getClassName());
        // Information screens are built from their intents and checked by title. The first three
        // items are checked only by the class their intent targets.
        assertEquals("关于我们", text(screen(AboutUsActivity.class, click(mine, R.id.tv_about_us)), R.id.tv_title));
        assertEquals("如何使用智能枕头", text(screen(UseHelpActivity.class, click(mine, R.id.tv_use_help)), R.id.tv_title));
        assertEquals("用户协议", text(screen(UserAgreementActivity.class, click(mine, R.id.tv_user_agreement)), R.id.tv_title));
        View privacy = screen(YinSiZhengCeActivity.class, click(mine, R.id.tv_yinsi_zhengce));
        assertEquals("隐私政策", text(privacy, R.id.tv_title));
        assertEquals(main.getString(R.string.user_yinsi_zhengce), text(privacy, R.id.tv_content));

        // The product screen starts its sub-screens itself, yet they are read through main's
        // shadow. In Robolectric that reads the same application-wide queue of started intents.
        View product = screen(ProductIntroduceActivity.class, click(mine, R.id.tv_product_introduce));
        product.findViewById(R.id.tv_sleep_monitor_principle).performClick();
        assertEquals("监测原理", text(screen(MonitorPrincipleActivity.class, shadowOf(main).getNextStartedActivity()), R.id.tv_title));
        product.findViewById(R.id.tv_function_intro).performClick();
        View functions = screen(FunctionIntroduceActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("家人可以通过智能枕头远程关爱您的睡眠", text(functions, R.id.tv_remote_care_desc));
    }

    @Test
    public void logoutForgetsSessionDisconnectsAndReturnsToLogin() throws Exception {
        View mine = openMine();
        // Waiting for the version reply makes sure the pillow link is up before logout. The
        // returned dialog is ignored.
        versionShown(mine, "V1.4.1");
        BleHelper ble = BleHelper.getInstance(main);
        assertTrue(ble.isConnected());

        // Logout must clear user and token, drop the connection and the GATT handle, finish main,
        // and start login with FLAG_ACTIVITY_CLEAR_TOP.
        Intent login = click(mine, R.id.btn_logout);
        assertNull(GlobalInfo.getUser());
        assertNull(GlobalInfo.getTOKEN());
        assertFalse(ble.isConnected());
        assertNull(ble.getGatt());
        assertTrue(main.isFinishing());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen(LoginActivity.class, login).findViewById(R.id.login_button).isShown());
    }

    @Test
    public void olderPillowIsUpgradedToTheBundledFirmware() throws Exception {
        // The second argument is the firmware type. Type 1 at V3.1.0 should switch FIRMWARE_NAME
        // from the type-0 image set in setUp to dsp_app_313.img and offer V3.1.3, because 3.1.0 is
        // lower.
        pillow.setVersion("V3.1.0", 1);
        View mine = openMine();
        AlertDialog offer = versionShown(mine, "V3.1.0");
        assertEquals("dsp_app_313.img", Constant.FIRMWARE_NAME);
        // The offered version follows the digits of the image name: 313 gives V3.1.3, and 141
        // gives V1.4.1 in the next test.
        assertEquals(main.getString(R.string.tips_new_firmware, "V3.1.3"), shadowOf(offer).getMessage());

        press(offer, DialogInterface.BUTTON_POSITIVE);
        // Accepting the offer replaces the alert with a progress dialog showing tips_upgrade.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.tips_upgrade), shadowOf(progress).getMessage());
        // memory device, GPIO map (CS pin 7 on type 1), blocks, end, reboot: the pillow boots V3.1.3
        assertNull(versionShown(mine, "V3.1.3"));
        // The pillow itself now reports the new version, and the progress dialog reached 100 and
        // closed.
        assertEquals("V3.1.3", pillow.getVersion());
        assertFalse(progress.isShowing());
        assertEquals(100, progress.getProgress());
    }

    @Test
    public void firmwareTypePicksTheImageAndOnlyANewerOneIsOffered() throws Exception {
        pillow.setVersion("V3.0.5", -1);// no type in the reply: major 3 is type 1, whose V3.1.3 is newer
        View mine = openMine();
        AlertDialog offer = versionShown(mine, "V3.0.5");
        assertEquals("dsp_app_313.img", Constant.FIRMWARE_NAME);
        assertEquals(main.getString(R.string.tips_new_firmware, "V3.1.3"), shadowOf(offer).getMessage());
        // Declining leaves the link up. Each dropLink below makes the app ask the version again,
        // so every setVersion is checked on a fresh reply.
        press(offer, DialogInterface.BUTTON_NEGATIVE);
        pillow.setVersion("V3.1.3", 1);// the same version
        pillow.dropLink();
        // Equal and higher versions both yield no showing dialog; only a strictly lower version is
        // offered.
        assertNull(versionShown(mine, "V3.1.3"));
        pillow.setVersion("V3.2.0", 1);// newer than the bundled one
        pillow.dropLink();
        assertNull(versionShown(mine, "V3.2.0"));
        pillow.setVersion("V1.4.0", 0);// type 0 picks dsp_app_141
        pillow.dropLink();
        // Type 0 switches the name back to dsp_app_141.img, and V1.4.0 is below V1.4.1, so the
        // offer returns.
        assertEquals(main.getString(R.string.tips_new_firmware, "V1.4.1"), shadowOf(versionShown(mine, "V1.4.0")).getMessage());
        assertEquals("dsp_app_141.img", Constant.FIRMWARE_NAME);
    }

    @Test
    public void upgradeThatFailedOnceSucceedsOnTheNextTry() throws Exception {
        // Type 0 at V1.3.9 is below the bundled V1.4.1, so an offer is expected. The broken flash
        // makes the first attempt fail.
        pillow.setVersion("V1.3.9", 0);
        pillow.setFlashBroken(true);
        View mine = openMine();
        // The button is clicked without idling so the loop below can step one task at a time and
        // stop as soon as the progress dialog appears.
        versionShown(mine, "V1.3.9").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog)) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Final so the callback can watch it. The retry is checked through this same object, so
        // the app reuses one progress dialog across attempts.
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // the first block comes back from the pillow's SUOTA status as 6: its external memory failed
        TestUtil.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !progress.isShowing();
            }
        });
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // The failure must also drop the link and leave the pillow on V1.3.9.
        assertEquals("External Memory Error. Writing to external device failed.", shadowOf(error).getMessage());
        BleHelper ble = BleHelper.getInstance(main);
        assertFalse(ble.isConnected());
        assertEquals("V1.3.9", pillow.getVersion());
        press(error, DialogInterface.BUTTON_POSITIVE);

        // mended, reconnected: the version query offers the upgrade again, which runs to the end
        pillow.setFlashBroken(false);
        // Reconnects directly through main. The new version reply raises a fresh offer, which is
        // waited for as the latest alert dialog turning visible.
        main.connectDeviceIfNeed();
        TestUtil.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        });
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // The retry runs to the end: the label and the pillow both read V1.4.1, and the progress
        // dialog closed at 100.
        assertNull(versionShown(mine, "V1.4.1"));
        assertEquals("V1.4.1", pillow.getVersion());
        assertFalse(progress.isShowing());
        assertEquals(100, progress.getProgress());
    }

    @Test
    public void imageThatCannotBeOpenedIsNotSent() throws Exception {
        pillow.setVersion("V1.4.0", 2);// no image of type 2 here: the image name stays as it was
        // Type 2 leaves this name untouched, so the upgrade tries to open an image that cannot be
        // opened.
        Constant.FIRMWARE_NAME = "dsp_app_151.img";
        View mine = openMine();
        press(versionShown(mine, "V1.4.0"), DialogInterface.BUTTON_POSITIVE);
        // Opening fails before anything is sent: only a toast appears, no progress dialog, the
        // link stays up and the pillow keeps its version.
        assertEquals(main.getString(R.string.upgrade_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(BleHelper.getInstance(main).isConnected());
        assertEquals("V1.4.0", pillow.getVersion());
    }

    @Test
    public void imageReadInPiecesIsWhole() throws Exception {
        // A varied byte pattern, so any shifted, dropped or doubled byte fails the comparison
        // below.
        byte[] img = new byte[500];
        for (int i = 0; i < img.length; i++) {
            img[i] = (byte) (i * 7 + 1);
        }
        // a stream that hands out at most 100 bytes a read, as compressed or streamed ones do
        FirmwareFile f = new FirmwareFile(new FilterInputStream(new ByteArrayInputStream(img)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Caps every read at 100 bytes, below the 240-byte block, so FirmwareFile has to
                // loop over short reads to fill a block.
                return super.read(b, off, Math.min(len, 100));
            }
        });
        // With the XOR byte the stream is 501 bytes, which spans three blocks of up to 240 bytes.
        f.setFileBlockSize(240);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        for (int i = 0; i < f.getNumberOfBlocks(); i++) {
            // getBlock hands each block out as several chunks. Writing them in order rebuilds the
            // stream that would be sent.
            for (byte[] chunk : f.getBlock(i)) {
                sent.write(chunk);
            }
        }
        // XOR of every byte sent. The image XORed with its own checksum byte gives 0.
        byte xor = 0;
        for (byte b : sent.toByteArray()) {
            xor ^= b;
        }
        assertEquals(img.length + 1, sent.size());
        assertArrayEquals(img, Arrays.copyOf(sent.toByteArray(), img.length));
        assertEquals(0, xor);// the image and then its XOR byte
    }
}
