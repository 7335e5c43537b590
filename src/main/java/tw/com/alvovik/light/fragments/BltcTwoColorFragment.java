/*
 * Drives brightness, color temperature and a motor position for one light or one group through
 * mesh commands. Slider moves in the BrightnessAndColorTemperature widget reach setBrightness or
 * setTemperature through onChangedListener. Each of these first turns the target on if it is not
 * on, then sends the mesh command, stores the value and tells the action listener. onResume loads
 * the stored brightness and temperature from the light or group model into the widget, and onPause
 * writes the fragment's values back. meshAddress picks the model: below 0x8000 a single light,
 * otherwise a group.
 */
package tw.com.alvovik.light.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import tw.com.alvovik.light.widget.BrightnessAndColorTemperature;
import tw.com.alvovik.light.widget.MotorSeekBar;

public class BltcTwoColorFragment extends Fragment {

    String TAG = getClass().getSimpleName();
    /**
     * Addresses below 0x8000 are looked up in BltcLights, all others in BltcGroups; onPause saves
     * nothing for 0 or 0xffff.
     */
    public int meshAddress = 0;
    public byte sceneMode;
    private byte workingMode;
    /**
     * Last motor position, taken from any bar change or from setMotorX; only lights, not groups,
     * get it back in onPause.
     */
    private int motorX = 0;
    private BrightnessAndColorTemperature brightnessAndColorTemperature = new BrightnessAndColorTemperature();
    public int brightness;
    public int temperature;
    private View subLayout;
    private boolean targetOn;
    private int targetBrightness;
    private BltcColorPickerFragment.LightSettingActionListener mActionListener;
    private Handler handler = new Handler();

    public void setLightSettingActionListener(BltcColorPickerFragment.LightSettingActionListener listener) {
        this.mActionListener = listener;
    }

    private void reportModeChanged(byte mode) {
        if (mActionListener != null) {
            mActionListener.modeChanged(mode);
        }
    }

    private void reportBrightnessChanged(int val) {
        if (mActionListener != null) {
            mActionListener.brightnessChanged(val);
        }
    }

    private void reportCtChanged(int ct) {
        if (mActionListener != null) {
            mActionListener.ctChanged(ct);
        }
    }

    private MotorSeekBar motorSeekBar = new MotorSeekBar();
    private MotorSeekBar.OnMotorChangeListener onMotorChangeListener = new MotorSeekBar.OnMotorChangeListener() {
        @Override
        public void onProgressChange(MotorSeekBar seekBar, int progress, int min, int max, boolean fromUser) {
            BltcDebug.DbgLog(TAG, "motor current progress " + progress);
            motorX = progress;
            // Progress set from code, such as by setMotorX or updateMotorSeekBark, is not sent
            // back to the mesh.
            if (!fromUser) {
                return;
            }
            if (progress > 32) {
                progress = 32;
            }
            BltcDebug.DbgLog(TAG, "set motor cmd, progress=" + progress);
            BltcMeshCommand.getInstance().setMotor(meshAddress, progress);
        }
    };

