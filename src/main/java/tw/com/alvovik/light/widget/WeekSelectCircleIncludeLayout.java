/*
 * Not a view itself: it binds to an already inflated layout passed to initView and drives seven
 * round day toggles, Sun to Sat, inside it. initView must run first, because it looks up every
 * label and background layout that the other methods use. When touch is enabled, a tap flips that
 * day in mSelected, sends a copy of all seven flags to the listener and redraws the day as a
 * colored oval. setEnabled switches the oval of selected days to a disabled look and disables the
 * labels, while setTouchEnable only blocks toggling and leaves the look alone.
 */
package tw.com.alvovik.light.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import tw.com.alvovik.light.R;

public class WeekSelectCircleIncludeLayout implements View.OnClickListener {
    private TextView[] tvWeekDays = new TextView[7];
    private LinearLayout[] layoutWeekDays = new LinearLayout[7];
    private boolean[] mSelected = {false, false, false, false, false, false, false};
    private String[] weekDayName;
    private OnWeekSelectedChangedListener mListener;

    private int mColorSelected;
    private int mColorNoSelected;
    private Context mContext;
    /**
     * mEnableTouch gates taps only; mEnable chooses the oval drawn for selected days and is set by
     * setEnabled.
     */
    private boolean mEnableTouch = true;
    private boolean mEnable = true;
    private View subLayout;

    // [0~6]
    public final static int SUN = 0;
    public final static int MON = 1;
    public final static int TUE = 2;
    public final static int WED = 3;
    public final static int THU = 4;
    public final static int FRI = 5;
    public final static int SAT = 6;

    public void initView(View view) {
        subLayout = view;
        mContext = view.getContext();
        // Default text colors are white for selected days and black otherwise; setColor overrides
        // both.
        mColorSelected = ContextCompat.getColor(mContext, R.color.white);
        mColorNoSelected = ContextCompat.getColor(mContext, R.color.black);

        // Labels come from a string array resource, which must hold at least seven entries in
        // Sun-to-Sat order.
        weekDayName = mContext.getResources().getStringArray(R.array.array_weekday);

        tvWeekDays[SUN] = view.findViewById(R.id.tv_sun);
        tvWeekDays[MON] = view.findViewById(R.id.tv_mon);
        // WED - 1 is 2, the same slot as TUE.
        tvWeekDays[WED - 1] = view.findViewById(R.id.tv_tue);
        tvWeekDays[WED] = view.findViewById(R.id.tv_wed);
        tvWeekDays[THU] = view.findViewById(R.id.tv_thu);
        tvWeekDays[FRI] = view.findViewById(R.id.tv_fri);
        tvWeekDays[SAT] = view.findViewById(R.id.tv_sat);

        layoutWeekDays[SUN] = view.findViewById(R.id.layout_sun);
        layoutWeekDays[MON] = view.findViewById(R.id.layout_mon);
        layoutWeekDays[TUE] = view.findViewById(R.id.layout_tue);
        layoutWeekDays[WED] = view.findViewById(R.id.layout_wed);
        layoutWeekDays[THU] = view.findViewById(R.id.layout_thu);
        layoutWeekDays[FRI] = view.findViewById(R.id.layout_fri);
        layoutWeekDays[SAT] = view.findViewById(R.id.layout_sat);

        // Only the labels get click listeners; the oval layouts around them are not wired to
        // anything here.
        for (int i = 0; i < tvWeekDays.length; i++) {
            tvWeekDays[i].setOnClickListener(this);
            tvWeekDays[i].setText(weekDayName[i]);
        }


    }

    public void setTouchEnable(boolean enable) {
        mEnableTouch = enable;
    }

    @Override
    public void onClick(View view) {
        // With touch disabled, taps are dropped silently and no listener is called.
        if (mEnableTouch) {
            switch (view.getId()) {
                case R.id.tv_sun:
                    toggle(SUN);
                    updateColor(SUN);
                    break;

                case R.id.tv_mon:
                    toggle(MON);
                    updateColor(MON);
                    break;

                case R.id.tv_tue:
                    toggle(TUE);
                    updateColor(TUE);
                    break;

                case R.id.tv_wed:
                    toggle(WED);
                    updateColor(WED);
                    break;

                case R.id.tv_thu:
                    toggle(THU);
                    updateColor(THU);
                    break;

                case R.id.tv_fri:
                    toggle(FRI);
                    updateColor(FRI);
                    break;

                case R.id.tv_sat:
                    toggle(SAT);
                    updateColor(SAT);
                    break;
            }
        }
    }

    private void toggle(int i) {
        if (mSelected[i]) {
            mSelected[i] = false;
        } else {
            mSelected[i] = true;
        }
        selectedChanged();
    }

    private void updateColor(int i) {
        if (i < 0 || i > 6) {
            return;
        }
        if (mSelected[i]) {
            tvWeekDays[i].setTextColor(mColorSelected);
            // A selected day gets white text on an oval that depends on mEnable, while an
            // unselected day always gets the same no-selected oval whether enabled or not.
            if (mEnable) {

                layoutWeekDays[i].setBackgroundResource(R.drawable.oval_selected);
            } else {
                layoutWeekDays[i].setBackgroundResource(R.drawable.oval_disable);
            }
        } else {
            tvWeekDays[i].setTextColor(mColorNoSelected);
            layoutWeekDays[i].setBackgroundResource(R.drawable.oval_no_selected);
        }
    }

    /**
     * 取得指定星期是否選取
     *
     * @param dayId 要取得的星期,參考SUN~SAT常數
     * @return 該星期是否選取
     */
    public boolean isSelected(int dayId) {
        if (dayId >= 0 && dayId <= 6) {
            return mSelected[dayId];
        }
        return false;
    }

    public void updateSelectedView() {
        for (int i = 0; i <= 6; i++) {
            updateColor(i);
        }
    }

    /**
     * 設定week選擇,以7個boolean參數,陣列順序代表星期Sun~Sat
     */
    public void setSelected(boolean[] param) {
        // The array is kept by reference, not copied, and needs seven entries with Sun first.
        this.mSelected = param;
        updateSelectedView();
    }

    public void setColor(int noSelectColor, int selectedColor) {
        mColorNoSelected = noSelectColor;
        mColorSelected = selectedColor;
        for (int i = 0; i <= 6; i++) {
            updateColor(i);
        }
    }

    // 當Select狀態改變時,遞出selectedChanged Event
    private void selectedChanged() {
        // do nothing
        if (mListener == null) {
            return;
        }

        // 收集資料
        boolean[] selectedDayWeek = new boolean[7];
        for (int i = 0; i <= 6; i++) {
            selectedDayWeek[i] = isSelected(i);
        }

        mListener.onWeekSelectedChanged(selectedDayWeek);
    }

    public void setOnSelectedChangedListener(OnWeekSelectedChangedListener listener) {
        this.mListener = listener;
    }

    public interface OnWeekSelectedChangedListener {
        void onWeekSelectedChanged(boolean[] selectedDayWeek);
    }

    public void setEnabled(boolean enabled) {
        mEnable = enabled;
        // Recoloring here is what switches selected days between the selected and disabled ovals,
        // and disabled labels also stop delivering clicks.
        for (int i = 0; i <= 6; i++) {
            updateColor(i);
            tvWeekDays[i].setEnabled(enabled);
        }

    }

    public void setVisibility(int visibility) {
        // Hides or shows the whole bound layout, so initView must have run first.
        subLayout.setVisibility(visibility);
    }
}
