/*
 * Lets the user choose whether the switch should target a light, a group or everything, by tapping
 * either the icon or the label of a choice. Each choice starts SwitchSelectTargetActivity with the
 * type in an extra, using SwitchSettingTwoActivity's request code. When that screen returns
 * RESULT_SET_CONTROL_GROUPS, the array is passed on unchanged to this screen's caller and this
 * screen closes. Any other result closes this screen with RESULT_CANCELED, so cancelling the
 * selection also cancels this step.
 */
package tw.com.alvovik.light.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcDebug;

public class SwitchTargetTypeActivity extends BaseActivity implements View.OnClickListener{

    /**
     * SwitchSelectTargetActivity reads this extra and falls back to TARGET_TYPE_LIGHT when it is
     * absent.
     */
    public static final String EXTRA_SWITCH_TARGET_TYPE = "BltcSwitchTargetType";
    public static final int TARGET_TYPE_LIGHT = 1;
    public static final int TARGET_TYPE_GROUP = 2;
    public static final int TARGET_TYPE_ALL = 3;

    private final String TAG = this.getClass().getSimpleName();

    private ImageView imageLight;
    private TextView textLight;
    private ImageView imageGroup;
    private TextView textGroup;
    private ImageView imageAll;
    private TextView textAll;

    /**
     * Set in onClick right before startSelectTarget, so the extra always carries one of the three
     * types.
     */
    private int mTargetType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_target_type);

        imageLight = (ImageView) findViewById(R.id.imageLight);
        imageLight.setOnClickListener(this);

        textLight = (TextView) findViewById(R.id.textLight);
        textLight.setOnClickListener(this);

        imageGroup = (ImageView) findViewById(R.id.imageGroup);
        imageGroup.setOnClickListener(this);

        textGroup = (TextView) findViewById(R.id.textGroup);
        textGroup.setOnClickListener(this);

        imageAll = (ImageView) findViewById(R.id.imageAll);
        imageAll.setOnClickListener(this);

        textAll = (TextView) findViewById(R.id.textAll);
        textAll.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // The icon and label of each choice share one case, so tapping either starts the same
        // selection.
        switch (v.getId()) {
            case R.id.imageLight:
            case R.id.textLight:
                mTargetType = TARGET_TYPE_LIGHT;
                startSelectTarget();
                break;

            case R.id.imageGroup:
            case R.id.textGroup:
                mTargetType = TARGET_TYPE_GROUP;
                startSelectTarget();
                break;

            case R.id.imageAll:
            case R.id.textAll:
                mTargetType = TARGET_TYPE_ALL;
                startSelectTarget();
                break;

            default:
                break;
        }
    }

    private void startSelectTarget() {
        Intent intent = new Intent(this, SwitchSelectTargetActivity.class);
        intent.putExtra(EXTRA_SWITCH_TARGET_TYPE, mTargetType);
        startActivityForResult(intent, SwitchSettingTwoActivity.REQUEST_SET_CONTROL_GROUPS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BltcDebug.DbgLog(TAG, "onActivityResult,requestCode="+requestCode+",resultCode="+resultCode);
        if (requestCode == SwitchSettingTwoActivity.REQUEST_SET_CONTROL_GROUPS
                && resultCode == SwitchSettingTwoActivity.RESULT_SET_CONTROL_GROUPS) {
            int [] controlGroup = data.getIntArrayExtra(SwitchSettingTwoActivity.EXTRA_CONTROL_GROUP);
            setResultOfControlGroup(controlGroup);
        } else {
            setResultCanceled();
        }
    }

    /**
     * With a null array it only logs: no result is set and this screen stays open.
     */
    private void setResultOfControlGroup(int[] controlGroup) {
        if (controlGroup == null) {
            Log.d(TAG, "setResultOfControlGroup(), controlGroup is null");
            return;
        }
        BltcDebug.DbgLog(TAG, "setResultOfControlGroup,controlGroup[0]="+controlGroup[0]);
        Intent intent = new Intent();
        intent.putExtra(SwitchSettingTwoActivity.EXTRA_CONTROL_GROUP, controlGroup);
        setResult(SwitchSettingTwoActivity.RESULT_SET_CONTROL_GROUPS, intent);
        // Runs after setResult so the caller receives the array when this screen closes.
        super.onBackPressed();
    }

    private void setResultCanceled() {
        BltcDebug.DbgLog(TAG, "setResultCanceled");
        setResult(Activity.RESULT_CANCELED, new Intent());
        super.onBackPressed();
    }
}
