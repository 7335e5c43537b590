/*
 * Reuses the triac mode selection screen for the 0-10V adapter by relabelling the CT and RGBW
 * options as CT mix and CT independent, swapping the RGBW image and retitling the screen. The
 * three option layouts map to mode codes 1, 2 and 6. updateSelected marks the chosen layout by
 * clearing its background and dimming the other two, and shows the button bar once a mode is
 * picked unless firstFlag is set.
 */
package tw.com.alvovik.light.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.alvovik.light.R;

/**
 * Adapter 0_10V模式选择Activity
 */
public class AdapterModeSelectActivity extends TriacModeSelectActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView textCT = (TextView) findViewById(R.id.ct_text);
        textCT.setText(getString(R.string.triac_mode_ct_mix));

        TextView textRGBW = (TextView) findViewById(R.id.rgb_text);
        textRGBW.setText(getString(R.string.triac_mode_ct_independence));

        ImageView imageRGBW= (ImageView) findViewById(R.id.rgb_img);
        imageRGBW.setImageResource(R.drawable.background_triac_ct);

        TextView textTitle = (TextView) findViewById(R.id.textTriacModeSelectTitle);
        // The title view may be missing from the layout, so it is only set when found.
        if (textTitle != null) {
            textTitle.setText(getString(R.string.adapter_0_10V_mode_select_title));
        }

    }

    @Override
    public void onClick(View view) {
        // Each tap stores the layout's mode code (BR 1, CT 2, RGBW 6) and redraws the selection;
        // other views are ignored.
        switch (view.getId()) {
            case R.id.layoutBR:
                mSelectedMode = 1;
                updateSelected();
                break;
            case R.id.layoutCT:
                mSelectedMode = 2;
                updateSelected();
                break;
            case R.id.layoutRGBW:
                mSelectedMode = 6;
                updateSelected();
                break;
        }
    }

    @Override
    protected void updateSelected() {
        // The chosen layout gets a null background and the two others get the no-select
        // background.
        if (mSelectedMode == 1) {
            layoutBR.setBackground(null);
            layoutCT.setBackgroundResource(R.drawable.background_triac_no_select);
            layoutRGBW.setBackgroundResource(R.drawable.background_triac_no_select);
            if (!firstFlag) {
                twoButtonBar.setVisibility(View.VISIBLE);
            }
        } else if (mSelectedMode == 2) {
            layoutBR.setBackgroundResource(R.drawable.background_triac_no_select);
            layoutCT.setBackground(null);
            layoutRGBW.setBackgroundResource(R.drawable.background_triac_no_select);
            if (!firstFlag) {
                twoButtonBar.setVisibility(View.VISIBLE);
            }
        } else if (mSelectedMode == 6) {
            layoutBR.setBackgroundResource(R.drawable.background_triac_no_select);
            layoutCT.setBackgroundResource(R.drawable.background_triac_no_select);
            layoutRGBW.setBackground(null);
            if (!firstFlag) {
                twoButtonBar.setVisibility(View.VISIBLE);
            }
        } else {
            // Any code other than 1, 2 or 6 clears all three backgrounds and hides the bar;
            // INVISIBLE keeps its space in the layout.
            layoutBR.setBackground(null);
            layoutCT.setBackground(null);
            layoutRGBW.setBackground(null);
            twoButtonBar.setVisibility(View.INVISIBLE);
        }
    }
}
