/*
 * Draws four remote buttons, each split into an upper and a lower tappable half, and tracks which
 * one of the eight halves is selected. Taps on the half views go through the shared click and
 * long-click listeners, which map the tapped view to its index 0-7 in halfButton. A tap stores
 * that index in mSelectId, posts a redraw to the main thread and tells the registered listener.
 * The redraw grays all four full-button images, then shows the up or down image for the selected
 * button. Long presses reach the listener only for the half that is already selected.
 */
package tw.com.alvovik.light.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import tw.com.alvovik.light.R;

/**
 * Customize widget
 * - The UI of the half buttons
 * - The selected button can be controlled
 * - OnClickListener
 */

public class RemoteHalfButtons extends ConstraintLayout {
    // button characters
    public static final int NO_SELECT = -1;
    /**
     * Even ids are upper halves and odd ids are lower halves, and id / 2 gives the button, so
     * SELECT_3_LOWER (5) maps to imageButtons[2].
     */
    public static final int SELECT_1_UPPER = 0;
    public static final int SELECT_1_LOWER = 1;
    public static final int SELECT_2_UPPER = 2;
    public static final int SELECT_2_LOWER = 3;
    public static final int SELECT_3_UPPER = 4;
    public static final int SELECT_3_LOWER = 5;
    public static final int SELECT_4_UPPER = 6;
    public static final int SELECT_4_LOWER = 7;

    /**
     * imageButtons holds the four visible images that change with the selection, while halfButton
     * holds the eight touch targets in the same order as the SELECT_ ids.
     */
    protected ImageView[] imageButtons = new ImageView[4];
    protected ImageView[] halfButton = new ImageView[8];
    protected Context mContext;
    // selected button id [0, 7]
    protected int mSelectId = 0;
    // ui thread for handling selected button
    protected Handler mUiHandler;

    protected OnRemoteButtonClickListener mListener;

    public interface OnRemoteButtonClickListener {
        void onClick(int selectId);

        void onLongClick(int selectId);
    }

    public RemoteHalfButtons(Context context) {
        super(context);
        init(context);
    }

    public RemoteHalfButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RemoteHalfButtons(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected void init(Context context) {
        mContext = context;

        inflate(context, R.layout.widget_half_remote_buttons, this);

        imageButtons[0] = findViewById(R.id.imageButton1);
        imageButtons[1] = findViewById(R.id.imageButton2);
        imageButtons[2] = findViewById(R.id.imageButton3);
        imageButtons[3] = findViewById(R.id.imageButton4);

        halfButton[0] = findViewById(R.id.imageButton1Upper);
        halfButton[1] = findViewById(R.id.imageButton1Lower);
        halfButton[2] = findViewById(R.id.imageButton2Upper);
        halfButton[3] = findViewById(R.id.imageButton2Lower);
        halfButton[4] = findViewById(R.id.imageButton3Upper);
        halfButton[5] = findViewById(R.id.imageButton3Lower);
        halfButton[6] = findViewById(R.id.imageButton4Upper);
        halfButton[7] = findViewById(R.id.imageButton4Lower);

        for (ImageView button : halfButton) {
            button.setOnClickListener(onClickListener);
            button.setOnLongClickListener(onLongClickListener);
        }

        // Redraws are posted through this main-looper handler, so updateButtonView can be called
        // from a thread other than the UI thread.
        mUiHandler = new Handler(mContext.getMainLooper());
    }

    protected OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The index i found here becomes the select id, since halfButton is filled in SELECT_
            // id order.
            for (int i = 0; i <= 7; i++) {
                if (v == halfButton[i]) {
                    handleOnClick(i);
                }
            }
        }
    };

    protected OnLongClickListener onLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            for (int i = 0; i <= 7; i++) {
                if (v == halfButton[i]) {
                    handleOnLongClick(i);
                    // Returning true consumes the long press, so Android does not also deliver a
                    // click and the selection stays as it was.
                    return true;
                }
            }
            return false;
        }
    };

    protected void handleOnClick(int selectId) {
        this.mSelectId = selectId;
        updateButtonView();

        if (mListener != null) {
            // The listener runs right away, before the posted redraw, so the new id is already
            // returned by getSelectButtonId but may not be drawn yet.
            mListener.onClick(mSelectId);
        }
    }

    protected void handleOnLongClick(int buttonId) {
        // A long press on a half that is not selected is swallowed: it neither changes the
        // selection nor reaches the listener.
        if (mSelectId == buttonId) {
            if (mListener != null) {
                mListener.onLongClick(mSelectId);
            }
        }
    }

    public void updateButtonView() {
        update();
    }

    protected void update() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // cancel all the selected icon
                imageButtons[0].setImageResource(R.drawable.icon_remote_button_1_gray);
                imageButtons[1].setImageResource(R.drawable.icon_remote_button_2_gray);
                imageButtons[2].setImageResource(R.drawable.icon_remote_button_3_gray);
                imageButtons[3].setImageResource(R.drawable.icon_remote_button_4_gray);

                // Integer division picks the full button, so id 3 gives index 1; for NO_SELECT, -1
                // / 2 truncates to 0, and the range check below then leaves every button gray.
                ImageView view = imageButtons[mSelectId / 2];
                // display the button of the selected item
                if (mSelectId >= 0 && mSelectId < imgSrcSet.length) {
                    view.setImageResource(imgSrcSet[mSelectId]);
                }
            }
        });
    }


    /**
     * Indexed by select id, so the entries must stay in order from SELECT_1_UPPER to
     * SELECT_4_LOWER.
     */
    protected int[] imgSrcSet = {
            R.drawable.icon_remote_button_1_up,
            R.drawable.icon_remote_button_1_down,
            R.drawable.icon_remote_button_2_up,
            R.drawable.icon_remote_button_2_down,
            R.drawable.icon_remote_button_3_up,
            R.drawable.icon_remote_button_3_down,
            R.drawable.icon_remote_button_4_up,
            R.drawable.icon_remote_button_4_down
    };

    public void setOnRemoteButtonClickListener(OnRemoteButtonClickListener listener) {
        mListener = listener;
    }

    protected String getSelectButtonName() {
        if (mSelectId >= 0 && mSelectId <= buttonNames.length) {
            return buttonNames[mSelectId];
        }
        return "No selected button";
    }

    protected String[] buttonNames = {
            "Button 1 UPPER",
            "Button 1 LOWER",
            "Button 2 UPPER",
            "Button 2 LOWER",
            "Button 3 UPPER",
            "Button 3 LOWER",
            "Button 4 UPPER",
            "Button 4 LOWER",
    };

    public int getSelectButtonId() {
        return mSelectId;
    }

    public void setSelectButtonId(int id) {
        // button characters [0, 7]
        if (id >= SELECT_1_UPPER && id <= SELECT_4_LOWER) {
            // Out-of-range ids, including NO_SELECT, are ignored; this only stores the id, so call
            // updateButtonView to show it.
            mSelectId = id;
        }
    }
}
