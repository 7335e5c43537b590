/*
 * Same two-button bar as BltcTwoButtonBar, but it inflates the white layout and reuses that
 * class's listener interface, so one handler can serve either bar. init wires both buttons to
 * onClick, which calls clickLeft or clickRight by view id.
 */
package tw.com.alvovik.light.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import tw.com.alvovik.light.R;

public class BltcTwoButtonBarWhite extends LinearLayout implements View.OnClickListener{

    protected Context mContext;
    protected Button mButtonLeft, mButtonRight;
    /**
     * Single listener: setting another one replaces it, and while it is null taps are ignored.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener mListener = null;

    public BltcTwoButtonBarWhite(Context context) {
        super(context);
        init(context);
    }

    public BltcTwoButtonBarWhite(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BltcTwoButtonBarWhite(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Called from each constructor. The white layout must use the same two button ids as the plain
     * bar, because both the lookups and onClick match on them.
     */
    protected void init(Context context) {
        mContext = context;
        inflate(mContext, R.layout.widget_two_button_bar_white, this);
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

    public void setOnTwoButtonClickListener(BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener) {
        mListener = onTwoButtonClickListener;
    }
}