    private BrightnessAndColorTemperature.OnChangedListener onChangedListener = new BrightnessAndColorTemperature.OnChangedListener() {
        @Override
        public void brightnessChanged(int value) {
            setBrightness(value);
        }

        @Override
        public void temperatureChanged(int value) {
            setTemperature(value);
        }
    };

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.fragment_bltc_two_color, container, false);
        // The widget binds to this included sub layout, so it has to be initialised before its
        // listener is attached.
        subLayout = rootView.findViewById(R.id.sub_brightness_and_temperature);
        brightnessAndColorTemperature.initView(subLayout);
        brightnessAndColorTemperature.setOnChangedListener(onChangedListener);
        initMotorProgress(rootView);

        return rootView;
    }

    private void initMotorProgress(View rootView) {
        ConstraintLayout constraintLayMotor = (ConstraintLayout) rootView.findViewById(R.id.sub_motor_progress);
        motorSeekBar.init(constraintLayMotor);
        motorSeekBar.setOnAngleChangeListener(onMotorChangeListener);
        // Applies the current workingMode and motorX to the bar that was just bound.
        updateMotorSeekBark();
    }

    // The motor bar is only shown for working modes 9..11
    private void updateMotorSeekBark() {
        if (workingMode >= 9 && workingMode <= 11) {
            motorSeekBar.setMotorProgress(motorX);
            motorSeekBar.setVisibility(View.VISIBLE);
        } else {
            motorSeekBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // 0 and 0xffff are not written to any model.
        if (meshAddress == 0 || meshAddress == 0xffff) {
            return;
        }
        // Group models get no motorX; only a light stores the motor position.
        if (meshAddress < 0x8000) {
            BltcLight currentLight = getBltcLight(meshAddress);
            if (currentLight != null) {
                currentLight.brightness = brightness;
                currentLight.colorTemperature = temperature;
                currentLight.motorX = motorX;
            }
        } else {
            BltcGroup currentGroup = getBltcGroup(meshAddress);
            if (currentGroup != null) {
                currentGroup.brightness = brightness;
                currentGroup.colorTemperature = temperature;
            }
        }
        // The widget is hidden here and made visible again at the start of onResume.
        brightnessAndColorTemperature.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        brightnessAndColorTemperature.setVisibility(View.VISIBLE);
        // Unlike onPause, this has no 0 or 0xffff check. A failed lookup returns early, after the
        // widget has already been made visible.
        if (meshAddress < 0x8000) {
            BltcLight currentLight = getBltcLight(meshAddress);
            if (currentLight == null) {
                return;
            }
            brightnessAndColorTemperature.setBrightness(currentLight.brightness);
            brightnessAndColorTemperature.setTemperature(currentLight.colorTemperature);
            // SC lights hide the color temperature slider but keep its space (INVISIBLE, not
            // GONE). Both 0-10V adapter types get a brightness bar minimum of 0.
            if (currentLight.type == BltcLight.LightType.SC) {
                brightnessAndColorTemperature.setCtVisibility(View.INVISIBLE);
            } else if (currentLight.type == BltcLight.LightType.Adapter0_10V || currentLight.type == BltcLight.LightType.Adapter0_10V_Microwave) {
                setBrightnessBarMini(0);
            }
        } else {
            BltcGroup currentGroup = getBltcGroup(meshAddress);
            if (currentGroup == null) {
                return;
            }
            brightnessAndColorTemperature.setBrightness(currentGroup.brightness);
            brightnessAndColorTemperature.setTemperature(currentGroup.colorTemperature);
        }
    }


    private BltcLight getBltcLight(int meshAddr) {
        return BltcLights.getInstance().getByMeshAddress(meshAddr);
    }

    private BltcGroup getBltcGroup(int meshAddr) {
        return BltcGroups.getInstance().getByMeshAddress(meshAddr);
    }

    private void setBrightness(int brightness) {
        // isOn returns false when no model is found, so setOn(true) is also sent for an unknown
        // address before the brightness.
        boolean isOn = isOn(meshAddress);
        if (!isOn) {
            BltcMeshCommand.getInstance().setOn(meshAddress, true);
        }
        this.brightness = brightness;
        BltcMeshCommand.getInstance().setBrightness(meshAddress, this.brightness);
        reportBrightnessChanged(this.brightness);
    }

    /**
     * Mirrors setBrightness, except that the command is sent before the field is updated; the
     * listener gets the new value either way.
     */
    private void setTemperature(int temperature) {
        boolean isOn = isOn(meshAddress);
        if (!isOn) {
            BltcMeshCommand.getInstance().setOn(meshAddress, true);
        }
        BltcMeshCommand.getInstance().setColorTemperature(meshAddress, temperature);
        this.temperature = temperature;
        reportCtChanged(temperature);
    }

    //根据亮度进度更新 View
    public void setBrightnessProgress(int br) {
        // Updates only the field and the widget; this method itself sends no mesh command.
        brightness = br;
        brightnessAndColorTemperature.setBrightness(br);
    }

    public void setBrightnessBarMini(int mini) {
        brightnessAndColorTemperature.setBrightnessBarMini(mini);
    }

    public void setTemperatureProgress(int temp) {
        temperature = temp;
        brightnessAndColorTemperature.setTemperature(temperature);
    }

    public void setSceneMode(byte mode) {
        sceneMode = mode;
    }

    public void setWorkingMode(byte mode) {
        workingMode = mode;
        updateMotorSeekBark();
    }

    /**
     * A light counts as on when its status is ConnectionStatus.ON, and a group when its on flag is
     * set. A missing model gives false.
     */
    private boolean isOn(int addr) {
        boolean isOn = false;
        if (addr < 0x8000) {
            BltcLight light = getBltcLight(addr);
            if (light == null)
                return isOn;
            isOn = light.status == ConnectionStatus.ON;
        } else {
            BltcGroup group = getBltcGroup(addr);
            if (group == null)
                return isOn;
            isOn = group.on;
        }

        return isOn;
    }

    public boolean setColorTemperatureVisibility(int value) {
        // The field is assigned at construction, so this returns true unless it has been cleared.
        if (brightnessAndColorTemperature == null) {
            return false;
        }
        brightnessAndColorTemperature.setCtVisibility(value);
        return true;
    }

    public void setMotorX(int x) {
        // The bar is updated even while it is hidden because the working mode is outside 9..11.
        motorX = x;
        motorSeekBar.setMotorProgress(motorX);
    }

    public int getMotorX() {
        return this.motorX;
    }

}
