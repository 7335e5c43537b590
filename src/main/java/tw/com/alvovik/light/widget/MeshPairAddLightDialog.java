/*
 * Shows a title-less dialog on a transparent window that the back button and outside taps cannot
 * close, reporting how many lights have been added out of how many were selected; callers refresh
 * it through updateProgress.
 */
package tw.com.alvovik.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import tw.com.alvovik.light.R;

public class MeshPairAddLightDialog extends Dialog {

    private Context mContext;
    private TextView mTvProgress;

    public MeshPairAddLightDialog(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_bltc_new_light_add_dialog);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Disallow back-button dismiss dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        mTvProgress = findViewById(R.id.tv_progress);
    }

    public void updateProgress(int added, int total) {
        // Each line is a localized label with the number appended, so added 3 and total 5 give two
        // lines ending in 3 and 5.
        String strAdded = mContext.getString(R.string.new_light_added_count) + added;
        String strTotal = mContext.getString(R.string.new_light_selected_count) + total;
        StringBuilder sb = new StringBuilder();
        sb.append(strAdded).append("\n").append(strTotal);
        mTvProgress.setText(sb.toString());
    }
}
