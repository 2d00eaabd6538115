/*
 * Runs the launch sequence: a first-run agreement dialog, then runtime permission checks, then a
 * two-second delay before routing to login or to the guide screen. Agreement is remembered in
 * mSetting under "isAgree", so later launches go straight to checkPermission. checkPermission
 * either calls next directly or requests the missing permissions. In the second case
 * onRequestPermissionsResult calls next whatever the user chose. Device and screen details are
 * logged once storage access is known to be granted.
 */
package com.zendavia.smartpillow.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavia.smartpillow.cofig.AppConfig;
import com.zendavia.smartpillow.util.LogUtil;
import com.zendavia.smartpillow.util.PhoneUtil;
import com.zendavia.smartpillow.view.AgreeDialog;
import com.zendavia.smartpillow2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SplashActivity extends BaseActivity {
    private TextView tvCompanyName;
    private ImageView ivSplashLogo;
    private Handler handler = new Handler();
    /**
     * Request code matched in onRequestPermissionsResult to pick out this activity's own request.
     */
    private static final int REQUEST_CODE_PERMISSION = 1;

    @Override
    protected int getActivityLayout() {
        return R.layout.activity_splash;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initBackground() {

    }

    @Override
    protected void findView() {
        ivSplashLogo = (ImageView) findViewById(R.id.iv_splash_logo);
        tvCompanyName = (TextView) findViewById(R.id.tv_company_name);
    }

    @Override
    protected void initUI() {
        // Defaults to false, so a fresh install shows the agreement dialog.
        boolean isAgree = mSetting.getBoolean("isAgree", false);
        if (isAgree) {
            checkPermission();
        } else {
            AgreeDialog dialog = new AgreeDialog(this);
            dialog.setCanceListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining closes the splash without going any further.
                    finish();
                }
            });
            dialog.setOkListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // commit writes synchronously, so the agreement is stored before the
                    // permission flow starts.
                    mSetting.edit().putBoolean("isAgree", true).commit();
                    checkPermission();
                }
            });
            dialog.show();
        }
    }

    @Override
    protected void initListener() {

    }

    private void checkPermission() {
        // Runtime permission checks apply only from API 23; older systems skip straight to next.
        if (Build.VERSION.SDK_INT >= 23) {
            List<String> unGrantList = new ArrayList<>();
            // A missing location permission is only queued for the request; when it is already
            // granted it is just logged.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                unGrantList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            } else {
                LogUtil.log(TAG + " checkPermission location ok");
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                unGrantList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                // When storage is already granted the device info is logged now; otherwise logging
                // waits for the permission result.
                phoneInfo();
            }
            LogUtil.log(TAG+" checkPermission unGrantList:"+unGrantList);
            // If anything is missing, next is deferred to onRequestPermissionsResult; if nothing
            // is missing, it runs here.
            if (unGrantList.size() > 0) {
                String[] permissions = new String[unGrantList.size()];
                unGrantList.toArray(permissions);
                ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_PERMISSION);
            } else {
                next();
            }
        } else {
            LogUtil.log(TAG + " checkPermission low system-------------");
            next();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogUtil.log(TAG + " onRequestPermissionsResult permissions:" + Arrays.toString(permissions) + ",grantResults:" + Arrays.toString(grantResults));
        if (requestCode == REQUEST_CODE_PERMISSION) {
            int len;
            // A null permissions array is treated as length zero, which skips the loop.
            if (permissions == null) {
                len = 0;
            } else {
                len = permissions.length;
            }

            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    // grantResults is indexed in step with permissions, so position i gives the
                    // result for the storage permission found at i.
                    if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            phoneInfo();
                        }
                    }
                }
            }
            // next runs whether or not the permissions were granted, so denying them never blocks
            // the launch.
            next();
        }
    }

    private void next() {
        // Keeps the splash on screen for 2000 ms before routing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int accountCount = AppConfig.getAccountCount();
                LogUtil.log(TAG + " initUI accCount:" + accountCount);
                // At least one saved account leads to LoginActivity and none leads to
                // GuideActivity; either way the splash finishes so that back does not return to
                // it.
                if (accountCount >= 1) {
                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(SplashActivity.this, GuideActivity.class);
                    startActivity(intent);
                    finish();

                }
            }
        }, 2000);
    }

    private void phoneInfo() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        String str = TAG + " initData brand:" + Build.BRAND + ",model:" + Build.MODEL + ",release:" + Build.VERSION.RELEASE +
                ",sdk:" + Build.VERSION.SDK_INT;

        int w = dm.widthPixels;
        int h = dm.heightPixels;
        LogUtil.log(str + ",h:" + h + ",w:" + w + ",density:" + dm.density + ",dpi:" + dm.densityDpi + ",ver:" + PhoneUtil.getAppVersionCode(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending delayed route so it cannot start a screen after the splash is gone.
        handler.removeCallbacksAndMessages(null);
    }
}
