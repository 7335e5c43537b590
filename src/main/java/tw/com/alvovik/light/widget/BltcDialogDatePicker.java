/*
 * Lets the user pick a year, month and day on three wheel pickers and returns the choice through
 * OnDateSetListener when the confirm button is pressed. A Calendar field, shared by the
 * constructor, setPickerDayRange and the value-change listener, tracks the chosen year and month
 * so the day picker's range matches that month's length. The year range is kept at two years
 * either side of the selected year and is re-centred on every year change. Months run 0 to 11 as
 * in Calendar, both on input and in the callback.
 */
package tw.com.alvovik.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.shawnlin.numberpicker.NumberPicker;

import java.util.Calendar;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcDebug;

public class BltcDialogDatePicker extends Dialog {

    private String TAG = getClass().getSimpleName();

    private Context mContext;
    private NumberPicker mPickerYear;
    private NumberPicker mPickerMonth;
    private NumberPicker mPickerDay;
    private Button mButtonPostive;
    private Button mButtonNegative;
    private TextView mTitle;
    public OnDateSetListener mDateSetListener;
    private String[] displayMonth;
    private Calendar mCalendar;

    public BltcDialogDatePicker(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        super(context);
        // init must run first because it finds the pickers that setPickerDayRange and the setValue
        // calls below use.
        init(context);
        mDateSetListener = callBack;
        mCalendar = Calendar.getInstance();
        // The month is zero-based here, matching the month picker's 0 to 11 range.
        mCalendar.set(year, monthOfYear, dayOfMonth);
        // Sizes the day picker to this month and leaves the calendar's day at 1. For example, year
        // 2024 with month 1 (February) gives days 1 to 29.
        setPickerDayRange();
        updateYearRange(year - 2, year + 2);
        // Wrapping is turned off so scrolling past the last year stops instead of jumping back to
        // the first.
        mPickerYear.setWrapSelectorWheel(false);
        mPickerYear.setValue(year);
        mPickerMonth.setValue(monthOfYear);
        mPickerDay.setValue(dayOfMonth);
    }


    private void setPickerDayRange() {
        // day
        mCalendar.set(Calendar.DAY_OF_MONTH, mCalendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        // The minimum is read back from the calendar after being set, which for the Gregorian
        // calendar gives 1.
        int t_DtarDay = mCalendar.get(Calendar.DAY_OF_MONTH);
        mPickerDay.setMinValue(t_DtarDay);
        // max
        mCalendar.set(Calendar.DAY_OF_MONTH, mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        // The actual maximum depends on both year and month, so February yields 28 or 29 and April
        // yields 30.
        int t_EndDay = mCalendar.get(Calendar.DAY_OF_MONTH);
        mPickerDay.setMaxValue(t_EndDay);

        // The month is logged one-based for reading, while the picker and the callback keep it
        // zero-based.
        BltcDebug.DbgLog(TAG, String.format("SetDayRange, Year=%d, month=%d, day=%d~%d",
                mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH) + 1,
                t_DtarDay, t_EndDay));

        // keep the day at the first so a later month/year change doesn't roll into the next month
        mCalendar.set(Calendar.DAY_OF_MONTH, t_DtarDay);
    }

    /**
     * Dialog初始化
     */
    private void init(Context context) {
        mContext = context;

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_bltc_date_picker_orange);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mButtonPostive = (Button) findViewById(R.id.dialog_bltc_button_positive);
        mButtonPostive.setOnClickListener(onClickListener);
        mButtonPostive.setText(mContext.getString(R.string.button_confirm));

        mButtonNegative = (Button) findViewById(R.id.dialog_bltc_button_negative);
        mButtonNegative.setOnClickListener(onClickListener);
        mButtonNegative.setText(mContext.getString(R.string.button_cancel));

        mPickerYear = (NumberPicker) findViewById(R.id.picker_year);
        // This fixed range is replaced by the updateYearRange call in the constructor, which
        // centres it on the given year.
        mPickerYear.setMinValue(2001);
        mPickerYear.setMaxValue(2005);

        displayMonth = mContext.getResources().getStringArray(R.array.array_month_simple);
        mPickerMonth = (NumberPicker) findViewById(R.id.picker_month);
        // Month values are 0 to 11, the same indexes Calendar.MONTH uses, and the string array
        // supplies a label for each value.
        mPickerMonth.setMinValue(0);
        mPickerMonth.setMaxValue(11);
        mPickerMonth.setDisplayedValues(displayMonth);

        mPickerDay = (NumberPicker) findViewById(R.id.picker_day);
        // This range is provisional: setPickerDayRange resets it from the calendar before the
        // dialog is used.
        mPickerDay.setMinValue(1);
        mPickerDay.setMaxValue(30);

        mTitle = (TextView) findViewById(R.id.dialog_bltc_title);

        // Only the year and month pickers report changes, because only they alter the number of
        // days; the day picker's value is read once, on confirm.
        mPickerYear.setOnValueChangedListener(mValueChangeListener);
        mPickerMonth.setOnValueChangedListener(mValueChangeListener);
    }

    /**
     * OK鈕
     */
    private void clickPositive() {
        // The values come straight from the pickers, not from mCalendar, whose day is kept at 1;
        // the month passed on is zero-based.
        if (mDateSetListener != null) {
            mDateSetListener.onDateSet(BltcDialogDatePicker.this, mPickerYear.getValue(),
                    mPickerMonth.getValue(), mPickerDay.getValue());
        }

        // The dialog is dismissed after the callback whether or not a listener is set.
        dismiss();
    }

    /**
     * Cancel鈕
     */
    private void clickNegative() {
        dismiss();
    }

    /**
     * Dialog set Title
     *
     * @param title Title
     */
    public void setTitle(String title) {
        mTitle.setText(title);
    }

    /**
     * upadte Year range
     *
     * @param mini min year
     * @param max  max year
     */
    private void updateYearRange(int mini, int max) {
        mPickerYear.setMinValue(mini);
        mPickerYear.setMaxValue(max);
    }

    public void setYearVisibilty(int yearVisibilty) {
        // Takes a View visibility constant such as View.GONE; even when the picker is hidden, its
        // value is still passed to onDateSet.
        mPickerYear.setVisibility(yearVisibilty);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.dialog_bltc_button_positive:
                    clickPositive();
                    break;

                case R.id.dialog_bltc_button_negative:
                    clickNegative();
                    break;
            }
        }
    };

    private NumberPicker.OnValueChangeListener mValueChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
            // Both pickers share this listener, so the view id decides which calendar field gets
            // updated.
            switch (numberPicker.getId()) {
                case R.id.picker_year: {
                    int t_Year = mPickerYear.getValue();
                    // The calendar is updated before setPickerDayRange runs, because that method
                    // reads the calendar's year and month to size the day list.
                    mCalendar.set(Calendar.YEAR, t_Year);
                    // Re-centres the range on the new year. For example, choosing 2026 from 2022
                    // to 2026 gives 2024 to 2028, so the user can keep scrolling forward.
                    updateYearRange(t_Year - 2, t_Year + 2);
                    setPickerDayRange();
                    break;
                }

                case R.id.picker_month:
                    // Because setPickerDayRange left the day at 1, switching from January 31 to
                    // February can't roll the calendar into March.
                    mCalendar.set(Calendar.MONTH, mPickerMonth.getValue());
                    setPickerDayRange();
                    break;
            }
        }
    };


    public interface OnDateSetListener {
        /**
         * month is 0 to 11; add 1 to get a human-facing month number.
         */
        void onDateSet(BltcDialogDatePicker datePicker, int year, int month, int day);
    }
}
