/*
 * Shows a floating bubble above a seek bar's thumb by adding an inflated bubble layout to the
 * hosting Activity's content view, not to the bar's own parent. The bar registers itself as its
 * own change listener and passes every callback on to the listener given through
 * setOnSeekBarChangeListener. This lets it move the bubble on each progress change and each draw,
 * and show or hide it when a drag starts or stops. The display mode decides whether the bubble is
 * never shown, shown only while dragging, or always shown.
 */
package tw.com.alvovik.light.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.view.ViewCompat;

import tw.com.alvovik.light.R;

public class BubbleChatSeekBar extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {
    private final String TAG = getClass().getSimpleName();
    private Context mContext;
    private SeekBar.OnSeekBarChangeListener mListener = null;
    private BubbleChatDisplayMode mDisplayMode = BubbleChatDisplayMode.AutoHide;

    private ViewGroup mViewGroup;
    private RelativeLayout mBubbleChat;
    private TextView mBubbleText;
    private RelativeLayout bubbleLayout;

    private float xInActivity, yInActivity;

    public BubbleChatSeekBar(Context context) {
        super(context);
        init(context);
    }

    public BubbleChatSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BubbleChatSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Applies the mode at once: only AlwaysOn shows the bubble now, and AutoHide leaves it hidden
     * until the next drag starts.
     */
    public void setDisplayMode(BubbleChatDisplayMode mode) {
        mDisplayMode = mode;
        if (mDisplayMode == BubbleChatDisplayMode.AlwaysOn) {
            setBubbleChatVisibility(View.VISIBLE);
        } else {
            setBubbleChatVisibility(View.INVISIBLE);
        }
    }

    private void init(Context context) {
        mContext = context;
        addBubbleChat();
        // Registers this object with the superclass directly, because the public setter below only
        // stores the outer listener; the zero thumb offset is what updateBubbleChat checks to find
        // the thumb centre.
        super.setOnSeekBarChangeListener(this);
        setThumbOffset(0);
    }

    private void addBubbleChat() {
        mBubbleChat = (RelativeLayout)LayoutInflater.from(mContext).inflate(R.layout.layout_bubble_chat, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(dpToPx(mContext, 60), dpToPx(mContext, 40));
        mBubbleChat.setLayoutParams(params);

        mBubbleText = (TextView)mBubbleChat.findViewById(R.id.text_message);
        bubbleLayout = (RelativeLayout)mBubbleChat.findViewById(R.id.bubble_view_layout);

        // The context must be an Activity, since it is cast to reach the window's content view,
        // which hosts the bubble so it can draw outside the bar's parent; the raised translation Z
        // keeps it above sibling views.
        mViewGroup = (ViewGroup) ((Activity) mContext).findViewById(android.R.id.content);
        mViewGroup.addView(mBubbleChat);
        ViewCompat.setTranslationZ(mBubbleChat, 99F);

        // During construction the mode is still the AutoHide default, so the bubble starts
        // invisible.
        if (mDisplayMode == BubbleChatDisplayMode.AlwaysOn) {
            mBubbleChat.setVisibility(View.VISIBLE);
        } else {
            mBubbleChat.setVisibility(View.INVISIBLE);
        }
    }

    public void setBubbleLayout(FrameLayout.LayoutParams layoutParams){
        bubbleLayout.setLayoutParams(layoutParams);
    }

    public void setBubbleText(String str){
        mBubbleText.postInvalidate();
        mBubbleText.setText(str);
    }

    private void updateBubbleChat(SeekBar seekBar) {
        // refer thumb position
        Drawable mThumb = getThumb();
        // With a zero thumb offset, the thumb's left bound plus half its intrinsic width is the
        // thumb centre in the bar's coordinates.
        int left = mThumb.copyBounds().left;
        int thumbW = mThumb.getIntrinsicWidth();

        if (getThumbOffset() == 0) {
            left = left + (thumbW / 2);
        }

        // The bar's position minus the content view's position gives the bar's position inside the
        // bubble's parent: a bar 130 px from the root in a content view at 30 gives offsetX 100.
        int offsetX = getRelativeLeft(seekBar) - getRelativeLeft(mViewGroup);
        int offsetY = getRelativeTop(seekBar) - getRelativeTop(mViewGroup);

        // Centres the bubble on the thumb. With the bar 100 px from the content view's left, thumb centre
        // 50 and bubble width 120, x = 100 + 50 - 60 = 90.
        float x = (float)(offsetX + left - (mBubbleChat.getWidth() / 2));
        mBubbleChat.setX(x);

        // Puts the bubble's top one bar height plus one bubble height above the bar's top.
        float y = offsetY - seekBar.getHeight() - mBubbleChat.getHeight();
        mBubbleChat.setY(y);
    }

    /**
     * Sums left offsets up the parent chain until the parent is the root view; getRelativeTop does
     * the same for tops, so results for views under one root can be subtracted.
     */
    private int getRelativeLeft(View myView) {
        if (myView.getParent() == myView.getRootView()) {
            return myView.getLeft();
        } else {
            return myView.getLeft() + getRelativeLeft((View) myView.getParent());
        }
    }

    private int getRelativeTop(View myView) {
        if (myView.getParent() == myView.getRootView()) {
            return myView.getTop();
        }else {
            return myView.getTop() + getRelativeTop((View)myView.getParent());
        }
    }

    private void setBubbleChatVisibility(int visibility) {
        mBubbleChat.setVisibility(visibility);
    }

    private int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 60 dp at density 2.625 is
        // 157.5, giving 158.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l) {
        // Only stores the caller's listener, so the superclass keeps calling this object, which
        // updates the bubble and then forwards each callback.
        mListener = l;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The bubble stays up after a drag only in AlwaysOn.
        if (mDisplayMode != BubbleChatDisplayMode.AlwaysOn) {
            setBubbleChatVisibility(View.INVISIBLE);
        }
        if (mListener != null) {
            mListener.onStopTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (mDisplayMode != BubbleChatDisplayMode.AlwaysOff) {
            setBubbleChatVisibility(View.VISIBLE);
        }
        if (mListener != null) {
            mListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updateBubbleChat(seekBar);

        if (mListener != null) {
            mListener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Repositioning on every draw keeps the bubble on the thumb whenever the bar is redrawn.
        updateBubbleChat(this);

    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Hiding the bar hides the bubble with the same value; showing the bar brings the bubble
        // back only in AlwaysOn.
        if (visibility == View.VISIBLE) {
            if (mDisplayMode == BubbleChatDisplayMode.AlwaysOn) {
                mBubbleChat.setVisibility(View.VISIBLE);
            }
        } else {
            mBubbleChat.setVisibility(visibility);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The bubble was already added during construction, so it is added again only after a
        // detach removed it.
        if (mBubbleChat.getParent() == null) {
            mViewGroup.addView(mBubbleChat);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        mViewGroup.removeView(mBubbleChat);
        super.onDetachedFromWindow();
    }

    public enum BubbleChatDisplayMode {
        AlwaysOff,
        AutoHide,
        AlwaysOn
    }
}
