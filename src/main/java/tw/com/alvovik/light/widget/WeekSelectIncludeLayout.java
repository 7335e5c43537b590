/*
 * Turns seven day-of-week labels inside an already inflated layout into a row of on/off toggles.
 * initView must run first: it binds the labels, loads the two text colors and the day names, and
 * registers this object as each label's click handler. A click flips that day's flag in mSelected,
 * reports a fresh copy of all seven flags to the listener, and then recolors the label.
 * setSelected and setColor replace the state or the colors and recolor all seven labels, while
 * setEnabled recolors from fixed resource colors.
 */
package tw.com.alvovik.light.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import tw.com.alvovik.light.R;

public class WeekSelectIncludeLayout implements View.OnClickListener {

    /**
     * Sunday-first day indices shared by tvWeekDays, mSelected and the label loop in initView, so
     * array_weekday must list names Sunday first and hold at least seven entries, or initView
     * throws ArrayIndexOutOfBoundsException.
     */
    public static final int SUN = 0;
    public static final int MON = 1;
    public static final int TUE = 2;
    public static final int WED = 3;
    public static final int THU = 4;
    public static final int FRI = 5;
    public static final int SAT = 6;

    private View subLayout;
    private Context mContext;
    private String[] weekDayName;
    private int mColorSelected;
    private int mColorNoSelected;
    private TextView[] tvWeekDays = new TextView[7];
    /**
     * One flag per day, indexed by the constants above; every day starts unselected.
     */
    private boolean[] mSelected = {false, false, false, false, false, false, false};
    private OnWeekSelectedChangedListener mListener;

    public void initView(View layout) {
        subLayout = layout;
        mContext = layout.getContext();
        mColorSelected = ContextCompat.getColor(mContext, R.color.bltc_text_bright);
        mColorNoSelected = ContextCompat.getColor(mContext, R.color.bltc_text_item);

        weekDayName = mContext.getResources().getStringArray(R.array.array_weekday);
        tvWeekDays[SUN] = layout.findViewById(R.id.tv_sun);
        tvWeekDays[MON] = layout.findViewById(R.id.tv_mon);
        tvWeekDays[TUE] = layout.findViewById(R.id.tv_tue);
        tvWeekDays[WED] = layout.findViewById(R.id.tv_wed);
        tvWeekDays[THU] = layout.findViewById(R.id.tv_thu);
        tvWeekDays[FRI] = layout.findViewById(R.id.tv_fri);
        tvWeekDays[SAT] = layout.findViewById(R.id.tv_sat);

        // Label i gets name i, so SUN gets weekDayName[0].
        for (int i = 0; i < tvWeekDays.length; i++) {
            tvWeekDays[i].setOnClickListener(this);
            tvWeekDays[i].setText(weekDayName[i]);
        }
    }

    @Override
    public void onClick(View v) {
        // A view id that matches none of the seven labels falls through and changes nothing.
        switch (v.getId()) {
            case R.id.tv_sun:
                toggle(SUN);
                updateColor(SUN);
                break;
            case R.id.tv_mon:
                toggle(MON);
                updateColor(MON);
                break;
            case R.id.tv_tue:
                toggle(TUE);
                updateColor(TUE);
                break;
            case R.id.tv_wed:
                toggle(WED);
                updateColor(WED);
                break;
            case R.id.tv_thu:
                toggle(THU);
                updateColor(THU);
                break;
            case R.id.tv_fri:
                toggle(FRI);
                updateColor(FRI);
                break;
            case R.id.tv_sat:
                toggle(SAT);
                updateColor(SAT);
                break;
        }
    }

    /**
     * The listener is notified inside toggle, before updateColor runs, so during the callback the
     * label still shows its old color.
     */
    private void toggle(int week){
        if (mSelected[week]) {
            mSelected[week] = false;
        } else {
            mSelected[week] = true;
        }
        selectedChanged();
    }

    private void updateColor(int week){
        // Indices outside 0..6 are ignored rather than throwing.
        if (week < 0 || week > 6) {
            return;
        }
        if (mSelected[week]) {
            tvWeekDays[week].setTextColor(mColorSelected);
        } else {
            tvWeekDays[week].setTextColor(mColorNoSelected);
        }
    }

    public boolean isSelected(int week) {
        if (week < 0 || week > 6) {
            return false;
        }
        return mSelected[week];
    }

    public void updateSelectedView() {
        for (int i = 0; i <= 6; i++) {
            updateColor(i);
        }
    }

    /**
     * The passed array becomes the state itself and must have at least seven entries, because
     * updateColor reads indices 0 to 6.
     */
    public void setSelected(boolean[] selected) {
        mSelected = selected;
        updateSelectedView();
    }

    /**
     * Takes the unselected color first, e.g. setColor(gray, white) makes selected days white, and
     * recolors all seven labels at once.
     */
    public void setColor(int noSelect, int selected) {
        mColorNoSelected = noSelect;
        mColorSelected = selected;

        for (int i = 0; i <= 6; i++) {
            updateColor(i);
        }
    }

    private void selectedChanged() {
        if (mListener == null) {
            return;
        }
        // The listener gets a new array built from isSelected, so writing to it leaves mSelected
        // unchanged.
        boolean[] selected = new boolean[7];
        for (int i = 0; i <= 6; i++) {
            selected[i] = isSelected(i);
        }
        mListener.onWeekSelectedChanged(selected);
    }

    public void setOnSelectedChangedListener(OnWeekSelectedChangedListener listener) {
        mListener = listener;
    }

    /**
     * Enabled: selected days get bltc_text_bright and the rest black; disabled: every label is
     * black. Since these colors come straight from resources, a later click or updateSelectedView
     * brings back the pair held in mColorSelected and mColorNoSelected.
     */
    public void setEnabled(boolean enabled) {
        for (int i = 0; i < tvWeekDays.length; i++) {
            TextView view = tvWeekDays[i];
            if (enabled) {
                if (isSelected(i)) {
                    view.setTextColor(ContextCompat.getColor(mContext, R.color.bltc_text_bright));
                } else {
                    view.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                }
            } else {
                view.setTextColor(ContextCompat.getColor(mContext, R.color.black));
            }
            view.setEnabled(enabled);
        }
    }

    /**
     * Shows or hides the whole included layout, not single labels.
     */
    public void setVisibility(int visibility) {
        subLayout.setVisibility(visibility);
    }

    /**
     * Receives seven flags in Sunday-first order, true for each selected day.
     */
    public interface OnWeekSelectedChangedListener{
        void onWeekSelectedChanged(boolean[] selected);
    }

}
