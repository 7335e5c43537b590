/*
 * Bar of two buttons that forwards taps to one listener as left or right calls. init inflates the
 * layout, finds both buttons and makes this view their click handler, and onClick picks the
 * callback by view id.
 */
package tw.com.alvovik.light.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import tw.com.alvovik.light.R;

public class BltcTwoButtonBar extends LinearLayout implements View.OnClickListener{

    protected Context mContext;
    /**
     * Protected, so subclasses can reach them once init has set them.
     */
    protected Button mButtonLeft, mButtonRight;
    /**
     * Single listener: each setOnTwoButtonClickListener call replaces it, and while it is null
     * taps are ignored.
     */
    private OnTwoButtonClickListener mListener = null;

    public BltcTwoButtonBar(Context context) {
        super(context);
        init(context);
    }

    public BltcTwoButtonBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BltcTwoButtonBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Runs from every constructor. Both button ids must exist in the inflated layout, since their
     * click listeners are set straight away.
     */
    protected void init(Context context) {
        mContext = context;
        inflate(mContext, R.layout.widget_two_button_bar, this);
        mButtonLeft = findViewById(R.id.button_raduis_left);
        mButtonRight = findViewById(R.id.button_raduis_right);
        mButtonLeft.setOnClickListener(this);
        mButtonRight.setOnClickListener(this);
    }

    public void setLeftButtonName(String buttonName) {
        mButtonLeft.setText(buttonName);
    }

    public void setRightButtonName(String buttonName) {
        mButtonRight.setText(buttonName);
    }

    @Override
    public void onClick(View view) {
        // Taps are dropped without error while no listener is set.
        switch (view.getId()) {
            case R.id.button_raduis_left :
                if (mListener != null) {
                    mListener.clickLeft();
                }
                break;
            case R.id.button_raduis_right :
                if (mListener != null) {
                    mListener.clickRight();
                    break;
                }
            default:
                break;
        }
    }

    public interface OnTwoButtonClickListener {
        void clickLeft();

        void clickRight();
    }

    public void setOnTwoButtonClickListener(OnTwoButtonClickListener onTwoButtonClickListener) {
        mListener = onTwoButtonClickListener;
    }
}
