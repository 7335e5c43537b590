/*
 * Binds a brightness bar and a colour-temperature seek bar found inside a given layout, and relays
 * user changes from both to one listener. It is a plain object, not a view, so initView must run
 * before any setter, since the setters and dumpVisibility use the layout and bars it finds. User
 * drags on either bar update the cached brightness or temperature field and then call
 * OnChangedListener. setBrightness and setTemperature move the bars without notifying that
 * listener.
 */
package tw.com.alvovik.light.widget;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;

import tw.com.alvovik.light.R;

public class BrightnessAndColorTemperature {
    private final String TAG = "BrightnessAndColorTemperature";

    private Context context;
    private View subLayout;

    private BrightnessBar seekBarBrightness;
    private BubbleChatSeekBar seekBarTemperature;
    private int brightness, temperature;
    int brightnessMini, brightnessMax;
    /**
     * Single listener. While it is null, change reports are dropped but the cached values still
     * update.
     */
    private OnChangedListener mListener;

    public interface OnChangedListener {
        void brightnessChanged(int brightness);
        void temperatureChanged(int temperature);
    }

    public void setOnChangedListener(OnChangedListener onChangedListener) {
        mListener = onChangedListener;
    }

    public BrightnessAndColorTemperature() {
    }

    /**
     * The layout must contain seek_bar_brightness as a BrightnessBar and
     * seek_bar_color_temperature as a BubbleChatSeekBar. The temperature bar's bubble is turned
     * off here, while BrightnessBar turns its own on.
     */
    public void initView(View subLayout) {
        this.subLayout = subLayout;
        context = subLayout.getContext();
        seekBarBrightness = subLayout.findViewById(R.id.seek_bar_brightness);
        seekBarBrightness.setOnBrightnessChangedListener(onBrightnessChangedListener);
        seekBarTemperature = subLayout.findViewById(R.id.seek_bar_color_temperature);
        seekBarTemperature.setOnSeekBarChangeListener(barChangeListener);
        seekBarTemperature.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOff);
    }

    private void brightnessChanged(int brightness) {
        this.brightness = brightness;
        if (mListener != null) {
            mListener.brightnessChanged(brightness);
        }
    }

    private void temperatureChanged(int temperature) {
        this.temperature = temperature;
        if (mListener != null) {
            mListener.temperatureChanged(temperature);
        }
    }

    private BrightnessBar.OnBrightnessChangedListener onBrightnessChangedListener = new BrightnessBar.OnBrightnessChangedListener() {
        @Override
        public void onBrightnessChanged(int brightness) {
            brightnessChanged(brightness);
        }
    };

    private SeekBar.OnSeekBarChangeListener barChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic setProgress calls arrive with fromUser set to false and are skipped, so
            // setTemperature does not echo back to the listener.
            if (fromUser) {
                // The raw progress value is reported as the temperature, with no scaling.
                this.onValueChange(seekBar, seekBar.getProgress(), true);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        private void onValueChange(View seekBar, int value, boolean isTargetValue) {
            temperatureChanged(value);
        }
    };

    public void setBrightness(int brightness) {
        this.brightness = brightness;
        seekBarBrightness.setBrightness(brightness);
    }

    public void setBrightnessBarMini(int mini) {
        seekBarBrightness.setBrightnessMini(mini);
    }

    /**
     * Clamps to the range 0 to 100 before storing. For example, 130 becomes 100 and -5 becomes 0.
     */
    public void setTemperature(int temperature) {
        if (temperature > 100) {
            temperature = 100;
        }
        if (temperature < 0) {
            temperature = 0;
        }
        this.temperature = temperature;
        seekBarTemperature.setProgress(temperature);
    }

    /**
     * Disables both bars, which stops user drags and the change reports they trigger.
     */
    public void setEditable(boolean isEditable) {
        seekBarBrightness.setEnabled(isEditable);
        seekBarTemperature.setEnabled(isEditable);
    }

    /**
     * Applies the same visibility to the container and both bars, which undoes any earlier
     * setCtVisibility.
     */
    public void setVisibility(int visibility) {
        subLayout.setVisibility(visibility);
        seekBarBrightness.setVisibility(visibility);
        seekBarTemperature.setVisibility(visibility);
    }

    public void setCtVisibility(int visibility) {
        seekBarTemperature.setVisibility(visibility);
    }

    /**
     * Builds one log line; the three entries are appended with no separators between them.
     */
    public String dumpVisibility() {
        String log = "BR and CT bar visibility , ";
        log += "subLayout=" + getVisibilityName(subLayout.getVisibility());
        log += "BR bar=" + getVisibilityName(seekBarBrightness.getVisibility());
        log += "CT bar=" + getVisibilityName(seekBarTemperature.getVisibility());
        return log;
    }

    private String getVisibilityName(int visibility) {
        switch (visibility) {
            case View.VISIBLE:
                return "VISIBLE";
            case View.INVISIBLE:
                return "INVISIBLE";
            case View.GONE:
                return "GONE";
            default:
                return "UNKNOW";
        }
    }

}
