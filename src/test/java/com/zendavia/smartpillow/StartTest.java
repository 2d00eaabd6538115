/*
 * Drives the app's first-start screens under Robolectric. Each test builds SplashActivity, acts on
 * the agreement dialog it shows, then advances the main looper's clock so the splash's delayed
 * navigation runs, and reads the intent it started. The first test builds each following screen
 * from the captured intent, in turn. The other tests check that a stored agreement and account
 * still land on login, and that cancel finishes the splash without starting anything.
 */
package com.zendavia.smartpillow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zendavia.smartpillow.activity.GuideActivity;
import com.zendavia.smartpillow.activity.LoginActivity;
import com.zendavia.smartpillow.activity.SplashActivity;
import com.zendavia.smartpillow.cofig.AppConfig;
import com.zendavia.smartpillow2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The start: splash, agreement, guide, login. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Application app;

    @Before
    public void grant() {
        app = RuntimeEnvironment.getApplication();
        // Granted in the @Before method so every test starts with both permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private Intent next(android.app.Activity a) {
        // Robolectric removes the intent it returns, so each call yields the next start; it
        // returns null when none was recorded.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void freshInstallAgreesThenGuideThenLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        android.app.Dialog agree = ShadowDialog.getLatestDialog();
        assertTrue(agree.isShowing());
        agree.findViewById(R.id.btn_ok).performClick();
        // The OK click must already have stored isAgree=true in the "appConfig" preferences,
        // before any clock time passes.
        assertTrue(app.getSharedPreferences("appConfig", Context.MODE_PRIVATE).getBoolean("isAgree", false));
        // Advancing the clock by 2 s lets the splash's delayed task run; a plain idle() leaves
        // delayed messages pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent guide = next(splash);
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The guide is built from the captured intent so it receives what the splash sent.
        GuideActivity ga = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        ga.findViewById(R.id.btn_start).performClick();
        Intent login = next(ga);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(LoginActivity.class, login).setup().get().findViewById(R.id.login_button).isShown());
    }

    @Test
    public void storedAccountGoesToLogin() {
        // commit() writes synchronously, so the splash reads isAgree=true during setup.
        app.getSharedPreferences("appConfig", Context.MODE_PRIVATE).edit().putBoolean("isAgree", true).commit();
        AppConfig.saveAccount("13800000000", "pw", 1, "t", 3600);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(LoginActivity.class.getName(), next(splash).getComponent().getClassName());
    }

    @Test
    public void cancelClosesTheApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertTrue(splash.isFinishing());
        // A null result means the cancel started no activity.
        assertEquals(null, next(splash));
    }
}
