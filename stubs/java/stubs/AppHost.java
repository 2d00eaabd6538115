/*
 * AppHost: the host's part of starting the app, with Robolectric standing in for the phone.
 * It starts the stand-ins (PillowServer where WebConfig points, a PillowDevice advertising), opens
 * the launcher activity as a phone would (Robolectric creates SmartPillowApp from the manifest),
 * grants the permissions a person would allow, and then takes the first-start path a person takes:
 * OK on the agreement, the guide's start button, the login screen. Each screen it reaches is saved
 * as a PNG under target/screens/. Run: see README.md.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.zendavia.smartpillow2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    private final File dir = new File("target/screens");
    private int shot;

    @Test
    public void run() throws Exception {
        int http = URI.create(System.getProperty("smartpillow.server")).getPort();
        int ws = URI.create(System.getProperty("smartpillow.websocket").replace("%1$s", "x")).getPort();
        PillowServer server = PillowServer.start(http, ws);
        PillowDevice.install(System.getProperty("pillow.sn", "ABC123"));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dir.mkdirs();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity a = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Dialog agree = ShadowDialog.getLatestDialog();
        save(a, agree);
        agree.findViewById(R.id.btn_ok).performClick();
        a = follow(a, 2000);
        save(a, null);
        a.findViewById(R.id.btn_start).performClick();
        a = follow(a, 1000);
        Thread.sleep(1000); // the captcha comes from the server on a background thread
        shadowOf(Looper.getMainLooper()).idle();
        save(a, null);
        server.stop();
    }

    /** Lets the app's clock run, then opens the activity it started. */
    private Activity follow(Activity from, long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    private void save(Activity a, Dialog d) throws Exception {
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            c.translate((v.getWidth() - dv.getWidth()) / 2f, (v.getHeight() - dv.getHeight()) / 2f);
            dv.draw(c);
        }
        File f = new File(dir, String.format("%02d-%s.png", ++shot, a.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + f);
    }
}
