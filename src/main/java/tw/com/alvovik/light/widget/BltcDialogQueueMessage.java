/*
 * Shows a series of title, message and button-label sets one after another in a single confirm
 * dialog, reusing the dialog_bltc_message layout. offer appends a set to a first-in-first-out
 * queue. show loads the first set into the views, and each confirm click loads the next one,
 * dismissing only when the queue is empty. Sets can be offered before or while the dialog is
 * showing, because they are taken only at show time or on a click.
 */
package tw.com.alvovik.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.Queue;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcUtil;

public class BltcDialogQueueMessage extends Dialog implements View.OnClickListener {
    private Context mContext;
    private Button mButtonPostive;
    private TextView mMessage;
    private TextView mTitle;

    private BltcDialogMessage.OnButtonClickListener mListener = null;

    public BltcDialogQueueMessage(Context context) {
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

        // This is the default label until the first queued set is shown, which replaces it with
        // that set's buttonName.
        mButtonPostive.setText(BltcUtil.getStringResource(R.string.button_confirm));
    }


    @Override
    public void onClick(View v) {
        // show the next queued message, or close when none is left
        switch (v.getId()) {
            case R.id.dialog_bltc_button_positive:
                // The set on screen has already been removed from the queue, so an empty queue
                // means the last message is showing. For example, three offers need three clicks,
                // and the third click closes the dialog.
                if (mQueueDataSet.isEmpty()) {
                    dismiss();
                } else {
                    poll();
                }
        }
    }

    private Queue<DataSet> mQueueDataSet = new LinkedList<>();

    private class DataSet {
        String title;
        String message;
        String buttonName;
    }

    public void offer(final String title, final String msg, final String buttonName) {
        // An anonymous subclass with an instance initializer copies the three arguments into the
        // new set.
        DataSet dataSet = new DataSet() {{
            this.title = title;
            this.message = msg;
            this.buttonName = buttonName;
        }};
        mQueueDataSet.offer(dataSet);
    }

    private void poll() {
        // Returning early on an empty queue keeps the current texts, so showing the dialog with
        // nothing offered leaves the layout's texts and the default button label.
        if (mQueueDataSet.isEmpty()) {
            return;
        }

        DataSet dataSet = mQueueDataSet.poll();

        mTitle.setText(dataSet.title);
        mMessage.setText(dataSet.message);
        mButtonPostive.setText(dataSet.buttonName);
    }

    @Override
    public void show() {
        // Because of the isShowing check, a second show while visible doesn't consume a queued
        // set; the first set is loaded before the window appears.
        if (!isShowing()) {
            poll();
            super.show();
        }
    }


}
