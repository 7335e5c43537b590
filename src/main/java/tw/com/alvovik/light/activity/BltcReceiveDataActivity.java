/*
 * Lets the user receive a shared light setup from a nearby device over Bluetooth LE. On resume it
 * scans for SCAN_PERIOD ms, filtered by one service UUID, and adds each new address to a
 * single-select grid. The left button hands the selected address to a ReceiveSetting transfer.
 * receiveCompleteCallback parses the result; on success it clears the light, group and timer
 * singletons and the database, refills them from the setting, saves them and applies the mesh name
 * and password. mHandler ends the scan and handler ends the searching dialog; both timers are
 * cleared in onDestroy.
 */
package tw.com.alvovik.light.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.DataBase.GroupHelper;
import tw.com.alvovik.light.DataBase.LightHelper;
import tw.com.alvovik.light.DataBase.MeshHelper;
import tw.com.alvovik.light.DataBase.TimerHelper;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.ShareSetting.ParserSettingData;
import tw.com.alvovik.light.ShareSetting.ReceiveSetting;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcDialogConfirm;
import tw.com.alvovik.light.widget.BltcDialogInfo;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcDialogSimpleMessage;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;

/**
 * Listens for taps on the back image and on grid items; the grid selection itself is read later
 * from the adapter when the left button is pressed.
 */
