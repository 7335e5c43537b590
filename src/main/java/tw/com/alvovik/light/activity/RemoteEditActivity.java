/*
 * Adapts the switch edit screen for a remote. It gives the remove-confirmation dialog a
 * remote-specific title and warning, and it builds the edit menu from three entries in order:
 * remove, rename and about device.
 */
package tw.com.alvovik.light.activity;

import android.os.Bundle;

import androidx.core.content.ContextCompat;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcMenuAdapter;

public class RemoteEditActivity extends SwitchEditActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        String title = getString(R.string.attention_title);
        String message = getString(R.string.remote_remove_warning_message);

        super.setRemoveDialogTitleAndMsg(title, message);
    }

    @Override
    protected void setEditAction(){
        stringRemove = getString(R.string.remote_remove);
        stringRename = getString(R.string.light_edit_rename);
        stringAboutDevice = getString(R.string.about_device);

        // The list is cleared before filling so that a second call does not duplicate the three
        // entries.
        editAction.clear();
        editAction.add(stringRemove);
        editAction.add(stringRename);
        editAction.add(stringAboutDevice);
        // Each call builds a new adapter, and item clicks go to this activity's inherited click
        // handler.
        mAdapter = new BltcMenuAdapter(this, editAction);
        mAdapter.setTextColor(ContextCompat.getColor(this, R.color.white));
        listEdit.setAdapter(mAdapter);
        // Whatever code handles the clicks reads the entries in this order, so the remove entry is
        // at position 0.
        listEdit.setOnItemClickListener(this);
        mAdapter.notifyDataSetChanged();
    }

}
