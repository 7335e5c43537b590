/*
 * Presents the action menu for a sensor device and carries out the choices specific to sensors:
 * opening sensor settings, choosing the working mode, and removing the device. setEditAction
 * replaces the parent's menu with five entries. onItemClick passes every click to the parent
 * first, then handles the two sensor entries by comparing the item's text. Removal runs through
 * one or two confirmation dialogs and then doRemove, which clears the device from the sensor list,
 * the database and the light list, sends a kick-out command, and returns to the grid list.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import androidx.core.content.ContextCompat;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcMenuAdapter;
import tw.com.alvovik.light.model.BltcWNSensors;
import tw.com.alvovik.light.widget.BltcDialogConfirm;
import tw.com.alvovik.light.widget.BltcDialogMessage;

public class SensorEditActivity extends SwitchEditActivity {
    private String TAG = this.getClass().getSimpleName();
    private String stringMotionSetting;
    private String stringWorkingMode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Replaces the parent's menu. The strings stored here are the same ones onItemClick compares
     * against, so they must be set before any click arrives.
     */
    @Override
    protected void setEditAction() {
        stringMotionSetting = getString(R.string.sensor_setting);
        stringWorkingMode = getString(R.string.triac_set_mode);
        stringRemove = getString(R.string.sensor_remove);
        stringRename = getString(R.string.light_edit_rename);
        stringAboutDevice = getString(R.string.about_device);

        // Clearing first stops entries from piling up if this method runs more than once.
        editAction.clear();
        editAction.add(stringMotionSetting);
        editAction.add(stringWorkingMode);
        editAction.add(stringRemove);
        editAction.add(stringRename);
        editAction.add(stringAboutDevice);

        mAdapter = new BltcMenuAdapter(this, editAction);
        mAdapter.setTextColor(ContextCompat.getColor(this, R.color.white));

        listEdit.setAdapter(mAdapter);
        listEdit.setOnItemClickListener(this);

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Asks for confirmation. If the device is reported OFFLINE, a second warning must also be
     * accepted before doRemove runs. Cancel on either dialog does nothing.
     */
    @Override
    protected void removeDevice() {
        /*                      確認移除裝置提示                */
        BltcDialogConfirm removeWarning = new BltcDialogConfirm(this);
        removeWarning.setTitle(getString(R.string.attention_title));
        removeWarning.setMessage(getString(R.string.sensor_remove_warning_message));
        removeWarning.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        removeWarning.show();
        removeWarning.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                // The light is fetched again when the click happens, so its current status decides
                // whether the offline warning is shown.
                BltcLight light = BltcLights.getInstance().getByMeshAddress(mDeviceAddr);
                if (light.status == ConnectionStatus.OFFLINE) {
                    showOffLineWarning(new BltcDialogConfirm.OnButtonClickListener() {
                        @Override
                        public void onPositiveButtonClick(View view) {
                            doRemove();
                        }

                        @Override
                        public void onNegativeButtonClick(View view) {
                        }
                    });
                } else {
                    doRemove();
                }
            }

            @Override
            public void onNegativeButtonClick(View view) {

            }
        });
    }

    /**
     * completed remove device
     */
    private void doRemove() {
        // The light is looked up before it is taken out of BltcLights, so that the database
        // removal still has the object to work with.
        BltcLight light = BltcLights.getInstance().getByMeshAddress(mDeviceAddr);
        int deviceMeshAddress = mDeviceAddr;
        BltcWNSensors.getInstance().removeByMeshAddress(deviceMeshAddress);
        /*                      DB移除 this device          */
        DatabaseController.getInstance().removeLight(light);

        /*
         * If this device is the connected one, update all lights to OFFLINE
         */

        int connectedAddress = 0;
        // If getting the connected device throws, for example because no device is connected,
        // connectedAddress stays 0 and the offline sweep below does not run.
        try {
            // Only the low byte of the mesh address is kept. A device at 0x0105 compares as 0x05
            // against mDeviceAddr.
            connectedAddress =
                    TelinkLightApplication.getApp().getConnectDevice().meshAddress & 0xFF;
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        // Removing the device the app is connected through marks every light OFFLINE, walking the
        // list by index.
        if (mDeviceAddr == connectedAddress) {    // Is this device connected now?
            BltcLights lights = BltcLights.getInstance();
            for (int i = 0;i < lights.size();i++) {
                lights.updateStatus(i, ConnectionStatus.OFFLINE);
            }
        }

        /*                      執行移除 this device       */
        BltcMeshCommand.getInstance().kickOut(deviceMeshAddress);
        BltcLights instance = BltcLights.getInstance();
        // getPosition returns -1 when the address is not in the list. In that case nothing is
        // removed from the list, but navigation still happens.
        int position = instance.getPosition(deviceMeshAddress);
        if (position > -1) {
            instance.remove(position);
        }
        startBltcGridLightListActivity();
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent,view,position,id);
        String itemText = mAdapter.getItem(position);
        if (itemText.equals(stringMotionSetting)) {
            startSensorSetting();
        } else if (itemText.equals(stringWorkingMode)) {
            showModifyTriacModeWarning();
        }
    }
    /**
     * @fn startSensorSetting
     * @brief  Start sensor setting.
     */
    private void startSensorSetting() {
        Intent intentSensorSetting = new Intent(this, SensorSettingOneActivity.class);
        intentSensorSetting.putExtra("BltcExtraDeviceAddress", mDeviceAddr);
        startActivity(intentSensorSetting);
    }

    /**
     * Does nothing while isShowing is false. Otherwise the working-mode screen opens only after
     * the user acknowledges the warning dialog.
     */
    private void showModifyTriacModeWarning() {
        if (isShowing == false) {
            return;
        }

        BltcDialogMessage warningDialog = new BltcDialogMessage(this);
        warningDialog.setTitle(getString(R.string.warnning_title));
        warningDialog.setMessage(getString(R.string.triac_set_mode_warning_message));
        warningDialog.setButtonName(getString(R.string.button_i_know));
        warningDialog.show();
        warningDialog.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                startWorkingModeSelect();
            }
        });
    }

    private void startWorkingModeSelect() {
        Intent intentSelectTargetType = new Intent(this, SensorWorkingModeSettingActivity.class);
        // This screen reads the address from the "meshAddress" extra, while the sensor setting
        // screen reads it from "BltcExtraDeviceAddress".
        intentSelectTargetType.putExtra("meshAddress", mDeviceAddr);
        startActivity(intentSelectTargetType);
    }
}
