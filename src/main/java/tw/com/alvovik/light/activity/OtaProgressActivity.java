/*
 * Runs a firmware upgrade screen: the launching intent supplies the bin file, an optional direct
 * target MAC and a continue type, which are handed to a MyOTA built with this activity's callback.
 * MyOTA reports progress, device versions and errors through that callback; progress drives two
 * bars, version reports fill the result grid and restart a delayed result display, and errors open
 * a failure dialog. Back navigation is blocked from startOta until an error, the result display or
 * a confirmed stop re-enables it. On leaving, the activity returns RESULT_OK only if results were
 * shown, otherwise RESULT_OTA_FAIL, and turns auto connect on the light list back on.
 */
package tw.com.alvovik.light.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telink.bluetooth.light.DeviceInfo;

import java.util.ArrayList;

import tw.com.alvovik.light.MeshCommand.MyOTA;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BinFilesData;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcDialogConfirm;
import tw.com.alvovik.light.widget.BltcDialogMessage;

public class OtaProgressActivity extends BaseActivity  {
	private static final String TAG = OtaProgressActivity.class.getSimpleName();
	
	public static final int REQUEST_PROGRESS_OTA = 6020;
	public static final int  RESULT_OTA_FAIL = 6030;
	
	public final static String EXTRA_CONTINUE_MESH_OTA = "Extra continue mesh OTA";
	public final static String EXTRA_BIN_FILE_DATA = "Extra bin file data";
	public final static String EXTRA_DIRECT_OTA_MAC_ADDRESS = "Extra direct OTA mac address";
	public final static String EXTRA_UPDATE_MESH_ADDRESS_LIST = "OtaProgressActivity_UpdateDeviceMeshAddressList";
	
	private ImageView imageBack;
	private TextView textOtaMessage;
	private TextView textDirectOtaProgress;
	private TextView textMeshOtaProgress;
	private TextView textOtaResult;
	private ProgressBar progressDirectOta;
	private ProgressBar progressMeshOta;
	
	private GridView deviceList;
	private Button buttonStopMeshOta;
	
	/**
	 * Set false by startOta; only showErrorDialog, showOtaResult and a confirmed stop set it back
	 * to true, so both the back key and the back arrow do nothing in between.
	 */
	private boolean enableBackPressed = true;
	/**
	 * Becomes true only in showOtaResult and decides which result code onBackPressed returns.
	 */
	private boolean isOtaComplete = false;
	private Handler mHandler = new Handler();
	private BinFilesData.BinFileData mBinFileData;
	
	private final ArrayList<Integer> mDeviceAddrList = new ArrayList<>();
	private OtaResultAdapter  mAdapter;
	private String mDirectOtaMacAddress = null;
	/**
	 * Defaults to 0 when the extra is absent; it is passed to MyOTA and also checked in startOta.
	 */
	private int continueType = 0;
	