public class BltcReceiveDataActivity extends BaseActivity implements View.OnClickListener,
		BltcIconListAdapter.OnItemClickListener {
	/**
	 * Shares the value 1 with PERMISSION_REQUEST_COARSE_LOCATION without conflict, because one
	 * comes back through activity results and the other through permission results.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
	private ImageView imageBack;
	private GridView gridSource;
	private SourceAdapter mAdapter;
	private BltcTwoButtonBar twoButtonBar;
	private BltcDialogMessage dialogWait;
	private BltcDialogSimpleMessage dialogComplete;
	private ReceiveSetting mReceiveSetting;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Tracked so that onDestroy stops the scanner only while a scan is running.
	 */
	private boolean isScanning;
	private Handler mHandler;
	/**
	 * In milliseconds; the scan stop timer and the searching dialog timer both use it, so the
	 * dialog closes at about the time the scan ends.
	 */
	private static final long SCAN_PERIOD = 5000;
	private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
	private static final UUID Transfer_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	private BluetoothLeScanner mLeScanner;
	private List<String> foundDevices;
	private BltcDialogMessage dialogFail;
	private String TAG = this.getClass().getSimpleName();
	/**
	 * Chooses what the completion dialog's button does: reopen the light list in a new task, or
	 * just finish this screen.
	 */
	private boolean isFromBuildTypeActivity = false;
	/**
	 * Replaced for every received setting; each database save callback sets only its own flag.
	 */
	private SaveFlags saveFlags;

	/**
	 * One scanned device. The address is the key for de-duplication and is what ReceiveSetting
	 * connects to; name may be null, in which case the grid shows the address.
	 */
	public class SourceDevice {
		public String address;
		public String name;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bltc_share_data);

		// The extra key must match the sender's string exactly; when it is absent the value is
		// false.
		isFromBuildTypeActivity = getIntent().getBooleanExtra("From Build Type Activity", false);

		mHandler = new Handler();

		imageBack = (ImageView) findViewById(R.id.image_back);
		imageBack.setOnClickListener(this);

		mAdapter = new SourceAdapter(this);
		mAdapter.setOnItemClickListeners(this);
		gridSource = (GridView) findViewById(R.id.grid_source);
		gridSource.setAdapter(mAdapter);

		twoButtonBar = (BltcTwoButtonBar) findViewById(R.id.two_button_bar_share_data);
		twoButtonBar.setOnTwoButtonClickListener(twoButtonClickListener);

		dialogWait = new BltcDialogMessage(this);

		dialogComplete = new BltcDialogSimpleMessage(this);

		dialogFail = new BltcDialogMessage(this);

		// finish() does not return from onCreate, so the remaining setup below still runs before
		// the activity closes.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Log.d(TAG, "This phone/pad not support BluetoothLE");
			finish();
		}

		final BluetoothManager bluetoothManager =
				(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		foundDevices = new ArrayList<String>();

		// Close the screen if the device has no Bluetooth adapter.
		if (mBluetoothAdapter == null) {
			Log.d(TAG, "BlueTooth not supported");
			finish();
		}
	}

	/**
	 * Looks up this package's ApplicationInfo and returns its label from the PackageManager.
	 */
	public String getApplicationName() {
		ApplicationInfo applicationInfo = null;
		PackageManager packageManager = null;
		try {
			packageManager = getApplicationContext().getPackageManager();
			applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException ignored) {
		}
		return (String) packageManager.getApplicationLabel(applicationInfo);
	}

	/**
	 * Only logs a granted coarse-location request; a denial or any other request code causes no
	 * action.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_COARSE_LOCATION:
			    if (grantResults[0]==PackageManager.PERMISSION_GRANTED){
				    Log.d(TAG, "REQUEST_COARSE_LOCATION success");
                }
		}
	}


	/**
	 * Stops any earlier transfer before creating the new one, so at most one ReceiveSetting is
	 * started from here at a time; the wait dialog is shown only if it is not already up.
	 */
	private void startReceiveSetting(SourceDevice device) {
		if (mReceiveSetting != null) {
			mReceiveSetting.stop();
		}
		mReceiveSetting =
				new ReceiveSetting(this, device.address, receiveCompleteCallback);
		mReceiveSetting.start();
		if (!dialogWait.isShowing()) {
			showWaitDialog();
		}
	}

	/**
	 * Skips the dialog when the isShowing flag is false. The dialog's single Cancel button stops
	 * whichever transfer mReceiveSetting holds at the moment of the click.
	 */
	private void showWaitDialog() {
		if (!isShowing) {
			return;
		}
		dialogWait.setTitle(getString(R.string.wait_receive_data_title));
		dialogWait.setMessage(getString(R.string.wait_receive_data_message));
		dialogWait.setButtonName(getString(R.string.button_cancel));
		dialogWait.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
			@Override
			public void onPositiveButtonClick(View view) {
				mReceiveSetting.stop();
			}
		});
		dialogWait.show();
	}

	/**
	 * Posted to the UI thread so it can be called from the transfer callback. All three dialogs
	 * are dismissed first, which leaves only the completion dialog on screen.
	 */
	private void showCompleteDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialogFail.dismiss();
				dialogWait.dismiss();
				dialogComplete.dismiss();
				if (!isShowing) {
					return;
				}
				dialogComplete.setTitle(getString(R.string.receive_data_complete_title));
				dialogComplete.setButtonName(getString(R.string.button_i_know));
				dialogComplete.show();
				dialogComplete.setOnButtonClickListener(new BltcDialogSimpleMessage.OnButtonClickListener() {
					@Override
					public void onPositiveButtonClick(View view) {
						// Opening from the build-type flow replaces the task with the light list;
						// otherwise the screen just closes. Either path re-enables the light
						// list's device data check.
						if (isFromBuildTypeActivity) {
							startBltcGridLightListActivity();
						} else {
							finish();
						}
						BltcGridLightListActivity.setEnableCheckDeviceData(true);
					}
				});
			}
		});
	}

	/**
	 * Posted to the UI thread. Any failure dialog already shown is closed before a new one is
	 * built with msg as its message. The wait dialog is not touched here.
	 */
	private void showFailDialog(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialogFail.dismiss();
				if (!isShowing) {
					return;
				}
				dialogFail.setTitle(getString(R.string.transfer_fail));
				dialogFail.setMessage(msg);
				dialogFail.setButtonName(getString(R.string.button_i_know));
				dialogFail.show();
				dialogFail.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
					@Override
					public void onPositiveButtonClick(View view) {
					}
				});
			}
		});
	}

	/**
	 * Used for the connect time-out case: it closes the wait dialog and any failure dialog, then
	 * reuses dialogFail with the attention title and the cannot-connect text.
	 */
	private void showConnectFailDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialogWait.dismiss();
				dialogFail.dismiss();
				if (!isShowing) {
					return;
				}
				dialogFail.dismiss();
				dialogFail.setTitle(getString(R.string.attention_title));
				dialogFail.setMessage(getString(R.string.can_not_connect_device));
				dialogFail.setButtonName(getString(R.string.button_i_know));
				dialogFail.show();
				dialogFail.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
					@Override
					public void onPositiveButtonClick(View view) {
					}
				});
			}
		});
	}

	/**
	 * CLEAR_TASK together with NEW_TASK starts the light list as the root of a fresh task, and the
	 * current activities are dropped; finish() also closes this screen.
	 */
	private void startBltcGridLightListActivity() {
		Log.d(TAG, "startBltcGridLightListActivity");
		Intent intent = new Intent(this, BltcGridLightListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * The left button does nothing until a grid item is selected; the right button behaves like
	 * Back.
	 */
	private BltcTwoButtonBar.OnTwoButtonClickListener twoButtonClickListener =
			new BltcTwoButtonBar.OnTwoButtonClickListener() {
				@Override
				public void clickLeft() {
					SourceDevice device = mAdapter.getSelectedDevice();
					if (device != null) {
						startReceiveSetting(device);
					}
				}

				@Override
				public void clickRight() {
					onBackPressed();
				}
			};

	private ReceiveSetting.ReceiveCompleteCallback receiveCompleteCallback =
			new ReceiveSetting.ReceiveCompleteCallback() {
				@Override
				public void onComplete(String settingString) {
					Log.d(TAG, "Receive setting complete");
					// An empty or null string is only logged here; the parse result below decides
					// between failure and success.
					if (settingString == null || settingString.length() == 0) {
						BltcDebug.DbgLog(TAG, "receive result abnormal");
					}
					BltcDebug.DbgLog(TAG, "receiveCompleteCallback, receive setting string \n" + settingString);

					ParserSettingData.Setting setting = ParserSettingData.parse(settingString);
					// On a parse failure, nothing has been cleared yet, so the existing lights,
					// groups, timers and mesh are kept.
					if (setting == null) {
						BltcDebug.DbgLog(TAG, "Parse setting NG");
						dialogWait.dismiss();
						showFailDialog(getString(R.string.transfer_fail));
						return;
					}

					// Clearing first makes the received setting replace the stored data instead of
					// merging into it.
					clearAllData();

					BltcLights.getInstance().updateFromShareSetting((setting));
					BltcGroups.getInstance().updateFromShareSetting(setting);
					BltcTimers.getInstance().updateFromShareSetting(setting);

					TelinkLightApplication application = TelinkLightApplication.getApp();
					// The current mesh object is reused when one exists; only its name and
					// password come from the setting.
					Mesh mesh = application.getMesh() != null ? application.getMesh() : new Mesh();
					mesh.name = setting.name;
					mesh.password = setting.pw;
					application.setupMesh(mesh);

					saveFlags = new SaveFlags();

					// Each save reports through its own callback. The completion dialog below is
					// shown without waiting for them, and the callbacks only set flags and log.
					DatabaseController controller = DatabaseController.getInstance();
					controller.saveBltcLights(new LightHelper.SaveLightsCompleteCallback() {
						@Override
						public void onComplete() {
							saveFlags.lights = true;
							Log.d(TAG, "ReceiveData, save lights done");
						}
					});
					controller.saveBltcGroups(new GroupHelper.GroupOperationCompleteCallback() {
						@Override
						public void onComplete() {
							saveFlags.groups = true;
							Log.d(TAG, "ReceiveData, save groups done");
						}
					});
					controller.saveBltcTimers(new TimerHelper.SaveTimerCompleteCallback() {
						@Override
						public void onComplete() {
							saveFlags.timers = true;
							Log.d(TAG, "ReceiveData, save timers done");
						}
					});
					controller.saveMesh(mesh, new MeshHelper.SaveMeshCompleteCallback() {
						@Override
						public void onComplete() {
							saveFlags.mesh = true;
							Log.d(TAG, "ReceiveData, save mesh done,mesh=" + mesh.name);
						}
					});

					// After the saves are started, the service adapter is put into idle mode and
					// the same mesh is applied to the application a second time.
					application = TelinkLightApplication.getApp();
					TelinkLightService.Instance().getAdapter().idleMode(true);
					application.setupMesh(mesh);

					dialogWait.dismiss();

					showCompleteDialog();
					BltcGridLightListActivity.setEnableCheckDeviceData(true);
				}

				@Override
				public void onFail(String msg) {
					// Failures are routed by exact message text: a connect time-out and a
					// disconnect during receive get dedicated texts, and any other message is
					// shown unchanged.
					if (msg.equals("Connect time out")) {
						showConnectFailDialog();
					} else if (msg.equals("Disconnected while receive")) {
						showFailDialog(getString(R.string.receive_fail_transfer_cancel));
					} else {
						showFailDialog(msg);
					}
				}
			};

	/**
	 * Kept separate from mHandler. This one times the searching dialog and mHandler times the scan
	 * stop; onDestroy clears both.
	 */
	Handler handler = new Handler();

	/**
	 * Logs the name, address and any advertised service UUIDs. The same device is reported many
	 * times during a scan, so it is added only when its address is not yet listed.
	 */
	private ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult scanResult) {
			BluetoothDevice device = scanResult.getDevice();
			String deviceInfo = device.getName() + " - " + device.getAddress();
			List<ParcelUuid> uuids = scanResult.getScanRecord().getServiceUuids();
			if (uuids != null) {
				for (int i = 0; i < uuids.size(); i++) {
					deviceInfo += " " + uuids.get(i).toString();
				}
			}
			Log.d(TAG, "Scan, deviceInfo:" + deviceInfo);
			SourceDevice sourceDevice = new SourceDevice();
			sourceDevice.name = device.getName();
			sourceDevice.address = device.getAddress();
			if (!mAdapter.isAddressExist(sourceDevice.address)) {
				mAdapter.add(sourceDevice);
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			Log.e("Scan", "Scan attempt failed");
		}
	};

	/**
	 * Stops the transfer and drops both pending timers, so no delayed dialog or scan stop runs
	 * after destruction, then stops the scan if one is running.
	 */
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestory()");
		if (mReceiveSetting != null) {
			mReceiveSetting.stop();
		}
		handler.removeCallbacksAndMessages(null);
		mHandler.removeCallbacksAndMessages(null);
		if (isScanning) {
			stopScan();
		}
		if (dialogWait != null) {
			dialogWait.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Asks the user to turn on Bluetooth when it is off. A new scan and searching dialog start on
	 * every resume, including the return from the enable prompt.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!mBluetoothAdapter.isEnabled()) {
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
		}
		scanLeDevice(true);
		showSearchingDialog();
	}

	/**
	 * After SCAN_PERIOD the dialog is dismissed. If at least one device was found, the grid is
	 * refreshed; with zero devices, the retry prompt is shown instead.
	 */
	private void showSearchingDialog() {
		if (!isShowing) {
			return;
		}
		final BltcDialogInfo searchingDialog = new BltcDialogInfo(this);
		searchingDialog.setTitle("");
		searchingDialog.setMessage(getString(R.string.receive_data_searching_device_message));
		searchingDialog.show();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (searchingDialog != null && searchingDialog.isShowing()) {
					searchingDialog.dismiss();
				}
				if (mAdapter.getCount() > 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mAdapter.notifyDataSetChanged();
						}
					});
				} else {
					showPromptDialog();
				}
			}
		}, SCAN_PERIOD);
	}

	/**
	 * Retry starts a new scan and a new searching dialog, and Cancel closes the screen. Any
	 * exception raised while building the dialog is only logged.
	 */
	private void showPromptDialog() {
		try {
			if (!isShowing) {
				return;
			}
			BltcDialogConfirm dialogConfirm = new BltcDialogConfirm(this);
			dialogConfirm.setTitle(getString(R.string.warnning_title));
			dialogConfirm.setMessage(getString(R.string.receive_data_prompt_message));
			dialogConfirm.setButtonName(getString(R.string.button_retry), getString(R.string.button_cancel));
			dialogConfirm.show();
			dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
				@Override
				public void onPositiveButtonClick(View view) {
					scanLeDevice(true);
					showSearchingDialog();
				}

				@Override
				public void onNegativeButtonClick(View view) {
					finish();
				}
			});
		} catch (Exception e) {
			Log.d(TAG, "showPromptDialog\n" + e.toString());
		}

	}

	/**
	 * In both branches the options menu is invalidated afterwards, so it is rebuilt from the new
	 * scanning state.
	 */
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			isScanning = true;
			startScan();
		} else {
			stopScan();
			isScanning = false;
		}
		invalidateOptionsMenu();
	}

	/**
	 * With no scanner available, for example while Bluetooth is off, it returns with isScanning
	 * false and schedules no stop timer. Otherwise the scan is stopped after SCAN_PERIOD.
	 */
	private void startScan() {
		BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
		if (scanner == null) {
			isScanning = false;
			return;
		}
		mLeScanner = scanner;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				isScanning = false;
				stopScan();
			}
		}, SCAN_PERIOD);
		ScanFilter.Builder serviceUUIDFilterBuilder = new ScanFilter.Builder();
		// The second call replaces the first, so only the last service UUID filters the scan.
		serviceUUIDFilterBuilder.setServiceUuid(new ParcelUuid(Transfer_UUID));
		serviceUUIDFilterBuilder.setServiceUuid(ParcelUuid.fromString("e20a39f4-73f5-4bc4-a12f-17d1ad07a961"));
		ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
		List<ScanFilter> scanFilters = new ArrayList<>();
		scanFilters.add(serviceUUIDFilterBuilder.build());
		mLeScanner.startScan(scanFilters, scanSettingsBuilder.build(), scanCallback);
		isScanning = true;
	}

	/**
	 * Uses the scanner stored by the last successful startScan, because mLeScanner is assigned
	 * only there.
	 */
	private void stopScan() {
		mLeScanner.stopScan(scanCallback);
		isScanning = false;
		Log.d(TAG, "stopScan");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.image_back:
				onBackPressed();
				break;
		}
	}

	/**
	 * Only logs the device. Selection is kept by the base adapter in single-select mode and read
	 * by getSelectedDevice.
	 */
	@Override
	public void onItemClick(int position) {
		SourceDevice device = mAdapter.get(position);
		Log.d(TAG, "Click on " + device.name + ":" + device.address);
	}

	/**
	 * mSourceDevices is parallel to the arrays passed to the base adapter, so grid position i is
	 * list index i. updateData must run after every change to keep them aligned.
	 */
	private class SourceAdapter extends BltcIconListAdapter {
		private ArrayList<SourceDevice> mSourceDevices;

		public SourceAdapter(Context context) {
			super(context);
			mSourceDevices = new ArrayList<SourceDevice>();
			setSelectedMode(BltcIconListAdapter.SelectMode.SINGLE_SELECT);
			setSelectedIcon(R.drawable.icon_mark_plus);
		}

		public void add(SourceDevice sourceDevice) {
			mSourceDevices.add(sourceDevice);
			updateData();
			Log.d(TAG, "SourceAdapter add " + sourceDevice.name + ":" + sourceDevice.address +
					",size()=" + mSourceDevices.size());
		}

		public void remove(SourceDevice sourceDevice) {
			mSourceDevices.remove(sourceDevice);
			updateData();
		}

		public SourceDevice get(int position) {
			if (position < mSourceDevices.size()) {
				return mSourceDevices.get(position);
			} else {
				return null;
			}
		}

		/**
		 * Rebuilds both arrays from scratch after each change. For example, a device whose name is
		 * null or empty is labelled with its address, and every entry gets the phone icon.
		 */
		private void updateData() {
			Integer icons[] = new Integer[mSourceDevices.size()];
			String names[] = new String[mSourceDevices.size()];
			for (int i = 0; i < mSourceDevices.size(); i++) {
				icons[i] = R.drawable.phone;
				SourceDevice device = mSourceDevices.get(i);
				if (device.name != null && device.name.length() > 0) {
					names[i] = device.name;
				} else {
					names[i] = device.address;
				}
			}
			super.setData(icons, names);
		}

		/**
		 * Walks the base adapter's positions and returns the device at the first selected one, or
		 * null when nothing is selected.
		 */
		public SourceDevice getSelectedDevice() {
			for (int i = 0; i < super.getCount(); i++) {
				if (isSelected(i)) {
					return mSourceDevices.get(i);
				}
			}
			return null;
		}

		/**
		 * Linear search by exact address string; null entries are skipped.
		 */
		public boolean isAddressExist(String address) {
			for (int i = 0; i < mSourceDevices.size(); i++) {
				SourceDevice device = mSourceDevices.get(i);
				if (device != null && device.address.equals(address)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * One completion flag per database save started in receiveCompleteCallback.
	 */
	private class SaveFlags {
		boolean lights = false;
		boolean groups = false;
		boolean timers = false;
		boolean mesh = false;
	}

	/**
	 * Empties each singleton by removing index 0 until its size is zero, then clears the database
	 * through the controller.
	 */
	private void clearAllData() {
		BltcLights lights = BltcLights.getInstance();
		while (lights.size() > 0) {
			lights.remove(0);
		}

		BltcGroups groups = BltcGroups.getInstance();
		while (groups.size() > 0) {
			groups.remove(0);
		}

		BltcTimers timers = BltcTimers.getInstance();
		while (timers.size() > 0) {
			timers.remove(0);
		}

		DatabaseController db = DatabaseController.getInstance();
		db.cleardDb();
	}
}
