/*
 * Shows the bound device from GlobalInfo, or an empty state with an add button when there is none.
 * Adding opens BindDeviceActivity. Deleting asks for confirmation and then runs DeleteDeviceTask,
 * which posts to an unbind URL built from the device serial. Only a reply of exactly "ok" counts
 * as success. After that, the BLE link is dropped, the device is cleared from the in-memory user
 * and from AppConfig storage, and the screen closes.
 */
package com.zendavia.smartpillow.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zendavia.smartpillow.BaseTask;
import com.zendavia.smartpillow.bean.BleDevice;
import com.zendavia.smartpillow.bluetooth.BleHelper;
import com.zendavia.smartpillow.cofig.AppConfig;
import com.zendavia.smartpillow.cofig.GlobalInfo;
import com.zendavia.smartpillow.cofig.WebConfig;
import com.zendavia.smartpillow.util.HttpUtil;
import com.zendavia.smartpillow.util.ViewUtils;
import com.zendavia.smartpillow2.R;

import java.util.HashMap;

public class DeviceInfoActivity extends BaseActivity {

    private View noDeviceLayout;
    private View deviceLayout;
    private Button btnAdd;
    private Button btnDelete;

    private TextView tvSN;

    /**
     * Read once in initUI. DeleteDeviceTask uses its serial, and the delete button is visible only
     * when it is non-null.
     */
    private BleDevice device;

    @Override
    protected int getActivityLayout() {
        return R.layout.activity_device_info;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void findView() {
        noDeviceLayout=findViewById(R.id.layout_no_device);
        deviceLayout=findViewById(R.id.layout_device);
        btnAdd=(Button)findViewById(R.id.btn_add);
        btnDelete=(Button)findViewById(R.id.btn_delete);

        tvSN=(TextView)findViewById(R.id.tv_sn);
    }

    @Override
    protected void initListener() {
        btnAdd.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
    }

    @Override
    protected void initUI() {
        setTitleText(R.string.my_device);

        // initUI runs only from onCreate, so the layout reflects the device as it was when the
        // screen opened.
        device = GlobalInfo.getUserDevice();

        if(device==null){
            noDeviceLayout.setVisibility(View.VISIBLE);
            deviceLayout.setVisibility(View.GONE);
        }else{
            noDeviceLayout.setVisibility(View.GONE);
            deviceLayout.setVisibility(View.VISIBLE);

            tvSN.setText(device.getSn());
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if(v==btnAdd){
            Intent intent=new Intent(mActivity,BindDeviceActivity.class);
            // This screen stays in the back stack; a successful bind returns to MainActivity with
            // CLEAR_TOP.
            startActivity(intent);
        }else if(v==btnDelete){
            AlertDialog.Builder dialog=new AlertDialog.Builder(this);
            dialog.setIcon(android.R.drawable.ic_dialog_info);
            dialog.setTitle(R.string.tips);
            dialog.setMessage(R.string.tips_delete_device);
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Runs only after the user confirms. The negative button has no listener and
                    // just closes the dialog.
                    new DeleteDeviceTask(mActivity).execute();
                }
            });
            dialog.setNegativeButton(android.R.string.cancel,null);
            dialog.show();
        }
    }

    class DeleteDeviceTask extends BaseTask<Void,Void,Boolean>{
        private String errMsg;

        public DeleteDeviceTask(Context context) {
            super(context, true, R.string.delete_device);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try{
                // URL_UNBIND_DEVICE is a format pattern that gets the serial inserted; the POST
                // body is an empty map.
                String url=String.format(WebConfig.URL_UNBIND_DEVICE,device.getSn());
                HashMap<String,String> args=new HashMap<>();
                String res= HttpUtil.sendPost(url,args);

                // Any other reply text is kept as the error message for the toast.
                if("ok".equals(res)){
                    return true;
                }else{
                    errMsg=res;
                }
            }catch (Exception e){
                e.printStackTrace();
                errMsg=getString(R.string.delete_device)+getString(R.string.fail);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            ViewUtils.showCenterToast(mActivity,errMsg);
            if(result){
                // Order on success: disconnect BLE, clear the device on the user object, remove
                // the stored copy keyed by account, then close.
                BleHelper.getInstance(mActivity).disconnect(false);
                GlobalInfo.getUser().deleteDevice();
                AppConfig.deleteDevice(GlobalInfo.getUser().getAccount());
                finish();
            }
        }
    }
}
