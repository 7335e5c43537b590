/*
 * Shows the edit menu for one switch, identified by the mesh address passed in the intent.
 * setEditAction fills a list with remove, rename and about-device entries, and onItemClick picks
 * the action by comparing the tapped label with those strings. Removal asks for confirmation, and
 * for offline devices shows a second warning. It then deletes the device from the database, marks
 * every light offline if this was the connected node, kicks it out of the mesh, drops it from
 * BltcLights and returns to the light grid. Renaming rejects empty and duplicate names before
 * saving. The protected methods and setRemoveDialogTitleAndMsg let subclasses change the dialog
 * text and what happens after each step.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.telink.bluetooth.light.ConnectionStatus;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcMenuAdapter;
import tw.com.alvovik.light.widget.BltcDialogConfirm;
import tw.com.alvovik.light.widget.BltcDialogInputText;
import tw.com.alvovik.light.widget.BltcDialogMessage;

public class SwitchEditActivity extends BaseActivity implements AdapterView.OnItemClickListener{
    private String TAG = this.getClass().getSimpleName();
    private ImageView imageBack;
    /**
     * Menu labels in display order; this list is also the adapter's data.
     */
    List<String> editAction = new ArrayList<>();
    ListView listEdit;
    BltcMenuAdapter mAdapter;
    /**
     * Defaults to 0 when the intent has no address extra.
     */
    protected int mDeviceAddr;
    private BltcLight mDevice;
    protected TextView textName;
    String stringRemove, stringRename, stringAboutDevice;
    private String removeDialogTitle, removeDialogMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_edit);
        mDeviceAddr = this.getIntent().getIntExtra("BltcExtraDeviceAddress", 0);
        // onCreate and every dialog use mDevice without a null check, so this address must belong
        // to a light in BltcLights.
        mDevice = BltcLights.getInstance().getByMeshAddress(mDeviceAddr);
        imageBack=findViewById(R.id.imageBack5);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v==imageBack) onBackPressed();
            }
        });
        textName = findViewById(R.id.textName);
        textName.setText(mDevice.name);
        listEdit = findViewById(R.id.listEdit);
        setEditAction();
        // Default text for the removal dialog; setRemoveDialogTitleAndMsg can replace it at any
        // time before removeDevice runs.
        setRemoveDialogTitleAndMsg(getString(R.string.attention_title), getString(R.string.switch_remove_warning_message));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Actions are chosen by label text, in the order remove, rename, about. A label equal to
        // none of them does nothing.
        if (mAdapter.getItem(position).equals(stringRemove)){
            removeDevice();
        }else if(mAdapter.getItem(position).equals(stringRename)){
            showEditNameDialog();
        }else if(mAdapter.getItem(position).equals(stringAboutDevice)){
            startAboutDevice();
        }
    }

    public void setRemoveDialogTitleAndMsg(String title, String msg){
        this.removeDialogTitle = title;
        this.removeDialogMessage = msg;
    }


    protected void removeDevice(){
        final BltcDialogConfirm confirmDialog = new BltcDialogConfirm(this);
        confirmDialog.setTitle(removeDialogTitle);
        confirmDialog.setMessage(removeDialogMessage);
        confirmDialog.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        // The listener is attached after show(), which works because it is only consulted when a
        // button is clicked.
        confirmDialog.show();
        confirmDialog.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                // For an offline device, a second confirmation is needed before doRemove.
                // Cancelling either dialog leaves everything unchanged.
                if(mDevice.status== ConnectionStatus.OFFLINE){
                    showOffLineWarning(new BltcDialogConfirm.OnButtonClickListener(){
                        @Override
                        public void onPositiveButtonClick(View view) {
                            doRemove();
                        }
                        @Override
                        public void onNegativeButtonClick(View view) {

                        }
                    });
                }else {
                    doRemove();
                }
            }

            @Override
            public void onNegativeButtonClick(View v) {

            }
        });

    }

    public void showRemoveConfirmDialog(final BltcDialogConfirm confirmDialog, String title, String message){
    }

    private void doRemove(){
        // The database entry goes first; the mesh kick-out and the in-memory removal follow.
        DatabaseController.getInstance().removeLight(mDevice);
        int oldMesh = 0;
        try {
            // Only the low byte of the connected node's address is compared, for example 0x0105
            // becomes 0x05. If the lookup throws, such as when nothing is connected, the error is
            // logged and oldMesh stays 0.
            oldMesh = TelinkLightApplication.getApp().getConnectDevice().meshAddress & 0xff;
        }catch (Exception e){Log.d(TAG, e.toString());}
        // Removing the node the phone is connected through marks every light in BltcLights as
        // OFFLINE.
        if (mDevice.meshAddress == oldMesh) {
            BltcLights bltcLights = BltcLights.getInstance();
            for (int i = 0; i < bltcLights.size(); ++i) {
                bltcLights.updateStatus(i,ConnectionStatus.OFFLINE);
            }
        }
        BltcMeshCommand.getInstance().kickOut(mDeviceAddr);
        BltcLights bltcLights = BltcLights.getInstance();
        // The entry is removed from memory only when getPosition finds it; -1 skips the removal.
        int removeIndex = bltcLights.getPosition(mDeviceAddr);
        if(removeIndex>-1) bltcLights.remove(removeIndex);
        startBltcGridLightListActivity();

    }


    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing grid activity forward and closes the activities
     * above it instead of stacking a new one. finish() closes this screen as well.
     */
    protected void startBltcGridLightListActivity() {
        Intent intent = new Intent(this, BltcGridLightListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    protected void showOffLineWarning(BltcDialogConfirm.OnButtonClickListener onButtonClickListener) {
        // When isShowing is false, no warning appears, and so an offline device is not removed at
        // all.
        if (!isShowing) return;
        final BltcDialogConfirm confirmDialog = new BltcDialogConfirm(this);
        confirmDialog.setTitle(getString(R.string.target_offline_title));
        confirmDialog.setMessage(String.format(getString(R.string.target_offline_message), mDevice.name));
        confirmDialog.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        confirmDialog.setOnButtonClickListener(onButtonClickListener);
        confirmDialog.show();
    }

    private void showEditNameDialog() {
        final BltcDialogInputText dialog = new BltcDialogInputText(this);
        dialog.setTitle(this.getString(R.string.light_name_edit_title));
        dialog.setInputText(mDevice.name);
        dialog.setButtonName(this.getString(R.string.button_confirm), this.getString(R.string.button_cancel));
        dialog.setOnButtonClickListener(new BltcDialogInputText.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                // The new name is applied before the dialog is dismissed. With the default
                // onRenemeComplete, changeName may already have navigated back by then.
                changeName(dialog.getInputText());
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }

            @Override
            public void onNegativeButtonClick(View v) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }
        });
        dialog.show();
    }
    private void changeName(final String new_name) {
        // Only length is checked, so a name of spaces passes. Both rejections show a message and
        // leave the device untouched.
        if (new_name.length() == 0) {
            BltcDialogMessage dialog = new BltcDialogMessage(SwitchEditActivity.this);
            dialog.setTitle(this.getString(R.string.light_name_empty_title));
            dialog.setMessage(this.getString(R.string.light_name_empty_message));
            dialog.setButtonName(this.getString(R.string.button_confirm));
            dialog.show();
            return;
        }

        if(BltcLights.getInstance().isNameExist(new_name)){
            BltcDialogMessage dialog = new BltcDialogMessage(SwitchEditActivity.this);
            dialog.setTitle(this.getString(R.string.light_name_duplicate_title));
            dialog.setMessage(this.getString(R.string.light_name_duplicate_message));
            dialog.setButtonName(this.getString(R.string.button_confirm));
            dialog.show();
            return;
        }

        // The name changes in memory first, so the header and the database update below both use
        // it.
        mDevice.name = new_name;

        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                textName.setText(new_name);
            }
        });

        DatabaseController.getInstance().updateLight(mDevice, null);
        // By default this leaves the screen through onBackPressed; subclasses can override
        // onRenemeComplete to do something else.
        onRenemeComplete();

    }

    protected void onRenemeComplete() {
        this.onBackPressed();
    }


    protected void setEditAction(){
        // The labels are kept in fields so onItemClick can compare against them. clear() stops
        // repeated calls from adding duplicate entries.
        stringRemove = getString(R.string.swtich_remove);
        stringRename = getString(R.string.light_edit_rename);
        stringAboutDevice = getString(R.string.about_device);
        editAction.clear();
        editAction.add(stringRemove);
        editAction.add(stringRename);
        editAction.add(stringAboutDevice);
        mAdapter = new BltcMenuAdapter(this, editAction);
        mAdapter.setTextColor(ContextCompat.getColor(this,R.color.white));
        listEdit.setAdapter(mAdapter);
        listEdit.setOnItemClickListener(this);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * This screen stays open, so back from the about page returns here.
     */
    private void startAboutDevice() {
        Intent intent = new Intent(this, AboutDeviceActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", mDeviceAddr);
        startActivity(intent);
    }


}
