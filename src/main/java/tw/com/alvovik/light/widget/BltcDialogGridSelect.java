/*
 * Shows a grid of icons with names in a dialog and lets the user pick one, returning its index
 * through OnButtonClickListener. The inner SelectAdapter extends BltcIconListAdapter in
 * single-select mode; it builds each cell and reports the first selected position, or NO_SELECT
 * when none is selected. Callers fill the grid with setItems and may preselect a cell or change
 * the column count. They then read back the name or icon id for the returned index with getName
 * and getIconId.
 */
package tw.com.alvovik.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.util.BltcDebug;

public class BltcDialogGridSelect extends Dialog implements View.OnClickListener {

    /**
     * Index reported when no cell is selected; it is negative, so it can't coincide with a grid
     * position.
     */
    public static final int NO_SELECT = -8765;

    private String TAG = BltcDialogGridSelect.class.getSimpleName();

    private Context mContext;

    private TextView mTitle;
    private Button mButtonPostive;
    private Button mButtonNegative;
    private GridView gridSelect;
    private SelectAdapter mAdapter;
    private OnButtonClickListener mListener = null;
    /**
     * Number of text lines given to names that contain a line break; the constructor clamps it to
     * at least 1.
     */
    private int mMaxLinesOfName;

    public BltcDialogGridSelect(Context context, int maxlinesOfName) {
        super(context);

        mContext = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_bltc_grid_select);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // get UI
        mTitle = (TextView) findViewById(R.id.dialog_bltc_title);

        gridSelect = (GridView) findViewById(R.id.gridSelect);
        mAdapter = new SelectAdapter(mContext);
        // Values below 1, such as 0 or -3, become 1, so setLines always gets a positive count.
        mMaxLinesOfName = (maxlinesOfName<1)? 1: maxlinesOfName;
        gridSelect.setAdapter(mAdapter);
        mButtonPostive = (Button) findViewById(R.id.dialog_bltc_button_positive);
        mButtonNegative = (Button) findViewById(R.id.dialog_bltc_button_negative);
        mButtonPostive.setOnClickListener(this);
        mButtonNegative.setOnClickListener(this);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by reference, not by id. The positive path reports the selected
        // index, which can be NO_SELECT, and either button closes the dialog.
        if (v == mButtonPostive) {
            if (mListener != null) {
                int t_SelectPosition = mAdapter.getSelectPosition();
                mListener.onPositiveButtonClick(mButtonPostive, t_SelectPosition);
            }

            dismiss();
        } else if (v == mButtonNegative) {
            if (mListener != null) {
                mListener.onNegativeButtonClick(mButtonNegative);
            }
        }

        dismiss();
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setButtonName(String namePositive, String nameNegative) {
        mButtonPostive.setText(namePositive);
        mButtonNegative.setText(nameNegative);
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mListener = listener;
    }

    public void setItems(Integer[] t_Icons, String[] t_Names) {

        if (mAdapter != null) {
            // getView reads the icons and names at the same position, so each name belongs with
            // the icon at its index.
            mAdapter.setData(t_Icons, t_Names);
        }
    }


    public String getName(int position) {
        // position is an adapter index, usually the selectIndex passed to onPositiveButtonClick;
        // check for NO_SELECT before calling.
        return mAdapter.getName(position);
    }


    public int getIconId(int position) {
        return mAdapter.getIconId(position);
    }


    public void setNumColumns(int count) {

        if (gridSelect != null) {
            // The column count changes how cells wrap into rows, and invalidate below asks the
            // grid to redraw.
            gridSelect.setNumColumns(count);
        }

        gridSelect.invalidate();
    }


    public void setSelected(int position) {
        // Sets selection state in the base adapter, which getSelectPosition scans when the
        // positive button is pressed.
        mAdapter.setSelected(position, true);
    }

    public interface OnButtonClickListener {
        void onPositiveButtonClick(View v, int selectIndex);

        void onNegativeButtonClick(View v);
    }

    private class SelectAdapter extends BltcIconListAdapter {

        public SelectAdapter(Context context) {
            super(context);

            // Sets the mark drawn on selected cells and limits selection to one cell, which
            // getSelectPosition relies on when it returns the first hit.
            setSelectedIcon(R.drawable.icon_mark_plus);
            setSelectedMode(SelectMode.SINGLE_SELECT);
        }

        public int getSelectPosition() {
            // Scans from index 0 and returns the first selected index. For example, with cells 0
            // to 5 and cell 3 selected it returns 3, and with none selected it returns NO_SELECT.
            int t_SelectIndex = NO_SELECT;

            for (int i = 0; i < getCount(); i++) {
                if (isSelected(i)) {
                    t_SelectIndex = i;
                    break;
                }
            }

            return t_SelectIndex;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Each call inflates a fresh cell and ignores convertView, so every cell's listeners
            // and line settings are built from scratch.
            View v = mInflater.inflate(R.layout.item_bltc_icon_list_auto_size, null);

            ImageView t_ImageViewIcons = (ImageView) v.findViewById(R.id.bltc_item_icon);
            // An icon that can't be set, for example a null entry that fails to unbox, is logged,
            // and the cell shows no image instead of throwing.
            try {
                t_ImageViewIcons.setImageResource(mIcons.get(position));
            } catch (Exception e) {
                Log.d(BltcDialogGridSelect.this.TAG, e.toString());
            }

            ImageView t_ImageViewSelectedmark = (ImageView) v.findViewById(R.id.bltc_item_selected_mark);
            t_ImageViewSelectedmark.setImageResource(mSelectedIcon);

            if (t_ImageViewSelectedmark != null) {
                // The mark shows only when this position is selected and the base adapter's show
                // flag is on. INVISIBLE keeps the mark's space so cells stay aligned.
                if (mSelected[position] && mShowSelectedIcon) {
                    t_ImageViewSelectedmark.setVisibility(View.VISIBLE);
                } else {
                    t_ImageViewSelectedmark.setVisibility(View.INVISIBLE);
                }
            }

            TextView t_TextViewName = (TextView) v.findViewById(R.id.bltc_item_name);

            // multi-line names get the configured line count, others a single line
            String t_Name = mNames.get(position);
            // Both an escaped backslash-n sequence and a real newline count as a line break. With
            // 2 configured lines, Living\nRoom gets two lines and Kitchen gets one.
            if (t_Name.contains("\\n") || t_Name.contains("\n")) {
                t_TextViewName.setMaxLines(mMaxLinesOfName);
                t_TextViewName.setLines(mMaxLinesOfName);
            } else {
                t_TextViewName.setMaxLines(1);
                t_TextViewName.setLines(1);
            }
            t_TextViewName.setText(mNames.get(position));
            // A single base-adapter listener per cell handles both click and long click for this
            // position.
            OnIconClickListener l = new OnIconClickListener(position);
            v.setOnClickListener(l);
            v.setOnLongClickListener(l);

            BltcDebug.DbgLog(BltcDialogGridSelect.this.TAG, "maxLines=" + t_TextViewName.getMaxLines() + "," + t_TextViewName.getText());

            return v;
        }


        protected String getName(int position) {
            return mNames.get(position);
        }


        protected int getIconId(int position) {
            // Returns 0 for a null entry instead of letting the unboxing of null throw.
            Integer t_IconId = mIcons.get(position);

            if (t_IconId == null) {
                return 0;
            }

            return t_IconId;
        }
    }
}
