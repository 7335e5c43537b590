/*
 * Drives one mesh light or group from a color wheel, preset color swatches, a brightness and
 * color-temperature panel and an RGB-cycle speed dialog. Each user action turns the target on
 * first if it is not on, then sends a command through the BltcMeshCommand singleton, keeps the
 * value in a local field and reports it to an optional LightSettingActionListener. The host must
 * set meshAddress before the view is created: values below 0x8000 address a light and 0x8000 and
 * up address a group. onResume loads the stored values into the controls and onPause writes them
 * back to the matching light or group. sceneMode tracks the last control used: 0 for color, 1 for
 * temperature and 0x80 for the RGB cycle.
 */
package tw.com.alvovik.light.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcRgbCycleSpeedSelectDialog;
import tw.com.alvovik.light.widget.BrightnessAndColorTemperature;
import tw.com.alvovik.light.widget.ColorPickerWheel;
import tw.com.alvovik.light.widget.MotorSeekBar;

public class BltcColorPickerFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {
    String TAG = getClass().getSimpleName();
    /**
     * Public so the host can set the target before onCreateView. The title text, every command and
     * the load and save in onResume and onPause all read it.
     */
    public int meshAddress = 0;

    private TextView textColorPicker;
    private ColorPickerWheel colorPickerWheel;
    private ImageView imageRed;
    private ImageView imageGreen;
    private ImageView imageBlue;
    private ImageView imageWhite;
    private ImageView imageRgbCycle;
    private ToggleButton toggleButtonLock;

    /**
     * Used only to delay throttled color events. removeCallbacksAndMessages(null) drops every
     * pending event, so at most one delayed color is queued at a time.
     */
    private Handler handler = new Handler();

    private BrightnessAndColorTemperature brightnessAndColorTemperature = new BrightnessAndColorTemperature();
    /**
     * These three fields mirror the last value sent or loaded. onPause copies them into the light
     * or group object.
     */
    public int brightness;
    public int temperature;
    public int color;

    /**
     * Set by startRgbCycle and cleared by any manual color or temperature change and by onPause.
     */
    private Boolean enableRgbCycle = false;
    /**
     * Cycle time from the speed dialog's getSecond. 0 means not chosen yet, and startRgbCycle then
     * uses the RGB_CYCLE_DEFAULT_SECOND resource.
     */
    private int rgbCycleTime = 0;
    private int motorX = 0;


    private LightSettingActionListener mActionListener;
    private BrightnessAndColorTemperature.OnChangedListener onChangedListener =
            new BrightnessAndColorTemperature.OnChangedListener() {
                @Override
                public void brightnessChanged(int br) {
                    // Sends the brightness, turning the target on first if needed, then stores and
                    // reports it.
                    setBrightness(br);
                }

                @Override
                public void temperatureChanged(int ct) {
                    // A temperature change puts the wheel on white (0xffffffff), so the stored
                    // color matches white mode. It also ends cycle mode before the temperature
                    // command is sent.
                    color = 0xffffffff;
                    colorPickerWheel.setColor(color);
                    stopRgbCycle();
                    setTemperature(ct);
                }
            };
    /**
     * Written by changeLightColor (0), setTemperature (1), startRgbCycle (0x80) and setSceneMode.
     * It is read back through getSceneMode.
     */
    private byte sceneMode;
    /**
     * Stored only through setWorkingMode.
     */
    private byte workingMode;

