/*
 * Shows and edits the second page of a motion sensor's settings for the mesh device whose address
 * arrives in the BltcExtraDeviceAddress extra, keeping the edited state in a PresenterMotion. On
 * creation it builds the views, then asks MotionGetSettingHelper for the device's current settings
 * behind a busy dialog and copies the presenter's name, target and two sensor flags into the
 * views. The checkboxes write back into the presenter as they change. The right button opens
 * target selection, and the chosen address comes back through onActivityResult. The left button
 * runs MotionUpdateSettingHelper and moves to the completion page on success. A right swipe
 * returns to the first settings page, and back leads to the light list.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import tw.com.alvovik.light.MeshCommand.MotionGetSettingHelper;
import tw.com.alvovik.light.MeshCommand.MotionUpdateSettingHelper;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;
import tw.com.alvovik.light.widget.BltcTwoButtonBarWhite;

public class MotionSettingTwoActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener{

    private final String TAG = getClass().getSimpleName();
    /**
     * Mesh address of the device being configured, or 0 when the launching intent carries no
     * address; every helper callback is compared against it before acting.
     */
    private int mDeviceAddr = 0;
    private ImageView imageBack;
    private ImageView imageSetting;
    private ConstraintLayout layoutContent;
    private TextView textMotionName;
    private TextView textTargetName;
    private CheckBox checkboxMotion;
    private CheckBox checkboxLight;
    private BltcTwoButtonBarWhite twoButtonBarWhite;
    private LiteSwipeDetector swipeDetector;

    /**
     * Holds the name, target address and sensor flags edited on this page; the views only copy it
     * and are refreshed in onResume and after loading.
     */
    private PresenterMotion presenterMotion = new PresenterMotion();
    private Handler mHandler = new Handler();

    /**
     * Request code for target selection; MotionTargetTypeActivity reuses the same value for its
     * own request to MotionSelectTargetActivity, so one constant travels along the whole chain.
     */
    public static final int REQUEST_CODE_MOTION_TARGET_ADDRESS = 13001;
    public static final String EXTRA_MOTION_TARGET_ADDRESS = "Extra motion target address";
    /**
     * Custom result code that carries EXTRA_MOTION_TARGET_ADDRESS; onActivityResult here ignores
     * RESULT_CANCELED and any other code.
     */
    public static final int RESULT_MOTION_TARGET_ADDRESS = 13002;

    /**
     * The left button, given the save label in initUI, sends the settings to the device; the right
     * one, given the set label, opens target type selection.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        @Override
        public void clickLeft() {
            updateMotionSetting();
        }

        @Override
        public void clickRight() {
            startMotionTargetType();
        }
    };

    /**
     * A right swipe opens the first settings page with a slide animation and closes this one; a
     * left swipe does nothing.
     */
    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toRight() {
            startMotionSettingOne();
            finish();
        }

        @Override
        public void toLeft() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motion_setting_two);
        // getIntExtra gives 0 when the extra is missing. The presenter is pointed at the same
        // address before any load or view refresh reads from it.
        mDeviceAddr = getIntent().getIntExtra("BltcExtraDeviceAddress", 0);
        presenterMotion.setMeshAddr(mDeviceAddr);

        initUI();
        // The load runs after initUI because its callbacks write into the checkboxes and the
        // target label.
        loadMotionSensorSetting();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here restores the views from the presenter each time the page returns to the
        // front, for example after target selection. Each setChecked call fires onCheckedChanged,
        // which writes the same value back into the presenter.
        textMotionName.setText(presenterMotion.getName());
        updateTargetName();
        checkboxMotion.setChecked(presenterMotion.getMotionSensorEnable());
        checkboxLight.setChecked(presenterMotion.getLightSensorEnable());
        BltcDebug.DbgLog(TAG,"onResume,checkboxLight.isChecked()="+checkboxLight.isChecked());
    }

    private void startSelectTargetType(){
        Intent intent=new Intent(this,MotionTargetTypeActivity.class);
        startActivityForResult(intent,REQUEST_CODE_MOTION_TARGET_ADDRESS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the custom result code counts, so cancelling or backing out of the selection
        // screens keeps the current target.
        if (requestCode == REQUEST_CODE_MOTION_TARGET_ADDRESS && resultCode == RESULT_MOTION_TARGET_ADDRESS){
            int targetAddr = data.getIntExtra(EXTRA_MOTION_TARGET_ADDRESS, 0);
            // A zero address is rejected; 0 is also what getIntExtra returns when the extra is
            // absent.
            if(targetAddr == 0){
                Log.d(TAG,"Target address "+targetAddr+" illegal");
                return;
            }
            setTarget(targetAddr);
            BltcDebug.DbgLog(TAG,"Target address update to "+targetAddr);
        }
    }

    /**
     * The presenter is updated before the label is redrawn because the label reads the target name
     * from the presenter.
     */
    private void setTarget(int targetAddr){
        presenterMotion.setTargetAddress(targetAddr);
        updateTargetName();
    }

    /**
     * Posted to the UI thread so it can be called from helper callbacks as well as from the main
     * thread; a null target name shows as an empty label.
     */
    private void updateTargetName(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String targetName = presenterMotion.getTargetName();
                if(targetName == null) {
                    targetName = "";
                }
                textTargetName.setText(targetName);
                textTargetName.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.switch_target_name));
            }
        });
    }

    /**
     * Looks up the views and attaches the listeners; it must run before anything reads the view
     * fields.
     */
    private void initUI(){
        imageBack = findViewById(R.id.imageBack);
        imageSetting = findViewById(R.id.imageSetting);
        imageBack.setOnClickListener(this);
        imageSetting.setOnClickListener(this);
        textMotionName = findViewById(R.id.textMotionName);
        textTargetName = findViewById(R.id.textMotionTarget);
        checkboxMotion = findViewById(R.id.checkboxMotion);
        checkboxLight = findViewById(R.id.checkboxLight);
        twoButtonBarWhite = findViewById(R.id.twoButtonBarMotionSettingTwo);

        checkboxMotion.setOnCheckedChangeListener(this);
        checkboxLight.setOnCheckedChangeListener(this);

        twoButtonBarWhite.setOnTwoButtonClickListener(onTwoButtonClickListener);
        twoButtonBarWhite.setLeftButtonName(getString(R.string.button_save));
        twoButtonBarWhite.setRightButtonName(getString(R.string.button_set));

        layoutContent = findViewById(R.id.layoutContent);
        // The swipe detector's answer decides whether the touch is consumed. The detector is
        // created just below this listener, which works because touch events are only delivered
        // after onCreate has returned.
        layoutContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return swipeDetector.detectSwipe(event);
            }
        });
        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);
    }

    /**
     * Starts MotionUpdateSettingHelper for this device behind a busy dialog. Callbacks for another
     * mesh address are ignored and leave the dialog open. Success opens the completion page and
     * closes this one; failure shows the wake-up warning.
     */
    private void updateMotionSetting(){
        BltcBusyDialog busyDialog = new BltcBusyDialog(this);
        busyDialog.show();

        (new MotionUpdateSettingHelper(mDeviceAddr, new MotionUpdateSettingHelper.Callback() {
            @Override
            public void onSuccess(int meshAddr) {
                if(meshAddr != mDeviceAddr)
                    return;
                busyDialog.dismiss();
                startMotionSettingComplete();
            }

            @Override
            public void onFail(int meshAddr) {
                if(meshAddr != mDeviceAddr)
                    return;
                busyDialog.dismiss();
                showSetTargetFailWarning();
            }
        })).start();
    }

    private void startMotionSettingComplete(){
        Intent intent = new Intent(this,MotionSettingCompleteActivity.class);
        startActivity(intent);
        // Finishing here removes this page from the back stack once saving has succeeded.
        finish();
    }

    /**
     * Opens the setting list for the same device without finishing, so going back from there
     * returns to this page.
     */
    private void startMotionSettingList(){
        Intent intent = new Intent(this,MotionSettingListActivity.class);
        intent.putExtra("BltcExtraDeviceAddress",mDeviceAddr);
        startActivity(intent);
    }

    /**
     * Passes the device address along; the chosen target comes back in onActivityResult under
     * REQUEST_CODE_MOTION_TARGET_ADDRESS.
     */
    private void startMotionTargetType(){
        Intent intent = new Intent(this, MotionTargetTypeActivity.class);
        intent.putExtra("BltcExtraDeviceAddress",mDeviceAddr);
        startActivityForResult(intent, REQUEST_CODE_MOTION_TARGET_ADDRESS);
    }

    @Override
    public void onClick(View v) {
        // The back arrow takes the same route as the system back key, through onBackPressed below.
        if(v == imageBack){
            onBackPressed();
        }else if(v == imageSetting){
            startMotionSettingList();
        }
    }

    /**
     * Mirrors each checkbox into the presenter as it changes, including changes caused by
     * setChecked during a refresh.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(buttonView == checkboxMotion){
            presenterMotion.setEnableMotionSensor(isChecked);
        }else if(buttonView == checkboxLight){
            presenterMotion.setLightSensorEnable(isChecked);
        }
    }

    private void startMotionSettingOne(){
        Intent intent = new Intent(this,MotionSettingOneActivity.class);
        intent.putExtra("BltcExtraDeviceAddress",mDeviceAddr);
        startActivity(intent);
        // The animation makes the previous page enter from the left, matching the right swipe that
        // triggers it.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Reads the device's current settings before the page is used. On success the views are
     * refreshed on the UI thread from the presenter. Callbacks for a different mesh address are
     * dropped and leave the dialog showing, and failure shows the wake-up warning.
     */
    private void loadMotionSensorSetting(){
        final BltcBusyDialog bltcBusyDialog = new BltcBusyDialog(this);
        bltcBusyDialog.show();

        MotionGetSettingHelper motionGetSettingHelper = new MotionGetSettingHelper(mDeviceAddr, new MotionGetSettingHelper.Callback() {
            @Override
            public void onSuccess(int meshAddr) {
                if(meshAddr != mDeviceAddr)
                    return;
                bltcBusyDialog.dismiss();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTargetName();
                        checkboxMotion.setChecked(presenterMotion.getMotionSensorEnable());
                        checkboxLight.setChecked(presenterMotion.getLightSensorEnable());
                        BltcDebug.DbgLog(TAG,"loadMotionSensorSetting,checkboxLight.isChecked()="+checkboxLight.isChecked());
                    }
                });
            }

            @Override
            public void onFail(int meshAddr) {
                if(meshAddr != mDeviceAddr)
                    return;
                bltcBusyDialog.dismiss();
                showSetTargetFailWarning();
            }
        });
        motionGetSettingHelper.start();
    }

    /**
     * Shared by load and update failures. The message is formatted with the presenter's device
     * name, and the dialog is skipped when isShowing is false.
     */
    private void showSetTargetFailWarning()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isShowing) {
                    return;
                }
                BltcDialogMessage bltcDialogMessage = new BltcDialogMessage(MotionSettingTwoActivity.this);
                bltcDialogMessage.setTitle(getString(R.string.warnning_title));
                bltcDialogMessage.setMessage(String.format(getString(R.string.check_wake_up),presenterMotion.getName()));
                bltcDialogMessage.setButtonName(getString(R.string.button_i_know));
                bltcDialogMessage.show();
            }
        });
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP together with SINGLE_TOP brings an existing light list to the front.
     * It removes the pages above it and delivers the intent to that instance instead of creating a
     * new one. finish closes this page in either case.
     */
    private void startBltcGridLightListActivity()
    {
        Intent intent = new Intent(this, BltcGridLightListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Back always goes to the light list; it never returns to the previous page of the flow.
     */
    @Override
    public void onBackPressed() {
        startBltcGridLightListActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token makes removeCallbacksAndMessages drop every pending callback and message on
        // the handler.
        mHandler.removeCallbacksAndMessages(null);
    }
}
