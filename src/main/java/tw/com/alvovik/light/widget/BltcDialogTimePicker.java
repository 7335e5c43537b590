/*
 * Shows an hour and minute picker dialog with confirm and cancel buttons. The constructor calls
 * init before setting the starting hour and minute, because the pickers exist only after init
 * finds them. Confirm passes the dialog and both picker values to the listener and then dismisses;
 * cancel only dismisses.
 */
package tw.com.alvovik.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.shawnlin.numberpicker.NumberPicker;

import tw.com.alvovik.light.R;

public class BltcDialogTimePicker extends Dialog {
    private Context mContext;
    private TextView mTitle;
    private Button mButtonPostive;
    private Button mButtonNegative;
    private NumberPicker mPickerHour;
    private NumberPicker mPickerMinute;

    public interface OnTimeSetListener {
        void onTimeSet(BltcDialogTimePicker dialog, int hourOfDay, int minute);
    }
    /**
     * Public and may be null; when it is null, confirm still closes the dialog but reports
     * nothing.
     */
    public OnTimeSetListener mTimeSetListener;

    public BltcDialogTimePicker(Context context, OnTimeSetListener listener, int hourOfDay, int minute) {
        super(context);
        init(context);
        mTimeSetListener = listener;
        // Starting values are applied after init has fixed the ranges at 0 to 23 and 0 to 59, so
        // they are set against those bounds.
        mPickerHour.setValue(hourOfDay);
        mPickerMinute.setValue(minute);
    }

    private void init(Context context) {
        mContext = context;
        // There is no window title; the layout supplies its own title view, which setTitle fills.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bltc_time_picker_orange);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        mButtonPostive = findViewById(R.id.dialog_bltc_button_positive);
        mButtonPostive.setOnClickListener(onClickListener);
        mButtonPostive.setText(mContext.getString(R.string.button_confirm));
        mButtonNegative = findViewById(R.id.dialog_bltc_button_negative);
        mButtonNegative.setOnClickListener(onClickListener);
        mButtonNegative.setText(mContext.getString(R.string.button_cancel));
        mPickerHour = findViewById(R.id.picker_hour);
        mPickerHour.setMinValue(0);
        mPickerHour.setMaxValue(23);
        mPickerMinute = findViewById(R.id.picker_minute);
        mPickerMinute.setMinValue(0);
        mPickerMinute.setMaxValue(59);
        mTitle = findViewById(R.id.dialog_bltc_title);
    }

    /**
     * One listener serves both buttons and branches on the view id; any other id does nothing.
     */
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
                default:
                    break;
            }
        }
    };

    private void clickPositive() {
        if (mTimeSetListener != null) {
            // Reads the pickers at the moment of confirm. For example, 7 and 5 reach the listener
            // as the ints hourOfDay 7 and minute 5, not as text.
            mTimeSetListener.onTimeSet(this, mPickerHour.getValue(), mPickerMinute.getValue());
        }
        dismiss();
    }

    private void clickNegative() {
        dismiss();
    }

    public void setTitle(String text) {
        mTitle.setText(text);
    }
}
