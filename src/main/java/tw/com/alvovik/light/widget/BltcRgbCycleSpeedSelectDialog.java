/*
 * Shows a seek bar for choosing one of four RGB cycle speeds, with a label giving the cycle
 * duration in seconds. The bar is not continuous: each progress value falls in a band that picks a
 * speed, and the bar then moves to that speed's fixed progress. After setSpeed it therefore rests
 * on one of four positions. Durations come from integer resources loaded once for the class, the
 * label is refreshed on every change, and the listener hears the speed only when a drag ends.
 */
package tw.com.alvovik.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcUtil;

public class BltcRgbCycleSpeedSelectDialog extends Dialog implements SeekBar.OnSeekBarChangeListener{
    private Context mContext;
    private SeekBar speedBar;
    private TextView textSpeedInfo;
    /**
     * Fixed bar positions, one per speed. Each sits inside the band that progressToCycleSpeed maps
     * to the same speed: 4 in 0-19, 35 in 20-49, 65 in 50-79, and 96 at 80 or above. Snapping to
     * them therefore never changes the speed.
     */
    private static final int DEFAULT_SPEED_PROGRESS = 35;
    private static final int SLOW_SPEED_PROGRESS = 96;
    private static final int MIDDLE_SPEED_PROGRESS = 65;
    private static final int FAST_SPEED_PROGRESS = 4;

    /**
     * Static values read through BltcUtil when the class is initialised, shared by every dialog.
     */
    private static final int RGB_CYCLE_DEFAULT_SECOND =
            BltcUtil.getIntegerResource(R.integer.RGB_CYCLE_DEFAULT_SECOND);

    private static final int RGB_CYCLE_SLOW_SECOND =
            BltcUtil.getIntegerResource(R.integer.RGB_CYCLE_SLOW_SECOND);

    private static final int RGB_CYCLE_MIDDLE_SECOND =
            BltcUtil.getIntegerResource(R.integer.RGB_CYCLE_MIDDLE_SECOND);

    private static final int RGB_CYCLE_FAST_SECOND =
            BltcUtil.getIntegerResource(R.integer.RGB_CYCLE_FAST_SECOND);

    public enum RgbCycleSpeed {
        DEFAULT_SPEED, SLOW_SPEED, MIDDLE_SPEED, FAST_SPEED
    }

    private RgbCycleSpeed currentRgbCycleSpeed = RgbCycleSpeed.DEFAULT_SPEED;
    private OnCycleSpeedChangedListener mListener;

    public BltcRgbCycleSpeedSelectDialog(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bltc_rgb_cycle_speed_select);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        textSpeedInfo = findViewById(R.id.text_speed_info);
        speedBar = findViewById(R.id.seekBarSpeed);
        speedBar.setOnSeekBarChangeListener(this);

        // Starts at DEFAULT_SPEED, so a new dialog shows progress 35 and the default duration
        // until setSpeed is called.
        setSpeed(currentRgbCycleSpeed);
    }

    public int getSecond(RgbCycleSpeed speed) {
        // Starts from the default duration, so both DEFAULT_SPEED and any unmatched value return
        // it.
        int result = RGB_CYCLE_DEFAULT_SECOND;
        switch (speed) {
            case FAST_SPEED:
                result = RGB_CYCLE_FAST_SECOND;
                break;
            case MIDDLE_SPEED:
                result = RGB_CYCLE_MIDDLE_SECOND;
                break;
            case SLOW_SPEED:
                result = RGB_CYCLE_SLOW_SECOND;
                break;
            case DEFAULT_SPEED:
            default:
                break;
        }
        return result;
    }

    private void updateSpeedInfo(int second) {
        String info =
                mContext.getResources().getString(R.string.label_rgb_cycle_duration, second);
        textSpeedInfo.setText(info);
    }

    /**
     * Updates the state, the bar position and the label together. Moving the bar can run
     * onProgressChanged, which maps the fixed progress back to this same speed.
     */
    public void setSpeed(RgbCycleSpeed speed) {
        currentRgbCycleSpeed = speed;
        int progress = getProgressByCycleSpeed(speed);
        speedBar.setProgress(progress);
        int second = getSecond(currentRgbCycleSpeed);
        updateSpeedInfo(second);
    }

    /**
     * Maps a duration in seconds to a speed by checking bounds in the order fast, default, middle;
     * anything longer is slow. Zero or a negative value returns DEFAULT_SPEED at once.
     */
    public RgbCycleSpeed timeToSpeed(int time) {
        RgbCycleSpeed speed = RgbCycleSpeed.DEFAULT_SPEED;
        if (time <= 0) {
            return speed;
        } else if (time <= RGB_CYCLE_FAST_SECOND) {
            speed = RgbCycleSpeed.FAST_SPEED;
        } else if (time <= RGB_CYCLE_DEFAULT_SECOND) {
            speed = RgbCycleSpeed.DEFAULT_SPEED;
        } else if (time <= RGB_CYCLE_MIDDLE_SECOND) {
            speed = RgbCycleSpeed.MIDDLE_SPEED;
        } else {
            speed = RgbCycleSpeed.SLOW_SPEED;
        }
        return speed;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // snap the bar to the fixed position of the matching speed
        currentRgbCycleSpeed = progressToCycleSpeed(progress);
        setSpeed(currentRgbCycleSpeed);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Reports only at the end of a drag, with the speed that the last progress change snapped
        // to; calling setSpeed from code does not notify.
        if (mListener != null) {
            mListener.onSpeedChanged(currentRgbCycleSpeed);
        }
    }

    public interface OnCycleSpeedChangedListener {
        void onSpeedChanged(RgbCycleSpeed speed);
    }

    public int getProgressByCycleSpeed(RgbCycleSpeed rgbCycleSpeed) {
        switch (rgbCycleSpeed) {
            case DEFAULT_SPEED : return DEFAULT_SPEED_PROGRESS;
            case SLOW_SPEED : return SLOW_SPEED_PROGRESS;
            case MIDDLE_SPEED : return MIDDLE_SPEED_PROGRESS;
            case FAST_SPEED: return FAST_SPEED_PROGRESS;
        }
        // Reached only if the switch matches no case.
        return DEFAULT_SPEED_PROGRESS;
    }

    /**
     * For example, progress 42 is above 19 and below 50, so it gives DEFAULT_SPEED, and setSpeed
     * then moves the bar to 35.
     */
    private RgbCycleSpeed progressToCycleSpeed(int progress) {
        RgbCycleSpeed result;
        if (progress <= 19) {
            result = RgbCycleSpeed.FAST_SPEED;
        } else if (progress < 50) {
            result = RgbCycleSpeed.DEFAULT_SPEED;
        } else if (progress < 80) {
            result = RgbCycleSpeed.MIDDLE_SPEED;
        } else {
            result = RgbCycleSpeed.SLOW_SPEED;
        }
        return result;
    }

    public void setOnCyccleSpeedChangedListener(OnCycleSpeedChangedListener listener) {
        mListener = listener;
    }
}
