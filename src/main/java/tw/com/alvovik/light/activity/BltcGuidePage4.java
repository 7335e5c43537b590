/*
 * Last page of the swipe guide and its exit point. A right swipe returns to page 3, a left swipe
 * is ignored, and tapping the button text leaves the guide. The two intent flags set when the
 * guide was entered decide the exit. With the checkbox shown, the "do not show again" choice is
 * saved and the user goes to the light list, or to building-type selection when the mesh setting
 * is not legal. With the checkbox hidden, the user returns to system settings. The key constants
 * declared here are also used by pages 2 and 3 to pass the flags along.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Locale;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.MiscSetting;

public class BltcGuidePage4 extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra keys that every guide page uses to read and forward the two flags.
     */
    public static final String IS_SHOW_CHECKBOX = "is_show_guide_page_checkbox";
    public static final String IS_MESH_SETTING_LEGAL = "is_mesh_setting_legal";

    private LiteSwipeDetector swipeDetector;
    private ConstraintLayout contentLayout;

    private CheckBox checkDoNotShowGuide;
    private TextView buttonText;
    private boolean isShowCheckBox;
    /**
     * The initial true is replaced in onCreate by the intent value, which also defaults to true.
     */
    private boolean isMeshSettingLegal = true;

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return swipeDetector.detectSwipe(event);
        }
    };

    /**
     * Page 4 is the end of the sequence, so a left swipe has no target.
     */
    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toLeft() {
            // do nothing
        }

        @Override
        public void toRight() {
            startGuidePage3();
        }
    };

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_guide_page4);

        // Read before the checkbox is set up, because the checkbox's visibility depends on
        // isShowCheckBox.
        isShowCheckBox = getIntent().getBooleanExtra(IS_SHOW_CHECKBOX, true);
        isMeshSettingLegal = getIntent().getBooleanExtra(IS_MESH_SETTING_LEGAL, true);

        contentLayout = (ConstraintLayout)findViewById(R.id.layout_guide_content);
        contentLayout.setOnTouchListener(onTouchListener);

        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);

        checkDoNotShowGuide = (CheckBox)findViewById(R.id.check_do_not_show_guide);
        if (false == isShowCheckBox) {
            // Guide Page 入口不只一個, 當由系統設定進入時該選項是不顯示狀態
            checkDoNotShowGuide.setVisibility(View.GONE);
        }

        buttonText = (TextView)findViewById(R.id.button_text);
        buttonText.setOnClickListener(this);

        // When the default locale's language is Japanese, the button text size is set to 18 in
        // scaled pixels, the unit setTextSize(float) uses.
        if (Locale.getDefault().getLanguage().equals(Locale.JAPAN.getLanguage())){
            buttonText.setTextSize(18);
        }
    }

    private void startGuidePage3() {
        Intent it = new Intent(this, BltcGuidePage3.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.putExtra(IS_SHOW_CHECKBOX, isShowCheckBox);
        it.putExtra(IS_MESH_SETTING_LEGAL, isMeshSettingLegal);
        startActivity(it);

        // Going back to page 3 uses the backward slide pair, so page 3 enters from the left.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);

        finish();
    }

    @Override
    public void onClick(View v) {
        // The button text is the only view registered with this listener.
        if (v.getId() == R.id.button_text) {
            if (this.isShowCheckBox) {
                // The stored setting is the inverse of the box: a checked box saves false, so the
                // guide will not be shown again.
                boolean isShowGuideAgain = !checkDoNotShowGuide.isChecked();
                MiscSetting.saveIsShowGuidePage(this, isShowGuideAgain);
                if (this.isMeshSettingLegal) {
                    StartBltcGridLightListActivity();
                } else {
                    this.StartBltcSelectBuildTypeActivity();
                }
            } else {
                this.StartBltcSystemSettingActivity();
            }
        }
    }

    private void StartBltcGridLightListActivity() {
        Intent it = new Intent(this, BltcGridLightListActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing list screen on the stack instead of
        // stacking a new one; finish() then removes this page.
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(it);
        finish();
    }

    private void StartBltcSystemSettingActivity() {
        Intent it = new Intent(this, BltcSystemSettingActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
        finish();
    }

    private void StartBltcSelectBuildTypeActivity() {
        Intent it = new Intent(this, BltcSelectBuildTypeActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
        finish();
    }
}
