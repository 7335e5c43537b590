/*
 * Persists app settings in one private SharedPreferences file: a guide-page flag, the state of two
 * BltcLight objects, and the mesh name, password and MAC of a device kept for OTA. Each save
 * writes its keys through one editor and commits synchronously. Each load fills fields from the
 * stored values or fixed defaults, so loading before any save still gives usable values. The
 * methods that take an Activity read through that activity, while the OTA methods use the
 * application context and need no caller context.
 */
package tw.com.alvovik.light.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import tw.com.alvovik.light.BltcBtLightApplication;

public class MiscSetting {

    /**
     * Every method shares this file name, so renaming it would orphan all values stored under the
     * old name.
     */
    private static final String miscSettingFileName = "MiscSetting";
    private static final String keyIsShowGuidePage = "isShowGuidePage";
    private static final String keyDummyAllBrightness = "DummyAll_Brightness";
    private static final String keyDummyAllCT = "DummyAll_CT";
    private static final String keyDummyAllColor = "DummyAll_Color";
    private static final String keyDummyAllMode = "DummyAll_mode";
    private static final String keyDummyAllCycleTime = "DummyAll_CycleTime";
    private static final String keyDummyAllMotorX = "DummyAll_MotorX";
    private static final String keyDummyRgbtwBrightness = "DummyRgbtw_Brightness";
    private static final String keyDummyRgbtwMode = "DummyRgbtw_mode";
    private static final String keyDummyRgbtwColor = "DummyRgbtw_Color";
    private static final String keyDummyRgbtwCw = "DummyRgbtw_Cw";
    private static final String keyDummyRgbtwWw = "DummyRgbtw_Ww";

    private static final String keyOtaDeviceMeshName = "OtaDeviceMeshName";
    private static final String keyOtaDeviceMeshPwd = "OtaDeviceMeshPwd";
    private static final String keyOtaDeviceMacAddr = "OtaDeviceMacAddr";

