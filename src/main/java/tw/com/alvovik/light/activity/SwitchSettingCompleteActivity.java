package tw.com.alvovik.light.activity;

/**
 * Switch completion screen. All behaviour comes from RemoteSettingCompleteActivity.
 */
public class SwitchSettingCompleteActivity extends RemoteSettingCompleteActivity {

}
