/*
 * First setup screen for a mesh device whose address arrives in the launching intent's
 * "meshAddress" extra. A left swipe on the content layout advances the flow. If the cached light
 * list shows the device online, its working mode is fetched and passed to WsSettingTwoActivity.
 * Otherwise, or if that fetch fails, WsGuideActivity opens and waits for the device to come
 * online. The edit icon opens RemoteEditActivity, and both the back icon and system back return to
 * the grid light list.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.MeshCommand.GetFirebeeWorkingModeHelper;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.widget.BltcBusyDialog;

public class WsSettingOneActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = getClass().getSimpleName();

    /**
     * Intent keys shared with WsGuideActivity and WsSettingTwoActivity; this screen itself reads
     * its address under a different key, "meshAddress".
     */
    public static final String EXTRA_WS_ADDRESS = "BltcWsAddress";
    public static final String EXTRA_WS_WORKING_MODE = "BltcWsWorkingMode";

    protected int mWsAddr;

    private ImageView imageBack;
    private ImageView imageEdit;
    private ConstraintLayout layoutContent;
    private LiteSwipeDetector swipeDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ws_setting_one);

        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing.
        mWsAddr = intent.getIntExtra("meshAddress", 0);

        imageBack = findViewById(R.id.ws_image_back);
        imageBack.setOnClickListener(this);

        imageEdit = findViewById(R.id.ws_setting_image);
        imageEdit.setOnClickListener(this);

        layoutContent = findViewById(R.id.layoutContent);
        layoutContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // swipeDetector is assigned a few lines below, but this listener reads it only
                // when a touch arrives, after onCreate has finished.
                return swipeDetector.detectSwipe(event);
            }
        });

        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);
    }

    private boolean isWsWakeup() {
        BltcLight wsLight = BltcLights.getInstance().getByMeshAddress(mWsAddr);
        // Uses the locally held light state rather than a fresh query; a device that BltcLights
        // does not know counts as not awake.
        return wsLight != null && wsLight.status != ConnectionStatus.OFFLINE;
    }

    protected void startWsGuide() {
        Intent intent = new Intent(this, WsGuideActivity.class);
        intent.putExtra(EXTRA_WS_ADDRESS, mWsAddr);
        startActivity(intent);
    }

    protected void loadWsWorkingMode() {
        final BltcBusyDialog busyDialog = new BltcBusyDialog(this);
        busyDialog.show();
        // Unlike the guide screen, this activity stays in the back stack after success. A failure
        // hands off to the guide screen, which waits for the device to come online and then
        // retries.
        GetFirebeeWorkingModeHelper getWorkingModeHelper = new GetFirebeeWorkingModeHelper(mWsAddr, new GetFirebeeWorkingModeHelper.Callback() {
            @Override
            public void onSuccess(int meshAddr, int workingMode) {
                if (meshAddr != mWsAddr) return;
                busyDialog.dismiss();
                startWsSettingTwo(workingMode);
            }

            @Override
            public void onFail(int meshAddr) {
                if (meshAddr != mWsAddr) return;
                busyDialog.dismiss();
                startWsGuide();
            }
        });
        getWorkingModeHelper.start();
    }

    protected void startWsSettingTwo(int workingMode) {
        Intent intent = new Intent(this, WsSettingTwoActivity.class);
        intent.putExtra(EXTRA_WS_ADDRESS, mWsAddr);
        intent.putExtra(EXTRA_WS_WORKING_MODE, workingMode);
        startActivity(intent);
        // Slides the next screen in from the right, matching the left swipe that triggered it.
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    @Override
    public void onClick(View v) {
        if (v == imageBack) {
            onBackPressed();
        } else if(v == imageEdit) {
            startWsEdit();
        }
    }

    protected void startWsEdit() {
        Intent intent = new Intent(this, RemoteEditActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", mWsAddr);
        startActivity(intent);
    }

    // prevent swipe to back
    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toRight() {

        }

        @Override
        public void toLeft() {
            // Only the left swipe advances; this check decides between fetching the mode now and
            // waiting on the guide screen.
            if (isWsWakeup()) {
                loadWsWorkingMode();
            } else {
                startWsGuide();
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back goes to the grid list and clears the screens above it, instead of returning to
        // whatever launched this screen.
        startBltcGridLightListActivity();
    }

    private void startBltcGridLightListActivity() {
        Intent intent = new Intent(this, BltcGridLightListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
