/*
 * Lets the user create or edit a timer that switches a mesh light or group at a start and a stop
 * moment, either on calendar dates or on chosen weekdays. onCreate reads an optional target mesh
 * address and timer name from the intent. It then either loads an existing timer into the form and
 * refreshes it from the device through GetTimerDataHelper, or starts a new timer by asking for a
 * name. Form state lives in the two Calendar fields, the two week selectors, the target grid
 * adapter and the scene selector. The confirm button validates that state, copies it into
 * BltcScheduleSet objects held by the light, the group and its members, sends or queues mesh alarm
 * commands, persists, and finishes. An online-status listener registered in onCreate and removed
 * in onDestroy repaints the target grid.
 */
package tw.com.alvovik.light.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telink.bluetooth.event.NotificationEvent;
import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.AddAlarmRunnable;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.MeshCommand.GetTimerDataHelper;
import tw.com.alvovik.light.MeshCommand.MeshCmdQueue;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.model.BltcAlarmInfo;
import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.model.BltcScheduleSetController;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogDatePicker;
import tw.com.alvovik.light.widget.BltcDialogInputText;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcDialogTimePicker;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;
import tw.com.alvovik.light.widget.WeekSelectCircleIncludeLayout;

/**
 * The activity is its own listener for check changes, clicks and string-typed mesh events, so
 * onCheckedChanged, onClick and performed each dispatch on a view id or an event type.
 */
