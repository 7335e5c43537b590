/*
 * Reuses RemoteEditActivity unchanged for XKey remotes; XKeySettingOneActivity opens it.
 */
package tw.com.alvovik.light.activity;

public class XKeyEditActivity extends RemoteEditActivity {

}
