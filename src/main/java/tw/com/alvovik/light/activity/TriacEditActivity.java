/*
 * Builds the edit menu for triac, 0-10V adapter and strip lights on top of BltcLightEditActivity,
 * choosing labels, dialogs and the mode screen by the device's light type. onCreate empties the
 * inherited adapter and refills it in a fixed order. onItemClick lets the parent handle its own
 * items before matching the mode and motion labels added here. Mode changes go through a warning
 * dialog first, and the removal confirmation is overridden to show a message that depends on the
 * type.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.widget.BltcDialogConfirm;
import tw.com.alvovik.light.widget.BltcDialogMessage;

public class TriacEditActivity extends BltcLightEditActivity {
    private final String TAG = getClass().getSimpleName();
    private String actionModeSelec;
    private String actionMotionSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The parent's list is discarded, so the order here is the whole menu: remove, rename,
        // mode, the optional motion setting, the appearance item, then about.
        adapter.clear();
        if (mDevice.type == BltcLight.LightType.Triac1_10V) {
            stringRemoveLight = getString(R.string.triac_remove_prefix) + " " + BltcLight.LightType.Triac1_10V.name();
        } else if (mDevice.type == BltcLight.LightType.Adapter0_10V || mDevice.type == BltcLight.LightType.Adapter0_10V_Microwave) {
            stringRemoveLight = getString(R.string.triac_remove_prefix) + " " + BltcLight.LightType.Adapter0_10V.name();
        } else if (mDevice.type == BltcLight.LightType.Strip) {
            stringRemoveLight = getString(R.string.triac_remove_prefix) + " " + BltcLight.LightType.Strip.name();
        } else {
            stringRemoveLight = getString(R.string.triac_remove_prefix) + " " + BltcLight.LightType.Triac0_10V.name();
        }
        adapter.add(stringRemoveLight);
        adapter.add(stringRename);
        actionModeSelec = getString(R.string.triac_set_mode);
        adapter.add(actionModeSelec);
        // Only the microwave adapter gets the motion item. For every other type
        // actionMotionSetting stays null, so the equals check in onItemClick never matches it.
        if (mDevice.type == BltcLight.LightType.Adapter0_10V_Microwave) {
            actionMotionSetting = getString(R.string.motion_sensor_setting);
            adapter.add(actionMotionSetting);
        }
        super.addChangeApperanceItem();
        adapter.add(stringAboutDevice);
    }

    @Override
    protected void onResume() {
        super.onResume();
        super.notifyDataSetChange();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The parent handles its shared items first. The checks below compare by label text, so
        // they depend on the strings added in onCreate.
        super.onItemClick(parent, view, position, id);
        if (getItem(position).equals(actionModeSelec)) {
            showModifyTriacModeWarning();
        } else if (getItem(position).equals(actionMotionSetting)) {
            startAdapterMotionSetting();
        }
    }

    private void startAdapterMotionSetting() {
        Intent intent = new Intent(this, AdapterMotionSensorSettingActivity.class);
        // This screen reads the address under the "BltcExtraDeviceAddress" key, while
        // startTriacModeSelect uses "meshAddress".
        intent.putExtra("BltcExtraDeviceAddress", meshAddress);
        startActivity(intent);
    }

    private void showModifyTriacModeWarning() {
        // No dialog is built unless the parent's isShowing flag is set.
        if (!isShowing) return;
        BltcDialogMessage dialogModifyTriacMode = new BltcDialogMessage(this);
        dialogModifyTriacMode.setTitle(getString(R.string.warnning_title));
        dialogModifyTriacMode.setMessage(getString(R.string.triac_set_mode_warning_message));
        dialogModifyTriacMode.setButtonName(getString(R.string.button_i_know));
        dialogModifyTriacMode.show();
        // The listener is attached after show(); the mode screen opens only when the user taps the
        // dialog button.
        dialogModifyTriacMode.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                startTriacModeSelect();
            }
        });
    }

    private void startTriacModeSelect() {
        Intent intent;
        // Strip and the two adapter types each get their own mode screen; every other type,
        // including both triac types, opens TriacModeSelectActivity.
        if (mDevice.type == BltcLight.LightType.Strip) {
            intent = new Intent(this, StripModeSelectActivity.class);
        } else if (mDevice.type == BltcLight.LightType.Adapter0_10V || mDevice.type == BltcLight.LightType.Adapter0_10V_Microwave) {
            intent = new Intent(this, AdapterModeSelectActivity.class);
        } else {
            intent = new Intent(this, TriacModeSelectActivity.class);
        }
        intent.putExtra("meshAddress", meshAddress);
        startActivity(intent);
    }

    @Override
    protected void showRemoveLightWarning(BltcDialogConfirm.OnButtonClickListener listener) {
        if (!isShowing) return;
        BltcDialogConfirm dialogConfirm = new BltcDialogConfirm(this);
        dialogConfirm.setTitle(getString(R.string.attention_title));
        // The caller's listener is handed straight to the dialog, so the parent still performs the
        // actual removal.
        if (mDevice.type == BltcLight.LightType.Triac1_10V) {
            dialogConfirm.setMessage(getString(R.string.triac_1_10V_remove_confirm_message));
        } else if (mDevice.type == BltcLight.LightType.Adapter0_10V || mDevice.type == BltcLight.LightType.Adapter0_10V_Microwave) {
            dialogConfirm.setMessage(getString(R.string.adapter_0_10V_remove_confirm_message));
        } else if (mDevice.type == BltcLight.LightType.Strip) {
            dialogConfirm.setMessage(getString(R.string.strip_remove_confirm_message));
        } else {
            dialogConfirm.setMessage(getString(R.string.triac_remove_confirm_message));
        }
        dialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(listener);
        dialogConfirm.show();
    }
}
