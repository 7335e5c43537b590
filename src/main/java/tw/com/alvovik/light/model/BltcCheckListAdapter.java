/*
 * Shows a list of names as check boxes and keeps each row's checked state in its own array, so the
 * state survives row recycling. A registered listener is told of each change by position.
 */
package tw.com.alvovik.light.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import tw.com.alvovik.light.R;

public class BltcCheckListAdapter extends ArrayAdapter {

    private String[] name;
    private boolean[] checked;
    private Context mContext;
    private OnItemCheckChangedListener mListener;
    private LayoutInflater inflater;
    private int layoutId = R.layout.item_bltc_check_list;

    public interface OnItemCheckChangedListener {
        void onItemCheckChanged(int position, boolean isChecked);
    }

    public BltcCheckListAdapter(Context context, Object[] objects) {
        super(context, R.layout.item_bltc_check_list, objects);
        this.mContext = context;
        // The cast requires the passed array to be a String[] at runtime; otherwise construction
        // throws ClassCastException.
        this.name = (String[]) objects;
        // Every row starts unchecked.
        this.checked = new boolean[name.length];
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, and the text, checked state and listener are set here.
        if (convertView == null)
            convertView = inflater.inflate(layoutId, null);
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.check_box);
        checkBox.setText(this.name[position]);
        // Clearing the old listener first stops setChecked from firing the listener that a
        // recycled view carried for a different position. That listener would otherwise overwrite
        // that position's state and send it a false notification.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(checked[position]);
        checkBox.setOnCheckedChangeListener(new ItemCheckChanged(position));
        return convertView;
    }

    public void setListener(OnItemCheckChangedListener onItemCheckChangedListener) {
        mListener = onItemCheckChangedListener;
    }

    private class ItemCheckChanged implements CompoundButton.OnCheckedChangeListener {
        private int position;

        ItemCheckChanged(int pos) {
            this.position = pos;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The array is updated whether or not a listener is set, so the adapter's state stays
            // correct without one.
            checked[position] = isChecked;
            if (mListener != null)
                mListener.onItemCheckChanged(position, isChecked);
        }
    }
}
