/*
 * Lets the user pick one light, one group or every device as the switch's target, depending on the
 * target type passed in by SwitchTargetTypeActivity. The grid adapter lists the candidates, and
 * the confirm bar stays hidden until an item is tapped, except in all mode, where there is nothing
 * to pick. Confirm turns the choice into a four-int array whose first entry holds a mesh address
 * and returns it as the activity result with RESULT_SET_CONTROL_GROUPS. Cancel returns
 * RESULT_CANCELED, which makes the caller cancel as well.
 */
package tw.com.alvovik.light.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;
import tw.com.alvovik.light.widget.BltcTwoButtonBarWhite;

public class SwitchSelectTargetActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = this.getClass().getSimpleName();

    private ImageView imageBack;
    private TextView textTargetType;
    private GridView gridTarget;
    /**
     * One of the SwitchTargetTypeActivity TARGET_TYPE_* values. It decides the grid layout, the
     * heading text and how getControlGroup turns the selection into an address.
     */
    private int mTargetType;

    private SelectTargetAdapter mAdapter;

    private BltcTwoButtonBarWhite twoButtonBarWhite;

    /**
     * Shows the confirm bar on any tap and never hides it again, so once an item has been tapped
     * the bar stays visible.
     */
    private BltcIconListAdapter.OnItemClickListener onItemClickListener = new BltcIconListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            twoButtonBarWhite.setVisibility(View.VISIBLE);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_select_target);

        // Falls back to the light type when the extra is absent.
        mTargetType = getIntent().getIntExtra(SwitchTargetTypeActivity.EXTRA_SWITCH_TARGET_TYPE,
                SwitchTargetTypeActivity.TARGET_TYPE_LIGHT);

        imageBack = (ImageView) findViewById(R.id.imageBack3);
        imageBack.setOnClickListener(this);

        twoButtonBarWhite = findViewById(R.id.twoButtonBarMotionSettingTwo);
        twoButtonBarWhite.setLeftButtonName(getString(R.string.button_confirm));
        twoButtonBarWhite.setRightButtonName(getString(R.string.button_cancel));
        // Left is confirm, which builds and returns the array; right is cancel.
        twoButtonBarWhite.setOnTwoButtonClickListener(new BltcTwoButtonBar.OnTwoButtonClickListener() {
            @Override
            public void clickLeft() {
                int [] controlGroup = getControlGroup();
                setResultOfControlGroup(controlGroup);
            }

            @Override
            public void clickRight() {
                setResultCanceled();
            }
        });

        gridTarget = (GridView) findViewById(R.id.gridTarget);
        mAdapter = new SelectTargetAdapter(this, mTargetType);
        /**
         * Shows the confirm bar once an item is selected.
         */
        mAdapter.setOnItemClickListeners(onItemClickListener);
        gridTarget.setAdapter(mAdapter);
        // All mode uses one column with selection turned off, and the bar is left visible so the
        // user can confirm at once. The other modes hide the bar until onItemClick shows it.
        if (mTargetType == SwitchTargetTypeActivity.TARGET_TYPE_ALL) {
            gridTarget.setNumColumns(1);
            mAdapter.setSelectedMode(BltcIconListAdapter.SelectMode.NO_SELECT);
        } else {
            twoButtonBarWhite.setVisibility(View.INVISIBLE);
        }


        textTargetType = (TextView) findViewById(R.id.textTargetType);
        // Runs last because it needs both mTargetType and textTargetType to be set.
        updateTextTargetType();
    }

    private void updateTextTargetType() {
        // runOnUiThread runs the block at once when called on the UI thread, as it is from
        // onCreate. A type that matches no case leaves the heading as the layout set it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (mTargetType) {
                    case SwitchTargetTypeActivity.TARGET_TYPE_LIGHT:
                        textTargetType.setText(R.string.switch_target_light);
                        break;

                    case SwitchTargetTypeActivity.TARGET_TYPE_GROUP:
                        textTargetType.setText(R.string.switch_target_group);
                        break;

                    case SwitchTargetTypeActivity.TARGET_TYPE_ALL:
                        textTargetType.setText(R.string.switch_target_all);
                        break;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageBack3:
                onBackPressed();
                break;
        }
    }


    /**
     * Only index 0 is ever filled; the other three entries stay 0. For a light it is the mesh
     * address of the light with the selected name, or 0 if no such light exists. For a group it is
     * the group's mesh address, or, when no group has that name, the selected position plus 32769;
     * for example, position 2 gives 32771. In all mode it is 65535.
     */
    private int[] getControlGroup() {
        int[] controlGroup = new int[4];
        Arrays.fill(controlGroup, 0);

        //get available address
        if (mTargetType == SwitchTargetTypeActivity.TARGET_TYPE_LIGHT) {
            String name = mAdapter.getSelectedName();
            BltcLight light = BltcLights.getInstance().get(name);
            if (light != null) {
                controlGroup[0] = light.meshAddress;
            }
        } else if (mTargetType == SwitchTargetTypeActivity.TARGET_TYPE_GROUP) {
            String name = mAdapter.getSelectedName();
            BltcGroup group = BltcGroups.getInstance().get(name);
            if (group != null) {
                controlGroup[0] = group.meshAddress;
            } else {
                controlGroup[0] = mAdapter.getSelectedPosition() + 32769;
            }
        } else {
            controlGroup[0] = 65535;
        }

        return controlGroup;
    }

    /**
     * The result must be set before the activity closes, so setResult comes before
     * super.onBackPressed. SwitchTargetTypeActivity checks this exact result code and extra key.
     */
    private void setResultOfControlGroup(int[] controlGroup) {
        BltcDebug.DbgLog(TAG, "setResultOfControlGroup, controlGroup[0]="+controlGroup[0]);
        Intent intent = new Intent();
        intent.putExtra(SwitchSettingTwoActivity.EXTRA_CONTROL_GROUP, controlGroup);
        setResult(SwitchSettingTwoActivity.RESULT_SET_CONTROL_GROUPS, intent);
        super.onBackPressed();
    }

    /**
     * The caller sees RESULT_CANCELED and closes with RESULT_CANCELED too.
     */
    private void setResultCanceled() {
        BltcDebug.DbgLog(TAG, "setResultCanceled");
        setResult(Activity.RESULT_CANCELED, new Intent());
        super.onBackPressed();
    }
}
