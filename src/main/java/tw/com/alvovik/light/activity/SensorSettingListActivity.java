/*
 * Shows a settings menu for one mesh device and opens the matching settings screen for the tapped
 * entry. The device is identified by the integer address in the BltcExtraDeviceAddress extra.
 * onCreate reads that address and shows the device name. setEditAction fills editAction and its
 * adapter with the PIR and auto-dimming labels. onItemClick maps the tapped label to a launcher
 * that forwards the same address extra. A motion listener posts received lux readings to the UI
 * thread as a toast.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.core.content.ContextCompat;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcMenuAdapter;
import tw.com.alvovik.light.util.BltcUtil;

public class SensorSettingListActivity extends SwitchEditActivity {
    // member
    private String stringAutoDimmingSetting;
    private String stringPIRSetting;
    private String TAG = getClass().getSimpleName();
    private String stringDbgGetLux = "Test Get Lux";
    /**
     * Mesh address of the device being configured, read from the BltcExtraDeviceAddress extra with
     * 0 as the default, and passed unchanged to every screen this menu opens.
     */
    private int mDeviceAddr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get device address
        mDeviceAddr = getIntent().getIntExtra("BltcExtraDeviceAddress", 0);

        // switch display device name
        BltcLight bltcLight = BltcLights.getInstance().getByMeshAddress(mDeviceAddr);
        textName.setText(bltcLight.name);
    }

    @Override
    protected void setEditAction() {
        // get string
        stringAutoDimmingSetting = getString(R.string.sensor_auto_dim);
        stringPIRSetting = getString(R.string.sensor_pir);

        // add item to adapter
        editAction.clear();
        editAction.add(stringPIRSetting);
        editAction.add(stringAutoDimmingSetting);

        // init adapter
        mAdapter = new BltcMenuAdapter(this, editAction);
        mAdapter.setTextColor(ContextCompat.getColor(this, R.color.white));
        listEdit.setAdapter(mAdapter);
        listEdit.setOnItemClickListener(this);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items are matched by label text rather than by position, so reordering the adds in
        // setEditAction needs no change here.
        if (mAdapter.getItem(position).equals(stringAutoDimmingSetting)) {
            startSensorAutoDimmingSetting();
        } else if (mAdapter.getItem(position).equals(stringPIRSetting)) {
            startSensorPIRSetting();
        } else if (mAdapter.getItem(position).equals(stringDbgGetLux)){
            BltcMeshCommand.getInstance().motionGetLux(mDeviceAddr);
        }
    }

    private void startSensorAutoDimmingSetting() {
        Intent intent = new Intent(this, SensorAutoDimmingSettingActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", mDeviceAddr);
        startActivity(intent);
    }

    private void startSensorPIRSetting() {
        BltcLight device = BltcLights.getInstance().getByMeshAddress(mDeviceAddr);
        Intent intent = new Intent(this, SensorPIRSettingActivity.class);
        // WN196 and WN196_Out devices get Sensor196PIRSettingActivity instead; every other type
        // keeps the generic PIR screen created above.
        if (device.type == BltcLight.LightType.WN196 || device.type == BltcLight.LightType.WN196_Out)
            intent = new Intent(this, Sensor196PIRSettingActivity.class);

        intent.putExtra("BltcExtraDeviceAddress", mDeviceAddr);
        startActivity(intent);
    }

    private BltcMeshCommand.MotionListener motionListener = new BltcMeshCommand.MotionListener() {

        @Override
        public void receiveLux(int meshAddress, final int sensorId, final int lux) {
            // The toast is posted through runOnUiThread so it is shown on the main thread,
            // whichever thread delivers the reading.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BltcUtil.showToastMsg("SensorId=" + sensorId + ",lux=" + lux);
                }
            });
        }

        @Override
        public void receiveParams1(int meshAddress, byte serial, int targetAddress,
                                   int motionReportTime, int motionEventTime) {

        }

        @Override
        public void receiveParams2(int meshAddress, int motionThreshold, int luxOff, int luxOn, int batteryReportTime) {

        }

        @Override
        public void receiveAdvance(int meshAddress, int lightLevel, int lightFadeTime, int energyWarnning, int recoverFactory) {

        }

        @Override
        public void receiveConfigCommit(int meshAddress, boolean success) {

        }

        @Override
        public void receiveAlarmTime(int meshAddress, boolean onTimeSet, int onTimeHour,
                                     int onTimeMinute, int onTimeSecond,
                                     boolean offTimeSet, int offTimeHour,
                                     int offTimeMinute, int offTimeSecond) {

        }
    };
}
