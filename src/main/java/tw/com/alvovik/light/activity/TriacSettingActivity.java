/*
 * Shows a device's control screen and adapts it to the mode stored on the light. onResume reads
 * the mode, and setUIByTriacMode shows the two-color fragment for modes 1, 2 and 6 or the color
 * picker for 5, 12 and 13. updateCtVisibility then shows or hides the color-temperature control,
 * retrying every 100 ms through mHandler until the fragment accepts. addLightScene and
 * modifyLightScene build a BltcScene from the active fragment's values for the current mode, store
 * it in the scene controller, send it over the mesh with scene_Add, and save it to the database.
 * The edit icon opens a rename dialog or an edit screen, and onDestroy drops any pending handler
 * callbacks.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.fragments.BltcColorPickerFragment;
import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class TriacSettingActivity extends BltcLightSettingActivity {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Holds 1 until onResume copies the light's stored mode.
     */
    private byte mTriacMode = 1;
    /**
     * Posts the visibility retries; onDestroy removes everything still queued.
     */
    private Handler mHandler = new Handler();
    /**
     * Remembers the last requested edit-icon visibility, so setUIByTriacMode can reapply it after
     * switching fragments.
     */
    private int mEditIconVisibility = View.VISIBLE;

    @Override
    public void setEditIconVisibility(int visibility){
        mEditIconVisibility = visibility;
        super.setEditIconVisibility(visibility);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Modes 1, 2 and 6 bring up the two-color fragment; modes 5, 12 and 13 bring up the color
     * picker. Any other mode switches no fragment but still reapplies the edit-icon visibility.
     */
    private void setUIByTriacMode(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(mTriacMode == 1 || mTriacMode == 2 || mTriacMode == 6|| mTriacMode== 2 || mTriacMode ==1)
                {//ct
                    startLightTwoColorSetting();
                    updateCtVisibility();
                }
                else if(mTriacMode == 5 || mTriacMode == 12 || mTriacMode==5 || mTriacMode==13){
                    // The picker is created and seeded from the light only once, so later resumes
                    // keep its current values instead of reseeding them.
                    if(colorPickerFragment == null){
                        colorPickerFragment = new BltcColorPickerFragment();

                        colorPickerFragment.meshAddress = meshAddress;
                        colorPickerFragment.color = light.color;
                        colorPickerFragment.brightness = light.brightness;
                        colorPickerFragment.temperature = light.colorTemperature;
                        colorPickerFragment.setRgbCycleTime(light.cycleTime);
                    }
                    startLightColorPicker();
                    updateCtVisibility();
                }
                // Calls the parent method directly, so the stored value is reapplied without
                // passing back through this class's override.
                TriacSettingActivity.super.setEditIconVisibility(mEditIconVisibility);
                BltcDebug.DbgLog(TAG,"onStart,getEditIconVisibility()="+getEditIconVisibility());

            }
        });
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Masking with 0xff and then casting keeps the low 8 bits, so a stored 5 stays 5.
        mTriacMode = (byte)(light.mTriacMode&0xff);
        BltcDebug.DbgLog(TAG,"mTriacMode: "+mTriacMode);

        setUIByTriacMode();
        queryLightStatus();
        // fetch the scene list only while the device is reachable and the scene bar is shown
        if (light.status != ConnectionStatus.OFFLINE) {
           if(getSceneBarVisibility() == View.VISIBLE){
               getSceneMap();
           }
        }
    }


    /**
     * Mode 1 hides color temperature on the two-color fragment, modes 2 and 6 show it, and modes 5
     * and 12 hide it on the picker; mode 13 matches no branch. While setColorTemperatureVisibility
     * returns false, the runnable reposts itself 100 ms later, until it succeeds or onDestroy
     * clears the handler.
     */
    private void updateCtVisibility() {

        try {
            if (mTriacMode == 1 || mTriacMode ==1) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!twoColorFragment.setColorTemperatureVisibility(View.INVISIBLE)) {
                            mHandler.postDelayed(this, 100);
                        }
                    }
                });
            } else if (mTriacMode == 2 || mTriacMode == 6 || mTriacMode== 2) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!twoColorFragment.setColorTemperatureVisibility(View.VISIBLE)) {
                            mHandler.postDelayed(this, 100);
                        }
                    }
                });
            } else if (mTriacMode == 5 || mTriacMode == 12 || mTriacMode==5) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!colorPickerFragment.setColorTemperatureVisibility(View.INVISIBLE)) {
                            mHandler.postDelayed(this, 100);
                        }
                    }
                });
            }
        }catch (Exception e){
            Log.d(TAG,e.toString());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // While a scene is being edited, the icon opens the rename dialog; otherwise it opens
            // the edit screen. Every other view falls through to the parent.
            case R.id.image_edit_light:
                if(isEditingScene()){
                    showEditSceneNameDialog();
                }else{
                    startTriacEdit(meshAddress);
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * WN198, WN196 and WN196_Out devices go to SensorEditActivity with the
     * "BltcExtraDeviceAddress" key; every other type goes to TriacEditActivity with the
     * "meshAddress" key.
     */
    private void startTriacEdit(int meshAddress) {
        Intent intent = new Intent(this, TriacEditActivity.class);
        BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddress);
        if (light.type == BltcLight.LightType.WN198 || light.type == BltcLight.LightType.WN196 || light.type == BltcLight.LightType.WN196_Out) {
            intent = new Intent(this, SensorEditActivity.class);
            intent.putExtra("BltcExtraDeviceAddress", meshAddress);
        }else{
            intent.putExtra("meshAddress", meshAddress);
        }

        startActivity(intent);
    }


    @Override
    protected void addLightScene(String scene_name) {

        // Modes outside 1, 2, 6, 5, 12 and 13 are turned away before a free app-scene id is taken
        // or anything is stored.
        if(!(mTriacMode == 1 || mTriacMode == 2 || mTriacMode == 6 || mTriacMode == 5 || mTriacMode == 12 || mTriacMode == 13)){
            Log.d(TAG, "addLightScene, unknown TriacMode="+mTriacMode);
            return;
        }
        // A free app-scene id is reserved first and then mapped through getSceneId to the mesh
        // scene id, which is the id the BltcScene carries.
        int sceneId = BltcSceneController.getFreeAppSceneId(light.meshAddress);
        BltcAppScene appScene = new BltcAppScene(scene_name, sceneId);
        BltcSceneController.setAppScene(light.meshAddress, appScene);

        sceneId = BltcSceneController.getSceneId(light.meshAddress, appScene.id);

        //create new mesh scene
        BltcScene scene = new BltcScene();
        scene.id = sceneId;

        // Mode 1 stores scene mode 2 and modes 2 and 6 store scene mode 1. Both take brightness
        // and temperature from the two-color fragment and the default cycle time from resources.
        if(mTriacMode == 1 | mTriacMode ==1){
            scene.mode = 2;
            scene.brightness = twoColorFragment.brightness;
            scene.colorTemperature = twoColorFragment.temperature;
            scene.cycleTime = BltcUtil.getIntegerResource(R.integer.RGB_CYCLE_DEFAULT_SECOND);
        }
        else if(mTriacMode == 2 || mTriacMode == 6 || mTriacMode == 2){
            scene.mode = 1;
            scene.brightness = twoColorFragment.brightness;
            scene.colorTemperature = twoColorFragment.temperature;
            scene.cycleTime = BltcUtil.getIntegerResource(R.integer.RGB_CYCLE_DEFAULT_SECOND);
        }
        else if(mTriacMode == 5 || mTriacMode == 12 || mTriacMode==5 || mTriacMode==13)
        {
            // For color modes the picker supplies color, brightness, scene mode and cycle time,
            // while colorTemperature is fixed at 100.
            scene.color = colorPickerFragment.color;
            scene.brightness = colorPickerFragment.brightness;
            scene.colorTemperature = 100;

            scene.mode = colorPickerFragment.getSceneMode();
            scene.cycleTime =  colorPickerFragment.getRgbCycleTime();

        }
        else{
            // An unknown mode returns before anything is stored, sent or saved. Such a mode is
            // already rejected before the app scene is set.
            Log.d(TAG, "addLightScene, unknown TriacMode="+mTriacMode);
            return;
        }

        //set light data
        BltcSceneController.setScene(light.meshAddress, scene);

        //send the scene to the device
        BltcMeshCommand.getInstance().scene_Add(light.meshAddress, scene.id, scene);

        DatabaseController.getInstance().saveAppSceneAndScene(light.meshAddress, appScene);

    }

    @Override
    protected void modifyLightScene() {
        //get APPscene of the light
        BltcAppScene appScene = BltcSceneController.getAppScene(light.meshAddress, editingSceneName);
        if(appScene == null){
            Log.d(TAG, "Can't get AppScene "+editingSceneName);
            return;
        }

        //modify scene name if it needs
        if(newSceneName != null && !newSceneName.equals(editingSceneName)){
            // The rename happens before the mesh scene's fields are rewritten.
            BltcSceneController.modifySceneName(light.meshAddress, editingSceneName, newSceneName);
        }

        //get mesh scene
        BltcScene scene = BltcSceneController.getScene(light.meshAddress, appScene);

        // Uses the same mode mapping as addLightScene, but cycleTime is rewritten only in color
        // modes, so two-color scenes keep their earlier cycle time.
        if(mTriacMode == 1 || mTriacMode ==1){
            scene.mode = 2;
            scene.brightness = twoColorFragment.brightness;
            scene.colorTemperature = twoColorFragment.temperature;
        }
        else if(mTriacMode == 2 || mTriacMode == 6 || mTriacMode == 2){
            scene.mode = 1;
            scene.brightness = twoColorFragment.brightness;
            scene.colorTemperature = twoColorFragment.temperature;
        }
        else if(mTriacMode == 5 || mTriacMode == 12 || mTriacMode==5 || mTriacMode==13)
        {
            scene.color = colorPickerFragment.color;
            scene.brightness = colorPickerFragment.brightness;
            scene.colorTemperature = 100;

            scene.mode = colorPickerFragment.getSceneMode();
            scene.cycleTime =  colorPickerFragment.getRgbCycleTime();


        }
        else{
            Log.d(TAG, "addLightScene, unknown TriacMode="+mTriacMode);
            return;
        }

        //save(modify) scene
        BltcSceneController.setScene(light.meshAddress, scene);

        // scene_Add also serves for edits, resending the scene under its existing id.
        BltcMeshCommand.getInstance().scene_Add(light.meshAddress, scene.id, scene);

        DatabaseController.getInstance().saveAppSceneAndScene(light.meshAddress, appScene);
    }


 }
