/*
 * Provides the edit menu for a motion or WN sensor device and removes the device on request.
 * setEditAction fills the menu with remove, rename and about labels. Choosing remove goes through
 * removeDevice, which asks for confirmation and, for an offline device, shows a second warning
 * before doRemove runs. doRemove clears the device from its sensor list, the database, the mesh
 * and the in-memory light list, then returns to the light list screen.
 */
package tw.com.alvovik.light.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcMenuAdapter;
import tw.com.alvovik.light.model.BltcMotionSensors;
import tw.com.alvovik.light.model.BltcWNSensors;
import tw.com.alvovik.light.widget.BltcDialogConfirm;

public class MotionEditActivity extends SwitchEditActivity {
    private String TAG = "MotionEditActivity";

    //region 覆寫方法
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setEditAction() {
        // The same strings are both shown in the menu and kept in fields, so any comparison
        // against these fields matches exactly what the menu displays.
        stringRemove = getString(R.string.motion_remove);
        stringRename = getString(R.string.light_edit_rename);
        stringAboutDevice = getString(R.string.about_device);
        // Clearing first keeps a repeated call from appending duplicate entries to the menu.
        editAction.clear();
        editAction.add(stringRemove);
        editAction.add(stringRename);
        editAction.add(stringAboutDevice);

        mAdapter = new BltcMenuAdapter(this, editAction);
        mAdapter.setTextColor(ContextCompat.getColor(this, R.color.white));
        listEdit.setAdapter(mAdapter);
        listEdit.setOnItemClickListener(this);
        mAdapter.notifyDataSetChanged();
    }    //setEditAction

    @Override
    protected void removeDevice() {
        BltcDialogConfirm dialog = new BltcDialogConfirm(this);
        dialog.setTitle(getString(R.string.attention_title));
        dialog.setMessage(getString(R.string.motion_remove_warning_message));
        dialog.setButtonName(getString(R.string.button_confirm),
                getString(R.string.button_cancel));
        dialog.show();

        /*---Set onClick---*/
        dialog.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                /*---In case of the device is offline ,popup a warning dialog and then do the removing---*/
                BltcLight light = BltcLights.getInstance().getByMeshAddress(mDeviceAddr);
                // An offline device gets a second confirmation before removal. The negative
                // buttons of both dialogs do nothing, so the device is left untouched.
                if (light.status == ConnectionStatus.OFFLINE) {
                    showOffLineWarning(new BltcDialogConfirm.OnButtonClickListener() {
                        @Override
                        public void onPositiveButtonClick(View v) {
                            doRemove();
                        }

                        @Override
                        public void onNegativeButtonClick(View v) {
                        }
                    });    //showOffLineWarning
                } else {
                    doRemove();
                }
            }

            @Override
            public void onNegativeButtonClick(View v) {
            }
        });    //OnButtonClickListener
    }    //removeDevice
    //endregion

    private void doRemove() {
        BltcLight light = BltcLights.getInstance().getByMeshAddress(mDeviceAddr);
        // Any type other than Motion is removed from the WN sensor list.
        if(light.type == BltcLight.LightType.Motion) {
            BltcMotionSensors.getInstance().removeByMeshAddress(mDeviceAddr);
        }else{
            BltcWNSensors.getInstance().removeByMeshAddress(mDeviceAddr);
        }
        DatabaseController.getInstance().removeLight(light);
        // Only the low byte of the connected device's mesh address is kept, so 0x0105 becomes 5.
        // If reading it throws, the value stays 0, and the all-offline step below then runs only
        // when mDeviceAddr is also 0.
        int long_meshAddress = 0;
        try {
            long_meshAddress = TelinkLightApplication.getApp().getConnectDevice().meshAddress & 0x000000ff;
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        /*---Removing the directly connected device drops the whole mesh offline---*/
        if (mDeviceAddr == long_meshAddress) {
            // Every light in the list is marked offline, to match the whole mesh losing its
            // connection.
            BltcLights lights = BltcLights.getInstance();
            for (int i = 0; i < lights.size(); i++) {
                lights.updateStatus(i, ConnectionStatus.OFFLINE);
            }
        }
        // kickOut is sent after the sensor list and database entries are gone but before the light
        // is taken out of the in-memory list.
        BltcMeshCommand.getInstance().kickOut(mDeviceAddr);
        BltcLights lights = BltcLights.getInstance();
        int index = lights.getPosition(mDeviceAddr);
        // A negative position means the address is not in the list, so nothing is removed.
        if (index > -1) {
            lights.remove(index);
        }
        /*---Back to the light list page---*/
        startBltcGridLightListActivity();
    }

}
