/*
 * Lets the user pick what kind of target a motion sensor controls and passes the chosen address
 * back to the caller. Tapping an icon or its label stores a type number and opens
 * MotionSelectTargetActivity with it. That screen's target result is forwarded with the same
 * result code and address extra, and a cancellation is forwarded as RESULT_CANCELED.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcDebug;

public class MotionTargetTypeActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Sent to MotionSelectTargetActivity as BltcTargetType: 1 for the light row, 2 for the group
     * row, 3 for the all row.
     */
    private int mTargetType;
    private String TAG = "MotionTargetTypeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motion_target_type);
        findViewById(R.id.imageBack).setOnClickListener(this);
        findViewById(R.id.imageLight).setOnClickListener(this);
        findViewById(R.id.imageGroup).setOnClickListener(this);
        findViewById(R.id.imageAll).setOnClickListener(this);
        findViewById(R.id.textLight).setOnClickListener(this);
        findViewById(R.id.textGroup).setOnClickListener(this);
        findViewById(R.id.textAll).setOnClickListener(this);
    }

    private void startSelectLight(){
        mTargetType = 1;
        startSelectTarget();
    }

    private void startSelectGroup(){
        mTargetType = 2;
        startSelectTarget();
    }

    private void startSelectAll(){
        mTargetType = 3;
        startSelectTarget();
    }

    /**
     * Reuses the caller's request code, so onActivityResult below recognises the reply by that
     * same constant.
     */
    private void startSelectTarget(){
        Intent intent = new Intent(this,MotionSelectTargetActivity.class);
        intent.putExtra("BltcTargetType",mTargetType);
        startActivityForResult(intent,MotionSettingTwoActivity.REQUEST_CODE_MOTION_TARGET_ADDRESS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code other than the target code or RESULT_CANCELED leaves this screen open with
        // no result set.
        if(requestCode == MotionSettingTwoActivity.REQUEST_CODE_MOTION_TARGET_ADDRESS){
            if(resultCode == MotionSettingTwoActivity.RESULT_MOTION_TARGET_ADDRESS) {
                int targetAddress = data.getIntExtra(MotionSettingTwoActivity.EXTRA_MOTION_TARGET_ADDRESS,0);
                setResultTargetAddress(targetAddress);
            }else if(resultCode == RESULT_CANCELED){
                setResultCanceled();
            }
        }
    }

    /**
     * Only the result code and the address extra matter to MotionSettingTwoActivity, which reads
     * just the address; the class set on the intent plays no part there. Ending through the
     * superclass back handling closes this screen with the result just set.
     */
    private void setResultTargetAddress(int targetAddress){
        BltcDebug.DbgLog(TAG,"setResult targetAddress="+targetAddress);
        Intent intent = new Intent(this,MotionSelectTargetActivity.class);
        intent.putExtra(MotionSettingTwoActivity.EXTRA_MOTION_TARGET_ADDRESS,targetAddress);
        setResult(MotionSettingTwoActivity.RESULT_MOTION_TARGET_ADDRESS,intent);
        super.onBackPressed();
    }

    /**
     * Returns an explicit cancellation, which MotionSettingTwoActivity ignores, so it keeps its
     * current target.
     */
    private void setResultCanceled(){
        BltcDebug.DbgLog(TAG,"setResultCanceled");
        setResult(RESULT_CANCELED, new Intent());
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Each icon shares a case with its text label, so tapping either one starts the same
        // selection.
        switch (v.getId()){
            case R.id.imageBack:
                onBackPressed();
                break;
            case R.id.textLight:
            case R.id.imageLight:
                startSelectLight();
                break;
            case R.id.textGroup:
            case R.id.imageGroup:
                startSelectGroup();
                break;
            case R.id.textAll:
            case R.id.imageAll:
                startSelectAll();
                break;
        }
    }
}
