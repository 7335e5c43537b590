/*
 * Presents a two-button confirmation dialog with a title and message on a transparent window,
 * using the dialog_bltc_confirm layout. Callers set the texts and button labels, then register an
 * OnButtonClickListener. Each button click goes through onClick, which reports the matching
 * callback and then dismisses the dialog.
 */
package tw.com.alvovik.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import tw.com.alvovik.light.R;

public class BltcDialogConfirm extends Dialog implements View.OnClickListener {
    private Context mContext;
    private Runnable mRunnablePositive = null;
    private Runnable mRunnableNegative = null;
    private Button mButtonPostive;
    private Button mButtonNegative;
    private TextView mMessage;
    private TextView mTitle;

    private OnButtonClickListener mListener = null;

    public BltcDialogConfirm(Context context) {
        super(context);

        init(context);
    }

    private void init(Context context) {
        mContext = context;

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_bltc_confirm);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // get UI
        mTitle = (TextView) findViewById(R.id.dialog_bltc_title);
        mMessage = (TextView) findViewById(R.id.dialog_bltc_message);
        mButtonPostive = (Button) findViewById(R.id.dialog_bltc_button_positive);
        mButtonNegative = (Button) findViewById(R.id.dialog_bltc_button_negative);
        mButtonPostive.setOnClickListener(this);
        mButtonNegative.setOnClickListener(this);

        // Outside touches don't close it, so the user has to answer through a button or the back
        // key.
        setCanceledOnTouchOutside(false);
    }

    /**
     * Dialog set Title
     *
     * @param title Title
     */
    public void setTitle(String title) {
        // Calls with a String argument reach this overload and fill the layout's title view. A
        // CharSequence argument would go to Dialog.setTitle instead, which targets the window
        // title hidden by FEATURE_NO_TITLE.
        mTitle.setText(title);
    }

    public void setMessage(String message) {
        mMessage.setText(message);
    }

    public void setButtonName(String namePositive, String nameNegative) {
        mButtonPostive.setText(namePositive);
        mButtonNegative.setText(nameNegative);
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mListener = listener;
    }


    /**
     * 按下Dialog 中的按鈕後執行的動作。
     * 發會到 OnButtonClickListener
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // The listener runs before dismiss, so it can still read the dialog's views; with no
        // listener set, a click only closes the dialog.
        switch (v.getId()) {
            case R.id.dialog_bltc_button_positive:
                if (mListener != null) {
                    mListener.onPositiveButtonClick(v);
                }
                dismiss();
                break;

            case R.id.dialog_bltc_button_negative:
                if (mListener != null) {
                    mListener.onNegativeButtonClick(v);
                }
                dismiss();
                break;
        }
    }


    /**
     * Each callback receives the clicked button, and the dialog dismisses itself after the call
     * returns, so implementers don't need to close it.
     */
    public interface OnButtonClickListener {
        void onPositiveButtonClick(View v);

        void onNegativeButtonClick(View v);
    }

}
