/*
 * Shows a modal, untitled busy indicator with a progress bar and an optional message, built from
 * the dialog_bltc_busy layout in the constructor. Callers move the bar with setProgress or
 * increaseProgress and reveal text with setMessage. A registered CanceledListener is told when the
 * back key cancels the dialog.
 */
package tw.com.alvovik.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import tw.com.alvovik.light.R;

public class BltcBusyDialog extends Dialog {

    private Context mContext;
    private ProgressBar mProgressBusy;
    private TextView textMessage;

    private CanceledListener mCanceledListener;

    public BltcBusyDialog(Context context) {
        super(context, R.style.BltcBusyDialog);

        init(context);
    }

    private void init(Context context) {
        mContext = context;

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_bltc_busy);

        mProgressBusy = (ProgressBar) this.findViewById(R.id.progress_busy);
        mProgressBusy.getMax();

        // Outside touches do nothing, so on the user side the back key, handled in onBackPressed,
        // is the way to cancel.
        setCanceledOnTouchOutside(false);

        textMessage = (TextView) this.findViewById(R.id.busy_message);
    }

    /**
     * 設定進度
     *
     * @param Progress 進度
     */
    public void setProgress(int Progress) {
        mProgressBusy.setProgress(Progress);
    }

    /**
     * 增加進度，超過最大值時從頭繞回
     */
    public void increaseProgress(int Progress) {
        // Adds the step to the current value and subtracts the maximum once when it is reached.
        // For example, with max 100, progress 90 and step 30, the sum of 120 becomes 20, and
        // reaching exactly 100 gives 0.
        int t_Progress = mProgressBusy.getProgress();
        t_Progress += Progress;

        if (t_Progress >= mProgressBusy.getMax()) {
            t_Progress -= mProgressBusy.getMax();
        }

        mProgressBusy.setProgress(t_Progress);
    }

    public void setMessage(String msg){
        textMessage.setText(msg);
        // The message view is made visible only here, so it keeps its layout visibility until the
        // first message is set.
        textMessage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // The base call cancels the dialog first, so the listener runs after the cancel has begun.
        super.onBackPressed();

        if(mCanceledListener != null){
            mCanceledListener.onUserCanceled();
        }
    }

    public interface CanceledListener{
        void onUserCanceled();
    }

    public void setCanceledListener(CanceledListener canceledListener){
        mCanceledListener = canceledListener;
    }
}
