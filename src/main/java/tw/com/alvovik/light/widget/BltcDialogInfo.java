/*
 * Displays a title and a message in an untitled dialog with a transparent window, laid out from
 * dialog_bltc_info, and attaches no button handlers. With outside touches disabled, it closes
 * through the back key or a dismiss call from its owner.
 */
package tw.com.alvovik.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import tw.com.alvovik.light.R;

public class BltcDialogInfo extends Dialog {
    private Context mContext;
    private TextView mTitle;
    private TextView mMessage;

    public BltcDialogInfo(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_bltc_info);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // get UI
        mTitle = (TextView) findViewById(R.id.dialog_bltc_title);
        mMessage = (TextView) findViewById(R.id.dialog_bltc_message);


        // Outside taps are ignored, so apart from the back key the caller decides when this notice
        // goes away.
        setCanceledOnTouchOutside(false);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setMessage(String message) {
        mMessage.setText(message);
    }

    public interface OnButtonClickListener {
        void onPositiveButtonClick(View v);

        void onNegativeButtonClick(View v);
    }

}
