/*
 * Shows a minutes and seconds picker on a transparent window, with minutes from 0 to 4 and seconds
 * from 0 to 59, each labelled with two digits. It has no confirm button: tapping the content
 * layout dismisses it. Callers read the chosen values through getMinutePicker and getSecondPicker,
 * for instance inside the listener set with setDismissListener. Both constructors run init after
 * the base constructor, one of them with a theme.
 */
package tw.com.alvovik.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;

import androidx.constraintlayout.widget.ConstraintLayout;

import tw.com.alvovik.light.R;

public class BltcDialogTimePickerBottom extends Dialog {

    public BltcDialogTimePickerBottom(Context context, int themeResId, int stepSecond) {
        super(context, themeResId);
        init(context, stepSecond);
    }

    public BltcDialogTimePickerBottom(Context context, int stepSecond) {
        super(context);
        init(context, stepSecond);
    }

    private NumberPicker minutePicker;
    private NumberPicker secondPicker;
    private ConstraintLayout contentLayout;

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        this.setOnDismissListener(listener);
    }

    private void init(Context context, int stepSecond) {
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.setContentView(R.layout.dialog_time_picker);

        minutePicker = findViewById(R.id.time_picker_minute_picker);
        minutePicker.setMinValue(0);
        // setDisplayedValues needs one label for each value from min to max, so the 5 minute
        // labels match the range 0 to 4.
        minutePicker.setMaxValue(4);
        String[] minuteItems = new String[5];
        for (int i = 0; i < 5; i++) {
            // Zero-pads each number, so 3 shows as "03" while getValue still returns 3.
            minuteItems[i] = String.format("%02d", i);
        }
        minutePicker.setDisplayedValues(minuteItems);

        secondPicker = findViewById(R.id.time_picker_second_picker);
        secondPicker.setMinValue(0);
        secondPicker.setMaxValue(59);
        String[] secondItems = new String[60];
        for (int i = 0; i < 60; i++) {
            secondItems[i] = String.format("%02d", i);
        }
        secondPicker.setDisplayedValues(secondItems);

        contentLayout = findViewById(R.id.time_picker_content_layout);
        // A tap anywhere on the content layout closes the dialog; it is the only way to dismiss
        // that this class adds.
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BltcDialogTimePickerBottom.this.dismiss();
            }
        });
    }

    /**
     * Takes the raw picker value, not the label; 2 selects the row shown as "02".
     */
    public void setMinutePicker(int minutes) {
        minutePicker.setValue(minutes);
    }

    public void setSecondPicker(int seconds) {
        secondPicker.setValue(seconds);
    }

    public int getMinutePicker() {
        return minutePicker.getValue();
    }

    public int getSecondPicker() {
        return secondPicker.getValue();
    }
}
