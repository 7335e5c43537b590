package tw.com.alvovik.light.activity;

/**
 * Sensor completion screen. All behaviour comes from RemoteSettingCompleteActivity.
 */
public class SensorSettingCompleteActivity extends RemoteSettingCompleteActivity {

}
