/*
 * Seek bar that shows brightness as a percentage bubble and converts between the bar's progress
 * scale and a brightness range read from integer resources. progressToBrightness turns progress
 * from user drags into brightness and passes it to OnBrightnessChangedListener, and setBrightness
 * goes the other way through brightnessToProgress. Both conversions clamp their input to its range
 * first.
 */
package tw.com.alvovik.light.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.annotation.Nullable;

import tw.com.alvovik.light.R;

public class BrightnessBar extends BubbleChatSeekBar {
    /**
     * Range bounds, read from resources in every constructor before init runs; setBrightnessMini
     * can change the minimum later.
     */
    private int brightnessMini, brightnessMax;

    public BrightnessBar(Context context) {
        super(context);
        brightnessMini = getResources().getInteger(R.integer.brightness_mini_value);
        brightnessMax = getResources().getInteger(R.integer.brightness_max_value);
        init(context);
    }

    public BrightnessBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        brightnessMini = getResources().getInteger(R.integer.brightness_mini_value);
        brightnessMax = getResources().getInteger(R.integer.brightness_max_value);
        init(context);
    }

    public BrightnessBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        brightnessMini = getResources().getInteger(R.integer.brightness_mini_value);
        brightnessMax = getResources().getInteger(R.integer.brightness_max_value);
        init(context);
    }

    public interface OnBrightnessChangedListener {
        void onBrightnessChanged(int brightness);
    }

    private OnBrightnessChangedListener mOnBrightnessChangedListener;

    public void setOnBrightnessChangedListener(OnBrightnessChangedListener listener) {
        mOnBrightnessChangedListener = listener;
    }

    private void init(Context context) {
        setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOn);
        // Calls the superclass method directly to attach the internal listener that converts
        // progress into brightness.
        super.setOnSeekBarChangeListener(onSeekBarChangeListener);
    }

    // Maps a brightness in [brightnessMini, brightnessMax] linearly onto [0, getMax()]
    private int brightnessToProgress(int brightness) {
        // For example, with a minimum of 5, a maximum of 100 and getMax() of 100, brightness 50
        // gives 100 * 45 / 95 = 47.37, which is truncated to 47.
        if (brightness < brightnessMini) {
            brightness = brightnessMini;
        }
        if (brightness > brightnessMax) {
            brightness = brightnessMax;
        }

        int brightness_range = brightnessMax - brightnessMini;
        int progress_max = getMax();
        return (int) (progress_max * ((double) (brightness - brightnessMini) / (double) brightness_range));
    }

    private int progressToBrightness(int progress) {
        int progress_max = getMax();
        if (progress < 0) {
            progress = 0;
        }
        if (progress > progress_max) {
            progress = progress_max;
        }
        int brightness_range = brightnessMax - brightnessMini;

        // Adding 0.5 before the cast rounds to the nearest value instead of truncating. With the
        // same range, progress 47 gives 5.5 + 95 * 0.47 = 50.15, so 50, which recovers the value
        // that brightnessToProgress started from.
        int brightness = (int) ((brightnessMini + 0.5) + brightness_range * ((double) progress / (double) progress_max));
        return brightness;
    }

    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are reported, and the bubble text changes only when a listener is
            // set.
            if (fromUser && mOnBrightnessChangedListener != null) {
                int brightness = progressToBrightness(progress);
                mOnBrightnessChangedListener.onBrightnessChanged(brightness);

                setBrightnessBubbleChatText(brightness);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    public void setBrightness(int brightness) {
        setProgress(brightnessToProgress(brightness));
        // The bubble shows the requested value, not the clamped one. For example, 150 puts the
        // thumb at the end of the bar but shows 150%.
        setBubbleText(Integer.toString(brightness) + "%");
    }

    private void setBrightnessBubbleChatText(int brightness) {
        this.setBubbleText(Integer.toString(brightness) + "%");
    }

    public void setBrightnessMini(int brightnessMini) {
        // Affects only later conversions and does not recalculate the current progress, so call
        // setBrightness afterwards to move the thumb.
        this.brightnessMini = brightnessMini;
    }
}
