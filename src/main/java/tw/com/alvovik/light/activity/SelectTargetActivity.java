/*
 * Lets the user choose what a switch or other controlling device will act on: one light, one group
 * or everything, per the target type extra (1, 2 or 3). The device type extra only picks the
 * header image, while the target type sets the title, the grid layout and the selection mode of
 * SelectTargetAdapter. For lights and groups the button bar stays hidden until an item is clicked;
 * for type 3 nothing is selectable and the bar shows at once. Confirming returns the chosen
 * address, or 65535 for type 3, under result code 13002, and cancelling returns RESULT_CANCELED.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;
import tw.com.alvovik.light.widget.BltcTwoButtonBarWhite;

// The activity list all target device for a switch or WN198 to control
public class SelectTargetActivity extends BaseActivity {
    // intent extra
    public static final String EXTRA_TARGET_TYPE = "BltcTargetType";
    /**
     * Device type code used only to choose the header image; when absent it defaults to the
     * one-to-four-key switch type code.
     */
    public static final String EXTRA_TARGET_DEVICE_TYPE = "BltcDeviceType";

    // local variables
    private int mTargetType;
    private SelectTargetAdapter mAdapter;

    // UI components
    private TextView textTargetType;
    private GridView gridTarget;
    private ImageView imageBack;
    private BltcTwoButtonBarWhite twoButtonBarWhite;

    private final String TAG = tw.com.alvovik.light.activity.SelectTargetActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_target);

        // target type: 1 = light, 2 = group, 3 = all
        Intent intent = getIntent();
        // Defaults to 1, a single light, when the caller sends no target type.
        mTargetType = intent.getIntExtra(EXTRA_TARGET_TYPE, 1);
        int deviceType = intent.getIntExtra(EXTRA_TARGET_DEVICE_TYPE, BltcLight.LightType.Switch1_4Key.getTypeCode());

        ImageView imageTarget = (ImageView) findViewById(R.id.select_target_image);
        // Device types matching neither branch keep the image set in the layout.
        if (deviceType == BltcLight.LightType.Switch1_4Key.getTypeCode())
            imageTarget.setImageResource(R.drawable.wall_switch_1key_white);
        else if (deviceType == BltcLight.LightType.WN198.getTypeCode() ||
                 deviceType == BltcLight.LightType.WN196.getTypeCode() ||
                 deviceType == BltcLight.LightType.WN196_Out.getTypeCode())
            imageTarget.setImageResource(R.drawable.icon_motion_large);

        imageBack = (ImageView) findViewById(R.id.select_target_image_back);
        imageBack.setOnClickListener(backButtonListener);

        mAdapter = new SelectTargetAdapter(this, mTargetType);
        mAdapter.setOnItemClickListeners(onItemClickListener);

        gridTarget = (GridView) findViewById(R.id.select_target_grid_list);
        gridTarget.setAdapter(mAdapter);

        twoButtonBarWhite = (BltcTwoButtonBarWhite) findViewById(R.id.select_target_two_button);
        twoButtonBarWhite.setOnTwoButtonClickListener(onTwoButtonClickListener);

        // Only type 3 gets one column and no selection; any type other than 1 or 2 still receives
        // the all-targets title below, but keeps the hidden bar and selectable grid.
        if (mTargetType == 3) {
            gridTarget.setNumColumns(1);
            mAdapter.setSelectedMode(BltcIconListAdapter.SelectMode.NO_SELECT);
        }
        else
            twoButtonBarWhite.setVisibility(View.INVISIBLE);

        textTargetType = (TextView) findViewById(R.id.select_target_target_title);
        switch (mTargetType) {
            case 1:
                textTargetType.setText(R.string.switch_target_light);
                break;
            case 2:
                textTargetType.setText(R.string.switch_target_group);
                break;
            default:
                textTargetType.setText(R.string.switch_target_all);
                break;
        }
    }

    private View.OnClickListener backButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Any item click reveals the confirm and cancel bar; nothing hides it again afterwards.
     */
    private BltcIconListAdapter.OnItemClickListener onItemClickListener = new BltcIconListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            SelectTargetActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    twoButtonBarWhite.setVisibility(View.VISIBLE);
                }
            });
        }
    };

    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        @Override
        public void clickLeft() {
            setResultTargetAddress();
        }

        @Override
        public void clickRight() {
            setResultCanceled();
        }
    };

    private void setResultTargetAddress() {
        // Type 3 reports 65535 without consulting the adapter; every other type reports the
        // adapter's selected address.
        int address = mTargetType == 3 ? 65535 : mAdapter.getSelectedAddress();
        Intent intent = new Intent();
        intent.putExtra("Extra ws target address", address);
        setResult(13002, intent);

        // setResult runs before leaving, so the caller receives this address with result code
        // 13002.
        super.onBackPressed();
    }

    private void setResultCanceled() {
        BltcDebug.DbgLog(TAG, "setResultCanceled");
        Intent intent = new Intent();
        // The cancel intent carries no extras; the caller sees only RESULT_CANCELED.
        setResult(RESULT_CANCELED, intent);

        super.onBackPressed();
    }
}
