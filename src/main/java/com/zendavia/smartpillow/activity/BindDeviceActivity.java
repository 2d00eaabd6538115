/*
 * Binds a device to the user in one of two ways, chosen with a radio group: typing a serial
 * number, or picking a device from a BLE scan in DeviceListActivity. Both paths build or receive a
 * BleDevice and pass it to BindDeviceTask with bindResultCallback. On success, the callback opens
 * MainActivity with CLEAR_TOP and closes this screen. A guide dialog is shown while its
 * preferences flag is unset.
 */
package com.zendavia.smartpillow.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.zendavia.smartpillow.bean.BleDevice;
import com.zendavia.smartpillow.util.BindDeviceTask;
import com.zendavia.smartpillow.util.LogUtil;
import com.zendavia.smartpillow.util.StringUtil;
import com.zendavia.smartpillow.util.ViewUtils;
import com.zendavia.smartpillow.view.GuideDialog;
import com.zendavia.smartpillow2.R;

public class BindDeviceActivity extends BaseActivity{
    private RadioGroup rgType;
    private View snLayout;
    private View scanLayout;
    private Button btnBind;
    private Button btnScan;

    private EditText etSn;

    @Override
    protected int getActivityLayout() {
        return R.layout.activity_bind_device;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void findView() {
        rgType=(RadioGroup)findViewById(R.id.rg_type);
        snLayout=findViewById(R.id.layout_body_sn);
        scanLayout=findViewById(R.id.layout_body_scan);

        btnBind=(Button)findViewById(R.id.btn_add);
        btnScan=(Button)findViewById(R.id.btn_scan);

        etSn=(EditText)findViewById(R.id.edt_sn);
    }

    @Override
    protected void initListener() {
        rgType.setOnCheckedChangeListener(checkChangedListener);
        btnBind.setOnClickListener(this);
        btnScan.setOnClickListener(this);
    }

    @Override
    protected void initUI() {
        setTitleText(R.string.add_device);
        // initListener has already attached checkChangedListener, so checking rb_sn here fires it
        // and the serial-number panel starts visible.
        rgType.check(R.id.rb_sn);

        // The key is passed to GuideDialog along with the texts. The dialog is shown while the
        // stored flag is false or absent.
        String key = "bind_device_guide";
        boolean regGuide = mSetting.getBoolean(key, false);
        if (!regGuide) {
            GuideDialog guideDialog = new GuideDialog(this, key, getString(R.string.guide_dialog_title),
                    getString(R.string.guide_bind_device_msg));
            guideDialog.show();
        }
    }

    private RadioGroup.OnCheckedChangeListener checkChangedListener=new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Any checked id other than rb_sn counts as the scan option.
            if(checkedId==R.id.rb_sn){
                snLayout.setVisibility(View.VISIBLE);
                scanLayout.setVisibility(View.GONE);
            }else{
                snLayout.setVisibility(View.GONE);
                scanLayout.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onClick(View v) {
        // super handles the title-bar left icon.
        super.onClick(v);
        if(v==btnBind){
            String sn=etSn.getText().toString().trim();
            // The trimmed serial must pass StringUtil.checkSN; otherwise a centred toast shows the
            // hint_sn text.
            if(StringUtil.checkSN(sn)){
                BleDevice bleDevice=new BleDevice();
                // No scan result exists on this path, so the serial also fills the address field,
                // and the version is left empty.
                bleDevice.setAddress(sn);
                bleDevice.setSn(sn);
                bleDevice.setVersion("");

                // The boolean flag is true on this manual path and false for a scanned device.
                new BindDeviceTask(mActivity,bleDevice,true,bindResultCallback).execute();
            }else{
                ViewUtils.showCenterToast(mActivity,R.string.hint_sn);
            }
        }else if(v==btnScan){
            Intent intent=new Intent(mActivity,DeviceListActivity.class);
            // Request code 100 is matched in onActivityResult below.
            startActivityForResult(intent,100);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // DeviceListActivity sets RESULT_OK only when an item is tapped, and then data carries
        // EXTRA_DEVICE. Backing out gives RESULT_CANCELED, so nothing happens.
        if(requestCode==100&&resultCode==RESULT_OK){
            BleDevice bleDevice= (BleDevice) data.getSerializableExtra(DeviceListActivity.EXTRA_DEVICE);

            LogUtil.log(TAG+" onActivityResult select device:"+bleDevice);

            new BindDeviceTask(mActivity,bleDevice,false,bindResultCallback).execute();
        }
    }

    private BindDeviceTask.BindResultCallback bindResultCallback=new BindDeviceTask.BindResultCallback() {
        @Override
        public void onBindResult(boolean result) {
            // A failed bind leaves the user on this screen; this callback shows no message for it.
            if(result){
                Intent intent = new Intent(mActivity, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                exit();
            }
        }
    };
}
