/*
 * Second settings page for a switch: it reads the switch's current control group over the mesh,
 * shows the target's name, and lets the user choose a new target and save it. On open, a
 * GetRemoteControlGroupRunnable is queued on MeshCmdQueue behind a busy dialog, and its result
 * fills mControlGroup. "Set" launches SwitchTargetTypeActivity, whose returned array replaces
 * mControlGroup and the label. "Save" sends the array with BltcMeshCommand, reads it back 100 ms
 * later, and opens the completion screen only when the read-back first entry matches; every
 * failure path shows a wake-up warning. A right swipe returns to page one.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.MeshCommand.GetRemoteControlGroupRunnable;
import tw.com.alvovik.light.MeshCommand.MeshCmdQueue;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;
import tw.com.alvovik.light.widget.BltcTwoButtonBarWhite;

public class SwitchSettingTwoActivity extends BaseActivity {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * SwitchTargetTypeActivity also uses this request code when it launches
     * SwitchSelectTargetActivity, so both hops share one request and result pair.
     */
    public static final int REQUEST_SET_CONTROL_GROUPS = 5010;
    /**
     * Any other result code, including RESULT_CANCELED, leaves the current target unchanged.
     */
    public static final int RESULT_SET_CONTROL_GROUPS = 5020;
    public static final String EXTRA_CONTROL_GROUP = "Extra Control Group";

    private Handler mHandler;
    private int mSwitchAddr;
    /**
     * Stays null until the first read succeeds or a target is chosen; sendSetControlCmd refuses to
     * send while it is null. Only index 0 is used for naming and verification.
     */
    private int[] mControlGroup;

    private TextView textTargetName;
    private BltcTwoButtonBarWhite twoButtonBar;

    private ConstraintLayout layoutContent;
    private LiteSwipeDetector swipeDetector;

    /**
     * Left is save, right is set, matching the names given in onCreate.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        @Override
        public void clickLeft() {
            // send cmd
            sendSetControlCmd();
        }

        @Override
        public void clickRight() {
            startSwitchTargetType();
        }
    };

    /**
     * A left swipe does nothing; a right swipe opens page one and finishes this page.
     */
    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toLeft() {

        }

        @Override
        public void toRight() {
            startSwitchSettingOne();
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_setting_two);

        mHandler = new Handler();

        mSwitchAddr = getIntent().getIntExtra("BltcExtraDeviceAddress",
                                                0x0000);

        textTargetName = (TextView) findViewById(R.id.textTargetName);

        twoButtonBar = findViewById(R.id.twoButtonBarSwitchSettingTwo);
        twoButtonBar.setLeftButtonName(getString(R.string.button_save));
        twoButtonBar.setRightButtonName(getString(R.string.button_set));
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListener);

        layoutContent = (ConstraintLayout) findViewById(R.id.layoutContent);
        layoutContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return swipeDetector.detectSwipe(event);
            }
        });
        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);


        // Starts the initial read of the switch's stored target.
        getControlGroup();
    }



    /**
     * The busy dialog is dismissed on both success and failure. On success the array is stored
     * first, then updateTargetName shows the name on the UI thread; on failure the warning dialog
     * follows.
     */
    private void getControlGroup() {
        BltcBusyDialog busyDialog = new BltcBusyDialog(this);
        busyDialog.show();

        GetRemoteControlGroupRunnable runnable = new GetRemoteControlGroupRunnable(mSwitchAddr, new GetRemoteControlGroupRunnable.GetRemoteControlGroupCallback(){

            @Override
            public void onSuccess(int deviceAddr, int[] controlGroup) {
                mControlGroup = controlGroup;
                updateTargetName();
                if (busyDialog != null && busyDialog.isShowing()) {
                    busyDialog.dismiss();
                }
            }

            @Override
            public void onFail(int deviceAddr) {
                if (busyDialog != null && busyDialog.isShowing()) {
                    busyDialog.dismiss();
                }
                showSetTargetFailWarning();
            }
        });
        MeshCmdQueue.getInstance().Offer(runnable);
    }

    /**
     * Posted to the UI thread because it is also called from mesh command callbacks. Only the name
     * part gets the target colour: the span runs from prefix.length() to the end, so with a
     * 10-character prefix and the name "Desk", characters 10 to 14 are coloured. With no name,
     * only the prefix is shown.
     */
    private void updateTargetName() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String prefix = getString(R.string.switch_current_target_prefix);
                String name = getTargetName(mControlGroup[0]);
                if (name != null) {
                    String ret = prefix + name;
                    SpannableStringBuilder builder = new SpannableStringBuilder(ret);
                    builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(SwitchSettingTwoActivity.this,
                            R.color.switch_target_name)), prefix.length(), ret.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textTargetName.setText(builder);
                } else {
                    textTargetName.setText(prefix);
                }

                BltcDebug.DbgLog(TAG, "updateTargetName, mControl[0]="+mControlGroup[0]
                +",name="+name);
            }
        });
    }

    /**
     * Addresses below 32768 are looked up as lights; the lookup uses mControlGroup[0], which is
     * the same value as targetAddr at the only call site. 65535 gives "All". Every other value is
     * looked up as a group, and if none is stored BltcGroups supplies a default name; for example,
     * 32771 with no stored group gets that default. A light that cannot be found gives null.
     */
    private String getTargetName(int targetAddr) {
        String name = null;
        if (targetAddr < 32768) {
            BltcLight light = BltcLights.getInstance().getByMeshAddress(mControlGroup[0]);
            if (light != null) {
                name = light.name;
            }
        } else if (targetAddr == 65535){
            name = "All";
        } else {
            BltcGroup group = null;
            group = BltcGroups.getInstance().getByMeshAddress(targetAddr);
            if (group != null) {
                name = group.name;
            } else {
                name = BltcGroups.getInstance().getGroupDefaultName(targetAddr);
            }
        }
        return name;
    }

    private void startBltcGridLightListActivity() {
        Intent intent = new Intent(this, BltcGridLightListActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings back the existing list screen and removes the
        // activities above it, instead of creating a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private void startSwitchTargetType() {
        Intent intent = new Intent(this, SwitchTargetTypeActivity.class);
        // The chosen array comes back through onActivityResult below.
        startActivityForResult(intent, REQUEST_SET_CONTROL_GROUPS);
    }

    private void startSwitchSettingOne() {
        Intent intent = new Intent(this, SwitchSettingOneActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", mSwitchAddr);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BltcDebug.DbgLog(TAG, "onActivityResult,requestCode="+requestCode+",resultCode="+resultCode);
        // Both screens that can return RESULT_SET_CONTROL_GROUPS attach an Intent holding the
        // array, so data is read without a null check.
        if (requestCode == REQUEST_SET_CONTROL_GROUPS
                && resultCode == RESULT_SET_CONTROL_GROUPS) {
            mControlGroup = data.getIntArrayExtra(EXTRA_CONTROL_GROUP);
            updateTargetName();
        }
    }


    /**
     * Shows the busy dialog, sends the write, and after 100 ms queues a read-back on MeshCmdQueue.
     * Success requires the read-back first entry to equal mControlGroup[0]; the other entries are
     * not compared.
     */
    private void sendSetControlCmd() {
        if (mControlGroup == null) {
            showSetTargetFailWarning();
            return;
        }
        final BltcBusyDialog busyDialog = new BltcBusyDialog(this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                busyDialog.show();
            }
        });
        // The write goes straight to BltcMeshCommand rather than through MeshCmdQueue; only the
        // read-back is queued.
        BltcMeshCommand.getInstance().setRemoteControlGroup(mSwitchAddr, mControlGroup);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                GetRemoteControlGroupRunnable runnable =
                        new GetRemoteControlGroupRunnable(mSwitchAddr, new GetRemoteControlGroupRunnable.GetRemoteControlGroupCallback() {
                            @Override
                            public void onSuccess(int deviceAddr, int[] controlGroup) {
                                BltcDebug.DbgLog(TAG , "sendSetControlCmd, set than read success, mControlGroup[0]="
                                +mControlGroup[0]+",read controlGroup[0]="+controlGroup[0]);

                                // The dialog is dismissed on the UI thread; the navigation or
                                // warning that follows is started from the callback's own thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (busyDialog != null && busyDialog.isShowing()) {
                                            busyDialog.dismiss();
                                        }
                                    }
                                });

                                // For example, writing 32771 and reading back 32771 opens the
                                // completion screen, while reading back 0 shows the warning.
                                if (controlGroup[0] == mControlGroup[0]) {
                                    startSwitchSettingComplete();
                                } else {
                                    showSetTargetFailWarning();
                                }
                            }

                            @Override
                            public void onFail(int deviceAddr) {
                                BltcDebug.DbgLog(TAG, "sendSetControlCmd, set than read fail");

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (busyDialog != null && busyDialog.isShowing()) {
                                            busyDialog.dismiss();
                                        }
                                        showSetTargetFailWarning();
                                    }
                                });
                            }
                        });
                MeshCmdQueue.getInstance().Offer(runnable);
            }
        }, 100);
    }

    private void startSwitchSettingComplete() {
        Intent intent = new Intent(this, SwitchSettingCompleteActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Warns the user to wake the switch, inserting the switch's light name into the check_wake_up
     * text.
     */
    private void showSetTargetFailWarning() {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // isShowing comes from BaseActivity; when it is false, no dialog is built.
                if (!isShowing) {
                    //not showing, just return
                    return;
                }

                BltcLight light = BltcLights.getInstance().getByMeshAddress(mSwitchAddr);
                BltcDialogMessage dialog = new BltcDialogMessage(SwitchSettingTwoActivity.this);
                String title = getString(R.string.warnning_title);
                dialog.setTitle(title);
                String message = String.format(getString(R.string.check_wake_up), light.name);
                dialog.setMessage(message);
                dialog.setButtonName(getString(R.string.button_i_know));
                dialog.show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