    private ColorPickerWheel.OnColorChangeListener onColorChangedListener = new ColorPickerWheel.OnColorChangeListener() {
        // Starts at 0, so the first wheel event always passes the 100 ms check and is sent at
        // once.
        private long preTime;
        private int delayTime = 100; // delay time (ms)

        @Override
        public void onColorChanged(final ColorPickerWheel view, final int color) {
            long currentTime = System.currentTimeMillis();
            // Throttle: at most one color command per 100 ms. A move inside a window is sent when
            // the window ends, unless a later move replaces it: with events at 0, 40 and 60 ms,
            // 0 and 60 (at 100 ms) send.
            if (currentTime - preTime >= delayTime) {
                preTime = currentTime;
                handler.removeCallbacksAndMessages(null);
                updateColor(color);
                changeLightColor(color);
                stopRgbCycle();
            } else {
                handler.removeCallbacksAndMessages(null);
                // The delay is the time left in the current window: an event at 40 ms after a send
                // at 0 waits 60 ms. It then re-enters onColorChanged, where the elapsed time now
                // reaches delayTime.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onColorChanged(view, color);
                    }
                }, delayTime - (currentTime - preTime));
            }
        }
    };

    private BltcRgbCycleSpeedSelectDialog rgbCycleSpeedSelectDialog;
    private BltcRgbCycleSpeedSelectDialog.OnCycleSpeedChangedListener mCycleSpeedChangedListener
            = new BltcRgbCycleSpeedSelectDialog.OnCycleSpeedChangedListener() {
        @Override
        public void onSpeedChanged(BltcRgbCycleSpeedSelectDialog.RgbCycleSpeed speed) {
            // The time is stored before the cycle starts, so startRgbCycle sends the speed just
            // chosen.
            setRgbCycleTime(speed);
            startRgbCycle();
        }
    };

    /**
     * Kept so the host can set visibility before the panel exists. onResume applies both values
     * again before the per-type overrides.
     */
    private int brVisibility = View.VISIBLE;
    private int ctVisibility = View.VISIBLE;

    private View subLayout;
    private MotorSeekBar motorSeekBar = new MotorSeekBar();

    private MotorSeekBar.OnMotorChangeListener onMotorChangeListener = new MotorSeekBar.OnMotorChangeListener() {
        @Override
        public void onProgressChange(MotorSeekBar motorSeekBar, int progress, int min, int max, boolean fromUser) {
            BltcDebug.DbgLog(TAG, "motor current progress " + progress);
            // motorX follows every progress change, including programmatic ones, before the
            // fromUser check returns.
            motorX = progress;

            if (!fromUser) {
                // progress was set programmatically
                return;
            }
            // Only the value sent is capped at 32. motorX keeps the uncapped progress.
            if (progress > 32) {
                progress = 32;
            }
            BltcDebug.DbgLog(TAG, "set motor cmd, progress=" + progress + ",meshAddr=" + meshAddress);
            BltcMeshCommand.getInstance().setMotor(meshAddress, progress);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_bltc_color_picker, container, false);
        textColorPicker = (TextView) rootView.findViewById(R.id.text_color_picker);
        // Shows the address in hex, for example 32769 as "0x8001".
        String text = "ColorPicker, mDevice address=0x" + Integer.toHexString(meshAddress);
        textColorPicker.setText(text);

        colorPickerWheel = (ColorPickerWheel) rootView.findViewById(R.id.color_picker);
        colorPickerWheel.setOnColorChangeListener(onColorChangedListener);
        imageRed = (ImageView) rootView.findViewById(R.id.image_red);
        imageGreen = (ImageView) rootView.findViewById(R.id.image_green);
        imageBlue = (ImageView) rootView.findViewById(R.id.image_blue);
        imageWhite = (ImageView) rootView.findViewById(R.id.image_white);
        imageRgbCycle = (ImageView) rootView.findViewById(R.id.image_rgb_cycle);
        imageRed.setOnClickListener(this);
        imageGreen.setOnClickListener(this);
        imageBlue.setOnClickListener(this);
        imageWhite.setOnClickListener(this);
        imageRgbCycle.setOnClickListener(this);
        imageRgbCycle.setOnLongClickListener(this);

        subLayout = rootView.findViewById(R.id.sub_brightness_and_temperature);
        // The panel binds to its sub-layout before the listener is set, so its callbacks can reach
        // the fragment's commands.
        brightnessAndColorTemperature.initView(subLayout);
        brightnessAndColorTemperature.setOnChangedListener(onChangedListener);

        // getActivity() is the attached host here. Speed changes come back through
        // mCycleSpeedChangedListener.
        rgbCycleSpeedSelectDialog = new BltcRgbCycleSpeedSelectDialog(getActivity());
        rgbCycleSpeedSelectDialog.setOnCyccleSpeedChangedListener(mCycleSpeedChangedListener);

        initMotorProgress(rootView);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Address 0 and the 0xffff address save nothing. This return also comes before
        // stopRgbCycle, so for these two addresses the cycle flag is left as it is.
        if (meshAddress == 0 || meshAddress == 0xffff) {
            return;
        } else if (meshAddress < 0x8000) {
            // save to light
            BltcLight light = getBltcLight(meshAddress);
            if (light != null) {
                light.brightness = brightness;
                light.colorTemperature = temperature;
                light.color = color;
            }
        } else {
            // save to group, group address(8000~ffff)
            BltcGroup group = getBltcGroup(meshAddress);
            if (group != null) {
                group.brightness = brightness;
                group.colorTemperature = temperature;
                group.color = color;
            }
        }

        stopRgbCycle();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only 0xffff skips loading. Address 0 falls into the light branch and finds a light only
        // if one is stored with that address.
        if (meshAddress == 0xffff) {
            return;
        }

        brightnessAndColorTemperature.setVisibility(brVisibility);
        brightnessAndColorTemperature.setCtVisibility(ctVisibility);

        if (meshAddress < 0x8000) {
            // load light data
            BltcLight light = getBltcLight(meshAddress);
            if (light == null) {
                return;
            }
            // Values above 100 or below 0 are clamped by the progress setters. The color goes to
            // both the field and the wheel.
            setBrightnessProgress(light.brightness);
            setTemperatureProgress(light.colorTemperature);
            updateColor(light.color);
            setIndicatorColor(light.color);

            // The per-type overrides run after the stored visibilities. RGBW hides the temperature
            // bar, and RGB also hides the white swatch. For Strip, mTriacMode 12 hides the white
            // swatch and 13 shows the temperature bar. Adapter types get a brightness bar minimum
            // of 0.
            if (light.type == BltcLight.LightType.RGBW) {
                brightnessAndColorTemperature.setCtVisibility(View.INVISIBLE);
            } else if (light.type == BltcLight.LightType.RGB) {
                brightnessAndColorTemperature.setCtVisibility(View.INVISIBLE);
                imageWhite.setVisibility(View.INVISIBLE);
            } else if (light.type == BltcLight.LightType.Triac0_10V ||
                    light.type == BltcLight.LightType.Triac1_10V) {
                // nothing to adjust
            } else if (light.type == BltcLight.LightType.Strip) {
                if (light.mTriacMode == 12) {
                    imageWhite.setVisibility(View.INVISIBLE);

                } else if (light.mTriacMode == 13) {
                    brightnessAndColorTemperature.setCtVisibility(View.VISIBLE);
                }
            } else if (light.type == BltcLight.LightType.Adapter0_10V ||
                    light.type == BltcLight.LightType.Adapter0_10V_Microwave) {

                setBrightnessBarMini(0);
            }
        } else {
            // load group data, group address(8000~ffff)
            BltcGroup group = getBltcGroup(meshAddress);
            if (group == null) {
                return;
            }
            setBrightnessProgress(group.brightness);
            setTemperatureProgress(group.colorTemperature);
            updateColor(group.color);
            setIndicatorColor(group.color);
        }
        BltcDebug.DbgLog(TAG, "onResume, " + brightnessAndColorTemperature.dumpVisibility());
    }

    private BltcLight getBltcLight(int meshAddress) {
        return BltcLights.getInstance().getByMeshAddress(meshAddress);
    }

    private BltcGroup getBltcGroup(int meshAddress) {
        return BltcGroups.getInstance().getByMeshAddress(meshAddress);
    }

    /**
     * An unknown address counts as off, so callers send setOn before their command. Lights use
     * their ConnectionStatus and groups use their on flag.
     */
    private boolean isOn(int meshAddress) {
        if (meshAddress < 0x8000) {
            // light address
            BltcLight light = getBltcLight(meshAddress);
            if (light == null)
                return false;
            return light.status == ConnectionStatus.ON ? true : false;
        } else {
            // group address(8000~ffff)
            BltcGroup group = getBltcGroup(meshAddress);
            if (group == null)
                return false;
            return group.on;
        }
    }

    @Override
    public void onClick(View v) {
        // The red, green and blue swatches send the color before storing it and moving the wheel.
        // The white swatch sends no color: it re-sends the current temperature, which switches
        // sceneMode to 1.
        switch (v.getId()) {
            case R.id.image_red:
                changeLightColor(0xffff0000);
                color = 0xffff0000;
                colorPickerWheel.setColor(color);
                stopRgbCycle();
                break;
            case R.id.image_green:
                changeLightColor(0xff00ff00);
                color = 0xff00ff00;
                colorPickerWheel.setColor(color);
                stopRgbCycle();
                break;
            case R.id.image_blue:
                changeLightColor(0xff0000ff);
                color = 0xff0000ff;
                colorPickerWheel.setColor(color);
                stopRgbCycle();
                break;
            case R.id.image_white:
                color = 0xffffffff;
                colorPickerWheel.setColor(color);
                setTemperature(temperature);
                stopRgbCycle();
                break;
            case R.id.image_rgb_cycle:
                startRgbCycle();
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.image_rgb_cycle:
                // Opens the speed dialog preset to the current cycle time. Picking a speed both
                // stores it and starts the cycle.
                showRgbCycleSpeedDialog();
                break;
        }

        return false;
    }

    private void setBrightness(int value) {
        if (!isOn(meshAddress)) {
            BltcMeshCommand.getInstance().setOn(meshAddress, true);
        }
        BltcMeshCommand.getInstance().setBrightness(meshAddress, value);
        brightness = value;

        reportBrightnessChanged(value);
    }

    /**
     * A mode change is reported only when sceneMode was not already 1. The temperature itself is
     * reported on every call.
     */
    private void setTemperature(int value) {
        if (!isOn(meshAddress)) {
            BltcMeshCommand.getInstance().setOn(meshAddress, true);
        }
        BltcMeshCommand.getInstance().setColorTemperature(meshAddress, value);
        temperature = value;
        if (sceneMode != 1) {
            sceneMode = 1;
            reportModeChanged((byte) 1);
        }
        reportCtChanged(value);
    }

    /**
     * Stores the color without sending it. onResume and the throttled wheel path use this so that
     * only changeLightColor talks to the mesh.
     */
    private void updateColor(int color) {
        this.color = color;
    }

    public void setIndicatorColor(int color) {
        colorPickerWheel.setColor(color);
    }

    private void changeLightColor(int color) {
        if (!isOn(meshAddress)) {
            BltcMeshCommand.getInstance().setOn(meshAddress, true);
        }
        BltcMeshCommand.getInstance().setColor(meshAddress, color);
        // Like setTemperature, this reports mode 0 only on a real change and always reports the
        // color.
        if (sceneMode != 0) {
            sceneMode = 0;
            reportModeChanged((byte) 0);
        }
        reportColorChanged(color);
    }

    private void stopRgbCycle() {
        enableRgbCycle = false;
    }

    private void showRgbCycleSpeedDialog() {
        rgbCycleSpeedSelectDialog.setSpeed(rgbCycleSpeedSelectDialog.timeToSpeed(rgbCycleTime));
        rgbCycleSpeedSelectDialog.show();
        BltcDebug.DbgLog(TAG, "showRgbCycleSpeedDialog, rgbCycleTime=" + rgbCycleTime);
    }

    private void setRgbCycleTime(BltcRgbCycleSpeedSelectDialog.RgbCycleSpeed speed) {
        // The model is written only for light addresses 1 to 0x7fff and group addresses 0x8000 to
        // 0xfffe. For 0 and 0xffff the time stays in this fragment only.
        rgbCycleTime = rgbCycleSpeedSelectDialog.getSecond(speed);
        if (meshAddress > 0 && meshAddress < 0x8000) {
            // update data to light table
            BltcLight light = getBltcLight(meshAddress);
            light.cycleTime = rgbCycleTime;
        } else if (meshAddress >= 0x8000 && meshAddress < 0xffff) {
            // update data to group table
            BltcGroup group = getBltcGroup(meshAddress);
            group.cycleTime = rgbCycleTime;
        }
        BltcDebug.DbgLog(TAG, "set rgbCycleTime " + rgbCycleTime + " to target " + meshAddress);
    }

    /**
     * This overload only stores the time. It sends no command and does not touch the light or
     * group object.
     */
    public void setRgbCycleTime(int time) {
        this.rgbCycleTime = time;
    }

    private void startRgbCycle() {
        if (!isOn(meshAddress)) {
            BltcMeshCommand.getInstance().setOn(meshAddress, true);
        }
        // On first use the default from resources fills in for 0, and that value then stays in
        // rgbCycleTime.
        if (rgbCycleTime == 0) {
            rgbCycleTime = BltcUtil.getIntegerResource(R.integer.RGB_CYCLE_DEFAULT_SECOND);
        }
        enableRgbCycle = true;
        // Unlike the color and temperature paths, the 0x80 mode is set and reported on every
        // start.
        sceneMode = (byte) 0x80;
        reportModeChanged((byte) 0x80);
        BltcMeshCommand.getInstance().startRgbCycle(meshAddress, rgbCycleTime);
        Log.d(TAG, "startRgbCycle, rgbCycletime=" + rgbCycleTime);
    }

    /**
     * Sets both the stored brightness and temperature visibility, but applies only the overall
     * panel visibility now. onResume later applies the stored temperature value too.
     */
    public void setBrightnessAndColorTemperatureVisibility(int visiblity) {
        brVisibility = visiblity;
        ctVisibility = visiblity;
        if (brightnessAndColorTemperature != null) {
            brightnessAndColorTemperature.setVisibility(visiblity);
        }
    }

    /**
     * The value is stored in every case. The return value says whether it was also applied to the
     * panel at once.
     */
    public boolean setColorTemperatureVisibility(int visiblity) {
        ctVisibility = visiblity;
        if (brightnessAndColorTemperature != null) {
            brightnessAndColorTemperature.setCtVisibility(visiblity);
            return true;
        }
        return false;
    }

    public void setRgbCycleIconVisibility(int visiblity) {
        // Needs onCreateView to have run, because imageRgbCycle is assigned there.
        imageRgbCycle.setVisibility(visiblity);
    }

    public byte getSceneMode() {
        return sceneMode;
    }

    /**
     * Clamps to 0..100, for example 120 becomes 100. It updates the field and the panel but does
     * not call BltcMeshCommand itself.
     */
    public void setBrightnessProgress(int progress) {
        if (progress > 100) {
            progress = 100;
        }
        if (progress < 0) {
            progress = 0;
        }
        brightness = progress;
        brightnessAndColorTemperature.setBrightness(progress);
    }

    public void setBrightnessBarMini(int min) {
        brightnessAndColorTemperature.setBrightnessBarMini(min);
    }

    /**
     * Same clamping as brightness. It also only updates the field and the panel.
     */
    public void setTemperatureProgress(int progress) {
        if (progress > 100) {
            progress = 100;
        }
        if (progress < 0) {
            progress = 0;
        }
        temperature = progress;
        brightnessAndColorTemperature.setTemperature(progress);
    }

    public int getRgbCycleTime() {
        return rgbCycleTime;
    }

    /**
     * Stores the mode without reporting it, so the listener hears nothing from this call.
     */
    public void setSceneMode(byte mode) {
        this.sceneMode = mode;
    }

    public void setWorkingMode(byte mode) {
        this.workingMode = mode;
    }

    /**
     * Implemented by the host. Callbacks fire after each command is sent, and modeChanged fires
     * only on the mode changes described above.
     */
    public interface LightSettingActionListener {
        void brightnessChanged(int brightness);

        void ctChanged(int temperature);

        void modeChanged(byte mode);

        void colorChanged(int color);
    }

    public void setLightSettingActionListener(LightSettingActionListener listener) {
        mActionListener = listener;
    }

    /**
     * Each report helper skips the call when no listener is set.
     */
    private void reportModeChanged(byte mode) {
        if (mActionListener != null) {
            mActionListener.modeChanged(mode);
        }
    }

    private void reportColorChanged(int c) {
        if (mActionListener != null) {
            mActionListener.colorChanged(c);
        }
    }

    private void reportBrightnessChanged(int brightness) {
        if (mActionListener != null) {
            mActionListener.brightnessChanged(brightness);
        }
    }

    private void reportCtChanged(int ct) {
        if (mActionListener != null) {
            mActionListener.ctChanged(ct);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        BltcDebug.DbgLog(TAG, "onStart, " + brightnessAndColorTemperature.dumpVisibility());
    }

    public String dumpBrCtBarVisibility() {
        return brightnessAndColorTemperature.dumpVisibility();
    }

    /**
     * The motor seek bar is created with the fragment. It is bound to its sub-layout here, and its
     * listener sends motor commands only for user changes.
     */
    private void initMotorProgress(View rootView) {

        ConstraintLayout motorLayout = (ConstraintLayout) rootView.findViewById(R.id.sub_motor_progress);

        motorSeekBar.init(motorLayout);
        motorSeekBar.setOnAngleChangeListener(onMotorChangeListener);
        updateMotorSeekBark();

    }

    private void updateMotorSeekBark() {
        // Restores the stored progress only for the 0xffff address. The bar is then always hidden
        // and sized to 0 by 0.
        if (meshAddress == 0xffff) {
            motorSeekBar.setMotorProgress(motorX);
        }

        motorSeekBar.setVisibility(View.INVISIBLE);
        motorSeekBar.setWidth(0);
        motorSeekBar.setHeight(0);
    }

    /**
     * A programmatic update: the listener sees fromUser false, records motorX and sends no motor
     * command.
     */
    public void setMotorX(int m) {
        motorX = m;
        motorSeekBar.setMotorProgress(motorX);
    }

    public int getMotorX() {
        return motorX;
    }
}
