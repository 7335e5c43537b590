/*
 * Lets the user review and reassign the keys of a mesh device, then write the new assignment back
 * to it. onCreate reads the device address and key count from the intent and sizes three parallel
 * arrays to that count: function, group id and scene id per key. It then attaches a key fragment
 * and asks the device for its current settings behind a busy dialog. Tapping a key opens
 * WsSettingSelectButtonActivity with the arrays, and its result replaces them and is pushed into
 * the fragment. The save button sends the arrays with WsKeyUpdateSettingHelper and opens the
 * completion screen on success.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import tw.com.alvovik.light.MeshCommand.GetFirebeeRemoteKeySettingHelper;
import tw.com.alvovik.light.MeshCommand.WsKeyUpdateSettingHelper;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.fragments.WsSettingBaseFragment;
import tw.com.alvovik.light.fragments.WsSettingKey1Fragment;
import tw.com.alvovik.light.fragments.WsSettingKey2Fragment;
import tw.com.alvovik.light.fragments.WsSettingKey3Fragment;
import tw.com.alvovik.light.fragments.WsSettingKey4Fragment;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogMessage;

public class WsSettingTwoActivity extends BaseActivity {
    private final String TAG = "WsSettingTwoActivity";
    /**
     * Request code for the key-selection screen; onActivityResult acts only on results that carry
     * this code.
     */
    public static final int REQUEST_CODE_WS_KEY_SETTING = 2011;
    /**
     * These extra keys are used both to send the three arrays and the key position to the
     * selection screen and to read the edited arrays back from its result.
     */
    public static final String EXTRA_WS_KEY_FUNCTIONS = "ws key functions";
    public static final String EXTRA_WS_KEY_GROUPS = "ws key groups";
    public static final String EXTRA_WS_CURRENT_BUTTON_ID = "ws current button id";
    public static final String EXTRA_WS_KEY_SCENES = "ws key scenes";
    public static final String EXTRA_TARGET_ADDRESS = "Extra ws target address";
    public static final int REQUEST_CODE_WS_TARGET_ADDRESS = 13001;
    public static final int RESULT_TARGET_ADDRESS = 13002;

    /**
     * Mesh address of the device being edited, taken from the intent (0 if absent). The fetch
     * callbacks compare against it to ignore replies meant for other devices.
     */
    protected int mWsAddr;
    /**
     * Number of keys: it sizes the three arrays and chooses the fragment. A missing extra gives 0,
     * which yields empty arrays and the one-key fragment.
     */
    protected int workingMode = 0;
    /**
     * Parallel per-key arrays indexed by key position, so entry i of each describes the same key.
     * They are filled from the device, replaced wholesale by the selection screen's result and
     * sent as they are on save.
     */
    protected int[] mFunctions;
    protected int[] mGroupIds;
    protected int[] mSceneIds;

    private Button saveButton;
    private ImageView imageBack;
    /**
     * setFragment assigns exactly one of these four fields; the others stay null, so code must use
     * the one that matches the attached layout.
     */
    private WsSettingKey1Fragment wsSettingKey1Fragment;
    private WsSettingKey2Fragment wsSettingKey2Fragment;
    private WsSettingKey3Fragment wsSettingKey3Fragment;
    private WsSettingKey4Fragment wsSettingKey4Fragment;

    protected FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ws_setting_two);

        mWsAddr = this.getIntent().getIntExtra("BltcWsAddress",0);
        workingMode = this.getIntent().getIntExtra("BltcWsWorkingMode", 0);

        imageBack = (ImageView)findViewById(R.id.ws_setting_image_back);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Allocated before the fetch starts because its success callback copies exactly
        // workingMode entries into these arrays.
        mFunctions = new int[workingMode];
        mGroupIds = new int[workingMode];
        mSceneIds = new int[workingMode];
        
        saveButton = (Button)findViewById(R.id.ws_setting_save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSetting();
            }
        });

        // setFragment runs before getRemoteKeySetting so that a fragment field is set by the time
        // fetched values are pushed into it.
        setFragment();
        getRemoteKeySetting();
    }

    /**
     * Attaches the key fragment. If the container already holds one of the four key fragments, as
     * after the activity is recreated, that instance is kept and its type takes precedence over
     * workingMode. Otherwise a new fragment is built for workingMode.
     */
    private void setFragment () {
    	fragmentManager = getSupportFragmentManager();
    	Fragment fragment = fragmentManager.findFragmentById(R.id.ws_setting_fragment_layout);
    	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if(fragment != null && fragment instanceof WsSettingKey1Fragment) {
        	wsSettingKey1Fragment = (WsSettingKey1Fragment)fragment;
        	// The listener is set on every path so that key taps in whichever fragment is attached
        	// reach startSelectTarget.
        	wsSettingKey1Fragment.setOnClickListener(listener);
            BltcDebug.DbgLog(TAG, "find wsSettingKey1Fragment");
            fragmentTransaction.replace(R.id.ws_setting_fragment_layout, wsSettingKey1Fragment).commit();
            return;
        }
        if(fragment != null && fragment instanceof WsSettingKey2Fragment) {
        	wsSettingKey2Fragment = (WsSettingKey2Fragment)fragment;
        	wsSettingKey2Fragment.setOnClickListener(listener);
            BltcDebug.DbgLog(TAG, "find wsSettingKey2Fragment");
            fragmentTransaction.replace(R.id.ws_setting_fragment_layout, wsSettingKey2Fragment).commit();
            return;
        }
        if(fragment != null && fragment instanceof WsSettingKey3Fragment) {
        	wsSettingKey3Fragment = (WsSettingKey3Fragment)fragment;
        	wsSettingKey3Fragment.setOnClickListener(listener);
            BltcDebug.DbgLog(TAG, "find wsSettingKey3Fragment");
            fragmentTransaction.replace(R.id.ws_setting_fragment_layout, wsSettingKey3Fragment).commit();
            return;
        }
        if(fragment != null && fragment instanceof WsSettingKey4Fragment) {
        	wsSettingKey4Fragment = (WsSettingKey4Fragment)fragment;
        	wsSettingKey4Fragment.setOnClickListener(listener);
            BltcDebug.DbgLog(TAG, "find wsSettingKey4Fragment");
            fragmentTransaction.replace(R.id.ws_setting_fragment_layout, wsSettingKey4Fragment).commit();
            return;
        }

        // Any mode other than 2, 3 or 4 falls back to the one-key layout
        switch (workingMode) {
            default:
            	wsSettingKey1Fragment = new WsSettingKey1Fragment();
            	wsSettingKey1Fragment.setOnClickListener(listener);
                BltcDebug.DbgLog(TAG, "new wsSettingKey1Fragment");
                fragmentTransaction.replace(R.id.ws_setting_fragment_layout, wsSettingKey1Fragment).commit();
            	break;
            case 2:
            	wsSettingKey2Fragment = new WsSettingKey2Fragment();
            	wsSettingKey2Fragment.setOnClickListener(listener);
                BltcDebug.DbgLog(TAG, "new wsSettingKey2Fragment");
                fragmentTransaction.replace(R.id.ws_setting_fragment_layout, wsSettingKey2Fragment).commit();
            	break;
            case 3:
            	wsSettingKey3Fragment = new WsSettingKey3Fragment();
            	wsSettingKey3Fragment.setOnClickListener(listener);
                BltcDebug.DbgLog(TAG, "new wsSettingKey3Fragment");
                fragmentTransaction.replace(R.id.ws_setting_fragment_layout, wsSettingKey3Fragment).commit();
            	break;
            case 4:
            	wsSettingKey4Fragment = new WsSettingKey4Fragment();
            	wsSettingKey4Fragment.setOnClickListener(listener);
                BltcDebug.DbgLog(TAG, "new wsSettingKey4Fragment");
                fragmentTransaction.replace(R.id.ws_setting_fragment_layout, wsSettingKey4Fragment).commit();
            	break;
        }
    }

    /**
     * Copies each key's function, group and scene into the fragment for the current workingMode,
     * through runOnUiThread so it can be called from the helper callbacks. It loops over
     * mFunctions.length and indexes the other two arrays the same way, so all three must be at
     * least that long. For a mode outside 1 to 4 no case matches and nothing is shown.
     */
    private void updateButtonSetting() {
        runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
		        for (int i = 0; i < mFunctions.length; i++) {
		        	switch (workingMode) {
					case 1:
			            wsSettingKey1Fragment.setPositionSetting(i, mFunctions[i], mGroupIds[i], mSceneIds[i]);
						break;
					case 2:
			            wsSettingKey2Fragment.setPositionSetting(i, mFunctions[i], mGroupIds[i], mSceneIds[i]);
						break;
					case 3:
			            wsSettingKey3Fragment.setPositionSetting(i, mFunctions[i], mGroupIds[i], mSceneIds[i]);
						break;
					case 4:
			            wsSettingKey4Fragment.setPositionSetting(i, mFunctions[i], mGroupIds[i], mSceneIds[i]);
						break;
					}
		        }
				
			}
		});
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    
    /**
     * Shows a busy dialog and asks the device at mWsAddr for its stored key settings. Both
     * callbacks dismiss the dialog, but only when the reply's address equals mWsAddr; replies for
     * other addresses return early and change nothing.
     */
    private void getRemoteKeySetting() {
        BltcDebug.DbgLog(TAG, "getRemoteKeySetting");
        final BltcBusyDialog busyDialog = new BltcBusyDialog(this);
        busyDialog.show();
        GetFirebeeRemoteKeySettingHelper getFirebeeRemoteKeySettingHelper = 
                new GetFirebeeRemoteKeySettingHelper(mWsAddr, new GetFirebeeRemoteKeySettingHelper.Callback() {
            @Override
            public void onSuccess(int meshAddress, int[] functions, int[] groups, int[] scenes) {
                if (meshAddress != mWsAddr) return;

                // Each received array must hold at least workingMode entries, and any extra
                // entries are dropped. For example, with workingMode 2 only indexes 0 and 1 are
                // copied.
                for (int i = 0; i < workingMode; i++) {
                    mFunctions[i] = functions[i];
                    mGroupIds[i] = groups[i];
                    mSceneIds[i] = scenes[i];
                }
                busyDialog.dismiss();
                BltcDebug.DbgLog(TAG, "getRemoteKeySetting success, meshAddress=" + meshAddress);
                BltcDebug.DbgLog(TAG, "mGroupIds=" + BltcUtil.intArrayToHexString(mGroupIds));
                BltcDebug.DbgLog(TAG, "mFunctions=" + BltcUtil.intArrayToHexString(mFunctions));
                BltcDebug.DbgLog(TAG, "mScenes=" + BltcUtil.intArrayToHexString(mSceneIds));
                updateButtonSetting();
            }

            @Override
            public void onFail(int meshAddress) {
                if (meshAddress != mWsAddr) return;

                // On failure the local arrays keep their zero-filled defaults, and a warning
                // naming the device is shown.
                showSetTargetFailWarning();
                busyDialog.dismiss();
                BltcDebug.DbgLog(TAG, "getRemoteKeySetting fail, meshAddress=" + meshAddress);
            }
        });
        getFirebeeRemoteKeySettingHelper.start();
    }
    
    
    /**
     * Builds the warning on the UI thread and skips it while the inherited isShowing flag is
     * false. The device name comes from the shared BltcLights lookup by mWsAddr and is formatted
     * into the check_wake_up string.
     */
    private void showSetTargetFailWarning() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!isShowing)
                    return;

                BltcLight bltcLight = BltcLights.getInstance().getByMeshAddress(mWsAddr);
                BltcDialogMessage myDialogMessage = new BltcDialogMessage(WsSettingTwoActivity.this);
                myDialogMessage.setTitle(getString(R.string.warnning_title));
                myDialogMessage.setMessage(String.format(getString(R.string.check_wake_up), bltcLight.name));
                myDialogMessage.setButtonName(getString(R.string.button_i_know));
                myDialogMessage.show();
            }
        });
    }
    
    /**
     * Sends the current arrays to the device behind a busy dialog. On success the completion
     * screen opens; on failure the same warning as a failed fetch is shown. These callbacks do not
     * compare the reported address with mWsAddr.
     */
    private void saveSetting() {
        BltcDebug.DbgLog(TAG, "save setting");
        BltcDebug.DbgLog(TAG, "mGroupIds=" + BltcUtil.intArrayToHexString(mGroupIds));
        BltcDebug.DbgLog(TAG, "mFunctions=" + BltcUtil.intArrayToHexString(mFunctions));
        BltcDebug.DbgLog(TAG, "mScenes=" + BltcUtil.intArrayToHexString(mSceneIds));
        final BltcBusyDialog busyDialog = new BltcBusyDialog(this);
        busyDialog.show();
        // The helper takes groups before functions, which differs from the fetch callback's
        // argument order.
        WsKeyUpdateSettingHelper updateSettingHelper = new WsKeyUpdateSettingHelper(mWsAddr, mGroupIds, mFunctions, mSceneIds,  
                new WsKeyUpdateSettingHelper.Callback() {
            @Override
            public void onSuccess(int meshAddress) {
                startRemoteSettingComplete();
                busyDialog.dismiss();
            }

            @Override
            public void onFail(int meshAddress) {
                showSetTargetFailWarning();
                busyDialog.dismiss();
            }
        });
        updateSettingHelper.start();
    }
    
    protected void startRemoteSettingComplete() {
        Intent intent = new Intent(this, WsSettingCompleteActivity.class);
        startActivity(intent);
    }

    /**
     * Called through the fragment listener with the tapped key's position. The selection screen
     * gets all three arrays plus that position, and onActivityResult reads its result back under
     * the same keys.
     */
    protected void startSelectTarget(int position) {
        BltcDebug.DbgLog(TAG, "on remote key click position: " + position);
        Intent intent = new Intent(this, WsSettingSelectButtonActivity.class);
        intent.putExtra(EXTRA_WS_KEY_FUNCTIONS, mFunctions);
        intent.putExtra(EXTRA_WS_KEY_GROUPS, mGroupIds);
        intent.putExtra(EXTRA_WS_KEY_SCENES, mSceneIds);
        intent.putExtra(EXTRA_WS_CURRENT_BUTTON_ID, position);
        startActivityForResult(intent,REQUEST_CODE_WS_KEY_SETTING);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BltcDebug.DbgLog(TAG, "onActivityResult requestCode: " + requestCode + ", resultCode: " + resultCode);
        // Only results for the key-selection request are handled. A non-OK result, such as the
        // user backing out, leaves the arrays unchanged.
        if (requestCode == REQUEST_CODE_WS_KEY_SETTING) {
            if (resultCode == RESULT_OK) {
                // The returned arrays replace the fields outright, so their lengths, not
                // workingMode, now bound what updateButtonSetting shows and what saveSetting
                // sends.
                mFunctions = data.getIntArrayExtra(EXTRA_WS_KEY_FUNCTIONS);
                mGroupIds = data.getIntArrayExtra(EXTRA_WS_KEY_GROUPS);
                mSceneIds = data.getIntArrayExtra(EXTRA_WS_KEY_SCENES);
                BltcDebug.DbgLog(TAG, "mGroupIds=" + BltcUtil.intArrayToHexString(mGroupIds));
                BltcDebug.DbgLog(TAG, "mFunctions=" + BltcUtil.intArrayToHexString(mFunctions));
                BltcDebug.DbgLog(TAG, "mScenes=" + BltcUtil.intArrayToHexString(mSceneIds));
                updateButtonSetting();
            } else {
                BltcDebug.DbgLog(TAG, "resultCode=" + resultCode);
            }
        }
    }

    /**
     * Created during field initialization, before onCreate, so setFragment can hand it to
     * whichever fragment it attaches. Every key tap is routed to startSelectTarget.
     */
    private final WsSettingBaseFragment.OnRemoteKeyClickListener listener 
    = new WsSettingBaseFragment.OnRemoteKeyClickListener() {

		@Override
		public void onClickListener(View v, int position) {
			startSelectTarget(position);
		}
	};
}
