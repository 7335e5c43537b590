/*
 * Compound view that splits four remote buttons into eight upper and lower halves and keeps
 * exactly one half index as the selection. Every constructor calls init, which inflates the
 * layout, binds the views, attaches the shared click and long-click listeners to all eight halves
 * and creates a main-looper Handler. A click selects the tapped half, posts a redraw and reports
 * the index; a long click is reported only when it lands on the half already selected. Redraws are
 * posted through the handler, so update can be called from any thread but takes effect on a later
 * pass of the main loop.
 */
package tw.com.alvovik.light.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import tw.com.alvovik.light.R;

public class XKeyHalfButtons extends ConstraintLayout {

    /**
     * Button n upper is 2(n-1) and lower is 2(n-1)+1, e.g. button 3 lower is 5; these indices
     * address halfButton, imgSrcSet and buttonNames. NO_SELECT fails the range check in update, so
     * no half is highlighted.
     */
    public static final int SELECT_1_UPPER = 0;
    public static final int SELECT_1_LOWER = 1;
    public static final int SELECT_2_UPPER = 2;
    public static final int SELECT_2_LOWER = 3;
    public static final int SELECT_3_UPPER = 4;
    public static final int SELECT_3_LOWER = 5;
    public static final int SELECT_4_UPPER = 6;
    public static final int SELECT_4_LOWER = 7;
    public static final int NO_SELECT = -1;

    protected Context mContext;
    protected ImageView[] imageButtons = new ImageView[4];
    protected ImageView[] halfButton = new ImageView[8];
    /**
     * Starts at 0, so button 1 upper is selected before any click.
     */
    protected int mSelectId = 0;
    protected Handler mUiHandler;
    protected RemoteHalfButtons.OnRemoteButtonClickListener mListener;

    public XKeyHalfButtons(Context context) {
        super(context);
        init(context);
    }

    public XKeyHalfButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XKeyHalfButtons(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The inflated layout must contain all eight half ids, or setOnClickListener below throws
     * NullPointerException on a missing view.
     */
    protected void init(Context context) {
        mContext = context;
        inflate(context, R.layout.widget_half_x_key_buttons, this);

        imageButtons[0] = findViewById(R.id.imageButton1);
        imageButtons[1] = findViewById(R.id.imageButton2);
        imageButtons[2] = findViewById(R.id.imageButton3);
        imageButtons[3] = findViewById(R.id.imageButton4);

        halfButton[SELECT_1_UPPER] = findViewById(R.id.imageButton1Upper);
        halfButton[SELECT_1_LOWER] = findViewById(R.id.imageButton1Lower);
        halfButton[SELECT_2_UPPER] = findViewById(R.id.imageButton2Upper);
        halfButton[SELECT_2_LOWER] = findViewById(R.id.imageButton2Lower);
        halfButton[SELECT_3_UPPER] = findViewById(R.id.imageButton3Upper);
        halfButton[SELECT_3_LOWER] = findViewById(R.id.imageButton3Lower);
        halfButton[SELECT_4_UPPER] = findViewById(R.id.imageButton4Upper);
        halfButton[SELECT_4_LOWER] = findViewById(R.id.imageButton4Lower);
        for (ImageView button : halfButton) {
            button.setOnClickListener(onClickListener);
            button.setOnLongClickListener(onLongClickListener);
        }

        mUiHandler = new Handler(mContext.getMainLooper());
    }

    /**
     * Drawables listed in the same up/down order as the half indices.
     */
    protected int[] imgSrcSet = new int[]{
            R.drawable.icon_remote_button_1_up,
            R.drawable.icon_remote_button_1_down,
            R.drawable.icon_remote_button_2_up,
            R.drawable.icon_remote_button_2_down,
            R.drawable.icon_remote_button_3_up,
            R.drawable.icon_remote_button_3_down,
            R.drawable.icon_remote_button_4_up,
            R.drawable.icon_remote_button_4_down
    };

    protected OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Matches the clicked view by identity against the eight halves to find its index.
            for (int i = SELECT_1_UPPER; i <= SELECT_4_LOWER; i++) {
                if (v == halfButton[i]) {
                    handleOnClick(i);
                }
            }
        }
    };

    protected OnLongClickListener onLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Returning true marks the long press as consumed, so Android does not also fire a
            // click for it.
            for (int i = SELECT_1_UPPER; i <= SELECT_4_LOWER; i++) {
                if (v == halfButton[i]) {
                    handleOnLongClick(i);
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * The listener is called right after the redraw is posted, so it usually runs before the
     * highlight actually changes on screen.
     */
    protected void handleOnClick(int buttonId) {
        mSelectId = buttonId;
        updateButtonView();
        if (mListener != null) {
            mListener.onClick(mSelectId);
        }
    }

    // A long click only counts on the button that is already selected.
    protected void handleOnLongClick(int buttonId) {
        // A long click on an unselected half neither selects it nor notifies anyone.
        if (mSelectId == buttonId) {
            if (mListener != null) {
                mListener.onLongClick(mSelectId);
            }
        }
    }

    public void updateButtonView() {
        update();
    }

    /**
     * Resets all eight halves to x_key_button2 and then draws the selected half with
     * x_key_button1; an out-of-range selection leaves every half in the reset image.
     */
    protected void update() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ImageView view : halfButton) {
                    view.setImageResource(R.drawable.x_key_button2);
                }
                if (mSelectId >= 0 && mSelectId < halfButton.length) {
                    ImageView selectButton = halfButton[mSelectId];
                    selectButton.setImageResource(R.drawable.x_key_button1);
                }
            }
        });
    }

    /**
     * Labels in index order, used by getSelectButtonName.
     */
    protected String[] buttonNames = new String[]{
            "Button 1 UPPER",
            "Button 1 LOWER",
            "Button 2 UPPER",
            "Button 2 LOWER",
            "Button 3 UPPER",
            "Button 3 LOWER",
            "Button 4 UPPER",
            "Button 4 LOWER"
    };

    protected String getSelectButtonName(){
        // Returned for negative ids such as NO_SELECT.
        String buttonName = "No selected button";
        if (mSelectId >= 0 && mSelectId <= buttonNames.length){
            buttonName = buttonNames[mSelectId];
        }
        return buttonName;
    }

    public void setOnRemoteButtonClickListener(RemoteHalfButtons.OnRemoteButtonClickListener listener){
        mListener = listener;
    }

    public int getSelectButtonId() {
        return mSelectId;
    }

    /**
     * Values outside 0..7, NO_SELECT included, are ignored. A valid value neither redraws nor
     * notifies, so call updateButtonView afterwards to show it.
     */
    public void setSelectButtonId(int selectButtonId) {
        if (selectButtonId >= SELECT_1_UPPER && selectButtonId <= SELECT_4_LOWER) {
            this.mSelectId = selectButtonId;
        }
    }

    /**
     * Both callbacks receive a half index from 0 to 7.
     */
    public interface OnRemoteButtonClickListener{
        void onClick(int buttonId);
        void onLongClick(int buttonId);
    }

}
