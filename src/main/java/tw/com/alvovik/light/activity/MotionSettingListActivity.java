/*
 * Shows the settings menu for a motion sensor and opens the chosen setting screen for it. onCreate
 * reads the device address and shows the device's name. setEditAction fills the menu with the
 * motion sensor and day-and-night labels. onItemClick matches the tapped label and starts
 * MotionSensorSettingActivity or MotionDayAndNightSettingActivity with the same address. A
 * MotionListener field holds callbacks for sensor reports, and of these only receiveLux acts, by
 * showing the reading in a toast.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.core.content.ContextCompat;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcMenuAdapter;
import tw.com.alvovik.light.util.BltcUtil;

public class MotionSettingListActivity extends SwitchEditActivity {
    //region 私有變數
    private int mDeviceAddr;
    private String TAG = getClass().getSimpleName();
    private String stringMotionSetting;
    private String stringDayAndNightSetting;
    private String stringDbgGetLux = "Test Get Lux";
    //endregion


    //region 覆寫方法
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceAddr = getIntent().getIntExtra("BltcExtraDeviceAddress", 0);
        // The name comes from the in-memory light list, looked up by the address read on the line
        // above, so that read has to come first.
        textName.setText(BltcLights.getInstance().getByMeshAddress(mDeviceAddr).name);
    }    //onCreate

    @Override
    protected void setEditAction() {
        stringMotionSetting = getString(R.string.motion_sensor_setting);
        stringDayAndNightSetting = getString(R.string.motion_day_and_night_setting);
        // Clearing first keeps repeated setup from duplicating the two entries.
        editAction.clear();
        editAction.add(stringMotionSetting);
        editAction.add(stringDayAndNightSetting);

        mAdapter = new BltcMenuAdapter(this, editAction);
        mAdapter.setTextColor(ContextCompat.getColor(this, R.color.white));
        listEdit.setAdapter(mAdapter);
        listEdit.setOnItemClickListener(this);
        mAdapter.notifyDataSetChanged();
    }    //setEditAction


    /*---清單項目被點選事件---*/
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items are matched by their displayed text rather than by position, so changing the order
        // in editAction does not change which screen opens. The first matching branch wins.
        if (mAdapter.getItem(position).equals(stringMotionSetting)) {
            startMotionSensorSetting();
        } else if (mAdapter.getItem(position).equals(stringDayAndNightSetting)) {
            startMotionDayAndNightSetting();
        } else if (mAdapter.getItem(position).equals(stringDbgGetLux)) {
            BltcMeshCommand.getInstance().motionGetLux(mDeviceAddr);
        }  //else
    }
    //endregion

    private void startMotionSensorSetting() {
        Intent intent = new Intent(this, MotionSensorSettingActivity.class);
        // MotionSensorSettingActivity reads the address back under the same BltcExtraDeviceAddress
        // key.
        intent.putExtra("BltcExtraDeviceAddress", mDeviceAddr);
        startActivity(intent);
    }    //startMotionSensorSetting

    private void startMotionDayAndNightSetting() {
        Intent intent = new Intent(this, MotionDayAndNightSettingActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", mDeviceAddr);
        startActivity(intent);
    }    //startMotionDayAndNightSetting

    //region Listener
    private BltcMeshCommand.MotionListener motionListener = new BltcMeshCommand.MotionListener() {
        // This callback and the others besides receiveLux are empty, so parameter, advance, alarm
        // and commit reports are accepted and ignored here.
        @Override
        public void receiveParams1(int meshAddress, byte mode, int targetAddress
                , int onDuration, int checkDuration) {
        }    //receiveParams1

        @Override
        public void receiveParams2(int meshAddress, int sensitivity, int dialy_lux_off
                , int night_lux_on, int dialy_lux_leave_time) {
        }    //receiveParams2

        @Override
        public void receiveAdvance(int meshAddress, int sensorAdvance, int advanceCfg, int onTime, int offTime) {
        }    //receiveAdvance

        @Override
        public void receiveLux(int meshAddress, final int sensorId, final int lux) {
            // The toast is posted through runOnUiThread so it is shown on the main thread
            // whichever thread delivers the report. sensorId and lux are final so the Runnable can
            // capture them.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BltcUtil.showToastMsg("SensorId=" + sensorId + ",lux=" + lux);
                }    //run
            });
        }    //receiveLux

        @Override
        public void receiveAlarmTime(int meshAddress, boolean alarmEnabledOn, int alarmOnHour, int alarmOnMinute, int alarmOnSecond, boolean alarmEnabledOff, int alarmOffHour, int alarmOffMinute, int alarmOffSecond) {
        }    //receiveAlarmTime

        @Override
        public void receiveConfigCommit(int meshAddress, boolean isSuccess) {
        }    //receiveConfigCommit
    };    //motionListener
    //endregion
}
