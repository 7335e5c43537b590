/*
 * Completion screen opened by XKeySettingTwoV2Activity; it inherits RemoteSettingCompleteActivity
 * unchanged.
 */
package tw.com.alvovik.light.activity;

public class XKeySettingCompleteActivity extends RemoteSettingCompleteActivity {

}
