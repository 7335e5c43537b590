/*
 * Asks the user for text in a dialog with a title, an edit field and two buttons, from the
 * dialog_bltc_input_text layout. Button clicks go to onClick, which forwards them to
 * OnButtonClickListener but never dismisses. The listener therefore reads getInputText and closes
 * the dialog itself.
 */
package tw.com.alvovik.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import tw.com.alvovik.light.R;

public class BltcDialogInputText extends Dialog implements View.OnClickListener {
    private Context mContext;
    private Button mButtonPostive;
    private Button mButtonNegative;
    private TextView mTitle;
    private EditText mInputText;

    private OnButtonClickListener mListener = null;

    public BltcDialogInputText(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_bltc_input_text);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // get UI
        mTitle = (TextView) findViewById(R.id.dialog_bltc_title);
        mInputText = (EditText) findViewById(R.id.dialog_bltc_edit_text);

        mButtonPostive = (Button) findViewById(R.id.dialog_bltc_button_positive);
        mButtonNegative = (Button) findViewById(R.id.dialog_bltc_button_negative);
        mButtonPostive.setOnClickListener(this);
        mButtonNegative.setOnClickListener(this);
        setCanceledOnTouchOutside(false);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setInputText(String text) {
        mInputText.setText(text);
    }

    public void setButtonName(String namePositive, String nameNegative) {
        mButtonPostive.setText(namePositive);
        mButtonNegative.setText(nameNegative);
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mListener = listener;
    }

    public String getInputText() {
        // Reads the field's content at the moment of the call, so call it from the positive
        // callback before dismissing.
        return mInputText.getText().toString();
    }

    @Override
    public void onClick(View v) {
        // With a listener set, the positive button reports the click and returns. Without one,
        // that case has no break, so control falls into the negative case, whose null check then
        // does nothing. Neither path dismisses the dialog.
        switch (v.getId()) {
            case R.id.dialog_bltc_button_positive:
                if (mListener != null) {
                    mListener.onPositiveButtonClick(v);
                    return;
                }

            case R.id.dialog_bltc_button_negative:
                if (mListener != null) {
                    mListener.onNegativeButtonClick(v);
                }

                break;
        }
    }


    /**
     * Both callbacks receive the clicked button, and the dialog stays open after they return.
     */
    public interface OnButtonClickListener {
        void onPositiveButtonClick(View v);

        void onNegativeButtonClick(View v);
    }

}
