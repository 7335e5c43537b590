/*
 * Wraps a BubbleChatSeekBar found inside a given ConstraintLayout to choose a motor angle from 15
 * to 50 degrees. The bar runs from 0 to 35 and the angle shown is MINI_PROGRESS plus progress, in
 * an always-visible bubble with a degree sign. init must run before any other method except
 * setVisibility, which checks for null. Every progress change updates the bubble, but only user
 * changes reach the listener.
 */
package tw.com.alvovik.light.widget;

import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcDebug;

public class MotorSeekBar {
    private ConstraintLayout mLayout;
    private BubbleChatSeekBar bubbleChatSeekBar;
    private OnMotorChangeListener mOnMotorChangeListener;
    private final String TAG = "MotorSeekBar";

    public final int MINI_PROGRESS = 15;
    public final int MAX_PROGRESS = 50;
    private int progress = 0;

    private String suffix = "\u00b0";   //角度符號
    private String prefix = "";

    public void init(ConstraintLayout layout){
        mLayout = layout;

        // seek bar
        bubbleChatSeekBar = mLayout.findViewById(R.id.seek_bar_motor);
        bubbleChatSeekBar.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOn);     //持續顯示
        // The bar holds only the offset above the minimum angle, so its range is 50 - 15 = 35
        // steps.
        bubbleChatSeekBar.setMax(MAX_PROGRESS - MINI_PROGRESS);   // 設置滑動條的Max
        bubbleChatSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
    }

    public void setVisibility(int visibility){
        if(mLayout != null) {
            mLayout.setVisibility(visibility);
        }

        if(bubbleChatSeekBar != null){
            bubbleChatSeekBar.setVisibility(visibility);
        }
    }

    public void setWidth(int width){
        ViewGroup.LayoutParams params = mLayout.getLayoutParams();
        params.width = width;
        mLayout.setLayoutParams(params);
    }

    public void setHeight(int height){
        ViewGroup.LayoutParams params = mLayout.getLayoutParams();
        params.height = height;
        mLayout.setLayoutParams(params);
    }

    /**
     * 馬達角度监听器定义
     */
    public interface OnMotorChangeListener {
        void onProgressChange(MotorSeekBar motorSeekBar, int progress, int m, int n, boolean fromUser);
    }

    /**
     * 设置馬達角度监听器
     */
    public void setOnAngleChangeListener(OnMotorChangeListener listener) {
        mOnMotorChangeListener = listener;
    }

    public void setMotorProgress(int progress){
        bubbleChatSeekBar.setProgress(progress);
        // Example: progress 20 gives angle 35 and the bubble text "35°"; anything past 50 is held
        // at 50.
        int angle = MINI_PROGRESS + progress;

        if(angle > MAX_PROGRESS){
            angle = MAX_PROGRESS;
        }

        // This only logs; the angle is still shown as is.
        if(angle < 0){
            BltcDebug.DbgLog(TAG, "angle abnormal");
        }

        BltcDebug.DbgLog(TAG, "setMotorProgress,progress="+progress+",angle="+angle);
        bubbleChatSeekBar.setBubbleText(prefix+angle+suffix);
    }

    public int getProgress(){
        return bubbleChatSeekBar.getProgress();
    }

    /**
     * seek bar listener
     */
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Ignores any other seek bar that might share this listener.
            if (seekBar != bubbleChatSeekBar) return;

            setMotorProgress(progress);

            // Programmatic changes update the bubble only; the listener gets the raw offset plus
            // both bounds, so it must add m itself to get degrees.
            if(fromUser == true) {
                if (mOnMotorChangeListener != null) {
                    mOnMotorChangeListener.onProgressChange(MotorSeekBar.this, progress, MINI_PROGRESS, MAX_PROGRESS, fromUser);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
}
