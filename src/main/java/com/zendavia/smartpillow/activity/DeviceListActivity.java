/*
 * Scans for BLE devices through the BleHelper singleton, lists each distinct address once, and
 * returns the tapped device to the caller. A scan starts as soon as the UI is built and again on
 * each Scan button press, and every scan start clears the list. onBleScan posts each insert
 * through runOnUiThread before notifying the adapter. Tapping an item puts its BleDevice in the
 * result Intent under EXTRA_DEVICE with RESULT_OK and finishes the activity.
 */
package com.zendavia.smartpillow.activity;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavia.smartpillow.bean.BleDevice;
import com.zendavia.smartpillow.bluetooth.BleHelper;
import com.zendavia.smartpillow.bluetooth.BleScanListener;
import com.zendavia.smartpillow2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the BLE devices found by scanning. When a device is chosen
 * by the user, it is sent back to the calling Activity in the result Intent.
 */
public class DeviceListActivity extends BaseActivity {
    /**
     * Key of the result extra; BindDeviceActivity reads it back with getSerializableExtra.
     */
    public static final String EXTRA_DEVICE = "device";

    private Button btnScan;
    private ListView listView;

    private BleHelper bleHelper;
    private BleAdapter adapter;

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // With no header rows, getItemAtPosition returns the adapter's getItem, which is the
            // BleDevice for that row.
            BleDevice device = (BleDevice) parent.getItemAtPosition(position);

            Intent data = new Intent();
            data.putExtra(EXTRA_DEVICE, device);

            setResult(RESULT_OK, data);

            finish();
        }
    };

    private BleScanListener scanListener = new BleScanListener() {
        @Override
        public void onScanStart() {
            // Shows the indeterminate progress in the window title, which setWindowFeature
            // requested.
            setProgressBarIndeterminateVisibility(true);
            setTitle(R.string.scanning);

            // Each new scan starts from an empty list, so devices from the previous scan
            // disappear.
            adapter.clearData();
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onScanFinish() {
            setProgressBarIndeterminateVisibility(false);
            setTitle(R.string.regist_device);
        }

        @Override
        public void onBleScan(final BleDevice device) {
            // The insert and the notify both run on the UI thread, so the adapter list never
            // changes on another thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean res = adapter.addBleDevice(device);
                    // A duplicate address returns false, so the list is redrawn only for new
                    // addresses.
                    if (res) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    @Override
    protected void setWindowFeature() {
        // Replaces the base NO_TITLE request, keeping the window title where the scan progress and
        // status text appear.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    }

    @Override
    protected void initBackground() {

    }

    @Override
    protected int getActivityLayout() {
        return R.layout.activity_device_list;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void findView() {
        listView = (ListView) findViewById(R.id.list);
        btnScan = (Button) findViewById(R.id.button_scan);
    }

    @Override
    protected void initListener() {
        listView.setOnItemClickListener(onItemClickListener);
        btnScan.setOnClickListener(this);
    }

    @Override
    protected void initUI() {
        // bleHelper and adapter are created before the first scan because scanListener writes to
        // the adapter.
        bleHelper = BleHelper.getInstance(this);
        adapter = new BleAdapter();
        listView.setAdapter(adapter);
        bleHelper.scanBleDevice(scanListener);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if(v==btnScan){
            bleHelper.scanBleDevice(scanListener);
        }
    }

    class BleAdapter extends BaseAdapter {
        private List<BleDevice> list = new ArrayList<>();
        private LayoutInflater inflater = LayoutInflater.from(DeviceListActivity.this);

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public BleDevice getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are not used; every row reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflated with a null parent, so the item layout's root layout parameters are not
                // applied.
                convertView = inflater.inflate(R.layout.list_device_item, null);

                holder = new ViewHolder();
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tvMac = (TextView) convertView.findViewById(R.id.tv_mac);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BleDevice item = getItem(position);

            holder.tvName.setText(item.getDeviceName());
            holder.tvMac.setText(item.getAddress());

            return convertView;
        }

        public boolean addBleDevice(BleDevice bleDevice) {
            // Linear search by address. For example, if address A is already listed, a second
            // result for A is dropped even if its name differs.
            boolean exists = false;

            for (BleDevice d : list) {
                if (d.getAddress().equals(bleDevice.getAddress())) {
                    exists = true;
                    break;
                }
            }

            boolean res = false;
            if (!exists) {
                list.add(bleDevice);
                res = true;
            }
            return res;
        }

        /**
         * Returns the live backing list rather than a copy.
         */
        public List<BleDevice> getData() {
            return list;
        }

        public void clearData(){
            list.clear();
        }

        class ViewHolder {
            TextView tvName;
            TextView tvMac;
        }
    }
}
