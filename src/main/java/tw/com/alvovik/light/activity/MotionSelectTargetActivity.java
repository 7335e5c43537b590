/*
 * Lets the user pick the target for a motion sensor and hands it back to the calling screen as an
 * activity result. The target type from the intent, default 1, chooses the heading: 1 for a light,
 * 2 for a group, and any other value for all lights. For type 3 nothing is selectable and the
 * confirm bar is visible at once. Otherwise the bar stays hidden until a grid item is tapped.
 * Confirm returns result code 13002 with the address, and cancel returns RESULT_CANCELED.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;
import tw.com.alvovik.light.widget.BltcTwoButtonBarWhite;

public class MotionSelectTargetActivity extends BaseActivity {
    public static final String EXTRA_TARGET_TYPE = "BltcTargetType";
    //region 私有變數
    private final String TAG = MotionSelectTargetActivity.class.getSimpleName();
    private SelectTargetAdapter mAdapter;
    private GridView gridTarget;
    private BltcTwoButtonBarWhite twoButtonBarWhite;
    private TextView textTargetType;
    /**
     * Target type read from the intent. It sets the grid's selection mode, the heading text and
     * which address is returned.
     */
    private int mTargetType;
    //endregion


    //region 覆寫方法
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motion_select_target);
        mTargetType = getIntent().getIntExtra(EXTRA_TARGET_TYPE
                , 1);
        findViewById(R.id.imageBack3).setOnClickListener(backButtonListener);
        mAdapter = new SelectTargetAdapter(this, mTargetType);
        mAdapter.setOnItemClickListeners(onItemClickListener);
        gridTarget = findViewById(R.id.gridTarget);
        gridTarget.setAdapter(mAdapter);

        twoButtonBarWhite = findViewById(R.id.twoButtonBarMotionSettingTwo);
        twoButtonBarWhite.setOnTwoButtonClickListener(onTwoButtonClickListener);
        /*---類型 3 為全部燈，不需選取---*/
        if(mTargetType==3){
            gridTarget.setNumColumns(1);
            mAdapter.setSelectedMode(BltcIconListAdapter.SelectMode.NO_SELECT);
        }else{
            twoButtonBarWhite.setVisibility(View.INVISIBLE);
        }
        textTargetType=findViewById(R.id.textTargetType);
        switch(mTargetType){
            case 1:
                textTargetType.setText(R.string.switch_target_light);
                break;
            case 2:
                textTargetType.setText(R.string.switch_target_group);
                break;
            default:
                textTargetType.setText(R.string.switch_target_all);
        }
    }    //onCreate
    //endregion


    //標題列按鈕按下
    private View.OnClickListener backButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }    //onClick
    };    //backButtonListener

    //清單項目被按下
    private BltcIconListAdapter.OnItemClickListener onItemClickListener = new BltcIconListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Because the bar appears only after a tap, confirm cannot be pressed in the
                    // selectable types before an item has been picked.
                    twoButtonBarWhite.setVisibility(View.VISIBLE);
                }    //run
            });    //runOnUiThread
        }    //onItemClick
    };    //onItemClickListener

    //BltcTwoButtonBar.OnTwoButtonClickListener
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener =
            new BltcTwoButtonBar.OnTwoButtonClickListener() {
                @Override
                public void clickLeft() {
                    setResultTargetAddress();
                }

                @Override
                public void clickRight() {
                    setResultCanceled();
                }    //clickRight
            };    //onTwoButtonClickListener

    //回傳目標燈位址
    private void setResultTargetAddress() {
        // Type 3 returns the fixed address 65535 instead of asking the adapter for a selection.
        int targetAddress=mTargetType==3?
                65535:mAdapter.getSelectedAddress();
        Intent intent = new Intent();
        intent.putExtra("Extra motion target address", targetAddress);
        // The result is set before super.onBackPressed closes the screen, so the caller receives
        // it under the extra key "Extra motion target address".
        setResult(13002, intent);
        super.onBackPressed();
    }    //setResultTargetAddress

    //取消選取
    private void setResultCanceled() {
        // Cancelling sends an empty intent, so the caller gets no address.
        BltcDebug.DbgLog(TAG, "setResultCanceled");
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        super.onBackPressed();
    }    //setResultCanceled
}