public class BltcTimerSettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener
									, EventListener<String>{
	// mesh addresses at or above this value belong to groups
	private static final int GROUP_MESH_ADDRESS_MIN = 32768;

	private String TAG = this.getClass().getSimpleName();
	
	private ImageView imageBack;
	private TextView textTimerName;
	private ImageView imageTimerNameEdit;
	
	private RadioButton radioDate, radioWeek;
	private CheckBox checkEnable;
	
	private TextView textMonthStart, textDayStart, textMonthStop, textDayStop;
	private TextView textTimeStart, textTimeStop;

	/**
	 * Both selectors are created with the activity but do nothing useful until onCreate binds them
	 * to their layouts through initView.
	 */
	private WeekSelectCircleIncludeLayout weekSelectStart = new WeekSelectCircleIncludeLayout();
	private WeekSelectCircleIncludeLayout weekSelectStop = new WeekSelectCircleIncludeLayout();
	
	private LinearLayout layoutDateStart;
	private LinearLayout layoutDateStop;
	
	private RadioButton radioTargetLight, radioTargetGroup;
	private ImageView imageTargetLight, imageTargetGroup;
	

	private GridView gridTarget;
	
	private BltcTimerTargetAdapter gridTargetAdapter;
	
	/**
	 * These hold the whole start and stop moments edited by the form. Date-mode validation
	 * compares them down to the millisecond, including seconds and milliseconds kept from when
	 * they were created. Week-mode validation reads only hour and minute, although month and day
	 * are still copied into every schedule.
	 */
	private Calendar calendarStart;
	private Calendar calendarStop;
	
	private BltcTwoButtonBar twoButtonBar;
	
	private SceneSelector sceneSelector;
	
	private BltcScheduleSetController scheduleSetController = BltcScheduleSetController.getInstance();

	private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();
	private BltcTimers bltcTimers = BltcTimers.getInstance();
	
	/**
	 * Non-null only when the intent named a timer that BltcTimers found for the target address;
	 * isEditTimer becomes true at the same moment, and together they select the edit path.
	 */
	private BltcTimers.BltcTimer mEditingTimer = null;
	private String mTimerName;
	/**
	 * Taken from the "meshAddress" extra, with 0 when it is absent. A positive value fixes the
	 * target and hides the target picker; values below GROUP_MESH_ADDRESS_MIN mean a light, larger
	 * ones a group.
	 */
	private int mTargetAddress;
	
	private boolean isEditTimer = false;
	/**
	 * Stays -1 until a new timer is prepared. For a fixed target, getFreeTimerId returning 0 is
	 * treated as "no slot left". The value becomes the id of the timer that addNewTimer creates.
	 */
	private int freeTimerId = -1;

	/**
	 * isTargetLight reads this only when no fixed target address was given; the two target radios
	 * toggle it.
	 */
	private boolean isTargetToLight = true;
	
	private ArrayAdapter<String> startActionAdapter; 
	

	private final String defaultActionOn = "On";
	
	/**
	 * These two dialogs are shared and reconfigured on each use by inputTimerName and
	 * showWarnningDialog, whereas the other message helpers build a fresh dialog every time.
	 */
	private BltcDialogInputText dialogInputText;
	private BltcDialogMessage dialogMessage;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bltc_timer_setting);
		
		imageBack = (ImageView) findViewById(R.id.image_timer_setting_back);
		imageBack.setOnClickListener(this);
		
		imageTimerNameEdit = (ImageView) findViewById(R.id.image_timer_name_edit);
		imageTimerNameEdit.setOnClickListener(this);
		
		radioDate = (RadioButton) findViewById(R.id.radio_date);
		radioDate.setOnCheckedChangeListener(this);
		
		radioWeek = (RadioButton) findViewById(R.id.radio_week);
		radioWeek.setOnCheckedChangeListener(this);
		
		checkEnable = (CheckBox) findViewById(R.id.check_enable);
		checkEnable.setOnCheckedChangeListener(this);

		textTimerName = (TextView) findViewById(R.id.text_setting_timer_name);
		
		textMonthStart = (TextView) findViewById(R.id.text_start_month);
		textMonthStart.setOnClickListener(this);
		
		textDayStart = (TextView) findViewById(R.id.text_start_day);
		textDayStart.setOnClickListener(this);
		
		textMonthStop = (TextView) findViewById(R.id.text_stop_month);
		textMonthStop.setOnClickListener(this);

		textDayStop = (TextView) findViewById(R.id.text_stop_day);
		textDayStop.setOnClickListener(this);

		textTimeStart = (TextView) findViewById(R.id.text_time_start);
		textTimeStart.setOnClickListener(this);
		
		textTimeStop = (TextView) findViewById(R.id.text_time_stop);
		textTimeStop.setOnClickListener(this);

		// Both moments start at the current time, so a new timer's date fields show today.
		calendarStart = Calendar.getInstance();
		calendarStop = Calendar.getInstance();
		// stop time defaults to five minutes after start time
		calendarStop.add(Calendar.MINUTE, 5);
		
		layoutDateStart = (LinearLayout) findViewById(R.id.layout_date_start);
		layoutDateStop = (LinearLayout) findViewById(R.id.layout_date_stop);
		
		weekSelectStart.initView((LinearLayout) findViewById(R.id.week_select_start));
		weekSelectStop.initView((LinearLayout) findViewById(R.id.week_select_stop));
		
		
		radioTargetLight = (RadioButton) findViewById(R.id.radio_target_light);
		radioTargetLight.setOnCheckedChangeListener(this);
		
		radioTargetGroup = (RadioButton) findViewById(R.id.radio_target_group);
		radioTargetGroup.setOnCheckedChangeListener(this);
		
		imageTargetLight = (ImageView) findViewById(R.id.image_target_light);
		imageTargetGroup = (ImageView) findViewById(R.id.image_target_group);


		gridTarget = (GridView) findViewById(R.id.grid_target);
		// The adapter is built before mTargetAddress is read. Its collectTarget therefore sees
		// address 0 and falls back to isTargetToLight, which is true, so the first grid lists
		// lights.
		gridTargetAdapter = new BltcTimerTargetAdapter(this);
		gridTarget.setAdapter(gridTargetAdapter);

		
		// The default of 0 means no fixed target, because only positive addresses are treated as
		// one.
		mTargetAddress = getIntent().getIntExtra("meshAddress", 0);
		if (mTargetAddress > 0) {
			// hide target select selection
			imageTargetLight.setVisibility(View.INVISIBLE);
			radioTargetLight.setVisibility(View.INVISIBLE);
			imageTargetGroup.setVisibility(View.INVISIBLE);
			radioTargetGroup.setVisibility(View.INVISIBLE);
			gridTarget.setVisibility(View.INVISIBLE);
			
			LinearLayout layoutDivider = (LinearLayout) findViewById(R.id.layout_divider_grid_target);
			layoutDivider.setVisibility(View.INVISIBLE);
		}

		twoButtonBar = (BltcTwoButtonBar) findViewById(R.id.two_button_bar_timer_setting);
		twoButtonBar.setLeftButtonName(getString(R.string.button_confirm));
		twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
		twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListener);
		
		dialogInputText = new BltcDialogInputText(this);
		dialogMessage = new BltcDialogMessage(this);
		
		mTimerName = getIntent().getStringExtra("TIMER_NAME");
		// A missing or empty name means the user is adding a timer; a name leads to an attempt to
		// edit the timer stored under it for this target.
		if ((mTimerName != null) && (mTimerName.length() != 0)) {
			
			mEditingTimer = BltcTimers.getInstance().getTimer(mTimerName, mTargetAddress);
			if (mEditingTimer == null) {
				// timer not found, so add a new timer instead
				prepareAddNewTimer();
			}
			else { 
				// The cached schedule is applied first so the form is filled at once. getTimerData
				// then shows a busy dialog and applies the device's data when it arrives.
				applyEditingTimer();
				isEditTimer = true;
				getTimerData();
			}
		}
		else {
			prepareAddNewTimer();
		}
		
		// This runs on both paths; for a new timer it shows the current time and the stop time
		// five minutes later.
		setTextDateStart();
		setTextDateStop();
		setTextTimeStart();
		setTextTimeStop();

		
		// isDateMode reads only radioDate, so when neither mode radio is checked the week
		// selectors are shown.
		updateDateOrWeekWidget();

		// Registration is paired with removal in onDestroy, so online-status events reach this
		// activity only while it exists.
		TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_ONLINE_STATUS", this);
		
		// The selector is built after mTargetAddress is known because it loads the scenes of that
		// address. Only an edited timer has a stored action to preselect.
		sceneSelector = new SceneSelector();
		if (mEditingTimer != null) {
			sceneSelector.applyActionSetting();
		}
		
		BltcLight light = BltcLights.getInstance().getByMeshAddress(this.mTargetAddress);
		// The scene row is hidden when isRelay reports the target light to be a relay, so no scene
		// can be picked for it.
		if (BltcLights.getInstance().isRelay(light)) {
			sceneSelector.setVisibility(View.INVISIBLE);
		}
		
	}
	
	/**
	 * Applies one of two limits. A fixed target is handed to the per-target check. Otherwise eight
	 * timers in total block adding. When allowed, it names the timer from the free id and opens
	 * the name dialog in "new timer" mode, so cancelling closes the activity.
	 */
	private void prepareAddNewTimer() {

		if (mTargetAddress > 0) { 
			prepareAddNewTimerForTarget();
			return;
		}
		
		if (BltcTimers.getInstance().getTimersCount() >= 8) {
			showTimerFullDialog();
			return;
		}
		
		isEditTimer = false;
		freeTimerId = BltcTimers.getInstance().getFreeTimerId();
		String newTimerName = BltcTimers.getInstance().getDefaultTimerName(freeTimerId);
		textTimerName.setText(newTimerName);
		inputTimerName(newTimerName, true);
	}
	
	/**
	 * Returns without a dialog when the base activity is not showing. The count in the message is
	 * 4 for a fixed target and 8 otherwise, matching the two limits in the add path. Confirming
	 * leaves the screen through onBackPressed.
	 */
	private void showTimerFullDialog() {
		if (false == super.isShowing) {
			return;
		}
		
		BltcDialogMessage dialogMessage = new BltcDialogMessage(this);
		dialogMessage.setTitle(getString(R.string.timer_full_title));

		if (mTargetAddress > 0) {
			dialogMessage.setMessage(String.format(getString(R.string.timer_full_message), 4));
		}
		else {
			dialogMessage.setMessage(String.format(getString(R.string.timer_full_message), 8));
		}

		dialogMessage.setButtonName(getString(R.string.button_confirm));
		dialogMessage.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
			@Override
			public void onPositiveButtonClick(View v) {
				onBackPressed();
			}
		});
		
		dialogMessage.show();
	}
	
	private void prepareAddNewTimerForTarget() {
		freeTimerId = bltcTimers.getFreeTimerId(mTargetAddress);
		// For a fixed target, 0 from getFreeTimerId means every per-target slot is used, so the
		// full dialog is shown and no name is asked for.
		if (freeTimerId == 0) {
			showTimerFullDialog();
			return;
		}
		
		String newTimerName = BltcTimers.getInstance().getDefaultTimerName(freeTimerId);
		textTimerName.setText(newTimerName);
		inputTimerName(newTimerName, true);

	}
	
	/**
	 * Opens the shared text dialog prefilled with initName. On confirm the name must first pass
	 * isTimerNameLegal. It must then be unique among this target's timers when a target is fixed,
	 * or among all timers otherwise. A failed check shows a warning and leaves the input dialog
	 * open. Success stores the name in textTimerName, closes the dialog and reveals the button
	 * bar. The flag decides what cancel does.
	 */
	private void inputTimerName(String initName, final boolean isPrepareAddNewTimer) {
		
		dialogInputText.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
		dialogInputText.setTitle(getString(R.string.timer_name_input_title));
		dialogInputText.setInputText(initName);
		dialogInputText.setOnButtonClickListener(new BltcDialogInputText.OnButtonClickListener() {
			@Override
			public void onPositiveButtonClick(View v) {
				String inputName = dialogInputText.getInputText();
				if (false == BltcTimers.getInstance().isTimerNameLegal(inputName)) {
					showWarnningDialog(getString(R.string.timer_name_illegal_title)
										, getString(R.string.timer_name_illegal_message));
				}
				else {
					if (mTargetAddress > 0) {
						if (bltcTimers.isTimerNameDuplicateInTarget(inputName, mTargetAddress)) {
							showWarnningDialog(getString(R.string.timer_name_duplicate_title)
												, getString(R.string.timer_name_duplicate_message));
							return;
						}
						
					} else if (BltcTimers.getInstance().isTimerNameDuplicate(inputName)) {
						showWarnningDialog(getString(R.string.timer_name_duplicate_title)
								, getString(R.string.timer_name_duplicate_message));
						return;
					}
					
					textTimerName.setText(inputName);
					dialogInputText.dismiss();
					twoButtonBar.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onNegativeButtonClick(View v) {
				dialogInputText.dismiss();
				// Cancelling a rename keeps the old name, but cancelling the name of a new timer
				// abandons the whole screen.
				if (isPrepareAddNewTimer) {
					finish();
				}
			}
		});
		
		dialogInputText.show();
	}
	
	/**
	 * Loads the editing timer into the form. The target kind follows from its address compared
	 * with GROUP_MESH_ADDRESS_MIN. Its schedule set is found in that target's list by
	 * alarmIdStart. If none is found, only the target radio and grid selection are set and the
	 * name, mode and times keep their current values.
	 */
	private void applyEditingTimer() {
		BltcScheduleSet scheduleSet = null; 
		if (mEditingTimer.targetMeshAddr < GROUP_MESH_ADDRESS_MIN) {
			BltcLight light = BltcLights.getInstance().getByMeshAddress(mEditingTimer.targetMeshAddr);
			// Checking a target radio fires onCheckedChanged, which can rebuild the grid entries.
			// The name is therefore selected afterwards, so its index is looked up in the
			// refreshed list.
			radioTargetLight.setChecked(true);
			gridTargetAdapter.setSelectedName(light.name);
			scheduleSet = scheduleSetController.getScheduleSetByAlarmIdStart(light.scheduleSets, mEditingTimer.alarmIdStart);
		}
		else {
			BltcGroup group = BltcGroups.getInstance().getByMeshAddress(mEditingTimer.targetMeshAddr);
			radioTargetGroup.setChecked(true);
			gridTargetAdapter.setSelectedName(group.name);
			scheduleSet = scheduleSetController.getScheduleSetByAlarmIdStart(group.scheduleSets, mEditingTimer.alarmIdStart);
		}

		if (null == scheduleSet) {
			Log.d("EditTimer", "get scheduleSet fail");
			return;
		}
		
		textTimerName.setText(mEditingTimer.name);
		
		if (scheduleSet.isWeekMode) {
			// setChecked fires onCheckedChanged, which unchecks the other mode radio and swaps the
			// date and week widgets.
			radioWeek.setChecked(true);
		} else {
			radioDate.setChecked(true);
		}
		
		// A change in this state reaches setTimerEnable through onCheckedChanged, which enables or
		// greys every input.
		checkEnable.setChecked(scheduleSet.enable);
		
		if (scheduleSet.isWeekMode) {
			weekSelectStart.setSelected(scheduleSet.weekSelectStart);
			weekSelectStop.setSelected(scheduleSet.weekSelectStop);
		}
		
		// Only month, day, hour and minute are restored; the year stays as the calendar had it,
		// which is the current year on first load.
		calendarStart.set(Calendar.MONTH, scheduleSet.startMonth);
		calendarStart.set(Calendar.DAY_OF_MONTH, scheduleSet.startDay);
		calendarStart.set(Calendar.HOUR_OF_DAY, scheduleSet.startHour);
		calendarStart.set(Calendar.MINUTE, scheduleSet.startMinute);
		
		calendarStop.set(Calendar.MONTH, scheduleSet.stopMonth);
		calendarStop.set(Calendar.DAY_OF_MONTH, scheduleSet.stopDay);
		calendarStop.set(Calendar.HOUR_OF_DAY, scheduleSet.stopHour);
		calendarStop.set(Calendar.MINUTE, scheduleSet.stopMinute);

		setTextDateStart();
		setTextDateStop();
		setTextTimeStart();
		setTextTimeStop();
		
		// The adapter's overridden notifyDataSetChanged recomputes its icons, so the selected
		// target is drawn highlighted.
		gridTargetAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Uses the shared message dialog and does nothing when the activity is not showing. The empty
	 * click handler replaces any handler an earlier use had installed.
	 */
	private void showWarnningDialog(String title, String content) {
		if (false == super.isShowing) {
			return;
		}
		
		dialogMessage.setTitle(title);
		dialogMessage.setMessage(content);
		dialogMessage.setButtonName(getString(R.string.button_i_know));
		dialogMessage.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
			
			@Override
			public void onPositiveButtonClick(View v) {
			}
		});
		dialogMessage.show();		
	}

	/**
	 * The paired radios are kept exclusive by hand. Checking one unchecks its partner, whose own
	 * callback then arrives with isChecked false. For date and week that callback only refreshes
	 * the widgets again; for the target radios it does nothing.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		switch (id) {
		case R.id.radio_date:
			if (isChecked) {
				radioWeek.setChecked(false);
			}
			updateDateOrWeekWidget();
			break;

		case R.id.radio_week:
			if (isChecked) {
				radioDate.setChecked(false);
			}
			updateDateOrWeekWidget();
			break;
			
		case R.id.check_enable:
			setTimerEnable(isChecked);
			break;
			
		case R.id.radio_target_light:
			if (isChecked) {
				// The flag is set before reCollectTarget because collectTarget asks isTargetLight
				// which list to build.
				isTargetToLight = true;
				radioTargetGroup.setChecked(false);
				gridTargetAdapter.reCollectTarget();
				updateTargetSelectWidget();
			}

			break;

		case R.id.radio_target_group:
			if (isChecked) {
				isTargetToLight = false;
				radioTargetLight.setChecked(false);
				gridTargetAdapter.reCollectTarget();
				updateTargetSelectWidget();
			}

			break;
		}
	}	
	
	/**
	 * Turns every schedule input on or off to match the enable checkbox. It then repaints the mode
	 * radios and target icons, whose colours depend on isTimerEnable, and sets the time texts
	 * bright or black.
	 */
	private void setTimerEnable(boolean isEnable) {
		radioDate.setEnabled(isEnable);
		radioWeek.setEnabled(isEnable);
		
		textMonthStart.setEnabled(isEnable);
		textDayStart.setEnabled(isEnable);
		textMonthStop.setEnabled(isEnable);
		textDayStop.setEnabled(isEnable);
		
		weekSelectStart.setEnabled(isEnable);
		weekSelectStop.setEnabled(isEnable);
		
		textTimeStart.setEnabled(isEnable);
		textTimeStop.setEnabled(isEnable);
		
		radioTargetLight.setEnabled(isEnable);
		radioTargetGroup.setEnabled(isEnable);
		gridTargetAdapter.setEnable(isEnable);
		
		updateDateOrWeekWidget();
		updateTargetSelectWidget();
		
		if (isEnable) {
			textTimeStart.setTextColor(getResources().getColor(R.color.bltc_text_bright));
			textTimeStop.setTextColor(getResources().getColor(R.color.bltc_text_bright));
		} else {
			textTimeStart.setTextColor(getResources().getColor(R.color.black));
			textTimeStop.setTextColor(getResources().getColor(R.color.black));
		}
		
		gridTargetAdapter.setEnable(isEnable);
	}
	
	private boolean isDateMode() {
		return radioDate.isChecked();
	}
	
	private boolean isTimerEnable() {
		return checkEnable.isChecked();
	}

	/**
	 * Shows either the date rows or the week selectors. Only the active mode's radio is drawn
	 * bright, and only while the timer is enabled; the inactive radio is always black.
	 */
	private void updateDateOrWeekWidget() {
		if (isDateMode()) {
			layoutDateStart.setVisibility(View.VISIBLE);
			layoutDateStop.setVisibility(View.VISIBLE);
			weekSelectStart.setVisibility(View.GONE);
			weekSelectStop.setVisibility(View.GONE);
			
			if (isTimerEnable()) {
				radioDate.setTextColor(getResources().getColor(R.color.bltc_text_bright));
			} else {
				radioDate.setTextColor(getResources().getColor(R.color.black));
			}

			radioWeek.setTextColor(getResources().getColor(R.color.black));
		}
		else {
			layoutDateStart.setVisibility(View.GONE);
			layoutDateStop.setVisibility(View.GONE);
			weekSelectStart.setVisibility(View.VISIBLE);
			weekSelectStop.setVisibility(View.VISIBLE);
			
			radioDate.setTextColor(getResources().getColor(R.color.black));
			
			if (isTimerEnable()) {
				radioWeek.setTextColor(getResources().getColor(R.color.bltc_text_bright));
			} else {
				radioWeek.setTextColor(getResources().getColor(R.color.black));
			}
		}
	}
	
	/**
	 * The icon of the active target kind is coloured only while the timer is enabled, and the
	 * other kind is always grey. The grid is then rebuilt and repainted, and each position's
	 * selection state is logged.
	 */
	private void updateTargetSelectWidget() {
		if (isTargetLight()) {
			if (isTimerEnable()) {
				imageTargetLight.setImageResource(R.drawable.icon_light_mono);
			} else{
				imageTargetLight.setImageResource(R.drawable.icon_light_gray);
			}
			
			imageTargetGroup.setImageResource(R.drawable.icon_group_gray);
		} else {
			imageTargetLight.setImageResource(R.drawable.icon_light_gray);
			
			if (isTimerEnable()) {
				imageTargetGroup.setImageResource(R.drawable.icon_group_orange);
			} else {
				imageTargetGroup.setImageResource(R.drawable.icon_group_gray);
			}
		}
		gridTargetAdapter.reCollectTarget();
		gridTargetAdapter.notifyDataSetChanged();
		for	(int i = 0; i < gridTargetAdapter.getCount(); i++) {
				Log.d("TimerSetting", String.format("Positin %d, isChecked=%b", i, gridTargetAdapter.isSelected(i)));
		}
	}
	

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.image_timer_setting_back:
			onBackPressed();
			break;
			
		case R.id.image_timer_name_edit:
			inputTimerName(textTimerName.getText().toString(), false);
			
			break;
			
		// Month and day of one moment share a single date dialog, so both texts route to the same
		// method.
		case R.id.text_start_month:
		case R.id.text_start_day:
			setStartDate();
			break;

		case R.id.text_stop_month:
		case R.id.text_stop_day:
			setStopDate();
			break;

		case R.id.text_time_start:
			setStartTime();
			break;

		case R.id.text_time_stop:
			setStopTime();
			break;
		}
	}
	
	/**
	 * Builds the year, a space, the short month name and a space with the two-digit day. The month
	 * name comes from the resource array indexed by Calendar.MONTH, which counts from 0, so March
	 * uses entry 2. For 5 March the tail is the March entry followed by " 05".
	 */
	private String getDateString(Calendar calendar) {
    	Configuration config = getResources().getConfiguration();

    	SimpleDateFormat sdfDay;
    	SimpleDateFormat sdfYear;
    	String[] arrayMonth = getResources().getStringArray(R.array.array_month_simple);

    	sdfYear = new SimpleDateFormat("yyyy ");
    	sdfDay = new SimpleDateFormat(" dd");
    	
		String strOutputDate = 
				sdfYear.format(calendar.getTime())
				+ arrayMonth[calendar.get(Calendar.MONTH)]
				+ sdfDay.format(calendar.getTime());

		return strOutputDate;
	}

	/**
	 * Month and day texts are formatted by BltcTimers helpers from the calendar, so they follow
	 * its fields as they are.
	 */
	private void setTextDateStart() {
		textMonthStart.setText(BltcTimers.getInstance().getMonthString(this, calendarStart));
		textDayStart.setText(BltcTimers.getInstance().getDayString(this, calendarStart));
	}
	
	private void setTextDateStop() {
		textMonthStop.setText(BltcTimers.getInstance().getMonthString(this, calendarStop));
		textDayStop.setText(BltcTimers.getInstance().getDayString(this, calendarStop));
	}
	
	private void setTextTimeStart() {
		// A 24-hour pattern with minutes, so 9:05 pm shows as "21:05".
		SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm", Locale.TAIWAN);
		
		String strTimeStart = simpleTimeFormat.format(calendarStart.getTime());
		textTimeStart.setText(strTimeStart);
	}
	
	private void setTextTimeStop() {
		SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm", Locale.TAIWAN);
		
		String strTimeStop = simpleTimeFormat.format(calendarStop.getTime());
		textTimeStop.setText(strTimeStop);
	}
	
	/**
	 * Opens a date picker seeded from calendarStart with the year visible. Picking writes year,
	 * month and day back, with the month counted from 0 as Calendar does, and refreshes the start
	 * date texts.
	 */
	private void setStartDate() {
		
		final BltcDialogDatePicker.OnDateSetListener dateSetListener
											= new BltcDialogDatePicker.OnDateSetListener() {
			@Override
			public void onDateSet(BltcDialogDatePicker dialog, int year, int monthOfYear,
					int dayOfMonth) {
				// The year is stored; it still counts in the past-time
				// check.
				calendarStart.set(Calendar.YEAR, year);
				calendarStart.set(Calendar.MONTH, monthOfYear);
				calendarStart.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				setTextDateStart();
			}
		};
		
		BltcDialogDatePicker dialogStartDate = new BltcDialogDatePicker(this
								 , dateSetListener
								 , calendarStart.get(Calendar.YEAR)
								 , calendarStart.get(Calendar.MONTH)
								 , calendarStart.get(Calendar.DAY_OF_MONTH));
		
		dialogStartDate.setTitle(getString(R.string.timer_set_start_date_title));
		dialogStartDate.setYearVisibilty(View.VISIBLE);
		dialogStartDate.show();
		
	}
	
	/**
	 * Mirrors setStartDate for the stop moment: the picker starts at calendarStop and its result
	 * updates calendarStop and the stop date texts.
	 */
	private void setStopDate() {

		final BltcDialogDatePicker.OnDateSetListener dateSetListener
											= new BltcDialogDatePicker.OnDateSetListener() {
			@Override
			public void onDateSet(BltcDialogDatePicker dialog, int year, int monthOfYear,
					int dayOfMonth) {
				calendarStop.set(Calendar.YEAR, year);
				calendarStop.set(Calendar.MONTH, monthOfYear);
				calendarStop.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				setTextDateStop();

			}
		};
		
		
		BltcDialogDatePicker dialogStopDate = new BltcDialogDatePicker(this
								 , dateSetListener
								 , calendarStop.get(Calendar.YEAR)
								 , calendarStop.get(Calendar.MONTH)
								 , calendarStop.get(Calendar.DAY_OF_MONTH));
		
		dialogStopDate.setTitle(getString(R.string.timer_set_stop_date_title));
		dialogStopDate.setYearVisibilty(View.VISIBLE);
		dialogStopDate.show();
	}
	
	/**
	 * Only hour and minute are replaced; seconds and milliseconds stay as they were when the
	 * calendar was created, and they still take part in the date-mode comparisons.
	 */
	private void setStartTime() {
		
		final BltcDialogTimePicker.OnTimeSetListener listener = new BltcDialogTimePicker.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(BltcDialogTimePicker dialog, int hourOfDay, int minute) {
				calendarStart.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendarStart.set(Calendar.MINUTE, minute);
				
				setTextTimeStart();

			}
		};
		
		BltcDialogTimePicker dialogTimePicker 
						= new BltcDialogTimePicker(this,
								listener,
								calendarStart.get(Calendar.HOUR_OF_DAY),
								calendarStart.get(Calendar.MINUTE));
		dialogTimePicker.setTitle(getString(R.string.timer_set_start_time_title));
		dialogTimePicker.show();
		
	}
	
	/**
	 * Mirrors setStartTime for the stop moment and refreshes only the stop time text.
	 */
	private void setStopTime() {
		
		final BltcDialogTimePicker.OnTimeSetListener listener = new BltcDialogTimePicker.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(BltcDialogTimePicker dialog, int hourOfDay, int minute) {
				calendarStop.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendarStop.set(Calendar.MINUTE, minute);
				
				setTextTimeStop();
			}
		};		
		
		BltcDialogTimePicker dialogTimePicker 
						= new BltcDialogTimePicker(this,
								listener,
								calendarStop.get(Calendar.HOUR_OF_DAY),
								calendarStop.get(Calendar.MINUTE));
		dialogTimePicker.setTitle(getString(R.string.timer_set_stop_time_title));
		dialogTimePicker.show();
		
		
	}

	/**
	 * A fixed address decides by the group threshold; for example 5 gives a light and 32769 a
	 * group. Without a fixed address the target radios decide.
	 */
	private boolean isTargetLight() {
		if (mTargetAddress > 0) {
			return (mTargetAddress < GROUP_MESH_ADDRESS_MIN);
		}
		else {
			return this.isTargetToLight;
		}
	}
	

	/**
	 * Builds a fresh dialog each call and sets no click handler; nothing is shown when the
	 * activity is not showing.
	 */
	private void showTimeIllegalMessage() {
		
		if (false == super.isShowing) {
			return;
		}
		
		BltcDialogMessage dialogMessage = new BltcDialogMessage(this);
		dialogMessage.setTitle(getString(R.string.timer_setting_illegal_title));

		dialogMessage.setMessage(getString(R.string.timer_setting_illegal_message));

		dialogMessage.setButtonName(getString(R.string.button_confirm));

		dialogMessage.show();

	}
	
	/**
	 * Same pattern as the time message, with the text that asks for at least one weekday.
	 */
	private void showWeekSelectedIllegalMessage() {
		
		if (false == super.isShowing) {
			return;
		}
		
		BltcDialogMessage dialogMessage = new BltcDialogMessage(this);
		dialogMessage.setTitle(getString(R.string.timer_setting_illegal_title));

		dialogMessage.setMessage(getString(R.string.timer_setting_week_select_illegal_message));

		dialogMessage.setButtonName(getString(R.string.button_confirm));

		dialogMessage.show();

	}
	
	/**
	 * Same pattern again, with the past-time text.
	 */
	private void showIllegalPassTimeMessage() {
		
		if (false == super.isShowing) {
			return;
		}
		
		BltcDialogMessage dialogMessage = new BltcDialogMessage(this);
		dialogMessage.setTitle(getString(R.string.timer_setting_illegal_title));

		dialogMessage.setMessage(getString(R.string.timer_setting_illegal_past_time_message));

		dialogMessage.setButtonName(getString(R.string.button_confirm));

		dialogMessage.show();

	}
	
	/**
	 * Runs three checks in order, and the first failure shows its own dialog and returns false.
	 * Date mode rejects identical start and stop instants. Week mode rejects equal hour and minute
	 * only when some weekday is ticked in both selectors, so Mon 08:00 to Tue 08:00 passes while
	 * Mon 08:00 to Mon 08:00 fails.
	 */
	private boolean isTimeSettingLegal() {
		if (isDateMode()) {
			if (0 == calendarStop.compareTo(calendarStart)) {
				showTimeIllegalMessage();
				return false;
			}
		} else {
			if ((calendarStart.get(Calendar.HOUR_OF_DAY) == calendarStop.get(Calendar.HOUR_OF_DAY))
					&& (calendarStart.get(Calendar.MINUTE) == calendarStop.get(Calendar.MINUTE))) {
				for (int i = 0; i < 7; i++) {
					if (weekSelectStart.isSelected(i) && weekSelectStop.isSelected(i)) {
						showTimeIllegalMessage();
						return false;
					}
				}
			}
		}
		
		// In week mode, each selector needs at least one ticked day; an empty start or stop set
		// would leave that alarm with no day to fire on.
		if (!isDateMode()) {
			int countStart = 0, countStop = 0;
			for (int i = 0; i < 7; i++) {
				if (weekSelectStart.isSelected(i)) {
					countStart += 1;
				}
				
				if (weekSelectStop.isSelected(i)) {
					countStop += 1;
				}
			}
			
			if ((0 == countStart) || (0 == countStop)) {
				showWeekSelectedIllegalMessage();
				return false;
				
			}
		}
		
		// Dates are checked against the moment of confirming, and a start or stop earlier than
		// that is refused, including its year.
		if (isDateMode()) {
			Calendar calendarNow = Calendar.getInstance();
			
			if ((calendarStart.compareTo(calendarNow) < 0) 
				|| (calendarStop.compareTo(calendarNow) < 0)) {
				showIllegalPassTimeMessage();
				return false;
				
			}
		}

		return true;

	}
	
	/**
	 * The left button confirms and the right button cancels. go validates the form and then
	 * updates or adds. noGo leaves through onBackPressed. Both are handed to the offline warnings
	 * so that the user's answer can either continue or abort.
	 */
	private final BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener = new BltcTwoButtonBar.OnTwoButtonClickListener() {
		final Runnable go = new Runnable() {
			
			@Override
			public void run() {
				if (isTimeSettingLegal()) {
					// The id prepared for a new timer is captured here; the edit path does not use
					// it.
					int id = freeTimerId;
					if (isEditTimer) {
						updateEditingTimer();
					} 
					else {
						addNewTimer(id);
					}
				}
			}
		};
		
		final Runnable noGo = new Runnable() {
			
			@Override
			public void run() {
				onBackPressed();
			}
		};
		
		@Override
		public void clickLeft() {

			// The target is resolved before anything is saved. A missing light or group only
			// warns. An offline light, or a group with any offline member, asks the user first;
			// otherwise go runs at once.
			if (isTargetLight()) {
				BltcLight light = getTargetLight();
				if (light == null) {
					showWarnningDialog(getString(R.string.timer_no_target_title)
										, getString(R.string.timer_no_target_message));
					return;
				}
				
				if (light.status == ConnectionStatus.OFFLINE) {
					BltcUtil.showOffLineWarning(BltcTimerSettingActivity.this, light.name, go, noGo);
				} 
				else {
					go.run();
				}
				
			}
			else {
				BltcGroup group = getTargetGroup();
				if (group == null) {
					showWarnningDialog(getString(R.string.timer_no_target_title)
										, getString(R.string.timer_no_target_message));
					return;
				}
				
				BltcLight memberOffLine = BltcGroups.getOffLineMember(group);
				if (memberOffLine != null) {
					BltcUtil.showGroupMemberOffLineWarning(BltcTimerSettingActivity.this
							, group.name, memberOffLine.name, go, noGo);
				}
				else {
					go.run();
				}
			}
		}

		@Override
		public void clickRight() {
			noGo.run();
		}
	};
	

	
	/**
	 * Renames the editing timer and rewrites its schedule from the form. When the target holds no
	 * schedule for the timer, a new one is made with stop id equal to start id plus one and
	 * attached to the target. A light gets alarmChange at the timer's address. A group gets
	 * alarmChange at the resolved group address, and each member is given or refreshed a copy with
	 * the same start id under a member-style name. Finally the timer is saved to the database and
	 * the screen closes.
	 */
	private void updateEditingTimer() {
		BltcScheduleSetController scheduleSetMan = BltcScheduleSetController.getInstance();
		
		// Update timer data
		BltcTimers.BltcTimer timer = mEditingTimer;
		timer.name = textTimerName.getText().toString();
		
		if (isTargetLight()) {
			BltcScheduleSet scheduleSet = scheduleSetMan.getSchebuleSet(timer);
			if (null == scheduleSet) {
				scheduleSet = new BltcScheduleSet();
				scheduleSet.alarmIdStart = timer.alarmIdStart;
				scheduleSet.alarmIdStop = timer.alarmIdStart + 1;
				BltcLight targetLight = BltcLights.getInstance().getByMeshAddress(timer.targetMeshAddr);
				if (targetLight != null)
					targetLight.scheduleSets.add(scheduleSet);
			}
			
			updateScheduleSet(scheduleSet);
			
			bltcMeshCommand.alarmChange(timer.targetMeshAddr, scheduleSet);
		}
		else {
			BltcScheduleSet scheduleSet = scheduleSetMan.getSchebuleSet(timer);
			if (null == scheduleSet) {
				scheduleSet = new BltcScheduleSet();
				scheduleSet.alarmIdStart = timer.alarmIdStart;
				scheduleSet.alarmIdStop = timer.alarmIdStart + 1;
				BltcGroup targetGroup = BltcGroups.getInstance().getByMeshAddress(timer.targetMeshAddr);
				if (targetGroup != null)
					targetGroup.scheduleSets.add(scheduleSet);
			}
			
			updateScheduleSet(scheduleSet);
			
			BltcGroup editingGroup = getTargetGroup();
			// Without a resolvable group the method returns here, so neither the member copies nor
			// the database save happen and the activity stays open.
			if (null == editingGroup) { 
				Log.d(TAG, "updateEditingTimer, target group is null");
				return;
			}
			
			bltcMeshCommand.alarmChange(editingGroup.meshAddress, scheduleSet);

			
			String memberScheduleName = scheduleSetMan.converToGroupMemberScheduleName(timer.name);
			
			BltcLights lightsInstance = BltcLights.getInstance();
			for (Integer memberMeshAddress : editingGroup.getMembersAddresses()) {
				BltcLight member = lightsInstance.getByMeshAddress(memberMeshAddress);
				
				BltcScheduleSet memberSet = scheduleSetMan.getScheduleSetByAlarmIdStart(member.scheduleSets, timer.alarmIdStart);
				if (null == memberSet) {
					// A missing member copy is cloned from the group set, which already holds the
					// new form values; updateScheduleSet below then writes them again.
					memberSet = scheduleSetMan.cloneBltcScheculeSet(scheduleSet);
					member.scheduleSets.add(memberSet);
				}
				
				updateScheduleSet(memberSet);
				
				memberSet.name = memberScheduleName;
				
			}
			
		}

		DatabaseController.getInstance().saveTimer(timer, null);
		this.finish();
	}
	
	/**
	 * Drops the editing timer and its schedule set from the in-memory lists by name and target
	 * address, then from the database.
	 */
	private void removeEditingTimer() {
		BltcTimers bltcTimers = BltcTimers.getInstance();
		bltcTimers.removeTimerAndScheduleSet(mEditingTimer.name, mTargetAddress);
		
		
		DatabaseController.getInstance().removeTimerAndScheduleSet(mEditingTimer);
	}
	
	/**
	 * Copies the form into one schedule. The weekday choices go into fresh arrays on every call.
	 * startAction becomes 2 only when the selected scene name resolves to an app scene for
	 * mTargetAddress, with startSceneId set to that scene's mesh id. Otherwise it is 1 with scene
	 * id 0. Note that mTargetAddress is 0 when the target came from the grid.
	 */
	private void updateScheduleSet(BltcScheduleSet schedule) {
		
		boolean[] start = new boolean[7];
		boolean[] end = new boolean[7];
		
		for (int i = 0; i < 7; i++) {
			start[i] = weekSelectStart.isSelected(i);
			end[i] = weekSelectStop.isSelected(i);
		}
		
		schedule.isWeekMode = !isDateMode();
		
		schedule.enable = isTimerEnable();
		
		schedule.weekSelectStart = start;
		schedule.startMonth = calendarStart.get(Calendar.MONTH);
		schedule.startDay = calendarStart.get(Calendar.DAY_OF_MONTH);
		schedule.startHour = calendarStart.get(Calendar.HOUR_OF_DAY);
		schedule.startMinute = calendarStart.get(Calendar.MINUTE);
		
		schedule.weekSelectStop = end;
		schedule.stopMonth = calendarStop.get(Calendar.MONTH);
		schedule.stopDay = calendarStop.get(Calendar.DAY_OF_MONTH);
		schedule.stopHour = calendarStop.get(Calendar.HOUR_OF_DAY);
		schedule.stopMinute = calendarStop.get(Calendar.MINUTE);
		
		schedule.startAction = 2;
		String actionName = sceneSelector.getSelectedSceneName();
		if (actionName == null) {
			schedule.startAction = 1;
			schedule.startSceneId = 0;
		} else {
			BltcAppScene appScene = BltcSceneController.getAppScene(mTargetAddress, actionName);
			if (appScene != null) {
				schedule.startSceneId = BltcSceneController.getSceneId(mTargetAddress, appScene.id);
			}
			else {
				schedule.startAction = 1;
				schedule.startSceneId = 0;
			}
		}
		
		BltcDebug.DbgLog(TAG, "updateScheduleSet,actionName=" + actionName + 
						",schedule.startAction="+schedule.startAction);
		
		
	}
	
	
	/**
	 * Creates the timer under the shown name and the given id, and fills a base schedule named
	 * after it. That schedule is then attached to the chosen light or group after a limit of four
	 * timers per target. On success the timer is added to BltcTimers, saved and written to the
	 * database before the activity finishes. Any early return keeps the screen open with nothing
	 * stored.
	 */
	private void addNewTimer(int newTimerId) {
		BltcTimers timersInstance = BltcTimers.getInstance();
		
		BltcTimers.BltcTimer timer = timersInstance.createBltcTimer(textTimerName.getText().toString());
		timer.id = newTimerId;

		BltcScheduleSet scheduleSet = new BltcScheduleSet();
		scheduleSet.name = timer.name;
		updateScheduleSet(scheduleSet);
		
		if (isTargetLight()) {

			BltcLight targetLight = getTargetLight();
			if (targetLight == null) {
				showWarnningDialog(getString(R.string.timer_no_target_title)
									, getString(R.string.timer_no_target_message));
				return;
			}
			
			int targetTimerCount = timersInstance.getTargetTimerCount(targetLight.meshAddress);
			if (targetTimerCount >= 4) {
				// The target name is prepended to the formatted message, and 4 fills its format
				// argument.
				String msg = targetLight.name + String.format(getString(R.string.timer_full_message), 4);
				showWarnningDialog(getString(R.string.timer_full_title), msg);
				return;
			}
			
			timer.targetMeshAddr = targetLight.meshAddress;
			
			
			addNewLightSchedule(targetLight, scheduleSet, timer);
			
		} else { // group
			BltcGroup targetGroup = getTargetGroup();
			if (targetGroup == null) {
				showWarnningDialog(getString(R.string.timer_no_target_title)
						, getString(R.string.timer_no_target_message));
				return;
			}
			
			timer.targetMeshAddr = targetGroup.meshAddress;
			
			int targetTimerCount = timersInstance.getTargetTimerCount(targetGroup.meshAddress);
			// Same per-target cap as for lights; a group with four timers already gets the full
			// warning prefixed with its name.
			if (targetTimerCount >= 4) {
				String msg = targetGroup.name + String.format(getString(R.string.timer_full_message), 4);
				showWarnningDialog(getString(R.string.timer_full_title), msg);
				return;
			}
			
			// A false result means no alarm id pair was free, so the timer is not added.
			if (!addNewGroupSchedule(targetGroup, scheduleSet, timer)) {
				return;
			}
			
		}
		
		timersInstance.add(timer);
		timersInstance.save();
		DatabaseController.getInstance().saveTimer(timer, null);
		finish();
	}
	
	/**
	 * With a fixed address, only a light address yields a light. Otherwise the grid's selected
	 * name is looked up. The identity check against the sentinel works because mSelectName holds
	 * that very constant while nothing is chosen.
	 */
	private BltcLight getTargetLight() {

		if (mTargetAddress > 0) {
			if (mTargetAddress < GROUP_MESH_ADDRESS_MIN) {
				// single light
				return BltcLights.getInstance().getByMeshAddress(mTargetAddress);
			} else {
				return null;
			}
		}

		String targetName = gridTargetAdapter.getSelectedName();
		if (targetName == BltcTimerTargetAdapter.NO_TARGET_SELECTED) {
			return null;
		}
		
		return BltcLights.getInstance().get(targetName);
	}

	/**
	 * Reserves two alarm ids on the light and stores them in the base schedule. A clone of it is
	 * attached to the light, and the timer records the start id. The start alarm and then the stop
	 * alarm are queued on MeshCmdQueue, and the lights are saved. When no pair is free, nothing is
	 * changed or sent.
	 */
	private void addNewLightSchedule(BltcLight targetLight, BltcScheduleSet basicSchedule, BltcTimers.BltcTimer timer) {
		
		BltcLights lights = BltcLights.getInstance();
		BltcScheduleSetController scheduleSetMan = BltcScheduleSetController.getInstance();
		
		int[] alarmIdPair = scheduleSetMan.getTwoFreeAlarmIdForTimer(targetLight.meshAddress);
		if (alarmIdPair != null) {
			basicSchedule.alarmIdStart = alarmIdPair[0];
			basicSchedule.alarmIdStop = alarmIdPair[1]; 
			BltcScheduleSet scheduleSet = scheduleSetMan.cloneBltcScheculeSet(basicSchedule);
			targetLight.scheduleSets.add(scheduleSet);
			
			timer.alarmIdStart = scheduleSet.alarmIdStart;
			
			
			BltcAlarmInfo startAlarm = BltcScheduleSetController.getInstance().getStartAlarmInfo(scheduleSet);
			AddAlarmRunnable startRunnable = new AddAlarmRunnable(targetLight.meshAddress, startAlarm);
			MeshCmdQueue.getInstance().Offer(startRunnable);
			
			BltcAlarmInfo stopAlarm = BltcScheduleSetController.getInstance().getStopAlarmInfo(scheduleSet);
			AddAlarmRunnable stopRunnable = new AddAlarmRunnable(targetLight.meshAddress, stopAlarm);
			MeshCmdQueue.getInstance().Offer(stopRunnable);

			Log.d("Add lights schedule", "lights=" + targetLight.name + "," + scheduleSetMan.schedulerSetToString(scheduleSet));
						
			lights.save();
		}

	}
	
	/**
	 * Mirror of getTargetLight: a fixed light address yields null, a fixed group address is looked
	 * up, and otherwise the grid's selected name is used.
	 */
	private BltcGroup getTargetGroup() {
		if (mTargetAddress > 0) {
			if (mTargetAddress < GROUP_MESH_ADDRESS_MIN) {
				return null;
			}
			else {
				return BltcGroups.getInstance().getByMeshAddress(mTargetAddress);
			}
		}

		String targetName = gridTargetAdapter.getSelectedName();
		if (targetName == BltcTimerTargetAdapter.NO_TARGET_SELECTED) {
			return null;
		}
		
		return BltcGroups.getInstance().get(targetName);

	}
	
	/**
	 * Reserves two alarm ids for the group address and attaches a clone of the base schedule to
	 * the group. The timer records the start id, and alarmAdd is sent to the group address. Each
	 * member then receives its own clone under the member-style name, recorded locally with no
	 * per-member command here. Groups and lights are saved, and true is returned; false means no
	 * id pair was free and nothing was changed.
	 */
	private boolean addNewGroupSchedule(BltcGroup targetGroup, BltcScheduleSet basicSchedule, BltcTimers.BltcTimer timer) {
		BltcGroups groups = BltcGroups.getInstance();
		BltcScheduleSetController scheduleSetMan = BltcScheduleSetController.getInstance();
		 
		int[] alarmIdPair = scheduleSetMan.getTwoFreeAlarmIdForTimer(targetGroup.meshAddress);
		if (alarmIdPair == null) {
			Log.d(TAG, "Can't get alarm ID");
			return false;
		}
		
		basicSchedule.alarmIdStart = alarmIdPair[0];
		basicSchedule.alarmIdStop = alarmIdPair[1];
		BltcScheduleSet groupScheduleSet = scheduleSetMan.cloneBltcScheculeSet(basicSchedule);
		targetGroup.scheduleSets.add(groupScheduleSet);
		timer.alarmIdStart = groupScheduleSet.alarmIdStart;
 
		bltcMeshCommand.alarmAdd(targetGroup.meshAddress, groupScheduleSet);
		
		String memberSetName = scheduleSetMan.converToGroupMemberScheduleName(basicSchedule.name);
		
		int memberCount = targetGroup.getMemberSize();
		for (int i = 0; i < memberCount; i++) {
			BltcLight member = targetGroup.getMemberLight(i);
			BltcScheduleSet scheduleSet = scheduleSetMan.cloneBltcScheculeSet(basicSchedule);
			scheduleSet.name = memberSetName;
			member.scheduleSets.add(scheduleSet);
			
			BltcDebug.DbgLog("Add groups schedule", "Member=" + member.name + "," + scheduleSetMan.schedulerSetToString(scheduleSet));
		}
		
		groups.save();
		BltcLights.getInstance().save();
		
		return true;
	}	
	
	/**
	 * Grid of selectable lights or groups, in single-select mode, that remembers the choice by
	 * name. mIcons and mNames are parallel arrays, so index i of each describes the same entry.
	 */
	private class BltcTimerTargetAdapter extends BltcIconListAdapter {
		
		/**
		 * Sentinel that getTargetLight and getTargetGroup compare by identity to mean that no
		 * entry is chosen.
		 */
		public static final String NO_TARGET_SELECTED = "no target isChecked";
		private String mSelectName = NO_TARGET_SELECTED;
		private Integer[] mIcons;
		private String[] mNames;
		private boolean mEnable;
		

		public BltcTimerTargetAdapter(Context context) {
			super(context);
			
			collectTarget();
			
			this.setSelectedMode(BltcIconListAdapter.SelectMode.SINGLE_SELECT);
			this.setShowSelectedIcon(false);
			this.setData(mIcons, mNames);
			this.setOnItemClickListeners(onItemClickListener);
		}
		
		/**
		 * Rebuilds the entry arrays for the current target kind and hands them to the base
		 * adapter; callers repaint with notifyDataSetChanged afterwards.
		 */
		public void reCollectTarget() {
			collectTarget();
			this.setData(mIcons, mNames);
		}

		/**
		 * Lights are listed only when isNotAvailable is false and they are not offline. Groups are
		 * listed unless isGroupAllOff reports them. Every entry starts with the "off" icon, and
		 * updateTarget recolours it later.
		 */
		private void collectTarget() {
			
			List<Integer> icons = new ArrayList<Integer>();
			List<String> names = new ArrayList<String>();
			
			boolean isTargetLights = isTargetLight();
			
			if (isTargetLights) {
				BltcLights lights = BltcLights.getInstance();
				for	(int i = 0; i < lights.size(); i++) {
					if (!BltcLights.getInstance().isNotAvailable(lights.get(i)) && (lights.get(i).status != ConnectionStatus.OFFLINE)) {
						icons.add(R.drawable.icon_bulb_off);
						names.add(lights.get(i).name);
					}
				}
			}
			else {
				BltcGroups groups = BltcGroups.getInstance();
				for (int i = 0; i < groups.size(); i++) {

					BltcGroup group = groups.get(i);

					if (!BltcGroups.isGroupAllOff(group)) {
						icons.add(R.drawable.icon_group_off);
						names.add(group.name);
					}

				}
			}

			mIcons = icons.toArray(new Integer[icons.size()]);
			mNames = names.toArray(new String[names.size()]);
		}
		
		private void setEnable(boolean isEnable) {
			mEnable = isEnable;
		}
		
		/**
		 * Icons are recomputed before the base class refreshes, so every repaint, including those
		 * from online-status events, shows the current selection and enable state.
		 */
		@Override
		public void notifyDataSetChanged() {
			updateTarget();
			
			super.notifyDataSetChanged();
		}
		
		private boolean isSelectedTarget(int index) {
			if (this.isSelected(index)) {
				return true;
			}
			return false;
		}
		
		/**
		 * A selected entry of an enabled timer gets a lit icon. For lights it is the colour icon
		 * for RGBWW, RGBW or RGB, the dimmer icon for Dimmer, and the mono icon otherwise; a group
		 * gets the group-on icon. Every other entry gets the off icon. A light whose name is no
		 * longer found keeps its current icon.
		 */
		private void updateTarget() {
			BltcLight light;
			for (int i = 0; i < mIcons.length; i++) {
				if (isSelectedTarget(i) && isTimerEnable()) {
					if (isTargetLight()) {
						light = BltcLights.getInstance().get(mNames[i]);
						if (light != null) {
							if ((light.type == BltcLight.LightType.RGBWW)
									|| light.type == BltcLight.LightType.RGBW
									|| light.type == BltcLight.LightType.RGB) {
								mIcons[i] = R.drawable.icon_bulb_rgb;
							} 
							else if (light.type == BltcLight.LightType.Dimmer) {
								mIcons[i] = R.drawable.icon_dimmer_on;
							}
							else {
								mIcons[i] = R.drawable.icon_bulb_mono;
							}
						}
					} 
					else {
						mIcons[i] = R.drawable.icon_group_on;
					}

				}
				else {
					if (isTargetLight()) {
						mIcons[i] = R.drawable.icon_bulb_off;
					} else {
						mIcons[i] = R.drawable.icon_group_off;
					}
				}
			}
		}
	
		/**
		 * The name is stored even when it is not in the list, and then no grid cell is marked.
		 * Otherwise the first matching position is marked selected.
		 */
		public void setSelectedName(String selectedName) {
			mSelectName = selectedName;
			
			for (int i = 0; i < mNames.length; i++) {
				if (mNames[i].equals(mSelectName)) {
					this.setSelected(i, true);
					break;
				}
			}
		}
		
		public String getSelectedName() {
			return mSelectName;
		}
		
		/**
		 * An entry showing the disconnect icon cannot be chosen: it is deselected and the sentinel
		 * stored. Any other click makes that entry's name the target, and the repaint moves the
		 * highlight.
		 */
		private void clickItem(int position) {
			
			if (mIcons[position] == R.drawable.icon_bulb_disconnect) {
				this.setSelected(position, false);
				mSelectName = BltcTimerTargetAdapter.NO_TARGET_SELECTED;
			}
			else {
				mSelectName = mNames[position];
			}
			
			this.notifyDataSetChanged();
			
		}
		
		private BltcIconListAdapter.OnItemClickListener onItemClickListener = new BltcIconListAdapter.OnItemClickListener() {
			
			@Override
			public void onItemClick(int position) {
				clickItem(position);
			}
		};
		
	}
	
	/**
	 * Five fixed scene slots under the schedule form. Slot i shows the app scene whose id is i+1,
	 * and clicking a loaded slot toggles it as the start action that updateScheduleSet reads
	 * through getSelectedSceneName.
	 */
	private class SceneSelector implements View.OnClickListener {
		
		private final int SCENE_COUNT = 5;
		
		private ImageView[] imageScenes;
		private TextView[] textNames;

		/**
		 * Negative marker for "no scene chosen". getSelectedSceneName only accepts ids above 0,
		 * and updateSceneSelector only highlights ids from 1 to SCENE_COUNT, so the marker is
		 * never drawn or saved.
		 */
		private final int NO_SELECT_APP_SCENE_ID = -(256 - 20);
		
		private int selectedAppSceneId = NO_SELECT_APP_SCENE_ID;
		
		private BltcAppScene appScenes[];
		
		/**
		 * Binds five images and five texts, and routes clicks on either to onClick. It then loads
		 * the target's scenes and paints the slots; both arrays have SCENE_COUNT entries, so the
		 * second loop may use imageScenes.length.
		 */
		public SceneSelector() {
			imageScenes = new ImageView[SCENE_COUNT];
			textNames = new TextView[SCENE_COUNT];
			appScenes = new BltcAppScene[SCENE_COUNT];
			
			imageScenes[0] = (ImageView) findViewById(R.id.image_scene_0);
			imageScenes[1] = (ImageView) findViewById(R.id.image_scene_1);
			imageScenes[2] = (ImageView) findViewById(R.id.image_scene_2);
			imageScenes[3] = (ImageView) findViewById(R.id.image_scene_3);
			imageScenes[4] = (ImageView) findViewById(R.id.image_scene_4);
			
			for (int i = 0; i < imageScenes.length; i++) {
				imageScenes[i].setOnClickListener(this);
			}
			
			textNames[0] = (TextView) findViewById(R.id.text_scene_night);
			textNames[1] = (TextView) findViewById(R.id.text_scene_1);
			textNames[2] = (TextView) findViewById(R.id.text_scene_2);
			textNames[3] = (TextView) findViewById(R.id.text_scene_3);
			textNames[4] = (TextView) findViewById(R.id.text_scene_4);
			
			for (int i = 0; i < imageScenes.length; i++) {
				textNames[i].setOnClickListener(this);
			}

			collectTargetScenes();
			updateSceneSelector();

		}
		
		/**
		 * Preselects the stored scene of the edited timer, and only when its startAction is 2. The
		 * stored mesh scene id is mapped back to an app scene id for mTargetAddress. The id is
		 * kept only if a loaded slot carries it; otherwise the selection is cleared. Lookup errors
		 * are caught and logged.
		 */
		protected void applyActionSetting() {
			if (mEditingTimer != null) {
				
				BltcScheduleSetController scheduleSetController =
						BltcScheduleSetController.getInstance();
				BltcScheduleSet schedulSet = scheduleSetController.getSchebuleSet(mEditingTimer);
				
				if (null == schedulSet) {
					BltcDebug.DbgLog(TAG, "applyActionSetting, get null scheduleSet, skip.");
					return;
				}
				
				if (schedulSet.startAction == 2) {
					int meshAddr = mTargetAddress;
					int meshSceneId = schedulSet.startSceneId;
					
					int appSelectSceneId = -1;
					try {
						if (meshAddr < GROUP_MESH_ADDRESS_MIN) {
							// target is light
							BltcLight light = BltcLights.getInstance()
									.getByMeshAddress(meshAddr);
							appSelectSceneId = BltcSceneController
									.getAppSceneId(meshAddr, meshSceneId);
						}
						else {
							BltcGroup group = BltcGroups.getInstance()
									.getByMeshAddress(meshAddr);
							appSelectSceneId = BltcSceneController
									.getAppSceneId(meshAddr, meshSceneId);
						}
						
						BltcAppScene scene = null;
						for (int i = 0; i < this.appScenes.length; i++) {
							BltcAppScene target = this.appScenes[i]; 
							if (target != null) {
								if (target.id == appSelectSceneId) {
									scene = this.appScenes[i];
								}
							}
						}

						if (scene != null) {
							this.selectedAppSceneId = appSelectSceneId;
						}
						else {
							this.selectedAppSceneId = NO_SELECT_APP_SCENE_ID;
						}
						
						updateSceneSelector();
						
					} catch (Exception e) {
						Log.e(TAG, e.toString());
					}
					
				}

			}
		}
		
		private BltcAppScene getSelectedAppScene(int position) {

			return appScenes[position];
			
		}
		
		/**
		 * The slot is found by view identity, whether its image or its text was tapped. Empty
		 * slots ignore clicks. Tapping the selected scene again clears it, so with scene 3
		 * selected a tap on slot 3 clears it and a tap on slot 1 selects 1.
		 */
		@Override
		public void onClick(View v) {
			for (int i = 0; i < SCENE_COUNT; i++) {
				if ((imageScenes[i] == v) 
						|| (textNames[i] == v)) {
					BltcAppScene scene = getSelectedAppScene(i);
					if (scene != null) {
						if (scene.id == selectedAppSceneId) {
							selectedAppSceneId = NO_SELECT_APP_SCENE_ID;
						} else {
							selectedAppSceneId = scene.id;
						}
						updateSceneSelector();
					}
					break;
				}
			}
			
		}
		
		/**
		 * Clears the slots and places each of the target's app scenes at index id minus 1. An id
		 * outside 1 to 5, or a missing light or group, throws; the exception is caught and logged,
		 * and the slots already filled are kept. Address 0 is looked up as a light.
		 */
		private void collectTargetScenes() {
			try {
				for (int i = 0; i < SCENE_COUNT; i++) {
					appScenes[i] = null;
				}
				
				if (mTargetAddress < GROUP_MESH_ADDRESS_MIN) { // light
					BltcLight light = BltcLights.getInstance().getByMeshAddress(mTargetAddress);
					for (int i = 0; i < light.appScenes.size(); i++) {
						BltcAppScene appScene = light.appScenes.get(i);
						appScenes[appScene.id - 1] = appScene;
					}
				} 
				else { // group
					BltcGroup group = BltcGroups.getInstance().getByMeshAddress(mTargetAddress);
					for (int i = 0; i < group.appScenes.size(); i++) {
						BltcAppScene appScene = group.appScenes.get(i);
						appScenes[appScene.id - 1] = appScene;
					}
				}
				
			} catch (Exception e) {
				Log.d(TAG, "collectTargetScenes()," + e.toString());
			}
		}
		
		/**
		 * Repaints on the UI thread in three passes, each overriding the previous one. First,
		 * every slot gets the undefined icon, its default name and grey text. Then loaded slots
		 * get the off icon and their own name. Finally, the selected slot gets the on icon and
		 * bright text.
		 */
		private void updateSceneSelector() {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					for	(int i = 0; i < SCENE_COUNT; i++) {
						imageScenes[i].setImageResource(R.drawable.icon_situation_undefined);
						textNames[i].setText(BltcSceneController.getDefaultAppSceneName(i + 1));
						textNames[i].setTextColor(getResources().getColor(R.color.darker_gray));
					}
					
					for (int i = 0; i < SCENE_COUNT; i++) {
						if (appScenes[i] != null) {
							imageScenes[i].setImageResource(R.drawable.icon_situation_off);
							textNames[i].setTextColor(getResources().getColor(R.color.bltc_text_normal));
							textNames[i].setText(appScenes[i].name);
						}
					}
					
					if (selectedAppSceneId != NO_SELECT_APP_SCENE_ID) {
						if ((selectedAppSceneId - 1 >= 0) && (selectedAppSceneId - 1 < SCENE_COUNT)) {
							imageScenes[selectedAppSceneId - 1].setImageResource(R.drawable.icon_situation_on);
							textNames[selectedAppSceneId - 1].setTextColor(getResources().getColor(R.color.bltc_text_bright));
						}
					}
				}
			});
		}
		
		/**
		 * Returns the name of the loaded scene whose id matches the selection, or null when
		 * nothing is chosen or no slot has that id; null makes updateScheduleSet fall back to
		 * action 1.
		 */
		public String getSelectedSceneName() {
			BltcAppScene appScene = null;
			
			if (selectedAppSceneId > 0) {
				for	(int i = 0; i < SCENE_COUNT; i++) {
					BltcAppScene target = appScenes[i];
					if (target != null) {
						if (target.id == selectedAppSceneId) {
							appScene = appScenes[i];
						}
					}
				}
			}
			
			if (null == appScene) {
				return null;
			}
			else {
				return appScene.name;
			}

		}
		
		public void setVisibility(int value) {
			for (ImageView imageView : imageScenes) {
				imageView.setVisibility(value);
			}
			
			for (TextView textView : textNames) {
				textView.setVisibility(value);
			}
		}
		
	}
	
	/**
	 * Only the online-status event is handled, and it is cast to NotificationEvent because that
	 * event type is registered under this key in onCreate.
	 */
	@Override
	public void performed(Event<String> event) {
		switch (event.getType()) {
		case "com.telink.bluetooth.light.EVENT_ONLINE_STATUS":

			this.onOnlineStatusNotify((NotificationEvent) event);
			break;
		}
	}
	
    /**
     * The work is posted with runOnUiThread, so the grid is repainted on the UI thread whatever
     * thread delivers the event.
     */
    private synchronized void onOnlineStatusNotify(NotificationEvent event) {
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				updateTargetList();
			}
		});
    }
	
    /**
     * This only recomputes icons for the current entries; it does not run collectTarget, so the
     * set of listed targets stays as it was.
     */
    private void updateTargetList() {
			gridTargetAdapter.notifyDataSetChanged();
	}
    
    @Override
    protected void onDestroy() {
    	TelinkLightApplication.getApp().removeEventListener("com.telink.bluetooth.light.EVENT_ONLINE_STATUS", this);
    	super.onDestroy();
    }
    
    /**
     * Shows a busy dialog and starts GetTimerDataHelper for the editing timer. On success for that
     * same timer, the fetched schedule is merged into the stored one through updateScheduleset.
     * Then, on the UI thread, the form is reapplied and the dialog closed. On failure only the
     * dialog is closed, so the form keeps the cached values.
     */
    private void getTimerData() {
    	final BltcBusyDialog busyDialog = new BltcBusyDialog(this);
    	busyDialog.show();
    	
    	GetTimerDataHelper helper = new GetTimerDataHelper(mEditingTimer, new GetTimerDataHelper.Callback() {
			
			@Override
			public void onSuccess(BltcTimers.BltcTimer timer, BltcScheduleSet scheduleSet) {
				if (timer == mEditingTimer) {
					BltcScheduleSet clone = BltcScheduleSetController.getInstance()
							.getSchebuleSet(mEditingTimer);
					if (clone != null) {
						BltcScheduleSetController.getInstance().updateScheduleset(clone, scheduleSet);

						BltcDebug.DbgLog(TAG, "get timer data of " + mEditingTimer.name + " success,"
										+ clone.toString());
					}
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							applyEditingTimer();
							if (busyDialog != null && busyDialog.isShowing()) {
								busyDialog.dismiss();
							}
							
						}
					});
				}

			}
			
			@Override
			public void onFail(BltcTimers.BltcTimer timer) {
				BltcDebug.DbgLog(TAG, "Get timer data fail");
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (busyDialog != null && busyDialog.isShowing()) {
							busyDialog.dismiss();
						}
						
					}
				});
			}
		});
    	
    	helper.start();
    }
    

}
