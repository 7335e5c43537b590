/*
 * Shows and edits one light group, found in BltcGroups by the mesh address passed in the intent,
 * with a brightness bar, a colour-temperature bar, a motor bar, a drag-sortable member list and a
 * scene bar. Each user change is written to the group model, sent to the group address through
 * BltcMeshCommand, copied into the member light models and clears the selected scene. Scene
 * editing is a mode marked only by the visibility of twoButtonBar, and editingSceneName and
 * newSceneName carry the scene's state from the long click through the name dialog to the confirm
 * or remove handler. Member status queries and scene writes run as callback runnables, and
 * UpdateGroupSceneHelper waits for every member before it saves a scene to the database.
 * Online-status events are received only between onResume and onPause, and they refresh the member
 * rows.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.telink.bluetooth.event.NotificationEvent;
import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.bluetooth.light.OnlineStatusNotificationParser;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.MeshCommand.GetSceneMapRunnable;
import tw.com.alvovik.light.MeshCommand.GetSceneRunnable;
import tw.com.alvovik.light.MeshCommand.GetScenesHelper;
import tw.com.alvovik.light.MeshCommand.MeshCmdQueue;
import tw.com.alvovik.light.MeshCommand.QueryStatusRunnable;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.model.BltcScheduleSetController;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.model.DraggableAdapter;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogConfirm;
import tw.com.alvovik.light.widget.BltcDialogInputText;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcSceneFunctionBar;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;
import tw.com.alvovik.light.widget.BrightnessBar;
import tw.com.alvovik.light.widget.BubbleChatSeekBar;
import tw.com.alvovik.light.widget.MotorSeekBar;

/**
 * 群組設定
 */

@SuppressWarnings({"unchecked,unused"})
public class BltcGroupSettingV2Activity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, EventListener<String> {
	// Assigned in onResume and used in onPause to remove the listener, so onPause depends on
	// onResume having run first.
	private TelinkLightApplication mApplication;
	// Request code for the add-member screen; on RESULT_OK onActivityResult reloads the group and
	// hands it to the adapter.
	public static final int REQUEST_CODE_ADD_GROUP_MEMBER = 7011;
	private String TAG = this.getClass().getSimpleName();
	// Intent extra key for the group's mesh address; init reads it with a default of 0 when it is
	// absent.
	public static String GROUP_ADDRESS = "GROUP_ADDRESS";
	// Shared request code for the group colour, member setting and RGBTW screens; their results
	// may ask for the scene to be deselected and may carry a new brightness.
	public static final int REQUEST_CODE_IS_DESLECT_GROUP_SCENE = 7010;

	//layout component
	private ImageView imageBack;
	// The name-edit icon renames the group in normal mode and renames the scene under edit in
	// scene-edit mode.
	private ImageView imageGroupColorSetting, imageGroupNameEdit;
	// Title text: shows the group name normally and the scene name during scene editing; the
	// add-scene confirm reads the new scene name back from it.
	private TextView textName;
	private BrightnessBar groupBrightness;
	private RecyclerView listMembers;
	private ImageView imageAddNewMemberLight;
	private BubbleChatSeekBar groupCT;
	private BltcSceneFunctionBar sceneFunctionBar;
	private BltcTwoButtonBar twoButtonBar;
	private ImageView imageTimer;

	// These dialogs are created once in initSceneUI and reused, with title, text and listener set
	// again before each show.
	private BltcDialogInputText dialogEditSceneName;
	private BltcDialogConfirm dialogConfirm;
	private BltcDialogMessage dialogMessage;
	private RecyclerView.LayoutManager mLayoutManager;
	// Both the drag manager and the wrapped adapter are rebuilt by initListView and released again
	// in onDestroy.
	private RecyclerViewDragDropManager mRecyclerViewDragDropManager;
	private RecyclerView.Adapter mWrappedAdapter;

	// Mesh address taken from the intent; applyScene, getSceneMap and the motor command use it
	// directly instead of group.meshAddress.
	private int groupAddress;
	private BltcGroups bltcGroups = BltcGroups.getInstance();
	private DraggableAdapter adapter;
	// Group model that nearly every handler reads and writes; onActivityResult replaces it after
	// members have been added.
	private BltcGroup group;

	// Text put back into the title on onResume, kept equal to whatever the title should show: the
	// group name, or the scene name while editing.
	private String labelNameBeforePause;
	// Stored name of the scene under edit, set on long click and reset to "" by hideEditSceneUI;
	// modifyGroupScene and removeAppSceneAndScene look the scene up by it.
	private String editingSceneName;
	// Not used by handleAutoConnect, which creates its own local Handler.
	private Handler handler = new Handler();
	// Result codes of checkSceneName, compared with equals by both scene-name dialog listeners.
	private static final String SCENE_NAME_EMPTY = "scene name empty";
	private static final String SCENE_NAME_DULPLICATE = "scene name duplicate";
	private static final String SCENE_NAME_OK = "scene name is ok";
	private static final String SCENE_NAME_SPACE_AT_START = "space at start";
	// Non-null only after the edit-name dialog has accepted a valid name; modifyGroupScene renames
	// the scene only when it is set and differs from editingSceneName.
	private String newSceneName;
	// Read from resources in initView.
	int  brightnessMini;

