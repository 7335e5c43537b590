/*
 * Shows a title and a message with a single confirm button, using the dialog_bltc_message layout
 * on a transparent window. A button click runs the optional OnButtonClickListener and then
 * dismisses the dialog. Helper methods adjust the button label and the message view's visibility,
 * line limit and height.
 */
package tw.com.alvovik.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import tw.com.alvovik.light.R;

public class BltcDialogMessage extends Dialog implements View.OnClickListener {
    private Context mContext;
    private Button mButtonPostive;
    private TextView mMessage;
    private TextView mTitle;

    private OnButtonClickListener mListener = null;

    public BltcDialogMessage(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_bltc_message);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // get UI
        mTitle = (TextView) findViewById(R.id.dialog_bltc_title);
        mMessage = (TextView) findViewById(R.id.dialog_bltc_message);

        mButtonPostive = (Button) findViewById(R.id.dialog_bltc_button_positive);
        mButtonPostive.setOnClickListener(this);

        setCanceledOnTouchOutside(false);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setMessage(String message) {
        mMessage.setText(message);
    }


    public void setMessageHeightWarpContent(){
        // Replaces the message view's layout params with full width and wrap-content height. The
        // params class must match the class of the message view's parent in the layout, here
        // LinearLayout.
        mMessage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onClick(View v) {
        // Only the positive button is registered. The listener runs before dismiss, and with no
        // listener set the click just closes the dialog.
        switch (v.getId()) {

            case R.id.dialog_bltc_button_positive:
                if (mListener != null) {
                    mListener.onPositiveButtonClick(v);
                }
                dismiss();
                break;
        }
    }

    /**
     * 設定正面按鈕動作
     */
    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mListener = listener;
    }

    /**
     * 設定按鈕文字
     */
    public void setButtonName(String namePositive) {
        mButtonPostive.setText(namePositive);
    }

    public void setMessageVisibility(int visibility) {
        // Takes View.VISIBLE, INVISIBLE or GONE; INVISIBLE keeps the message's space in the
        // layout, while GONE frees it.
        mMessage.setVisibility(visibility);
    }


    public void setMessageMaxLines(int maxLines) {
        // Text beyond this many lines is not shown in the message view.
        mMessage.setMaxLines(maxLines);
    }

    // enum of dialog
    public enum BltcDialogMode {
        // show confirm dilaog
        SHOW_CONFIRM,
        // show message
        SHOW_MESSAGE,
        // input text
        INPUT_TEXT;
    }


    /**
     * BltcDialogQueueMessage also uses this interface, as the type of its listener field.
     */
    public interface OnButtonClickListener {
        void onPositiveButtonClick(View v);

    }

}