	private MyOTA myOta;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ota_progress);
		
		mBinFileData = (BinFilesData.BinFileData)getIntent().getSerializableExtra(EXTRA_BIN_FILE_DATA);
		mDirectOtaMacAddress = getIntent().getStringExtra(EXTRA_DIRECT_OTA_MAC_ADDRESS);
		continueType = getIntent().getIntExtra(EXTRA_CONTINUE_MESH_OTA, 0);
		// initView must run before startOta, which writes to these views, and myOta must be built
		// before startOta calls it.
		initView();
		myOta = new MyOTA(OtaProgressActivity.this, otaCallback,  mBinFileData,continueType);
		startOta();	
		
		// Auto connect stays off for this screen's lifetime; onBackPressed and onDestroy turn it
		// back on.
		BltcGridLightListActivity.setEnableAutoConnect(false);
		
		// Log
		String macString = "null";
		if(TelinkLightApplication.getApp().getConnectDevice() != null && TelinkLightApplication.getApp().getConnectDevice().macAddress != null)
		{
			macString = TelinkLightApplication.getApp().getConnectDevice().macAddress;
		}
		BltcDebug.DbgLog(TAG, "onCreate, connect device is " + macString);
	}
	
	private void initView(){
		imageBack = (ImageView) findViewById(R.id.image_back);
		imageBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// The back arrow stays hidden until an error or the final result makes leaving allowed.
		imageBack.setVisibility(View.INVISIBLE);
		textOtaMessage = (TextView) findViewById(R.id.textOtaMessage);
		textDirectOtaProgress = (TextView) findViewById(R.id.textDirectOtaProgress);
		textMeshOtaProgress = (TextView) findViewById(R.id.textMeshOtaProgress);
		textOtaResult = (TextView) findViewById(R.id.textOtaResult);
		textOtaResult.setVisibility(View.INVISIBLE);
		progressDirectOta = (ProgressBar) findViewById(R.id.progressDirectOta);
		progressDirectOta.setProgress(0);
		progressMeshOta = (ProgressBar) findViewById(R.id.progressMeshOta);
		progressMeshOta.setProgress(0);
		
		deviceList = (GridView) findViewById(R.id.deviceList);
		deviceList.setVisibility(View.INVISIBLE);
		mAdapter = new OtaResultAdapter(this);		
		deviceList.setAdapter(mAdapter);
		
		buttonStopMeshOta = (Button)this.findViewById(R.id.buttonStopMeshOta);
		buttonStopMeshOta.setVisibility(View.INVISIBLE);
		buttonStopMeshOta.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				stopMeshOTA();
			}
		});
	}
	
	/**
	 * The callbacks that report progress, version mismatches and onError post their view work
	 * through runOnUiThread; meshError, onScanTimeout and parseFileError call showErrorDialog
	 * directly.
	 */
	private MyOTA.Callback otaCallback = new MyOTA.Callback() {
		
		@Override
		public void updateFileVersion(String version) {
			BltcDebug.DbgLog(TAG, "updateFileVersion " + version);
		}
		
		@Override
		public void onOTAComplete(String string) {
			BltcDebug.DbgLog(TAG, "onOTAComplete," + string);
		}
		
		@Override
		public void meshError() {
			BltcDebug.DbgLog(TAG, "meshError");
			showErrorDialog();
		}

		@Override
		public void OTAProgress(final int percent) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDirectOta.setProgress(percent);
					// For percent 42 the label reads the direct progress string followed by
					// ",42%".
					textDirectOtaProgress.setText(getString(R.string.direct_ota_progress) + "," + percent+"%");
					buttonStopMeshOta.setVisibility(View.INVISIBLE);
					
				}
			});
		}

		@Override
		public void MeshOTAProgress(final int percent) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The first mesh progress report means the direct phase has ended, so the
					// direct bar is forced to 100 once and left there.
					if(progressDirectOta.getProgress() != 100)
					// leave ota mode
					{
						progressDirectOta.setProgress(100);
						textDirectOtaProgress.setText(getString(R.string.direct_ota_progress) + ",100%");
					}
					
					progressMeshOta.setProgress(percent);
					textMeshOtaProgress.setText(getString(R.string.mesh_ota_progress) + "," +percent + "%");
					// The stop button appears only during the mesh phase; direct progress and the
					// result display hide it again.
					buttonStopMeshOta.setVisibility(View.VISIBLE);
					
				}
			});
		}


		@Override
		public void onScanTimeout(Runnable quit, Runnable retry) {
			BltcDebug.DbgLog(TAG, "onScanTimeout, quit");
			// The quit action from MyOTA is run and the retry action is ignored, so a scan timeout
			// always ends in the failure dialog.
			quit.run();
			showErrorDialog();
		}

		@Override
		public void parseFileError() {
			BltcDebug.DbgLog(TAG, "parseFileError");
			showErrorDialog();
		}

		@Override
		public void doFinish() {
			BltcDebug.DbgLog(TAG, "doFinish");
		}

		@Override
		public void updateDeviceVersion(final int meshAddress, String version) {
			final BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddress);
			// Reports for mesh addresses unknown to BltcLights are logged and dropped, so they
			// never reach the result grid.
			if(light == null){
				BltcDebug.DbgLog(TAG, "meshAddress " + meshAddress + " is not exist in BltcLights");
				return;
			}
			else
			{
				if(version != null)
				{
					light.fwVer = version;
					BltcDebug.DbgLog(TAG, "updateDeviceVersion, " + light.name + ",fwVer=" + version + ",status=" + light.status.name());
				}
				else
				{
					BltcDebug.DbgLog(TAG, "version is null");
				}
				
				// The adapter is updated even when version is null; a null fwVer is later counted
				// as a failure.
				mAdapter.updateFwVer(meshAddress, version);
				mHandler.removeCallbacks(runnableShowOtaResult);
				// Each report cancels and restarts the 1.5 s timer, so results appear only after
				// reports stop. Reports at 0, 1 and 2 s fire the runnable at 3.5 s, and the result
				// shows 1.5 s later, at 5 s.
				mHandler.postDelayed(runnableShowOtaResult, 1500);
				
				// In direct OTA mode, if result is fail, inform user.
				if(isDirectOtaOnly() && light.macAddress.equals(mDirectOtaMacAddress))
				{
					// In direct mode a missing or mismatched version on the target opens the
					// failure dialog, while the result runnable scheduled above still runs.
					if(light.fwVer == null || !light.fwVer.equals(mBinFileData.ver))
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showErrorDialog();
							}
						});
					}
				}
				
			}
		}
		

		@Override
		public void onError(String err) {
			BltcDebug.DbgLog(TAG, "onError," + err);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showErrorDialog();
				}
			});
		}
	};
	
	private Runnable runnableShowOtaResult = new Runnable() {
		@Override
		public void run() {
			BltcDebug.DbgLog(TAG, "runnableShowOtaResult run");
			// Half a second after this runnable runs, the service adapter is asked to refresh
			// notifications; the login state is only logged.
			mHandler.postDelayed(new Runnable() 
			{
				@Override
				public void run() {
					BltcDebug.DbgLog(TAG, "runnableShowOtaResult, enable autoConnect and trig online status notify");
					boolean loginResult = TelinkLightService.Instance().isLogin();
					
					BltcDebug.DbgLog(TAG, "runnableShowOtaResult, isLogIn=" + loginResult);
					TelinkLightService.Instance().getAdapter().updateNotification();
				}
			}, 500);
			// The result screen and grid refresh follow 1.5 s after this runnable, so the grid
			// shows every version reported by then.
			mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run() {
					BltcDebug.DbgLog(TAG, "runnableShowOtaResult, show OTA result");
					showOtaResult();
					mAdapter.notifyDataSetChanged();
				}
			}, 1500);
			
			buttonStopMeshOta.setVisibility(View.INVISIBLE);
		}
	};
	
	private boolean isDirectOtaOnly(){
		// A null or empty MAC extra both mean a mesh upgrade rather than a direct one.
		return (mDirectOtaMacAddress != null && mDirectOtaMacAddress.length() > 0);		
	}
	
	private void startOta(){
		textOtaMessage.setText(getString(R.string.ota_processing_message));
		textOtaResult.setVisibility(View.INVISIBLE);
		deviceList.setVisibility(View.INVISIBLE);
		enableBackPressed = false;
		
		// The screen is kept on during the upgrade; showErrorDialog and showOtaResult clear the
		// flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// In direct mode only the direct bar is meaningful, so the mesh label and bar are hidden.
		if(isDirectOtaOnly()){
			myOta.setDirectOTATarget(mDirectOtaMacAddress);
			
			textMeshOtaProgress.setVisibility(View.INVISIBLE);
			progressMeshOta.setVisibility(View.INVISIBLE);
		}
		
		// Continue type 34 does not start a new OTA here
		if(continueType != 34){
			myOta.startOta();
		}
		
	}
	
	private void showErrorDialog(){
		
		// The device cache is refreshed and leaving is re-enabled before the dialog opens, so its
		// button's onBackPressed call goes through and returns RESULT_OTA_FAIL unless results were
		// already shown.
		TelinkLightService.Instance().refreshDeviceCache();
		enableBackPressed = true;
		imageBack.setVisibility(View.VISIBLE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		BltcDialogMessage dialog = new BltcDialogMessage(this);
		dialog.setTitle(getString(R.string.attention_title));
		dialog.setMessage(getString(R.string.message_ota_fail));
		dialog.setButtonName(getString(R.string.button_confirm));
		dialog.show();
		dialog.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
			@Override
			public void onPositiveButtonClick(View view) {
				onBackPressed();
			}
		});
	}
	
	private void showOtaResult(){
		isOtaComplete = true;
		enableBackPressed = true;

		// For a bin named "X" with ver "1.2" the message becomes "X 1.2 " followed by the
		// completion text.
		textOtaMessage.setText(mBinFileData.name + " " + mBinFileData.ver + " " + getString(R.string.ota_complete));
		imageBack.setVisibility(View.VISIBLE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The per-device grid and its success/fail summary are shown only for mesh upgrades.
		if(!isDirectOtaOnly()){
			textOtaResult.setVisibility(View.VISIBLE);
			deviceList.setVisibility(View.VISIBLE);
		}
		
		buttonStopMeshOta.setVisibility(View.INVISIBLE);
		
		// Log
		String macString = "null";
		DeviceInfo connectDevice = TelinkLightApplication.getApp().getConnectDevice();
		if(connectDevice != null && connectDevice.macAddress != null)
		{
			macString = connectDevice.macAddress;
		}
		BltcDebug.DbgLog(TAG, "showOtaResult, connected device is " + macString);
	}
	
	private void updateTextOtaResult(int successCount, int failCount){
		// Fills the two integer placeholders of the resource string with the success and fail
		// counts, in that order.
		String updateText = String.format(getString(R.string.ota_result_with_success_fail_cnt),
											successCount, failCount);
		
		textOtaResult.setText(updateText);
	}
	
	@Override
	public void onBackPressed() {
		
		if(!enableBackPressed){
			return;
		}
		
		if(isOtaComplete){
			BltcDebug.DbgLog(TAG, "setResult RSUULT_OK");
			// RESULT_OK is returned only after showOtaResult has run; every other exit, including
			// error and stop, returns RESULT_OTA_FAIL.
			setResult(RESULT_OK);
		}else{
			BltcDebug.DbgLog(TAG, "setResult RSUULT_OTA_FAIL");
			setResult(RESULT_OTA_FAIL);
		}
		
		super.onBackPressed();
		finish();
		
		BltcGridLightListActivity.setEnableAutoConnect(true);
	}
	
	@Override
	protected void onDestroy() {
		// Pending result runnables are dropped so they cannot update views after the activity is
		// destroyed.
		mHandler.removeCallbacksAndMessages(null);

		BltcGridLightListActivity.setEnableAutoConnect(true);

		super.onDestroy();
	}
	
	private void stopMeshOTA(){
		BltcDialogConfirm dialog = new BltcDialogConfirm(this);
		dialog.setTitle(getString(R.string.warnning_title));
		dialog.setMessage(getString(R.string.stop_mesh_fw_upgrade));
		dialog.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
		dialog.show();
		dialog.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
			@Override
			public void onPositiveButtonClick(View view) {
				// A confirmed stop halts MyOTA and forces leaving allowed, so the screen closes
				// with RESULT_OTA_FAIL unless results were already shown; cancel does nothing.
				if(myOta != null){
					myOta.stopOTA();
				}
				enableBackPressed = true;
				onBackPressed();
			}
			
			@Override
			public void onNegativeButtonClick(View view) {
				
			}
		});
	}
	
	/**
	 * Holds only lights that reported a version during this run; multi-select with a minus icon
	 * serves as the mark for devices whose version does not match the bin file.
	 */
	public class OtaResultAdapter extends BltcIconListAdapter
	{	
		ArrayList<BltcLight> mDevices = new ArrayList<>();
		
		public OtaResultAdapter(Context context){
			super(context);
			super.setSelectedMode(BltcIconListAdapter.SelectMode.MULTI_SELECT);
			super.setSelectedIcon(R.drawable.icon_mark_minus);
		}

		/**
		 * New addresses are looked up in BltcLights and added only when found and not flagged
		 * unavailable; a known address just has its version replaced.
		 */
		public void updateFwVer(int meshAddr, String fwVersion) {
			
			BltcLight lightUpgrade = getDeviceByMeshAddr(meshAddr);
			if(lightUpgrade == null)
			{
				// Not in the list yet: add it so it shows on the UI
				lightUpgrade = BltcLights.getInstance().getByMeshAddress(meshAddr);
				
				if(lightUpgrade != null
					&& !BltcLights.getInstance().isNotAvailable(lightUpgrade))
				{
					lightUpgrade.fwVer = fwVersion;
					mDevices.add(lightUpgrade);
				}
			}
			else
			{
				lightUpgrade.fwVer = fwVersion;
			}
		}

		/**
		 * Linear scan of the reported devices; returns the first with a matching mesh address, or
		 * null.
		 */
		private BltcLight getDeviceByMeshAddr(int meshAddr) {
			BltcLight result = null;
			for(int i = 0; i < mDevices.size(); i++){
				if(mDevices.get(i).meshAddress == meshAddr){
					result = mDevices.get(i);
					break;
				}
			}
			return result;
		}
		
		@Override
		public void notifyDataSetChanged() {
		
			// Icons, names and versions are built in mDevices order, so position i in every array
			// refers to the same light.
			ArrayList<Integer> lightIconResIds = new ArrayList<Integer>();
			ArrayList<String> lightNames = new ArrayList<String>();
			
			for(int i = 0; i < mDevices.size(); i++){
				lightIconResIds.add(BltcLights.getInstance().getLightIconResIdOnOrOffLine(mDevices.get(i)));
				lightNames.add(mDevices.get(i).name);
			}
			super.setData(lightIconResIds.toArray(new Integer[lightIconResIds.size()]),
					lightNames.toArray(new String[lightNames.size()]));
			
			ArrayList<String> versions = new ArrayList<String>();
			for(int i = 0; i < mDevices.size();i++){
				versions.add(mDevices.get(i).fwVer);
			}
			super.setSubNames(versions);
			super.setSubNameVisibility(View.VISIBLE);
			
			
			int failCount = 0;
			for(int i = 0 ; i< mDevices.size(); i++){
				final BltcLight light = mDevices.get(i);
				String fwVer = light.fwVer;

				// With bin ver "1.2" and devices at "1.2", "1.1" and null, the last two are
				// marked, giving failCount 2 and successCount 1.
				if(fwVer == null || !fwVer.equals(mBinFileData.ver)){
					super.setSelected(i, true);
					failCount = failCount + 1;
				}
			}
			
			final int failCnt = failCount;
			int successCount = mDevices.size() - failCount;
			if(successCount < 0)
				successCount = 0;
			
			final int successCnt = successCount;
			// The summary text is posted to the UI thread because this method does not itself
			// guarantee it runs there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateTextOtaResult(successCnt, failCnt);
				}
			});
			
			super.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			
			// Disable click event
			view.setOnClickListener(null);
			view.setOnLongClickListener(null);
			
	        return view;
		}
	}

	
}
