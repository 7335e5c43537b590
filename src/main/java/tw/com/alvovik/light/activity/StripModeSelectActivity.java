/*
 * Reuses the triac mode selection screen to choose an LED strip channel mode. onCreate retitles
 * the screen, shows the strip option layout instead of the triac one, and hides the button bar.
 * Each of five channel layouts maps to a mode code in mSelectedMode. updateSelected then
 * highlights each layoutCh entry whose BltcMeshCommand.STRIP_MODE value equals that code.
 */
package tw.com.alvovik.light.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;

public class StripModeSelectActivity extends TriacModeSelectActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title=findViewById(R.id.textTriacModeSelectTitle);
        if (title!=null) title.setText(getString(R.string.strip_mode_select_title));
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                stripLayout.setVisibility(View.VISIBLE);
                triacLayout.setVisibility(View.GONE);
            }
        });
        // The bar stays hidden until a listed mode is chosen; updateSelected shows it once
        // firstFlag is false.
        twoButtonBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The mapping is 1ch to 1, 2ch to 2, 3ch to 12, 4ch to 5 and 5ch to 13. updateSelected
            // matches these against STRIP_MODE by index, so a layout is highlighted only when
            // STRIP_MODE holds the same code at its position.
            case R.id.layout_1ch:
                mSelectedMode = 1;
                updateSelected();
                break;

            case R.id.layout_2ch:
                mSelectedMode = 2;
                updateSelected();
                break;

            case R.id.layout_3ch:
                mSelectedMode = 12;
                updateSelected();
                break;

            case R.id.layout_4ch:
                mSelectedMode = 5;
                updateSelected();
                break;

            case R.id.layout_5ch:
                mSelectedMode = 13;
                updateSelected();
                break;
        }
    }

    @Override
    protected void updateSelected() {
        boolean isOneSelect = false;
        // STRIP_MODE is indexed by layoutCh positions, so it needs at least as many entries.
        // Example: with mSelectedMode 12, each entry whose STRIP_MODE value is 12 loses its
        // background, and the rest get the no-select drawable.
        for (int i=0;i<layoutCh.length;++i){
            if (mSelectedMode==BltcMeshCommand.STRIP_MODE[i]){
                layoutCh[i].setBackground(null);
                if (!firstFlag) twoButtonBar.setVisibility(View.VISIBLE);
                isOneSelect = true;
            }else {
                layoutCh[i].setBackgroundResource(R.drawable.background_triac_no_select);
            }
        }
        // When no entry matched, every background is cleared and the bar is hidden, the same as
        // when nothing is chosen.
        if (!isOneSelect){
            for (int i=0;i<layoutCh.length;++i){
                layoutCh[i].setBackground(null);
            }
            twoButtonBar.setVisibility(View.INVISIBLE);
        }
    }

}
