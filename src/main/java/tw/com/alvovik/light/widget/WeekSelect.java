/*
 * Row of seven day labels, Sun to Sat, that each toggle on tap and keep their on/off state in
 * mSelected, indexed from SUN (0) to SAT (6). A tap flips that day, sends a copy of all seven
 * flags to the listener, then recolors only that label. setSelected and setColor replace the state
 * or the colors and recolor every label without notifying the listener.
 */
package tw.com.alvovik.light.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import tw.com.alvovik.light.R;

public class WeekSelect extends RelativeLayout implements View.OnClickListener {
	private TextView[] tvWeekDays = new TextView[7];
	/**
	 * setSelected replaces this array outright, so after that call it is the caller's own array
	 * and must hold at least seven entries.
	 */
	private boolean[] mSelected = {false, false, false, false, false, false, false};
	private String[] weekDayName = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
	private OnWeekSelectedChangedListener mListener;

	private int mColorSelected;
	private int mColorNoSelected;

	// [0~6]
	public final static int SUN = 0;
	public final static int MON = 1;
	public final static int TUS = 2;
	public final static int WED = 3;
	public final static int THU = 4;
	public final static int FRI = 5;
	public final static int SAT = 6;

	public WeekSelect(Context context) {
		super(context);
		init(context, null);
	}

	public WeekSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public WeekSelect(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		mColorSelected = ContextCompat.getColor(context, R.color.bltc_text_bright);
		mColorNoSelected = ContextCompat.getColor(context, R.color.bltc_text_item);

		inflate(context, R.layout.week_select_detail, this);
		// Focus stays on this layout rather than on the day labels, while the labels still receive
		// clicks.
		setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		tvWeekDays[WeekSelect.SUN] = (TextView) findViewById(R.id.tv_sun);
		tvWeekDays[WeekSelect.MON] = (TextView) findViewById(R.id.tv_mon);
		tvWeekDays[WeekSelect.TUS] = (TextView) findViewById(R.id.tv_tue);
		tvWeekDays[WeekSelect.WED] = (TextView) findViewById(R.id.tv_wed);
		tvWeekDays[WeekSelect.THU] = (TextView) findViewById(R.id.tv_thu);
		tvWeekDays[WeekSelect.FRI] = (TextView) findViewById(R.id.tv_fri);
		tvWeekDays[WeekSelect.SAT] = (TextView) findViewById(R.id.tv_sat);
		for (int i = 0; i < tvWeekDays.length; i++) {
			tvWeekDays[i].setOnClickListener(this);
			tvWeekDays[i].setText(weekDayName[i]);
		}
	}

	@Override
	public void onClick(View view) {
		// Each case toggles before recoloring, so the listener is notified while the tapped label
		// still shows its old color.
		switch (view.getId()) {
			case R.id.tv_sun:
				toggle(WeekSelect.SUN);
				updateColor(WeekSelect.SUN);
				break;

			case R.id.tv_mon:
				toggle(WeekSelect.MON);
				updateColor(WeekSelect.MON);
				break;

			case R.id.tv_tue:
				toggle(WeekSelect.TUS);
				updateColor(WeekSelect.TUS);
				break;

			case R.id.tv_wed:
				toggle(WeekSelect.WED);
				updateColor(WeekSelect.WED);
				break;

			case R.id.tv_thu:
				toggle(WeekSelect.THU);
				updateColor(WeekSelect.THU);
				break;

			case R.id.tv_fri:
				toggle(WeekSelect.FRI);
				updateColor(WeekSelect.FRI);
				break;

			case R.id.tv_sat:
				toggle(WeekSelect.SAT);
				updateColor(WeekSelect.SAT);
				break;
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
		// Ids outside 0-6 are ignored rather than indexing past the arrays.
		if (i < 0 || i > 6) {
			return;
		}
		if (mSelected[i]) {
			tvWeekDays[i].setTextColor(mColorSelected);
		} else {
			tvWeekDays[i].setTextColor(mColorNoSelected);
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
		// The array is kept by reference, not copied, so later writes by the caller change the
		// state; it needs seven entries, Sun first, or the recoloring below throws.
		this.mSelected = param;
		updateSelectedView();
	}

	/**
	 * Takes color ints, not resource ids; the defaults are loaded from color resources in init.
	 */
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

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (TextView textview : tvWeekDays) {
			// Disabled labels get no clicks, so days cannot be toggled while disabled; the colors
			// are left unchanged.
			textview.setEnabled(enabled);
		}
	}
}
