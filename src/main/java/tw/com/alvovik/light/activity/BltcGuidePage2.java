/*
 * Second screen of a four-page swipe guide. Touches on the content layout go to a swipe detector,
 * whose listener opens page 3 on a left swipe and page 1 on a right swipe. The two flags read from
 * the launching intent are passed on unchanged to the next page, so they reach the last page,
 * which decides where the guide exits. Each move finishes this activity, so only the current guide
 * page stays open.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import tw.com.alvovik.light.R;

public class BltcGuidePage2 extends BaseActivity {
    private LiteSwipeDetector swipeDetector;
    private ConstraintLayout contentLayout;

    private boolean isShowCheckBox;
    private boolean isMeshSettingLegal;

    /**
     * Returns the detector's answer, which tells the framework whether the touch was consumed;
     * swipeDetector is created in onCreate, before any touch is dispatched.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return swipeDetector.detectSwipe(event);
        }
    };

    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toLeft() {
            startGuidePage3();
        }

        @Override
        public void toRight() {
            startGuidePage1();
        }
    };

    /**
     * Left empty so the back key does nothing; the guide is left only by swiping or through the
     * last page.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_guide_page2);

        contentLayout = (ConstraintLayout)findViewById(R.id.layout_guide_content);
        contentLayout.setOnTouchListener(onTouchListener);

        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);

        // Both flags default to true when the launching intent lacks the extra.
        isShowCheckBox = getIntent().getBooleanExtra(BltcGuidePage4.IS_SHOW_CHECKBOX, true);
        isMeshSettingLegal = getIntent().getBooleanExtra(BltcGuidePage4.IS_MESH_SETTING_LEGAL, true);
    }

    private void startGuidePage3() {
        Intent it = new Intent(this, BltcGuidePage3.class);
        // CLEAR_TOP together with finish() below keeps guide pages from piling up on the back
        // stack.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.putExtra(BltcGuidePage4.IS_SHOW_CHECKBOX, isShowCheckBox);
        it.putExtra(BltcGuidePage4.IS_MESH_SETTING_LEGAL, isMeshSettingLegal);
        startActivity(it);

        // Called right after startActivity so the slide applies to this change; moving forward
        // slides in from the right.
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

        finish();
    }

    private void startGuidePage1() {
        Intent it = new Intent(this, BltcGuidePage1.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.putExtra(BltcGuidePage4.IS_SHOW_CHECKBOX, isShowCheckBox);
        it.putExtra(BltcGuidePage4.IS_MESH_SETTING_LEGAL, isMeshSettingLegal);
        startActivity(it);

        // Moving back uses the mirrored slide, entering from the left.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);

        finish();
    }

}
