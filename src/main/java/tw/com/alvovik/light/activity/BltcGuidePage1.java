/*
 * Shows the first guide page, which can only be left by swiping left on its content area. That
 * swipe opens page two with two flags carried over from this page's own intent, both defaulting to
 * true. Right swipes and the back button do nothing.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import tw.com.alvovik.light.R;

public class BltcGuidePage1 extends BaseActivity {
    private ConstraintLayout contentLayout;
    private LiteSwipeDetector swipeDetector;
    private boolean isShowCheckBox;
    private boolean isMeshSettingLegal;

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // The detector's return value decides whether the touch is consumed.
            return swipeDetector.detectSwipe(event);
        }
    };

    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toLeft() {
            startGuidePage2();
        }

        @Override
        public void toRight() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_guide_page1);

        contentLayout = findViewById(R.id.layout_guide_content);
        contentLayout.setOnTouchListener(onTouchListener);

        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);

        // Both flags default to true when the starting intent does not carry them.
        isShowCheckBox = getIntent().getBooleanExtra("is_show_guide_page_checkbox", true);
        isMeshSettingLegal = getIntent().getBooleanExtra("is_mesh_setting_legal", true);
    }

    private void startGuidePage2() {
        Intent intent = new Intent(this, BltcGuidePage2.class);
        // Page two starts with NEW_TASK and CLEAR_TOP, and finish removes this page, so back
        // cannot return to it. The slide animation moves content from right to left.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("is_show_guide_page_checkbox", isShowCheckBox);
        intent.putExtra("is_mesh_setting_legal", isMeshSettingLegal);

        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        finish();
    }

    /**
     * Left empty so back cannot close the guide.
     */
    @Override
    public void onBackPressed() {
    }
}
