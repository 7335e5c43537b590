/*
 * Edit menu for one light, chosen by the "meshAddress" intent extra and looked up in the shared
 * BltcLights list. The menu lets the user remove the light, rename it, change its icon when its
 * type allows a shape change, and open its device details, and clicks are dispatched by the row's
 * label. Renaming and icon changes update the light object and write it to the database. Removal
 * clears the light from groups, timers, the database and the list, sends a kick-out over the mesh,
 * saves the list and, after a message dialog, returns to the grid light list. Several members are
 * protected so subclasses can reuse the menu and its helpers.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telink.bluetooth.light.ConnectionStatus;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcMenuAdapter;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcDialogConfirm;
import tw.com.alvovik.light.widget.BltcDialogInputText;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcDialogSelectLightShape;

public class BltcLightEditActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * getClass() returns the runtime class, so a subclass logs under its own name.
     */
    private String TAG = getClass().getSimpleName();
    private TextView textName;
    private ImageView imageBack;
    protected ImageView imageBluetooth;

    private ListView listLightEdit;
    protected BltcMenuAdapter adapter;
    protected String stringRemoveLight;
    protected String stringAboutDevice;
    protected String stringRename;
    private String stringChangeIcon;

    protected int meshAddress;
    protected BltcLight mDevice;
    private BltcLights lights = BltcLights.getInstance();

    /**
     * Backing list handed to the adapter; rows are added through the adapter, not directly.
     */
    private List<String> editActions = new ArrayList<>();

    private Handler mHandler = new Handler();

    // Debug Action
    private String dbgActionRemoveButNotKickout = "DBG,從清單移除,但不踢出mesh";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_light_edit);

        // Falls back to 0 when the extra is missing; mDevice, which nearly every method below
        // reads, comes from this lookup.
        meshAddress = getIntent().getIntExtra("meshAddress", 0);
        mDevice = lights.getByMeshAddress(meshAddress);

        textName = (TextView)findViewById(R.id.text_group_name);
        textName.setText(mDevice.name);

        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);

        // Rows are added as remove, rename, the optional change-icon row, then about device; the
        // labels are kept in fields because clicks are matched by their text.
        adapter = new BltcMenuAdapter(this, editActions);
        stringRemoveLight = this.getString(R.string.light_edit_remove);
        stringRename = this.getString(R.string.light_edit_rename);
        adapter.add(stringRemoveLight);
        adapter.add(stringRename);
        addChangeApperanceItem();
        stringAboutDevice = this.getString(R.string.about_device);
        adapter.add(stringAboutDevice);

        listLightEdit = (ListView) findViewById(R.id.list_light_edit);
        listLightEdit.setAdapter(adapter);
        listLightEdit.setOnItemClickListener(this);

        imageBluetooth = (ImageView)findViewById(R.id.image_bluetooth2);
    }

    /**
     * The change-icon label is always loaded, but the row is added only when BltcLights reports
     * that this light's type can change shape; when it is absent, no row matches the label in
     * onItemClick.
     */
    protected void addChangeApperanceItem() {
        stringChangeIcon = this.getString(R.string.change_icon);
        if (lights.canChangeShape(mDevice.type)) {
            adapter.add(stringChangeIcon);
        }
    }

    protected void addDebugItem() {
        adapter.getCount();
        adapter.add(dbgActionRemoveButNotKickout);
    }

    /**
     * Posts the refresh to the UI thread so the method can be called from any thread.
     */
    protected void notifyDataSetChange(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    protected String getItem(int position) {
        return adapter.getItem(position);
    }

    /**
     * Matches on the row's label rather than its position, because the optional change-icon row
     * shifts the rows after it. Removal always asks first: an offline light gets the offline
     * warning naming it, a connected one gets the remove warning. Either positive button calls
     * removeLight, and the negative button does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // remove light
        if (getItem(position).equals(stringRemoveLight)) {
            if (mDevice.status == ConnectionStatus.OFFLINE) {
                showOffLineWarning(new BltcDialogConfirm.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View view) {
                        BltcLightEditActivity.this.removeLight();
                    }

                    @Override
                    public void onNegativeButtonClick(View view) {
                        // nothing
                    }
                });
            } else {
                showRemoveLightWarning(new BltcDialogConfirm.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View view) {
                        BltcLightEditActivity.this.removeLight();
                    }

                    @Override
                    public void onNegativeButtonClick(View view) {
                        // nothing
                    }
                });
            }
        } else if (getItem(position).equals(stringRename)) {
            showEditNameDialog();
        } else if (getItem(position).equals(stringAboutDevice)){
            startAboutDevice();
        } else if(getItem(position).equals(stringChangeIcon)){
            showSelectIconDialog();
        }
    }

    private void startAboutDevice() {
        Intent it = new Intent(BltcLightEditActivity.this, AboutDeviceActivity.class);
        // The about screen receives the light's mesh address under the "BltcExtraDeviceAddress"
        // key.
        it.putExtra("BltcExtraDeviceAddress", meshAddress);
        startActivity(it);
    }

    private void showResetLightWarning(BltcDialogConfirm.OnButtonClickListener listener){
        // Returns without a dialog when isShowing is false, as the other dialog helpers here do.
        if (!isShowing) return;
        BltcDialogConfirm dialog = new BltcDialogConfirm(this);
        dialog.setTitle(this.getString(R.string.attention_title));
        dialog.setMessage(this.getString(R.string.reset_light_attention_message));
        dialog.setButtonName(this.getString(R.string.button_confirm), this.getString(R.string.button_cancel));
        dialog.setOnButtonClickListener(listener);
        dialog.show();
    }

    protected void showRemoveLightWarning(BltcDialogConfirm.OnButtonClickListener listener) {
        if (!isShowing) return;
        BltcDialogConfirm dialog = new BltcDialogConfirm(this);
        dialog.setTitle(this.getString(R.string.attention_title));
        dialog.setMessage(this.getString(R.string.remove_light_attention_message));
        dialog.setButtonName(this.getString(R.string.button_confirm), this.getString(R.string.button_cancel));
        dialog.setOnButtonClickListener(listener);
        dialog.show();
    }

    private void showOffLineWarning(BltcDialogConfirm.OnButtonClickListener listener) {
        if (!isShowing) return;
        BltcDialogConfirm dialog = new BltcDialogConfirm(this);
        dialog.setTitle(this.getString(R.string.target_offline_title));
        // The light's name fills the placeholder in the offline message.
        dialog.setMessage(String.format(this.getString(R.string.target_offline_message), mDevice.name));
        dialog.setButtonName(this.getString(R.string.button_confirm), this.getString(R.string.button_cancel));
        dialog.setOnButtonClickListener(listener);
        dialog.show();
    }

    private void showEditNameDialog() {
        if (!isShowing) return;
        final BltcDialogInputText dialog = new BltcDialogInputText(this);
        dialog.setTitle(this.getString(R.string.light_name_edit_title));
        // The current name is prefilled so the user edits it rather than retyping it.
        dialog.setInputText(mDevice.name);
        dialog.setButtonName(this.getString(R.string.button_confirm), this.getString(R.string.button_cancel));
        dialog.setOnButtonClickListener(new BltcDialogInputText.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                // The dialog is dismissed after changeLightName whether or not the name was
                // accepted; a rejected name gets its own message dialog.
                String newName = dialog.getInputText();
                changeLightName(newName);

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onNegativeButtonClick(View view) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Rejects an empty name, and any name isNameExist finds in the list, each with a message
     * dialog. An accepted name goes to the light object, the title text and the database, in that
     * order.
     */
    private void changeLightName(String newName) {
        if (newName.length() == 0) {
            final BltcDialogMessage dialogEmptyName = new BltcDialogMessage(BltcLightEditActivity.this);
            dialogEmptyName.setTitle(BltcLightEditActivity.this.getString(R.string.light_name_empty_title));
            dialogEmptyName.setMessage(BltcLightEditActivity.this.getString(R.string.light_name_empty_message));
            dialogEmptyName.setButtonName(BltcLightEditActivity.this.getString(R.string.button_confirm));
            dialogEmptyName.show();
        } else if (lights.isNameExist(newName)) { // 燈的名稱不能重複
            final BltcDialogMessage dialogDuplicate = new BltcDialogMessage(BltcLightEditActivity.this);
            dialogDuplicate.setTitle(BltcLightEditActivity.this.getString(R.string.light_name_duplicate_title));
            dialogDuplicate.setMessage(BltcLightEditActivity.this.getString(R.string.light_name_duplicate_message));
            dialogDuplicate.setButtonName(BltcLightEditActivity.this.getString(R.string.button_confirm));
            dialogDuplicate.show();
        } else {
            mDevice.name = newName;
            textName.setText(newName);
            DatabaseController.getInstance().updateLight(mDevice, null);
        }
    }


    //region Remove light
    private void removeLight() {
        // remove from group
        BltcGroups.getInstance().removeMemberFromAllGroup(meshAddress);

        // remove from databse
        DatabaseController.getInstance().removeLight(mDevice);
        // Timers that target this light are dropped along with it.
        BltcTimers.getInstance().removeByTarget(mDevice.meshAddress);

        // remove from table
        BltcLights lights = BltcLights.getInstance();
        // A negative position means the light is not in the list, and the removal is skipped.
        int position = lights.getPosition(meshAddress);
        if (position > -1)
            lights.remove(position);

        // remove from mesh
        int stopMeshAddress = 0;
        // Only the low 8 bits of the connected device's mesh address are compared, so 0x0105 gives
        // 0x05. If reading the connected device throws, the value stays 0.
        try {
            stopMeshAddress = TelinkLightApplication.getApp().getConnectDevice().meshAddress
                    & 0xff;
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        // When the removed light is the one the phone is connected through, every light still in
        // the list is marked offline; the removed light has already left the list, so it is not in
        // the loop.
        if (mDevice.meshAddress == stopMeshAddress) {
            for (int i=0; i < lights.size(); i++)
                lights.updateStatus(i, ConnectionStatus.OFFLINE);
        }

        // send KickOutCommand
        BltcMeshCommand.getInstance().kickOut(meshAddress);

        // update light
        lights.save();

        // show message
        final BltcDialogMessage dialog = new BltcDialogMessage(this);
        dialog.setTitle(this.getString(R.string.light_removed_title));
        // The light's name is put in front of the removal message; mDevice is still held here
        // after it has left the list.
        dialog.setMessage(mDevice.name + this.getString(R.string.light_removed_message));
        dialog.setButtonName(this.getString(R.string.button_confirm));
        // Confirming the message goes to the light list and finishes this screen.
        dialog.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                startBltcGridLightListActivity();
            }
        });
        dialog.show();
    }

    private void startBltcGridLightListActivity() {
        Intent it = new Intent(this, BltcGridLightListActivity.class);
        // CLEAR_TOP with SINGLE_TOP returns to an existing list screen on the stack and clears the
        // screens above it.
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(it);
        finish();
    }
    //endregion

    //region onClick
    @Override
    public void onClick(View v) {
        // Only the back image is handled, and it acts like the back key.
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
        }
    }
    //endregion

    //region Reset light
    private void restoreLightDefault() {
        // The local copy of the light is given these values before the software reset command is
        // sent to the same mesh address.
        mDevice.color = -1;
        mDevice.brightness = 100;
        mDevice.colorTemperature = 100;
        mDevice.mode = 1;

        BltcMeshCommand.getInstance().softwareResetLight(mDevice.meshAddress);
    }

    //endregion

    // 選擇燈的外型
    private void showSelectIconDialog() {
        // Choosing a shape stores its shapeId on the light and writes the light to the database;
        // itemId is not used.
        final BltcDialogSelectLightShape dialog = new BltcDialogSelectLightShape(BltcLightEditActivity.this, mDevice,
                new BltcDialogSelectLightShape.OnSelectEndListener() {
                    @Override
                    public void onSelectEnd(int itemId, final int shapeId) {
                        mDevice.shapeId = shapeId;
                        BltcDebug.DbgLog(TAG, mDevice.name + " shapeId change to " + mDevice.shapeId);
                        DatabaseController.getInstance().updateLight(mDevice, null);
                    }
                });
        dialog.setTitle(BltcLightEditActivity.this.getString(R.string.select_light_shpae_title));
        dialog.show();
        // Marks the light's current shape as selected, after show() has been called.
        dialog.setSelected(mDevice.shapeId);
    }

}
