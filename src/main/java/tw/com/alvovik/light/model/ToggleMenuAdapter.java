/*
 * Extends the shared menu adapter with single selection. Each row gets a click handler bound to
 * its position. A click stores that position, tells the listener when it differs from the previous
 * one, and refreshes the list so every row repaints its background from the stored position. No
 * row is highlighted until the first click.
 */
package tw.com.alvovik.light.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import java.util.List;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcDebug;

public class ToggleMenuAdapter extends BltcMenuAdapter {
    private static final String TAG = "ToggleMenuAdapter";

    /**
     * Sentinel for no selected row; getSelectedPosition returns it until a row is clicked.
     */
    public static final int NO_SELECT = -1;
    private int mSelectedPosition = NO_SELECT;
    private OnSelectChangedListener mListener = null;

    public ToggleMenuAdapter(Context context, List<String> list){
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The parent builds or reuses the row view. A fresh click listener is set on every call
        // because a recycled view may still carry the listener of a different position.
        convertView = super.getView(position, convertView, parent);

        // 點選時更新選項
        convertView.setOnClickListener(new OnClickListener(position));

        // 根據現在的選項來設定背景
        if (position == mSelectedPosition) {
            convertView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.background_selected));
        } else {
            convertView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.background_no_selected));
        }
        return convertView;
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    public void setSelectChangedListener(OnSelectChangedListener listener) {
        this.mListener = listener;
    }

    public interface OnSelectChangedListener {
        void onSelectChanged(int position);
    }

    private class OnClickListener implements View.OnClickListener {

        private int mPosition;

        public OnClickListener(int position) {
            this.mPosition = position;
        }

        @Override
        public void onClick(View v) {
            BltcDebug.DbgLog(TAG, "onClick position=" + mPosition);
            // The listener fires only on a change, so clicking row 2 twice reports it once; the
            // refresh still happens on every click.
            if (mSelectedPosition != mPosition) {
                if (mListener != null) {
                    mListener.onSelectChanged(mPosition);
                }
            }
            mSelectedPosition = mPosition;
            notifyDataSetChanged();
        }
    }
}
