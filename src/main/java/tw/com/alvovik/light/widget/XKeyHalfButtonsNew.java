/*
 * Variant of RemoteHalfButtons that binds the same eight-half x-key layout into inherited fields
 * and draws the selection with the x-key images. Each constructor runs init after the superclass
 * constructor, reattaching the inherited click and long-click listeners to the eight halves. The
 * overridden update posts a redraw to the main thread that resets all halves and highlights
 * mSelectId.
 */
package tw.com.alvovik.light.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import tw.com.alvovik.light.R;

public class XKeyHalfButtonsNew extends RemoteHalfButtons {

    public XKeyHalfButtonsNew(Context context) {
        super(context);
        init(context);
    }

    public XKeyHalfButtonsNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XKeyHalfButtonsNew(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void init(Context context) {
        mContext = context;
        inflate(mContext, R.layout.widget_half_x_key_buttons, this);

        imageButtons[0] = findViewById(R.id.imageButton1);
        imageButtons[1] = findViewById(R.id.imageButton2);
        imageButtons[2] = findViewById(R.id.imageButton3);
        imageButtons[3] = findViewById(R.id.imageButton4);

        // Slots follow the inherited order: upper then lower for each button, so button 2 lower is
        // 3.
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

        // Bound to the main looper, so the redraws posted in update run on the UI thread.
        mUiHandler = new Handler(mContext.getMainLooper());
    }

    @Override
    protected void update() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ImageView view : halfButton) {
                    view.setImageResource(R.drawable.x_key_button2);
                }
                // The selection is checked against the length of imgSrcSet before being used as an
                // index into halfButton.
                if (mSelectId >= 0 && mSelectId < imgSrcSet.length) {
                    ImageView selectButton = halfButton[mSelectId];
                    selectButton.setImageResource(R.drawable.x_key_button1);
                }
            }
        });
    }

}
