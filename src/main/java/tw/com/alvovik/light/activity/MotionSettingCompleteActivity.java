package tw.com.alvovik.light.activity;

/**
 * Motion completion screen. All behaviour comes from RemoteSettingCompleteActivity.
 */
public class MotionSettingCompleteActivity extends RemoteSettingCompleteActivity {

}
