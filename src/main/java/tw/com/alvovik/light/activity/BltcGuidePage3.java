/*
 * Third screen of the swipe guide. It works the same way as page 2: the content layout forwards
 * touches to a swipe detector, a left swipe opens page 4 and a right swipe opens page 2. The two
 * intent flags received at entry are copied into each outgoing intent so the last page still sees
 * how the guide was entered. This activity finishes after each move, so guide pages do not stack
 * up.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import tw.com.alvovik.light.R;

public class BltcGuidePage3 extends BaseActivity {
    private LiteSwipeDetector swipeDetector;
    private ConstraintLayout contentLayout;

    private boolean isShowCheckBox;
    private boolean isMeshSettingLegal;

    /**
     * The detector decides whether the motion is a swipe, and its result is returned as the
     * touch-consumed flag.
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
            startGuidePage4();
        }

        @Override
        public void toRight() {
            startGuidePage2();
        }
    };

    /**
     * The back key is ignored; only swipes move between guide pages.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_guide_page3);

        contentLayout = (ConstraintLayout)findViewById(R.id.layout_guide_content);
        contentLayout.setOnTouchListener(onTouchListener);

        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);

        // A missing extra counts as true for both flags.
        isShowCheckBox = getIntent().getBooleanExtra(BltcGuidePage4.IS_SHOW_CHECKBOX, true);
        isMeshSettingLegal = getIntent().getBooleanExtra(BltcGuidePage4.IS_MESH_SETTING_LEGAL, true);
    }

    private void startGuidePage4() {
        Intent it = new Intent(this, BltcGuidePage4.class);
        // With CLEAR_TOP and the finish() call that follows, only one guide page remains on the
        // stack.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.putExtra(BltcGuidePage4.IS_SHOW_CHECKBOX, isShowCheckBox);
        it.putExtra(BltcGuidePage4.IS_MESH_SETTING_LEGAL, isMeshSettingLegal);
        startActivity(it);

        // Forward direction, so the new page slides in from the right and this one leaves to the
        // left.
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

        finish();
    }

    private void startGuidePage2() {
        Intent it = new Intent(this, BltcGuidePage2.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.putExtra(BltcGuidePage4.IS_SHOW_CHECKBOX, isShowCheckBox);
        it.putExtra(BltcGuidePage4.IS_MESH_SETTING_LEGAL, isMeshSettingLegal);
        startActivity(it);

        // Backward direction uses the opposite pair of animations.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);

        finish();
    }

}
