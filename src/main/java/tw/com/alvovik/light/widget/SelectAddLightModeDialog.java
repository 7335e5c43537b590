/*
 * Dialog offering two ways to add a light, a mesh-pair option and a normal option, each shown as a
 * tappable layout. The choice is reported through OnModeSetletCallback. Taps made while no
 * callback is set do nothing, and the dialog does not dismiss itself.
 */
package tw.com.alvovik.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import androidx.constraintlayout.widget.ConstraintLayout;

import tw.com.alvovik.light.R;

public class SelectAddLightModeDialog extends Dialog {
    private Context mContext;

    private ConstraintLayout layoutMeshPair, layoutNormal;
    private OnModeSetletCallback mCallback;


    public SelectAddLightModeDialog(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;

        // The title feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select_add_light_mode);

        layoutMeshPair = findViewById(R.id.layoutMeshAdd);
        layoutMeshPair.setOnClickListener(onClickListener);
        layoutNormal = findViewById(R.id.layoutNoramalAdd);
        layoutNormal.setOnClickListener(onClickListener);

        // set corner round
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    public void setCallback(OnModeSetletCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Both layouts share this listener and are told apart by identity; the callback is read at tap
     * time, so setCallback can be called after the dialog is shown.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // add from mesh pair
            if (v == layoutMeshPair) {
                if (mCallback != null) {
                    mCallback.onMeshPairSelected();
                }

                // add from normal
            } else if (v == layoutNormal) {
                if (mCallback != null) {
                    mCallback.onNormalSelected();
                }
            }
        }
    };

    public interface OnModeSetletCallback {
        void onMeshPairSelected();

        void onNormalSelected();
    }
}
