/*
 * First settings page for a switch whose mesh address arrives in the "BltcExtraDeviceAddress"
 * extra, defaulting to 0. A left swipe on the content area opens the second settings page and
 * finishes this one, but only if the switch's light entry is not OFFLINE; otherwise it opens the
 * guide screen and this page stays on the stack. The settings icon opens the edit screen and the
 * back arrow goes back. Each screen started from here receives the same address extra.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;

public class SwitchSettingOneActivity extends BaseActivity {

    private String TAG = getClass().getSimpleName();

    private ImageView imageEdit;
    private ImageView imageBack;

    /**
     * Its pending callbacks and messages are cleared in onDestroy.
     */
    private Handler mHandler;
    /**
     * Mesh address of the switch; it is used both to look up its status and to pass to the next
     * screens.
     */
    private int mSwitchAddr = 0x0000;

    private ConstraintLayout layoutContent;
    private LiteSwipeDetector swipeDetector;

    /**
     * Only a left swipe acts; a right swipe does nothing on this first page.
     */
    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toLeft() {
            if (isSwitchWakeUp()) {
                startSwitchSettingTwo();
                // Finishing here means a right swipe on the second page recreates this page
                // instead of returning to an old copy.
                finish();
            } else {
                startSwitchGuide();
            }
        }

        @Override
        public void toRight() {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_setting_one);

        mHandler = new Handler();

        mSwitchAddr = getIntent().getIntExtra("BltcExtraDeviceAddress",
                                                0x0000);

        layoutContent = (ConstraintLayout) findViewById(R.id.layoutContent);
        // The listener refers to swipeDetector, which is assigned a few lines below. This works
        // because touch events are delivered on the main thread only after onCreate returns, by
        // which time the field is set.
        layoutContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector's return value decides whether the touch event counts as consumed.
                return swipeDetector.detectSwipe(event);
            }
        });
        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);

        imageEdit = findViewById(R.id.imageSetting);
        imageEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == imageEdit) {
                    startSwitchEdit();
                }
            }
        });


        imageBack = (ImageView) findViewById(R.id.imageBack);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == imageBack) {
                    onBackPressed();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Finds the switch among the known lights by mesh address and counts it as awake for any
     * status other than ConnectionStatus.OFFLINE.
     */
    private boolean isSwitchWakeUp() {
        BltcLight switchLight = null;
        switchLight = BltcLights.getInstance().getByMeshAddress(mSwitchAddr);
        boolean wakeUp = (switchLight.status != ConnectionStatus.OFFLINE)?true:false;
        return wakeUp;
    }

    private void startSwitchGuide() {
        Intent intent = new Intent(this, SwitchGuideActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", mSwitchAddr);
        startActivity(intent);
    }

    private void startSwitchSettingTwo() {
        Intent intent = new Intent(this, SwitchSettingTwoActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", mSwitchAddr);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    private void startSwitchEdit() {
        Intent intent = new Intent(this, SwitchEditActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", mSwitchAddr);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Drops anything still queued on the handler so nothing runs against a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
