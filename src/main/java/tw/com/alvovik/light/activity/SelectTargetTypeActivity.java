/*
 * Shows a screen where the user picks whether a command targets lights, groups or all lights, then
 * opens SelectTargetActivity in that mode and hands its chosen address back to this screen's
 * caller. The device type from the starting intent picks the header image and is forwarded
 * unchanged. Each mode has an image and a text view that both go through onClick to the same start
 * method, which sets mTargetType before launching. onActivityResult relays either result code
 * 13002 with the address or a cancel, then closes this screen.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.util.BltcDebug;

/**
 * 選取群組與燈具的入口<br>
 * 該頁面可選取群組、燈具、或全部的指令，並返回選取的Target Address
 */
public class SelectTargetTypeActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code for the target picker; onActivityResult ignores results that carry any other
	 * code.
	 */
	public static final int REQUEST_CODE_TARGET_ADDRESS = 13005;

	private String TAG = "SelectTargetTypeActivity";

	private ImageView imageBack;
	private ImageView imageLight, imageGroup, imageAll;

	private TextView lightText, groupText, allText;

	private int mTargetType;
	private int mDeviceType;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_target_type);

		Intent intent = getIntent();
		// When the caller sends no device type, the Switch1_4Key code is used, so the wall switch
		// image is shown.
		mDeviceType = intent.getIntExtra("BltcDeviceType", BltcLight.LightType.Switch1_4Key.getTypeCode());

		ImageView deviceImage = (ImageView) findViewById(R.id.select_target_type_image);
		// Device types other than these keep whatever image the layout sets.
		if (mDeviceType == BltcLight.LightType.Switch1_4Key.getTypeCode()) {
			//Switch1_4Key
			deviceImage.setImageResource(R.drawable.wall_switch_1key_white);
		} else if(mDeviceType == BltcLight.LightType.WN198.getTypeCode()
				|| mDeviceType == BltcLight.LightType.WN196.getTypeCode()
				|| mDeviceType == BltcLight.LightType.WN196_Out.getTypeCode()) {
			deviceImage.setImageResource(R.drawable.icon_motion_large);
		}

		imageBack = (ImageView) findViewById(R.id.select_target_type_image_back);
		imageBack.setOnClickListener(this);

		imageLight = (ImageView) findViewById(R.id.select_target_type_light_image);
		imageLight.setOnClickListener(this);

		imageGroup = (ImageView) findViewById(R.id.select_target_type_group_image);
		imageGroup.setOnClickListener(this);

		imageAll = (ImageView) findViewById(R.id.select_target_type_all_image);
		imageAll.setOnClickListener(this);

		lightText = (TextView) findViewById(R.id.select_target_type_light_text);
		lightText.setOnClickListener(this);

		groupText = (TextView) findViewById(R.id.select_target_type_group_text);
		groupText.setOnClickListener(this);

		allText = (TextView) findViewById(R.id.select_target_type_all_text);
		allText.setOnClickListener(this);
	}

	/**
	 * 選取Light
	 * 啟動選取群組或燈具頁面
	 */
	private void startSelectLight() {
		mTargetType = SelectTargetAdapter.TARGET_TYPE_LIGHT;
		startSelectTarget();
	}

	/**
	 * 選取Group
	 * 啟動選取群組或燈具頁面
	 */
	private void startSelectGroup() {
		mTargetType = SelectTargetAdapter.TARGET_TYPE_GROUP;
		startSelectTarget();
	}

	/**
	 * 選取全部Target
	 * 啟動選取群組或燈具頁面
	 */
	private void startSelectAll() {
		mTargetType = SelectTargetAdapter.TARGET_TYPE_ALL;
		startSelectTarget();
	}

	/**
	 * 啟動選取群組或燈具頁面
	 */
	private void startSelectTarget() {
		// mTargetType must be set before this call, because it is read here to choose the picker's
		// mode.
		Intent intent = new Intent(this, SelectTargetActivity.class);
		intent.putExtra("BltcTargetType", mTargetType);
		intent.putExtra("BltcDeviceType", mDeviceType);
		startActivityForResult(intent, REQUEST_CODE_TARGET_ADDRESS);
	}

	/**
	 * 作業完成時的返回動作
	 *
	 * @param requestCode 原先發送出去的識別值
	 * @param resultCode  返回的識別值
	 * @param data        返回的內容
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		BltcDebug.DbgLog(TAG, "onActivityResult requestCode: " + requestCode + ", resultCode: " + resultCode);
		if (requestCode == REQUEST_CODE_TARGET_ADDRESS) {
			// A missing address extra gives 0; any result code besides 13002 and RESULT_CANCELED
			// leaves this screen open with no result set.
			if (resultCode == 13002) {
				// 成功取得選取的燈具與群組
				setResultTargetAddress(data.getIntExtra("Extra ws target address", 0));
			} else if (resultCode == RESULT_CANCELED) {
				// 作業被取消
				setResultCanceled();
			}
		}
	}

	/**
	 * 設定回復值
	 * 回復選取的燈具與群組
	 *
	 * @param targetAddress 選取項目之位址
	 */
	private void setResultTargetAddress(int targetAddress) {
		BltcDebug.DbgLog(TAG, "setResult targetAddress=" + targetAddress);
		Intent data = new Intent(this, SelectTargetActivity.class);
		// The address goes back under the same extra key and result code it arrived with, so the
		// caller reads it just as it would from SelectTargetActivity.
		data.putExtra("Extra ws target address", targetAddress);
		setResult(13002, data);
		// setResult comes before closing, so the result reaches the activity that started this
		// one.
		super.onBackPressed();
	}

	/**
	 * 設定取消回復值
	 * 回復被取消選取的燈具與群組
	 */
	private void setResultCanceled() {
		BltcDebug.DbgLog(TAG, "setResultCanceled");
		Intent data = new Intent();
		setResult(RESULT_CANCELED, data);
		super.onBackPressed();
	}

	/**
	 * 點擊按鈕的動作
	 *
	 * @param v 所點擊的參考物件
	 */
	@Override
	public void onClick(View v) {
		// The image and the text of each mode share one action, so tapping either starts the same
		// picker.
		if (v == imageBack) {
			onBackPressed();
		} else if (v == imageLight || v == lightText) {
			startSelectLight();
		} else if (v == imageGroup || v ==groupText) {
			startSelectGroup();
		} else if (v == imageAll || v == allText) {
			startSelectAll();
		}
	}


}