	private Button buttonRgbtw;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before init, because initView looks up every view by id.
		setContentView(R.layout.activity_group_setting_v2);

		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Puts the remembered title back, so a scene name shown while editing survives a trip to
		// another screen.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				textName.setText(labelNameBeforePause);
			}
		});
		mApplication = TelinkLightApplication.getApp();
		// Online-status events reach performed only while this listener is registered, which lasts
		// from here until onPause.
		mApplication.addEventListener(NotificationEvent.ONLINE_STATUS, this);
		BltcDebug.DbgLog(TAG, "onResume,updateSceneFunctionBar");
		// Rebuilds the scene bar from group.appScenes each time the screen comes back to the
		// front.
		updateSceneFunctionBar();
		// When the service is not logged in, auto-connect starts behind a busy dialog that closes
		// either on login or after 8 s.
		if (!TelinkLightService.Instance().isLogin()) {
			BltcDebug.DbgLog(TAG, "not login, launch autoConnect");
			handleAutoConnect();
		}
	}

	@Override
	protected void onPause() {
		// Ends any drag that is still running so that no row is left lifted while the screen is
		// paused.
		mRecyclerViewDragDropManager.cancelDrag();
		mApplication.removeEventListener(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Teardown order: release the drag manager first, then detach the list's animator and
		// adapter, and last release the wrapped adapter chain; every field is set to null so no
		// view stays referenced.
		if (mRecyclerViewDragDropManager != null) {
			mRecyclerViewDragDropManager.release();
			mRecyclerViewDragDropManager = null;
		}
		if (listMembers != null) {
			listMembers.setItemAnimator(null);
			listMembers.setAdapter(null);
			listMembers = null;
		}
		if (mWrappedAdapter != null) {
			WrapperAdapterUtils.releaseAll(mWrappedAdapter);
			mWrappedAdapter = null;
		}

		adapter = null;
		mLayoutManager = null;
		super.onDestroy();
	}

	private void init() {
		// With no extra the address is 0, and getByMeshAddress may then return no group.
		groupAddress = getIntent().getIntExtra(GROUP_ADDRESS, 0);
		group = BltcGroups.getInstance().getByMeshAddress(groupAddress);
		initView();
	}

	private void initView() {
		// Builds the views in order; group must already be set, since the brightness,
		// colour-temperature and motor bars read their start values from it.
		brightnessMini = getResources().getInteger(R.integer.brightness_mini_value);
		imageBack = findViewById(R.id.image_back);
		imageBack.setOnClickListener(this);

		imageAddNewMemberLight = findViewById(R.id.image_add_member_light);
		imageAddNewMemberLight.setOnClickListener(this);
		imageAddNewMemberLight.setVisibility(View.VISIBLE);

		imageGroupColorSetting = findViewById(R.id.image_group_color_setting);
		imageGroupColorSetting.setOnClickListener(this);

		imageGroupNameEdit = findViewById(R.id.image_group_name_edit);
		imageGroupNameEdit.setOnClickListener(this);

		textName = findViewById(R.id.text_group_name);
		if (group != null) {
			textName.setText(group.name);
			labelNameBeforePause = group.name;
		}

		groupBrightness = findViewById(R.id.seek_bar_brightness);
		// The bar starts at the group's stored brightness; setting it here does not send a mesh
		// command.
		groupBrightness.setBrightness(group.brightness);
		groupBrightness.setOnBrightnessChangedListener(onBrightnessChangedListener);

		groupCT = findViewById(R.id.seek_bar_color_temperature);
		groupCT.setOnSeekBarChangeListener(this);
		// Keeps the bubble above the colour-temperature thumb hidden.
		groupCT.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOff);
		// Setting progress in code reaches onProgressChanged with fromUser false, so nothing is
		// sent to the mesh.
		groupCT.setProgress(group.colorTemperature);

		// dispatchTouchEvent passes every touch to this detector, so it has to exist before the
		// first touch reaches the activity.
		mDetector = new GestureDetectorCompat(this, new SwipeOnItemListener());

		initListView();

		imageTimer = findViewById(R.id.image_timer);
		imageTimer.setOnClickListener(this);
		imageTimer.setVisibility(View.VISIBLE);

		initSceneUI();
		// Queues a request for the group's scene map from one online member; the callback updates
		// the scene bar later.
		getSceneMap();
		initMotorProgressAndRgbtw();
		initListView();
	}

	private void initListView() {
		// The list view is looked up again on each call, because onDestroy sets the field to null.
		listMembers = findViewById(R.id.list_members);
		// Releasing the earlier manager and wrapped adapter means a repeated call never leaves two
		// drag managers attached to the same list.
		if (mRecyclerViewDragDropManager != null) {
			mRecyclerViewDragDropManager.release();
		}
		if (mWrappedAdapter != null) {
			listMembers.setAdapter(null);
			WrapperAdapterUtils.releaseAll(mWrappedAdapter);
		}

		mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
		mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
		// A drag starts only on a long press of 200 ms, never on plain movement, which leaves
		// horizontal swipes to the gesture detector.
		mRecyclerViewDragDropManager.setInitiateOnMove(false);
		mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
		mRecyclerViewDragDropManager.setLongPressTimeout(200);

		// The adapter shows the members of the current group, and onActivityResult and
		// memberLightRemove refresh it with setGroup.
		adapter = new DraggableAdapter(this, group);
		DraggableAdapter.OnItemViewClickListener onItemViewClickListener = new DraggableAdapter.OnItemViewClickListener() {
			@Override
			public void OnClick(int meshAddress, View view) {
				// Chooses the action from the tapped view inside a row: the light icon toggles the
				// member, the menu icon opens its settings and the remove icon removes it and then
				// updates whether the add-scene entry is shown.
				switch (view.getId()) {
					case R.id.image_item_light:
						Log.d(TAG, "click mDevice icon of item " + Integer.toString(meshAddress));
						memberLightToggleOnOff(meshAddress);
						break;
					case R.id.image_item_menu:
						memberLightSetting(meshAddress);
						break;
					case R.id.image_item_remove:
						memberLightRemove(meshAddress);
						checkShowAddScenee();
						break;
					default:
						break;
				}
			}
		};
		adapter.setOnItemViewClickListener(onItemViewClickListener);
		// The RecyclerView is given the wrapper, while the plain adapter is kept for setGroup,
		// setShowRemoveIcon and notifyDataChanged.
		mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(adapter);
		final GeneralItemAnimator animator = new DraggableItemAnimator();
		// Change animations are switched off, so refreshing a row redraws it without an animation.
		animator.setSupportsChangeAnimations(false);

		listMembers.setLayoutManager(mLayoutManager);
		listMembers.setAdapter(mWrappedAdapter);
		listMembers.setItemAnimator(animator);

		// Attached last, once the layout manager, wrapped adapter and animator are all set on the
		// list.
		mRecyclerViewDragDropManager.attachRecyclerView(listMembers);
	}

	private void handleAutoConnect() {
		// Starts the connection through BltcGridLightListActivity, then shows a busy dialog for
		// the wait.
		BltcGridLightListActivity.autoConnect();
		final BltcBusyDialog dialogBusy = new BltcBusyDialog(this);
		dialogBusy.setMessage(getString(R.string.bluetooth_connecting));
		dialogBusy.show();
		final Handler handler = new Handler();
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				dialogBusy.dismiss();
			}
		};
		// Timeout: after 8000 ms the dialog closes even with no login. Because the poller below
		// only reposts while the dialog shows, this also stops the polling. Example: login after 1
		// s means the poll at about 1000 ms closes the dialog and removes this timeout.
		handler.postDelayed(r, 8 * 1000);
		final Runnable pollAutoConnectStatus = new Runnable() {
			@Override
			public void run() {
				if (TelinkLightService.Instance().isLogin()) {
					dialogBusy.dismiss();
					handler.removeCallbacks(r);
				} else if (dialogBusy.isShowing()) {
					// Polls the login state every 200 ms while the dialog shows. On login it
					// closes the dialog and cancels the 8 s timeout.
					handler.postDelayed(this, 200);
				}
			}
		};
		handler.postDelayed(pollAutoConnectStatus, 200);
	}


	// Turns a quick horizontal fling over a member row into showing or hiding that row's remove
	// icon.
	private class SwipeOnItemListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * The speed limit is in pixels per second and the drift limit in pixels.
		 */
		static final int VELOCITY_X_THRESHOLD = 1500;
		static final int DELTAIL_Y_THRESHOLD = 108;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (e1 != null && e2 != null) {
				int[] listMembersViewLocation = new int[2];
				listMembers.getLocationOnScreen(listMembersViewLocation);
				// Subtracts the list's on-screen position from the touch point so that
				// findChildViewUnder gets coordinates in the list's own space.
				View childUnderE1 = listMembers.findChildViewUnder(e1.getX() - listMembersViewLocation[0], e1.getY() - listMembersViewLocation[1]);
				// A negative position means no row lay under the start of the fling; the check
				// below rejects it.
				int adapterPositionOfChildUnderE1 = listMembers.getChildAdapterPosition(childUnderE1);
				int deltaY = (int) (e1.getY() - e2.getY());
				// A fling counts only if its vertical drift is under 108 px, it started on a row
				// and its horizontal speed is above 1500 px/s. Example: velocityX of -2000 with 40
				// px of drift shows the remove icon, and +2000 hides it.
				boolean o = Math.abs(deltaY) < DELTAIL_Y_THRESHOLD && adapterPositionOfChildUnderE1 >= 0 && Math.abs(velocityX) > VELOCITY_X_THRESHOLD;
				if (o) {
					if (velocityX > 0) {
						adapter.setShowRemoveIcon(adapterPositionOfChildUnderE1, false);
						return true;
					} else {
						adapter.setShowRemoveIcon(adapterPositionOfChildUnderE1, true);
						return true;
					}
				} else {
					return false;
				}

			} else {
				Log.d(TAG, "null event");
				return false;
			}
		}
	}

	private GestureDetectorCompat mDetector;
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Each touch goes to the gesture detector first, and its result is ignored, so list
		// scrolling, drags and clicks still get the event.
		mDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.image_back:
				onBackPressed();
				break;
			case R.id.image_group_color_setting:
				startGroupColorSetting();
				break;
			case R.id.image_group_name_edit:
				// In scene-edit mode the icon renames the scene being edited; otherwise it renames
				// the group.
				if (isEditingScene()) {
					showEditSceneNameDialog();
				} else {
					modifyGrouName();
				}
				break;
			case R.id.image_timer:
				startTimerListActivity();
				break;
			case R.id.image_add_member_light:
				startAddNewMember();
				break;

		}
	}

	private void startAddNewMember() {
		Intent intent = new Intent(BltcGroupSettingV2Activity.this, BltcGroupAddActivity.class);
		// The add screen receives the group address as a decimal string under its own key, not as
		// an int.
		intent.putExtra("GROUP_ADDR_STRING", Integer.toString(groupAddress));
		startActivityForResult(intent, REQUEST_CODE_ADD_GROUP_MEMBER);
	}

	private void startTimerListActivity() {
		Intent intent = new Intent(BltcGroupSettingV2Activity.this, BltcTimerListActivity.class);
		intent.putExtra("meshAddress", groupAddress);
		startActivity(intent);
	}

	private void startGroupColorSetting() {
		Intent intent = new Intent(BltcGroupSettingV2Activity.this, BltcGroupColorSettingActivity.class);
		intent.putExtra("meshAddress", groupAddress);
		// Sends the current title text, which is a scene name while a scene is being edited.
		intent.putExtra("name", textName.getText().toString());
		startActivityForResult(intent, REQUEST_CODE_IS_DESLECT_GROUP_SCENE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_IS_DESLECT_GROUP_SCENE) {
			// Handles the shared request code: a true flag deselects the scene, and a Brightness
			// extra other than -1 updates the model and the bar. Example: Brightness=60 sets
			// group.brightness and the bar to 60.
			if (data.getBooleanExtra("groups setting color deselect scene", false)) {
				deSelectScene();
			}
			int bri = data.getIntExtra("Brightness", -1);
			if (bri != -1) {
				group.brightness = bri;
				groupBrightness.setBrightness(bri);
			}
		} else {
			if (requestCode == REQUEST_CODE_ADD_GROUP_MEMBER) {
				if (resultCode == RESULT_OK) {
					// Membership has changed, so the group is fetched again from BltcGroups and
					// passed to the adapter on the UI thread.
					group = BltcGroups.getInstance().getByMeshAddress(groupAddress);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adapter.setGroup(group);
						}
					});
				}
			}
		}
	}

	// Checks run in this order: an empty name warns; an existing name closes the dialog silently
	// if it is the current name and warns otherwise; a name that isNameLegal rejects gets the same
	// duplicate warning; any other name goes to the model, the title, labelNameBeforePause and the
	// database.
	private void modifyGrouName() {
		final BltcDialogInputText dialogInputText = new BltcDialogInputText(this);
		dialogInputText.setTitle(getString(R.string.group_name_input_title));
		dialogInputText.setInputText(group.name);
		dialogInputText.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
		dialogInputText.setOnButtonClickListener(new BltcDialogInputText.OnButtonClickListener() {
			@Override
			public void onPositiveButtonClick(View view) {
				String inputGroupName = dialogInputText.getInputText();
				if (inputGroupName != null && !inputGroupName.isEmpty()) {
					if (bltcGroups.isNameExist(inputGroupName)) {
						if (inputGroupName.equals(group.name)) {
							dialogInputText.dismiss();
							return;
						} else {
							warningDialog(getString(R.string.group_name_duplicate_title)
									, getString(R.string.group_name_dulplicate_message));
							return;
						}
					}
					if (bltcGroups.isNameLegal(inputGroupName) == false) {
						warningDialog(getString(R.string.group_name_duplicate_title)
								, getString(R.string.group_name_dulplicate_message));
						return;
					}

					group.name = inputGroupName;
					textName.setText(group.name);
					labelNameBeforePause = group.name;
					dialogInputText.dismiss();
					// Saves the renamed group with a null second argument.
					DatabaseController.getInstance().saveGroup(group, null);
				} else {
					warningDialog(getString(R.string.group_name_empty_title)
							, getString(R.string.group_name_empty_message));
				}

			}

			@Override
			public void onNegativeButtonClick(View view) {
				dialogInputText.dismiss();
			}
		});
		dialogInputText.show();
	}

	private void warningDialog(String title, String msg) {
		// Dialogs appear only while the inherited isShowing flag is set; otherwise the warning is
		// dropped.
		if(!isShowing){return;}

		BltcDialogMessage dialogMessage = new BltcDialogMessage(this);
		dialogMessage.setTitle(title);
		dialogMessage.setMessage(msg);
		dialogMessage.setButtonName(getString(R.string.button_confirm));
		dialogMessage.show();
	}

	// A brightness change turns the group on, sends the new brightness to the group address,
	// copies it into the member models and clears the selected scene, because the lights no longer
	// match it.
	private BrightnessBar.OnBrightnessChangedListener onBrightnessChangedListener = new BrightnessBar.OnBrightnessChangedListener() {
		@Override
		public void onBrightnessChanged(int changedBrightness) {
			group.brightness = changedBrightness;
			BltcMeshCommand.getInstance().setOn(group.meshAddress, true);
			BltcMeshCommand.getInstance().setBrightness(group.meshAddress, group.brightness);
			updateSettingToGroupMembers();
			deSelectScene();
		}
	};

	private void updateSettingToGroupMembers() {
		// Copies brightness, colour temperature and colour into every member. Mode is copied to
		// all members when the group mode is non-zero, but when it is 0 only RGB, RGBW and RGBWW
		// members take it.
		for (int n = 0; n < group.getMemberSize(); n++) {
			BltcLight member = group.getMemberLight(n);
			member.brightness = group.brightness;
			member.colorTemperature = group.colorTemperature;
			member.color = group.color;
			if (group.mode.byteValue() == 0) {
				if ((member.type == BltcLight.LightType.RGB) ||
						(member.type == BltcLight.LightType.RGBW) ||
						(member.type == BltcLight.LightType.RGBWW)) {
					member.mode = group.mode;
				}
			} else {
				member.mode = group.mode;
			}
		}
	}
	// Same copy as updateSettingToGroupMembers except that RGBTW members are skipped entirely; the
	// colour-temperature handler uses this one.
	private void updateSettingToGroupMembersExceptRGBTW() {
		for (int n = 0; n < group.getMemberSize(); n++) {
			BltcLight member = group.getMemberLight(n);
			if(member.type != BltcLight.LightType.RGBTW){
				member.brightness = group.brightness;
				member.colorTemperature = group.colorTemperature;
				member.color = group.color;
				if (group.mode.byteValue() == 0) {
					if ((member.type == BltcLight.LightType.RGB) ||
							(member.type == BltcLight.LightType.RGBW) ||
							(member.type == BltcLight.LightType.RGBWW)) {
						member.mode = group.mode;
					}
				} else {
					member.mode = group.mode;
				}
			}

		}
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only drags by the user send commands; progress set in code arrives with fromUser false
		// and is ignored.
		if (fromUser) {
			if (seekBar.equals(groupCT)) {
				group.colorTemperature = progress;
				group.on = true;
				// The group is switched on before the colour temperature is sent, and RGBTW
				// members keep their own values in the model.
				BltcMeshCommand.getInstance().setOn(group.meshAddress, group.on);
				BltcMeshCommand.getInstance().setColorTemperature(group.meshAddress, group.colorTemperature);
				updateSettingToGroupMembersExceptRGBTW();

				deSelectScene();
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void performed(Event<String> event) {
		// Only ONLINE_STATUS events, the one type registered in onResume, are handled; any other
		// type falls through.
		switch (event.getType()) {
			case NotificationEvent.ONLINE_STATUS:
				this.onOnlineStatusNotify((NotificationEvent) event);
				break;
		}
	}

	// Synchronized so that overlapping notifications update member status and group.on one at a
	// time. Entries whose address is not in this group are skipped. A member address missing from
	// BltcLights ends processing of the whole list at that entry.
	private synchronized void onOnlineStatusNotify(NotificationEvent event) {
		List<OnlineStatusNotificationParser.DeviceNotificationInfo> notificationInfoList = (List<OnlineStatusNotificationParser.DeviceNotificationInfo>) event.parse();
		if (notificationInfoList != null && notificationInfoList.size() > 0) {
			for (OnlineStatusNotificationParser.DeviceNotificationInfo notificationInfo : notificationInfoList) {
				int meshAddr = notificationInfo.meshAddress;
				if (BltcGroups.getInstance().isExistInMembers(this.group, meshAddr)) {
					BltcLight memberLight = BltcLights.getInstance().getByMeshAddress(meshAddr);
					if (memberLight == null) {
						return;
					}
					memberLight.status = notificationInfo.connectionStatus;
					if (memberLight.type == BltcLight.LightType.Dimmer) {
						// Bit 0x80 of reserve sets the dimmer-low flag. Example: 0x85 gives true
						// and 0x05 gives false.
						if ((notificationInfo.reserve & 0x80) != 0) {
							memberLight.isDimmerLow = true;
						} else {
							memberLight.isDimmerLow = false;
						}
					}

					BltcDebug.DbgLog(TAG, "online status, " + memberLight.name + "=" + memberLight.status.name());
					// Row redraws must happen on the UI thread; the adapter is checked because
					// onDestroy sets it to null.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(adapter != null ){
								adapter.notifyDataChanged();
							}
						}
					});

					// group.on is worked out again after every member update, from whether the
					// whole group is off.
					if (BltcGroups.isGroupAllOff(group)) {
						group.on = false;
					} else {
						group.on = true;
					}
				}

			}

		}
	}

	// Sends off to an ON member and on to an OFF member; any other status sends nothing. In every
	// case the selected scene is cleared.
	private void memberLightToggleOnOff(int memberMeshAddr) {
		BltcLight memberLight = group.getMemberLightByMeshAddress(memberMeshAddr);
		if (memberLight.status == ConnectionStatus.ON) {
			BltcMeshCommand.getInstance().setOn(memberLight.meshAddress, false);
		} else if (memberLight.status == ConnectionStatus.OFF) {
			BltcMeshCommand.getInstance().setOn(memberLight.meshAddress, true);
		}
		deSelectScene();
	}

	// Opens the member's settings screen after loading fresh values into its model. In scene-edit
	// mode it reads the member's stored scene; otherwise it queries the live status. An offline
	// member, or a missing app scene, opens the screen at once. Success and failure callbacks both
	// close the busy dialog and open the screen.
	private void memberLightSetting(int memberAddr) {
		final BltcBusyDialog busyDialog = new BltcBusyDialog(this);
		busyDialog.show();
		if (isEditingScene()) {
			String currentSceneName = sceneFunctionBar.getSelectedName();
			BltcAppScene appScene = BltcSceneController.getAppScene(group.meshAddress, currentSceneName);
			if(appScene == null){
				if (busyDialog.isShowing()) {
					busyDialog.dismiss();
				}
				startMemberSettingActivity(memberAddr);
				return;
			}

			BltcLight member = BltcLights.getInstance().getByMeshAddress(memberAddr);
			if(member.status.equals(ConnectionStatus.OFFLINE)){
				if (busyDialog.isShowing()) {
					busyDialog.dismiss();
				}
				startMemberSettingActivity(memberAddr);
				return;
			}

			// The member-side scene id is derived from the group address and the app scene id, the
			// same pairing UpdateGroupSceneHelper uses when it writes.
			int sceneId = BltcSceneController.getSceneId(group.meshAddress, appScene.id);
			GetSceneRunnable getSceneRunnable = new GetSceneRunnable(memberAddr, sceneId, new GetSceneRunnable.GetSceneDoneCallback() {
				@Override
				public void getSceneSuccess(int meshAddr, BltcScene bltcScene) {
					final BltcLight memberLight = BltcLights.getInstance().getByMeshAddress(meshAddr);
					if (memberLight != null) {
						// Copies the stored scene into the member model, so the settings screen
						// starts from the scene's values and not from the live state.
						memberLight.color = bltcScene.color;
						memberLight.colorTemperature = bltcScene.colorTemperature;
						memberLight.cycleTime = bltcScene.cycleTime;
						memberLight.mode = bltcScene.mode;
						memberLight.brightness = bltcScene.brightness;
					}
					if(busyDialog != null){
						if(busyDialog.isShowing()){
							busyDialog.dismiss();
						}
					}
					startMemberSettingActivity(meshAddr);
				}

				@Override
				public void getSceneFail(int meshAddr, int index) {
					if(busyDialog != null){
						if(busyDialog.isShowing()){
							busyDialog.dismiss();
						}
					}
					startMemberSettingActivity(meshAddr);
				}
			});
			// Runs the request at once on this thread instead of offering it to MeshCmdQueue.
			getSceneRunnable.run();
		} else {
			BltcLight member = BltcLights.getInstance().getByMeshAddress(memberAddr);

			if(member.status.equals(ConnectionStatus.OFFLINE)){
				if (busyDialog.isShowing()) {
					busyDialog.dismiss();
				}
				startMemberSettingActivity(memberAddr);
				return;
			}

			QueryStatusRunnable r = new QueryStatusRunnable(memberAddr, new QueryStatusRunnable.QueryStatusCallback() {
				@Override
				public void getStatusSuccess(int deviceAddress, int color, int colorTemperature, int cycleTime, byte mode, int brightness, byte workingMode) {
					BltcLight member = BltcLights.getInstance().getByMeshAddress(deviceAddress);
					if (member != null) {
						BltcDebug.DbgLog(TAG, "update member status");
						// Puts the queried live values into the member model before its settings
						// screen opens.
						member.updateStatus(color, colorTemperature, cycleTime, mode, brightness, workingMode);
					}
					if(busyDialog != null){
						if(busyDialog.isShowing()){
							busyDialog.dismiss();
						}
					}
					startMemberSettingActivity(deviceAddress);
				}

				@Override
				public void getStatusFail(int deviceAddress) {
					if(busyDialog != null){
						if(busyDialog.isShowing()){
							busyDialog.dismiss();
						}
					}
					startMemberSettingActivity(deviceAddress);
				}
			});
			r.run();
		}
	}

	// Picks the screen by light type: triac, strip and WN types go to TriacMemberSettingActivity,
	// RGBTW goes to FiveChannelMemberSettingActivity and all others go to
	// BltcGroupMemberSettingActivity. It uses the shared request code so the result can deselect
	// the scene.
	private void startMemberSettingActivity(int memberAddr){
		Intent intent;
		BltcLight memberLight = BltcLights.getInstance().getByMeshAddress(memberAddr);
		if(memberLight.type== BltcLight.LightType.Triac0_10V || memberLight.type == BltcLight.LightType.Triac1_10V
				|| memberLight.type == BltcLight.LightType.Strip || memberLight.type== BltcLight.LightType.WN198
				|| memberLight.type== BltcLight.LightType.WN196|| memberLight.type== BltcLight.LightType.WN196_Out
		){
			intent = new Intent(BltcGroupSettingV2Activity.this, TriacMemberSettingActivity.class);
		}else if(memberLight.type== BltcLight.LightType.RGBTW){
			intent = new Intent(BltcGroupSettingV2Activity.this, FiveChannelMemberSettingActivity.class);
		}else {
			intent = new Intent(BltcGroupSettingV2Activity.this, BltcGroupMemberSettingActivity.class);
		}
		intent.putExtra("meshAddress", memberAddr);
		startActivityForResult(intent, REQUEST_CODE_IS_DESLECT_GROUP_SCENE);
	}

	// The removal runnable runs only after the user confirms: an offline member gets the offline
	// warning, others get the remove-member dialog, and both use the same runnable.
	private void memberLightRemove(final int memberAddr) {
		final BltcLight member = group.getMemberLightByMeshAddress(memberAddr);
		Runnable go = new Runnable() {
			@Override
			public void run() {
				//--remove member
				//-----database
				DatabaseController.getInstance().removeMember(group.meshAddress, memberAddr);

				//-----remove group scenes and schedule sets of the member
				for(BltcAppScene appScene : group.appScenes) {
					// For each group app scene the member's copy is found by the derived scene id
					// and dropped from member.scenes.
					int sceneId = BltcSceneController.getSceneId(group.meshAddress, appScene.id);
					BltcScene scene = BltcSceneController.getScene(member.meshAddress, sceneId);
					member.scenes.remove(scene);
				}
				BltcTimers timers = BltcTimers.getInstance();
				// For every timer aimed at this group, member schedule sets with the converted
				// name and the same alarmIdStart are collected first and removed afterwards, so
				// member.scheduleSets is never changed while it is being iterated.
				for (int n = 0; n < timers.size(); n++) {
					BltcTimers.BltcTimer timer = timers.getTimer(n);
					if (timer.targetMeshAddr == group.meshAddress) {
						String groupLocalScheduleName = BltcScheduleSetController.getInstance().converToGroupMemberScheduleName(timer.name);
						ArrayList<BltcScheduleSet> schedulesNeedToDelete = new ArrayList<>();
						for(BltcScheduleSet scheduleSet : member.scheduleSets){
							if(scheduleSet.name.equals(groupLocalScheduleName) && (scheduleSet.alarmIdStart== timer.alarmIdStart)) {
								schedulesNeedToDelete.add(scheduleSet);
							}
						}
						for(BltcScheduleSet scheduleSet : schedulesNeedToDelete){
							member.scheduleSets.remove(scheduleSet);
						}
					}
				}
				// The member leaves the group model before the mesh command removes the light from
				// the group address.
				group.removeMemberAddr(member.meshAddress);

				//-----mesh
				BltcMeshCommand.getInstance().delGroup(member.meshAddress, group.meshAddress);

				// The list is refreshed on the UI thread, since the runnable can run from a dialog
				// callback.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						//notify mDevice list change
						adapter.setGroup(group);
					}
				});

				// Once the last member is gone, all group scenes, timers and schedule sets are
				// cleared and the scene bar is rebuilt, which also hides its add entry.
				if (group.getMemberSize() <= 0) {
					group.removeAllScene();
					group.removeAllTimerAndScheduleSet();
					updateSceneFunctionBar();
				}
			}
		};
		if (member.status == ConnectionStatus.OFFLINE) {
			BltcUtil.showOffLineWarning(this, member.name, go, null);
		} else {
			showRemoveMemberWarning(member, go, null);
		}
	}

	// The confirm button runs go and the cancel button runs noGo; either may be null, and then
	// that button only closes the dialog.
	private void showRemoveMemberWarning(final BltcLight member, final Runnable go, final Runnable noGo) {
		if(!isShowing){return;}

		BltcDialogConfirm confirmDialog = new BltcDialogConfirm(this);
		confirmDialog.setTitle(getString(R.string.group_remove_member_title));
		confirmDialog.setMessage(String.format(getString(R.string.group_remove_member_message), member.name, group.name));
		confirmDialog.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
		BltcDialogConfirm.OnButtonClickListener onButtonClickListener = new BltcDialogConfirm.OnButtonClickListener() {
			@Override
			public void onPositiveButtonClick(View view) {
				if (go != null) {
					go.run();
				}
			}

			@Override
			public void onNegativeButtonClick(View view) {
				if (noGo != null) {
					noGo.run();
				}
			}
		};
		confirmDialog.setOnButtonClickListener(onButtonClickListener);
		confirmDialog.show();
	}

	private void initSceneUI() {
		twoButtonBar = findViewById(R.id.group_setting_two_button_bar);
		// An invisible two-button bar means normal mode; isEditingScene reads this visibility as
		// the scene-edit flag.
		twoButtonBar.setVisibility(View.INVISIBLE);
		twoButtonBar.setLeftButtonName(getString(R.string.button_confirm));
		twoButtonBar.setRightButtonName(getString(R.string.button_remove));
		// Starts with the add-scene handler; the scene bar swaps in the edit handler on a long
		// press.
		twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForAddScene);

		sceneFunctionBar = findViewById(R.id.group_setting_scene_bar);
		sceneFunctionBar.setVisibility(View.VISIBLE);
		sceneFunctionBar.setOnSceneClickListener(onSceneClickListener);
		BltcDebug.DbgLog(TAG, "initSceneUI,updateSceneFunctionBar");
		updateSceneFunctionBar();
		dialogEditSceneName = new BltcDialogInputText(this);

		dialogConfirm = new BltcDialogConfirm(this);

		dialogMessage = new BltcDialogMessage(this);
	}

	// Rebuilds the scene names on the UI thread in the order of group.appScenes, then posts a
	// separate update of the add-entry visibility.
	private void updateSceneFunctionBar() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<String> names = new ArrayList<>();
				for(BltcAppScene appScene: group.appScenes){
					names.add(appScene.name);
				}
				sceneFunctionBar.setSceneNames(names);
				try{
					// "null" is only a log label for a group with no scenes.
					String name = "null";
					if(names.size() != 0){
						name = names.get(0);
					}
					BltcDebug.DbgLog(TAG, "updateSceneFunctionBar,names[0]=" +name);
				}catch (Exception e){
					BltcDebug.DbgLog(TAG, e.toString());
				}
			}
		});
		checkShowAddScenee();

	}

	// Saves one app scene across all members. The constructor marks every member address as not
	// done. go() builds each member's scene either from the cached model (offline) or after a
	// queued status query (online). Each updateScene marks its member done, and the database save
	// runs only once no member is still pending.
	private class UpdateGroupSceneHelper {
		private BltcGroup mGroup;
		private BltcAppScene mAppScene;
		/**
		 * Keyed by member mesh address, so each member counts once however many times updateScene
		 * is called for it.
		 */
		private final HashMap<Integer, Boolean> mapSceneDone = new HashMap<>();

		public UpdateGroupSceneHelper(BltcGroup group, BltcAppScene appScene) {
			mGroup = group;
			mAppScene = appScene;
			for (int n = 0; n < mGroup.getMemberSize(); n++) {
				mapSceneDone.put(mGroup.getMemberAddr(n), false);
			}
		}

		public void go() {
			for (int n = 0; n < mGroup.getMemberSize(); n++) {
				final int memberMeshAddr = mGroup.getMemberAddr(n);
				BltcLight member = BltcLights.getInstance().getByMeshAddress(memberMeshAddr);

				// Offline members are not queried; their scene is built from the values already
				// cached in the model.
				if (member.status == ConnectionStatus.OFFLINE) {
					Log.d(TAG, "UpdateGroupSceneHelper " + mAppScene.name + ", member " + member.name + " is off-line");
					updateScene(member, BltcSceneController.getSceneId(mGroup.meshAddress, mAppScene.id));
				} else {
					QueryStatusRunnable r = new QueryStatusRunnable(memberMeshAddr, new QueryStatusRunnable.QueryStatusCallback() {
						@Override
						public void getStatusSuccess(int deviceAddress, int color, int colorTemperature, int cycleTime, byte mode, int brightness, byte workingMode) {
							//set the scene
							int sceneId = BltcSceneController.getSceneId(mGroup.meshAddress, mAppScene.id);
							BltcLight member = BltcLights.getInstance().getByMeshAddress(deviceAddress);
							// Fresh status goes into the member model first, because updateScene
							// builds the scene from the model's fields.
							member.updateStatus(color, colorTemperature, cycleTime, mode, brightness, workingMode);
							updateScene(member, sceneId);
						}

						@Override
						public void getStatusFail(int deviceAddress) {
							BltcLight deviceLight = BltcLights.getInstance().getByMeshAddress(deviceAddress);
							// A failed query still writes a scene from cached values, so the save
							// is not held back by this member.
							Log.d(TAG, "UpdateGroupSceneHelper " + mAppScene.name + ", Query status of member " + deviceLight.name + " fail");
							//set the scene
							int sceneId = BltcSceneController.getSceneId(mGroup.meshAddress, mAppScene.id);
							updateScene(deviceLight, sceneId);
						}
					});
					// Queued on MeshCmdQueue rather than run directly, so the member queries go
					// out one after another.
					MeshCmdQueue.getInstance().Offer(r);
				}
				BltcDebug.DbgLog(TAG, "UpdateGroupSceneHelper, query member status, members size=" + group.getMemberSize()
						+ ",i=" + n);
			}
		}

		/**
		 * Builds the member's scene from its model and adjusts the mode by light type. SC: mode
		 * 0x85 (133 ≥ 128) becomes 0x82, and 0x01 becomes 2. RGB: 128 or above becomes 0x80,
		 * otherwise 0. RGBTW: mode 3, with cw in colorTemperature and ww in cycleTime.
		 */
		private void updateScene(BltcLight member, int sceneId) {
			//add the scene
			BltcDebug.DbgLog(TAG, "updateScene, member is " + member.name
					+ ",member.color=0x" + Integer.toHexString(member.color)
			);
			BltcScene scene = new BltcScene();
			scene.id = sceneId;
			scene.brightness = member.brightness;
			scene.color = member.color;
			scene.colorTemperature = member.colorTemperature;
			scene.mode = member.mode;
			scene.cycleTime = member.cycleTime;
			if (member.type == BltcLight.LightType.SC) {
				if((member.mode&0xff) >= 128){
					scene.mode = (byte)0x82;
				}else{
					scene.mode = 2;
				}
			} else if (member.type == BltcLight.LightType.RGB) {
				if((member.mode&0x0ff) >= 128) {
					scene.mode = (byte)0x80;
				}else{
					scene.mode = 0;
				}
			}
			else if(member.type == BltcLight.LightType.RGBTW){
				scene.mode = 3;
				scene.colorTemperature = member.cw;
				scene.cycleTime = member.ww;
			}
			if((member.type == BltcLight.LightType.SC) || (member.type == BltcLight.LightType.CCT)){
				// SC and CCT members with workingMode 9 to 11 get mode 5 or 4, and the scene
				// colour carries only the motor progress in bits 16-23, capped at MOTOR_MAX_VALUE.
				// Example: colour 0x00C81234 gives progress 200; with a maximum of 100 it becomes
				// 100 << 16 = 0x00640000.
				if(member.workingMode>=9 && member.workingMode<= 11) {
					if(member.type == BltcLight.LightType.SC) {
						scene.mode = (byte) 5;
					}else if(member.type == BltcLight.LightType.CCT){
						scene.mode = (byte)4;
					}
					int max = BltcUtil.getIntegerResource(R.integer.MOTOR_MAX_VALUE);
					int progress = (member.color >> 16 )&0xff;
					progress =(progress < max)?progress:max;
					progress = progress&0xff;
					scene.color = progress << 16;
				}
			}

			// Stored in the local model first, then sent to the member as scene_Add.
			BltcSceneController.setScene(member.meshAddress, scene);
			BltcMeshCommand.getInstance().scene_Add(member.meshAddress, scene.id, scene);

			Log.d(TAG, "UpdateGroupSceneHelper,scene add, MemberAddress=" + member.meshAddress
					+ ",member type=" + member.type.name()
					+ ",appScene.id=" + mAppScene.id
					+ ",scene.id=" + scene.id
					+ ",scene size=" + member.scenes.size()
					+ ",sceneMode=" + scene.mode
					+ ",sceneColor=0x" + Integer.toHexString(scene.color)
			);

			// Marking the member done before checkSaveScene means the last member to finish
			// triggers the save.
			mapSceneDone.put(member.meshAddress, true);
			checkSaveScene();
		}

		private void checkSaveScene() {
			// Example: with three members, the first two calls return here and the third saves.
			if (mapSceneDone.containsValue(false)) {
				return;
			}

			DatabaseController.getInstance().saveAppSceneAndScene(group.meshAddress, mAppScene);
			BltcDebug.DbgLog(TAG, "UpdateGroupSceneHelper,save to database");
		}
	}

	private void addGroupScene(String name) {
		// The new app scene takes the group's next free app scene id, and the helper then writes
		// it to every member.
		int meshid = BltcSceneController.getFreeAppSceneId(group.meshAddress);
		BltcAppScene appScene = new BltcAppScene(name, meshid);
		BltcSceneController.setAppScene(group.meshAddress, appScene);

		UpdateGroupSceneHelper helper = new UpdateGroupSceneHelper(group, appScene);
		helper.go();
	}

	private void modifyGroupScene() {
		// Looks the scene up by its stored name; a renamed scene is found this way because the
		// rename below has not happened yet.
		BltcAppScene appScene = BltcSceneController.getAppScene(group.meshAddress, editingSceneName);
		if (appScene == null) {
			Log.d(TAG, "Can't get AppScene " + editingSceneName);
			return;
		}

		if(newSceneName != null && !newSceneName.equals(editingSceneName)) {
			BltcSceneController.modifySceneName(group.meshAddress, editingSceneName, newSceneName);
		}

		// After any rename, every member's scene is rewritten from the lights' current state.
		UpdateGroupSceneHelper helper = new UpdateGroupSceneHelper(group, appScene);
		helper.go();
	}

	private void removeAppSceneAndScene() {
		// In edit mode editingSceneName holds the scene's stored name, so it selects the scene to delete.
		String name = editingSceneName;
		BltcAppScene appScene = BltcSceneController.getAppScene(group.meshAddress, name);
		int sceneId = BltcSceneController.getSceneId(group.meshAddress, appScene.id);
		BltcDebug.DbgLog(TAG, "removeAppSceneAndScene, appScene="+appScene.name
				+ ",appScene.id="+appScene.id
				+ ",sceneId="+sceneId
		);
		for (int m = 0; m < group.getMemberSize(); m++) {
			int memberMeshAddress = group.getMemberAddr(m);

			try{
				// Each member is handled in its own try, so an exception for one member does not
				// stop scene_Remove for the rest.
				BltcScene scene = BltcSceneController.getScene(memberMeshAddress, sceneId);
				if(scene == null){
					BltcDebug.DbgLog(TAG, "removeAppSceneAndScene, memberAddr=" +memberMeshAddress + ", got null scene");
				}
				BltcMeshCommand.getInstance().scene_Remove(memberMeshAddress, sceneId);
			}catch (Exception e) {
				e.toString();
			}
		}

		// The model and the database are cleared only after remove commands have gone to all
		// members.
		BltcSceneController.removeAppSceneAndScene(group.meshAddress, appScene);
		DatabaseController.getInstance().removeAppSceneAndScene(group.meshAddress, appScene);
	}

	private void applyScene(String sceneName) {
		// Looks the scene up by name under the group address taken from the intent.
		BltcAppScene appScene = BltcSceneController.getAppScene(groupAddress, sceneName);
		if (appScene == null) {
			Log.d(TAG, "applyScene, can't get scene " + sceneName);
			return;
		}

		Log.d(TAG, "applyScene," + appScene.name);
		int sceneId = BltcSceneController.getSceneId(group.meshAddress, appScene.id);
		// An id of -1010 is only logged; the load command is still sent.
		if(sceneId == -1010){
			Log.d(TAG, "applyScene, get sceneId fail");
		}
		// Sent to the group address, so every member loads its scene with this id.
		BltcMeshCommand.getInstance().scene_Load(group.meshAddress, sceneId);
	}

	private BltcSceneFunctionBar.OnSceneClickListener onSceneClickListener = new BltcSceneFunctionBar.OnSceneClickListener() {

		@Override
		public void onSceneClick(String name) {

			// Taps are ignored while a scene is being edited, so the mode can only end through the
			// two-button bar.
			if (isEditingScene()) {
				return;
			}

			// A name equal to this string is handled as the add entry: it selects the add handler
			// and starts the name prompt.
			if (name.equals("bltc_scenebar_add_scene")) {
				twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForAddScene);
				prepareAddScene();
			} else {
				// A plain tap applies the scene to the whole group, marks it selected and rebuilds
				// the bar.
				applyScene(name);
				sceneFunctionBar.setSelectedName(name);
				updateSceneFunctionBar();
			}
		}

		@Override
		public void onSceneLongClick(String name) {

			if (isEditingScene()) {
				return;
			}

			if (name.equals("bltc_scenebar_add_scene")) {
				return;
			}
			// A long press applies the scene, enters edit mode with the edit handler and records
			// the scene's stored name, which the modify and remove paths look up later.
			twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForEditScene);
			applyScene(name);
			showEditSceneUI(name);

			editingSceneName = name;

			sceneFunctionBar.setSelectedName(name);
			updateSceneFunctionBar();
		}
	};

	// Its positive button only closes the dialog.
	private BltcDialogMessage.OnButtonClickListener onMessageDialogClickListener = new BltcDialogMessage.OnButtonClickListener() {
		@Override
		public void onPositiveButtonClick(View view) {

		}
	};

	private BltcDialogInputText.OnButtonClickListener onAddSceneNameDialogButtonClickLisener = new BltcDialogInputText.OnButtonClickListener() {
		@Override
		public void onPositiveButtonClick(View view) {
			// A valid name enters add mode with that name in the title; the scene is created only
			// when the left bar button is pressed, and that reads the name back from the title.
			// The dialog closes whatever the result.
			String inputName = dialogEditSceneName.getInputText().toString();
			String detectedError = checkSceneName(inputName);
			if (detectedError.equals(SCENE_NAME_OK)) {
				//add scene
				showAddSceneUI(inputName);
			} else if (detectedError.equals(SCENE_NAME_EMPTY)) {
				//show error message
				showMessageDialog(getString(R.string.scene_name_empty_title)
						,getString(R.string.scene_name_empty_message));
			} else if (detectedError.equals(SCENE_NAME_DULPLICATE)) {
				//show error message
				showMessageDialog(getString(R.string.scene_name_duplicate_title)
						,getString(R.string.scene_name_duplicate_message));
			} else if (detectedError.equals(SCENE_NAME_SPACE_AT_START)) {
				// Every rejection shows a message and leaves the screen in normal mode.
				showMessageDialog(getString(R.string.scene_name_illegal_title)
						,getString(R.string.scene_name_illegal_message));
			}
			dialogEditSceneName.dismiss();
		}

		@Override
		public void onNegativeButtonClick(View view) {
			dialogEditSceneName.dismiss();
		}
	};

	private void showMessageDialog(String title , String message) {
		if(!isShowing){return;}
		dialogMessage.setTitle(title);
		dialogMessage.setMessage(message);
		dialogMessage.setButtonName(getString(R.string.button_confirm));
		dialogMessage.setOnButtonClickListener(onMessageDialogClickListener);
		dialogMessage.show();
	}

	private View.OnLongClickListener onLongClickListenerForSceneName = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (v.getId() == R.id.text_group_name) {
				showEditSceneNameDialog();
			}
			// Returns false, so the long click is not consumed.
			return false;
		}
	};

	private BltcDialogInputText.OnButtonClickListener onEditSceneNameDialogButtonClickLisener = new BltcDialogInputText.OnButtonClickListener() {
		@Override
		public void onPositiveButtonClick(View view) {
			// Reset first, so a rejected name leaves it null and modifyGroupScene keeps the old
			// name.
			newSceneName = null;
			String inputName = dialogEditSceneName.getInputText().toString();
			String detectedError = checkSceneName(inputName);
			if (detectedError.equals(SCENE_NAME_OK)) {
				//modify name
				newSceneName = inputName;
				// The new name appears in the title; the scene is renamed only when the left bar
				// button is pressed.
				showEditSceneUI(inputName);
			} else if (detectedError.equals(SCENE_NAME_EMPTY)) {
				//show error message
				showMessageDialog(getString(R.string.scene_name_empty_title)
						, getString(R.string.scene_name_empty_message));
			} else if (detectedError.equals(SCENE_NAME_DULPLICATE)) {
				//show error message
				showMessageDialog(getString(R.string.scene_name_duplicate_title)
						, getString(R.string.scene_name_duplicate_message));
			} else if (detectedError.equals(SCENE_NAME_SPACE_AT_START)) {
				showMessageDialog(getString(R.string.scene_name_illegal_title)
						, getString(R.string.scene_name_illegal_message));
			}
			dialogEditSceneName.dismiss();
		}

		@Override
		public void onNegativeButtonClick(View view) {
			dialogEditSceneName.dismiss();
		}
	};

	private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListenerForEditScene = new BltcTwoButtonBar.OnTwoButtonClickListener() {

		@Override
		public void clickLeft() {
			//modify
			final Runnable goModifyScene = new Runnable() {
				@Override
				public void run() {
					// The save looks the scene up by editingSceneName, not by the title text.
					String name = textName.getText().toString();
					modifyGroupScene();
					hideEditSceneUI();
					updateSceneFunctionBar();
				}
			};

			//check if offline
			final BltcLight offlineGroupMember = BltcGroups.getOffLineMember(group);
			if (offlineGroupMember != null) {
				BltcUtil.showOffLineWarning(BltcGroupSettingV2Activity.this,
						offlineGroupMember.name,
						goModifyScene,
						null);
			} else {
				goModifyScene.run();
			}
		}

		@Override
		public void clickRight() {
			//remove
			final Runnable goRemoveScene = new Runnable() {
				@Override
				public void run() {
					//先一个一个删除scene和更新界面
					removeAppSceneAndScene();
					hideEditSceneUI();
					updateSceneFunctionBar();
				}
			};

			//check if offline
			final BltcLight offlineGroupMember = BltcGroups.getOffLineMember(group);
			if (offlineGroupMember != null) {
				BltcUtil.showOffLineWarning(BltcGroupSettingV2Activity.this,
						offlineGroupMember.name,
						goRemoveScene,
						null);
			} else {
				goRemoveScene.run();
			}
		}
	};

	private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListenerForAddScene = new BltcTwoButtonBar.OnTwoButtonClickListener() {
		// Uses the title text as the scene name, creates the scene, selects it and leaves add
		// mode.
		final Runnable go = new Runnable() {
			@Override
			public void run() {
				String newName = textName.getText().toString();
				addGroupScene(newName);
				sceneFunctionBar.setSelectedName(newName);
				updateSceneFunctionBar();
				hideEditSceneUI();
			}
		};
		// Leaves add mode and clears the selection without creating anything.
		final Runnable noGo = new Runnable() {
			@Override
			public void run() {
				hideEditSceneUI();
				updateSceneFunctionBar();
				sceneFunctionBar.setSelectedName(null);
				updateSceneFunctionBar();
			}
		};

		@Override
		public void clickLeft() {
			//add
			//check if offline
			final BltcLight offlineGroupMember = BltcGroups.getOffLineMember(group);
			// Both choices of the offline warning are wired here: confirm adds the scene and
			// cancel runs noGo.
			if (offlineGroupMember != null) {
				BltcUtil.showOffLineWarning(BltcGroupSettingV2Activity.this,
						offlineGroupMember.name,
						go,
						noGo);
			} else {
				go.run();
			}
		}

		@Override
		public void clickRight() {
			noGo.run();
		}
	};

	private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListenerForEditNightScene = new BltcTwoButtonBar.OnTwoButtonClickListener() {

		// The left button saves the same way as the edit handler; the right button only leaves
		// edit mode, after the offline warning if a member is offline.
		@Override
		public void clickLeft() {
			//modify
			final Runnable goModifyScene = new Runnable() {
				@Override
				public void run() {
					String name = textName.getText().toString();
					modifyGroupScene();
					hideEditSceneUI();
					updateSceneFunctionBar();
				}
			};

			//check if offline
			final BltcLight offlineGroupMember = BltcGroups.getOffLineMember(group);
			if (offlineGroupMember != null) {
				BltcUtil.showOffLineWarning(BltcGroupSettingV2Activity.this,
						offlineGroupMember.name,
						goModifyScene,
						null);
			} else {
				goModifyScene.run();
			}
		}

		@Override
		public void clickRight() {
			//cancel
			final Runnable goCancel = new Runnable() {
				@Override
				public void run() {
					hideEditSceneUI();
				}
			};

			//check if offline
			final BltcLight offlineGroupMember = BltcGroups.getOffLineMember(group);
			if (offlineGroupMember != null) {
				BltcUtil.showOffLineWarning(BltcGroupSettingV2Activity.this,
						offlineGroupMember.name,
						goCancel,
						null);
			} else {
				goCancel.run();
			}
		}
	};


	private void prepareAddScene() {
		//If there is less than 5 scenes, add scene. Otherwise show error message
		if (group.appScenes.size() >= 5) {
			showMessageDialog(getString(R.string.scene_full_title)
					, group.name + getString(R.string.scene_full_message));
		} else {
			// The suggested name comes from the next free app scene id, the same id addGroupScene
			// will take.
			int freeId = BltcSceneController.getFreeAppSceneId(group.meshAddress);
			String defaultSceneName = BltcSceneController.getDefaultAppSceneName(freeId);
			showAddSceneNameDialog(defaultSceneName);
		}
	}

	private void showAddSceneNameDialog(String defaultSceneName) {
		if(!isShowing){return;}

		// Sets the add listener every time, because the same dialog also serves scene renaming.
		dialogEditSceneName.setTitle(getString(R.string.scene_name_input_title));
		dialogEditSceneName.setInputText(defaultSceneName);
		dialogEditSceneName.setButtonName(getString(R.string.button_confirm),getString(R.string.button_cancel));
		dialogEditSceneName.setOnButtonClickListener(onAddSceneNameDialogButtonClickLisener);
		dialogEditSceneName.show();
	}

	// The duplicate check runs before the leading-space check. Example: "" gives empty; " a" gives
	// space-at-start unless a scene is already called " a", in which case it gives duplicate.
	private String checkSceneName(String sceneName) {
		//Can't be empty, duplicate or start with character ' '
		if (sceneName.length() < 1) {
			return SCENE_NAME_EMPTY;
		} else if (isGroupSceneNameDuplicate(sceneName)) {
			return SCENE_NAME_DULPLICATE;
		} else if(sceneName.charAt(0) == ' '){
			return SCENE_NAME_SPACE_AT_START;
		} else {
			return SCENE_NAME_OK;
		}
	}

	// Exact, case-sensitive comparison against the names of this group's scenes only.
	private boolean isGroupSceneNameDuplicate(String sceneName) {
		for (int n = 0; n < group.appScenes.size(); n++) {
			if (group.appScenes.get(n).name.equals(sceneName)) {
				return true;
			}
		}
		return false;
	}

	// Edit mode is exactly "two-button bar visible"; INVISIBLE and GONE both count as normal mode.
	private boolean isEditingScene() {
		if (twoButtonBar.getVisibility() == View.VISIBLE) {
			return true;
		} else {
			return false;
		}
	}

	// In edit mode the title shows the scene name, the add-member and timer icons are hidden and
	// the right button reads Remove.
	private void showEditSceneUI(String sceneName) {
		textName.setText(sceneName);
		labelNameBeforePause = sceneName;
		imageGroupNameEdit.setVisibility(View.VISIBLE);
		imageAddNewMemberLight.setVisibility(View.INVISIBLE);
		imageTimer.setVisibility(View.INVISIBLE);
		twoButtonBar.setVisibility(View.VISIBLE);
		twoButtonBar.setRightButtonName(getString(R.string.button_remove));
	}

	// Add mode looks like edit mode except that the right button reads Cancel.
	private void showAddSceneUI(String sceneName) {
		showEditSceneUI(sceneName);
		twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
	}

	private void showEditSceneNameDialog() {
		if(!isShowing){return;}

		dialogEditSceneName.setTitle(getString(R.string.scene_name_input_title));
		// Pre-fills with the title text, which is the scene name while editing.
		dialogEditSceneName.setInputText(textName.getText().toString());
		dialogEditSceneName.setButtonName(getString(R.string.button_confirm),getString(R.string.button_cancel));
		dialogEditSceneName.setOnButtonClickListener(onEditSceneNameDialogButtonClickLisener);
		dialogEditSceneName.show();
	}

	// Leaves edit mode: clears both scene-name fields, puts the group name back in the title and
	// hides the two-button bar, so isEditingScene returns false again.
	private void hideEditSceneUI() {
		editingSceneName = "";
		newSceneName = null;
		textName.setText(group.name);
		labelNameBeforePause = group.name;
		imageGroupNameEdit.setVisibility(View.VISIBLE);
		imageAddNewMemberLight.setVisibility(View.VISIBLE);
		imageTimer.setVisibility(View.VISIBLE);
		twoButtonBar.setVisibility(View.INVISIBLE);
	}

	//未选中scene
	private void deSelectScene() {
		// While editing, the scene being edited stays selected in the bar.
		if(!isEditingScene()) {
			sceneFunctionBar.setSelectedName("");
		}
	}

	private void getScenes() {
		// Scenes are read from one online member, which represents the whole group.
		BltcLight memberOnline = getOnlineMemberLight();
		if (memberOnline == null) {
			BltcDebug.DbgLog(TAG, "getScenes, all members are disconnected");
		} else {
			getScenes(memberOnline);
		}
	}

	private BltcLight getOnlineMemberLight() {
		// Returns the first member in group order whose status is not OFFLINE, or null when every
		// member is offline or the group is empty.
		for (int n = 0; n < group.getMemberSize(); n++) {
			int memberAddr = group.getMemberAddr(n);
			BltcLight member = BltcLights.getInstance().getByMeshAddress(memberAddr);
			if (member.status != ConnectionStatus.OFFLINE) {
				return member;
			}
		}
		return null;
	}

	private void getScenes(final BltcLight memberLight) {
		final BltcBusyDialog busyDialog = new BltcBusyDialog(this);
		busyDialog.show();
		GetScenesHelper.Callback callback = new GetScenesHelper.Callback() {
			@Override
			public void getScenes(int meshAddr, ArrayList<BltcScene> scenes) {
				// Only the answer for the member that was asked is used; the busy dialog is closed
				// only on success.
				if (meshAddr == memberLight.meshAddress) {
					syncGroupScene(scenes);
					if(busyDialog != null){
						if(busyDialog.isShowing()){
							busyDialog.dismiss();
						}
					}
				}
			}

			@Override
			public void onFail(String msg) {
				Log.d(TAG, "getScenes of " + memberLight.name + ":" + memberLight.meshAddress + " fail," + msg);
			}

		};
		GetScenesHelper helper = new GetScenesHelper(memberLight.meshAddress, callback, group.meshAddress);
		helper.start();
	}

	private void syncGroupScene(ArrayList<BltcScene> scenes) {
		// Updates the group's scenes in the model, then rebuilds the scene bar on the UI thread.
		BltcSceneController.syncGroupScene(group, scenes);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BltcDebug.DbgLog(TAG, "syncGroupScene,updateSceneFunctionBar");
				updateSceneFunctionBar();
			}
		});
	}

	private void getSceneMap() {
		BltcLight memberLight = getOnlineMemberLight();
		if (memberLight == null) {
			BltcDebug.DbgLog(TAG, "can not get scenes, all members of " + group.name + " are disconnected");
		} else {
			getSceneMap(memberLight);
		}
	}

	private void getSceneMap(final BltcLight memberLight) {
		GetSceneMapRunnable.GetSceneMapCallback callback = new GetSceneMapRunnable.GetSceneMapCallback() {
			@Override
			public void getSceneMapTableSuccess(int meshAddr, List<Integer> sceneIdx) {
				// Brings the group's app scenes in line with the reported ids, then rebuilds the
				// bar.
				BltcSceneController.syncGroupAppScene(group, sceneIdx);
				BltcDebug.DbgLog(TAG, "getSceneMapTableSuccess,updateSceneFunctionBar"
										+ ",mDevice="
										+ memberLight.name +":" + memberLight.meshAddress
										+",sceneids=" + Arrays.toString(sceneIdx.toArray(new Integer[sceneIdx.size()]))
				);
				updateSceneFunctionBar();
			}

			@Override
			public void getSceneMapTableFail(int meshAddr) {
				BltcDebug.DbgLog(TAG, "getSceneMap fail, meshAddr=" + meshAddr);
			}
		};

		// Requests only the one of three scene tables that holds this group's scenes; the index
		// from getSceneTableIdx must be 0, 1 or 2.
		boolean[] needGetTable = {false, false, false};
		int idx = BltcSceneController.getSceneTableIdx(groupAddress);
		needGetTable[idx]=true;
		GetSceneMapRunnable r = new GetSceneMapRunnable(memberLight.meshAddress, needGetTable, callback);
		MeshCmdQueue.getInstance().Offer(r);
	}

	private void checkShowAddScenee(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The add-scene entry is hidden while the group has no members, because a scene is
				// stored per member.
				if(group.isMemberEmpty()){
					sceneFunctionBar.setAddSceneVisibility(View.GONE);
				}else{
					sceneFunctionBar.setAddSceneVisibility(View.VISIBLE);
				}

			}
		});
	}

	///////////////motor progress part//////////////
	private MotorSeekBar motorSeekBar = new MotorSeekBar();
	// Binds the motor bar to its layout, starts it at group.motorX, and shows both it and the
	// RGBTW button.
	private void initMotorProgressAndRgbtw(){
		ConstraintLayout layout = findViewById(R.id.layout_group_motor_progress);
		buttonRgbtw = findViewById(R.id.button_rgbtw);
		buttonRgbtw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startGroupRgbTw();
			}
		});
		motorSeekBar.init(layout);
		motorSeekBar.setMotorProgress(group.motorX);
		motorSeekBar.setOnAngleChangeListener(onMotorChangeListener);
		motorSeekBar.setVisibility(View.VISIBLE);
		buttonRgbtw.setVisibility(View.VISIBLE);
	}
	// Only broadcast changes send a command: progress is capped at MOTOR_MAX_VALUE, sent to the
	// group address and copied into the group and each member. Example: with a maximum of 100, 120
	// is sent as 100. Other changes are only logged.
	private MotorSeekBar.OnMotorChangeListener onMotorChangeListener = new MotorSeekBar.OnMotorChangeListener() {
		@Override
		public void onProgressChange(MotorSeekBar motorSeekBar, int progress, int mini, int max, boolean broadcast) {

			BltcDebug.DbgLog(TAG, "motor current progress " + progress);
			if(broadcast){
				int max_progress = BltcUtil.getIntegerResource(R.integer.MOTOR_MAX_VALUE);
				progress = (progress <= max_progress)?progress:max_progress;
				BltcDebug.DbgLog(TAG, "set motor cmd, progress=" + progress);
				BltcMeshCommand.getInstance().setMotor(groupAddress, progress);
				group.motorX = progress;
				for(int n =0; n < group.getMemberSize(); n++){
					BltcLight memberLight = group.getMemberLight(n);
					memberLight.motorX = group.motorX;
				}
			}

		}
	};


	// Opens the RGBTW screen for the whole group with the shared request code, so a returned
	// brightness or deselect flag is applied.
	private void startGroupRgbTw(){
		Intent intent = new Intent(BltcGroupSettingV2Activity.this, FiveChannelSettingActivity.class);
		intent.putExtra("meshAddress", groupAddress);
		startActivityForResult(intent, REQUEST_CODE_IS_DESLECT_GROUP_SCENE);
	}

	///////////// end //////////////////
}
