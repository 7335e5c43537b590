/*
 * Shows a message dialog with a title and a single positive button, laid out by its own layout
 * rather than the window's title bar. Pressing the button notifies the optional listener and then
 * closes the dialog.
 */
package tw.com.alvovik.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import tw.com.alvovik.light.R;

public class BltcDialogSimpleMessage extends Dialog implements View.OnClickListener {

    private Context mContext;
    private Button mButtonPostive;
    private TextView mTitle;
    private OnButtonClickListener mListener;

    public BltcDialogSimpleMessage(Context context) {
        super(context);
        mListener = null;
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        // The title feature must be removed before setContentView is called. The layout's own
        // title view takes its place, and the transparent background lets the layout's outline
        // show.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bltc_simple_message);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        mTitle = findViewById(R.id.dialog_bltc_title);
        mButtonPostive = findViewById(R.id.dialog_bltc_button_positive);
        mButtonPostive.setOnClickListener(this);
        // Taps outside the dialog are ignored, so this code closes it only through the positive
        // button.
        setCanceledOnTouchOutside(false);
    }

    /**
     * Writes to the layout's title view, because the window title is turned off in init.
     */
    public void setTitle(String text) {
        mTitle.setText(text);
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_bltc_button_positive :
                // The listener runs before dismiss, so it sees the dialog still showing. With no
                // listener, the button only closes the dialog.
                if (mListener != null) {
                    mListener.onPositiveButtonClick(view);
                }
                dismiss();
                break;
            default:
                break;
        }
    }

    public interface OnButtonClickListener {
        void onPositiveButtonClick(View view);
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mListener = listener;
    }

    public void setButtonName(String namePositive) {
        mButtonPostive.setText(namePositive);
    }

    public enum BltcDialogMode {
        SHOW_CONFIRM,
        SHOW_MESSAGE,
        INPUT_TEXT
    }
}
