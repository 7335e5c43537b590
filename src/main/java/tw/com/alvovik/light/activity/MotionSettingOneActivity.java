/*
 * Serves as the first settings page of a motion sensor and is reached with the device address in
 * the intent. A left swipe on the content area goes to the type-specific second page and finishes
 * this page when the device is online. When the device is offline or not found, the swipe opens
 * MotionGuideActivity, which waits for the device instead. The settings icon opens
 * MotionEditActivity. The back icon and the system back key both bring back the light list,
 * clearing the screens above it.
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

public class MotionSettingOneActivity extends BaseActivity {
    private String TAG = getClass().getSimpleName();
    private int mDeviceAddr = 0;
    // region 手勢
    private ConstraintLayout layoutContent;
    private LiteSwipeDetector swipeDetector;
    // endregion

    private ImageView imageBack, imageEdit;
    private Handler mHandler;


    //region 覆寫方法
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motion_setting_one);
        mHandler = new Handler();

        mDeviceAddr = getIntent().getIntExtra("BltcExtraDeviceAddress", 0);

        /*手勢*/
        layoutContent = (ConstraintLayout) findViewById(R.id.layoutContent);
        // The touch listener reads swipeDetector only when a touch arrives, so creating the
        // detector right after attaching the listener is enough. The returned boolean tells the
        // view whether the event was consumed.
        layoutContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return swipeDetector.detectSwipe(event);
            }    //onTouch
        });
        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);

        imageEdit = (ImageView) findViewById(R.id.imageSetting);
        imageEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == imageEdit) {
                    startMotionEdit();
                }
            }    //onClick
        });
        imageBack = (ImageView) findViewById(R.id.imageBack);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == imageBack) {
                    onBackPressed();
                }
            }    //onClick
        });
    }    //onCreate
    //endregion

    private boolean isDeviceWakeUp() {
        BltcLight light = BltcLights.getInstance().getByMeshAddress(mDeviceAddr);
        // A device missing from the light list counts as not awake, so the swipe falls back to the
        // guide page.
        if (light == null) return false;
        return light.status != ConnectionStatus.OFFLINE;
    }

    private void startMotionEdit() {
        Intent intent = new Intent(this, MotionEditActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", mDeviceAddr);
        startActivity(intent);
    }    //startMotionEdit

    private void startMotionSettingTwo() {
        BltcLight light = BltcLights.getInstance().getByMeshAddress(mDeviceAddr);
        /*---根據類別設計不同的頁面---*/
        Intent intent = new Intent(this, MotionSettingTwoActivity.class);
        // This is the same type split as in MotionGuideActivity: the three WN types get
        // SensorSettingTwoActivity and all others get MotionSettingTwoActivity.
        if (light.type == BltcLight.LightType.WN198 || light.type == BltcLight.LightType.WN196 || light.type == BltcLight.LightType.WN196_Out) {
            intent = new Intent(this, SensorSettingTwoActivity.class);
        }  //if
        intent.putExtra("BltcExtraDeviceAddress", mDeviceAddr);
        startActivity(intent);
        // Applied right after startActivity so the new page slides in from the right, as a forward
        // step.
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }    //startMotionSettingTwo

    private void startMotionGuide() {
        Intent intent = new Intent(this, MotionGuideActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", mDeviceAddr);
        startActivity(intent);
    }  //startMotionGuide

    private void startBltcGridLightListActivity() {
        Intent intent = new Intent(this, BltcGridLightListActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings back an existing light list instance and closes the
        // screens above it, instead of stacking a new copy. finish then closes this page as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }    //startBltcGridLightListActivity


    //region 手勢設定
    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toLeft() {
            if (isDeviceWakeUp()) {
                startMotionSettingTwo();
                // This page finishes only on the online path. On the guide path it stays below the
                // guide, which opens page two itself once the device is online.
                finish();
            } else {
                startMotionGuide();
            }  //else
        }    //toLeft

        @Override
        public void toRight() {
        }    //toRight
    };    //swipeListener
    //endregion

    //按下返回鍵回到燈具列表
    @Override
    public void onBackPressed() {
        // Back never returns to the previous screen and always goes to the light list.
        startBltcGridLightListActivity();
    }    //onBackPressed
}