    public static void saveIsShowGuidePage(Activity activity, boolean isShow) {
        SharedPreferences sharedPref = activity.getSharedPreferences(miscSettingFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(keyIsShowGuidePage, isShow);
        // commit writes to disk on the calling thread and blocks until the write finishes, unlike
        // apply.
        editor.commit();
    }

    public static boolean loadIsShowGuidePage(Activity activity) {
        SharedPreferences sharedPref = activity.getSharedPreferences(miscSettingFileName, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(keyIsShowGuidePage, true);//無反應時，預設為"顯示導覽列"
    }

    /**
     * Writes brightness, color temperature, color, mode, cycle time and motorX;
     * loadDummyLightAllSetting reads the same keys, so a field added to one must be added to the
     * other.
     */
    public static void saveDummyLightAllSetting(Activity activity, BltcLight dummyLightAll) {
        SharedPreferences sharedPref = activity.getSharedPreferences(miscSettingFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(keyDummyAllBrightness, dummyLightAll.brightness);
        editor.putInt(keyDummyAllCT, dummyLightAll.colorTemperature);
        editor.putInt(keyDummyAllColor, dummyLightAll.color);
        // mode is a byte; the mask stores it as 0 to 255, so a byte of -1 is saved as 255.
        editor.putInt(keyDummyAllMode, dummyLightAll.mode & 0x000000FF);
        editor.putInt(keyDummyAllCycleTime, dummyLightAll.cycleTime);
        editor.putInt(keyDummyAllMotorX, dummyLightAll.motorX);
        editor.commit();
    }

    /**
     * Missing keys fall back to fixed defaults, e.g. brightness and color temperature 50 and cycle
     * time 0 on first run.
     */
    public static void loadDummyLightAllSetting(Activity activity, BltcLight dummyLightAll) {
        SharedPreferences sharedPref = activity.getSharedPreferences(miscSettingFileName, Context.MODE_PRIVATE);
        dummyLightAll.brightness = sharedPref.getInt(keyDummyAllBrightness, 50);
        dummyLightAll.colorTemperature = sharedPref.getInt(keyDummyAllCT, 50);
        dummyLightAll.color = sharedPref.getInt(keyDummyAllColor, 0xFF808080);
        // Casting back to byte reverses the save-side mask, so a stored 255 becomes -1 again.
        dummyLightAll.mode = (byte)(sharedPref.getInt(keyDummyAllMode, 0x00000000) & 0x000000FF);
        dummyLightAll.cycleTime = sharedPref.getInt(keyDummyAllCycleTime, 0);
        dummyLightAll.motorX = sharedPref.getInt(keyDummyAllMotorX, 0);
    }

    /**
     * Uses its own keys, separate from the other light's, so both lights are kept side by side in
     * the same file.
     */
    public static void saveDummyRgbtwAllSetting(Activity activity, BltcLight dummyRGBTW) {
        SharedPreferences sharedPref = activity.getSharedPreferences(miscSettingFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(keyDummyRgbtwBrightness, dummyRGBTW.brightness);
        editor.putInt(keyDummyRgbtwColor, dummyRGBTW.color);
        editor.putInt(keyDummyRgbtwMode, dummyRGBTW.mode & 0x000000FF);
        editor.putInt(keyDummyRgbtwCw, dummyRGBTW.cw);
        editor.putInt(keyDummyRgbtwWw, dummyRGBTW.ww);
        editor.commit();
    }

    public static void loadDummyRgbtwAllSetting(Activity activity, BltcLight dummyRGBTW) {
        SharedPreferences sharedPref = activity.getSharedPreferences(miscSettingFileName, Context.MODE_PRIVATE);
        dummyRGBTW.brightness = sharedPref.getInt(keyDummyRgbtwBrightness, 50);
        dummyRGBTW.color = sharedPref.getInt(keyDummyRgbtwColor, 0x00000000);
        dummyRGBTW.mode = 3;
        dummyRGBTW.cw = sharedPref.getInt(keyDummyRgbtwCw, 100);
        dummyRGBTW.ww = sharedPref.getInt(keyDummyRgbtwWw, 0);
    }

    /**
     * Stores the three strings as given; putString with null acts as a removal of that key.
     */
    public static void saveOtaDevice(OtaDevice otaDevice) {
        Context context = BltcBtLightApplication.getAppContext();
        SharedPreferences sharedPref = context.getSharedPreferences(miscSettingFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(keyOtaDeviceMeshName, otaDevice.meshName);
        editor.putString(keyOtaDeviceMeshPwd, otaDevice.meshPwd);
        editor.putString(keyOtaDeviceMacAddr, otaDevice.mac);
        editor.commit();
    }

    /**
     * Always returns a new OtaDevice; any field that was never saved, or was removed by
     * removeOtaDevice, comes back as an empty string.
     */
    public static OtaDevice loadOtaDevice() {
        Context context = BltcBtLightApplication.getAppContext();
        SharedPreferences sharedPref = context.getSharedPreferences(miscSettingFileName, Context.MODE_PRIVATE);
        OtaDevice otaDevice = new OtaDevice();
        otaDevice.meshName = sharedPref.getString(keyOtaDeviceMeshName, "");
        otaDevice.meshPwd = sharedPref.getString(keyOtaDeviceMeshPwd, "");
        otaDevice.mac = sharedPref.getString(keyOtaDeviceMacAddr, "");
        return otaDevice;
    }

    /**
     * Removes only the three OTA keys and leaves the guide and light settings in the file.
     */
    public static void removeOtaDevice() {
        Context context = BltcBtLightApplication.getAppContext();
        SharedPreferences sharedPref = context.getSharedPreferences(miscSettingFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(keyOtaDeviceMeshName);
        editor.remove(keyOtaDeviceMeshPwd);
        editor.remove(keyOtaDeviceMacAddr);
        editor.commit();
    }
}
