/*
 * Reads a motion sensor's current settings over the mesh and stores them in the shared sensor
 * registry entry for one mesh address. The constructor creates a private handler thread and finds
 * or creates the sensor object. start() registers the motion listener, sends the three read
 * requests and schedules a check every 1000 ms. Each reply fills part of the sensor and sets its
 * flag; once all three flags are set, onSuccess fires once. If replies are still missing after
 * three resends, onFail fires instead. Either outcome calls stop(), which unregisters the listener
 * and ends the thread.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import tw.com.alvovik.light.model.BltcMotionSensor;
import tw.com.alvovik.light.model.BltcMotionSensors;
import tw.com.alvovik.light.util.BltcDebug;

import java.util.concurrent.atomic.AtomicBoolean;

/*
 * Get motion sensor setting
 *
 * Usage:
 * (1) new MotionGetSettingHelper() to create
 * (2) Call start() to start
 */
public class MotionGetSettingHelper {

	/**
	 * Both methods receive the mesh address the helper was built for. At most one of them is
	 * called, and at most once, per helper.
	 */
	public interface Callback {
		void onSuccess(int meshAddr);
		void onFail(int meshAddr);
	}

	private HandlerThread mHandlerThread;
	private Handler mHandler;
	private String TAG = MotionGetSettingHelper.class.getSimpleName();
	private Callback mCallback;
	private int mDeviceAddr;

    // Status
    private BltcMotionSensor mMotionSensor;
    /**
     * Each flag is set by its own reply handler and read by the retry timer and sendCmd. They are
     * volatile so writes made on the listener's calling thread are seen by the handler thread.
     */
    private volatile boolean isReceivedStatus1 = false;
    private volatile boolean isReceivedStatus2 = false;
    private volatile boolean isReceivedAlarm = false;

    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();

	private int retryCnt = 0;
	/**
	 * Runs on the handler thread 1000 ms after start and then every 1000 ms while replies are
	 * missing. Example: requests go out at 0, 1000, 2000 and 3000 ms, as retryCnt goes from 0 to
	 * 3. At 4000 ms retryCnt is 3, so onFail is reported if any flag is still false.
	 */
	private Runnable runnableCheck = new Runnable() {
		@Override
		public void run() {
			BltcDebug.DbgLog(TAG, "runnableCheck, retryCnt=" + retryCnt);
            if(isReceivedStatus1 && isReceivedStatus2 && isReceivedAlarm) {
                // The same success test runs in checkEnd. The compareAndSet on mDone lets only the
                // first caller report, whichever path gets there first.
                if(mCallback != null && mDone.compareAndSet(false, true)) {
                    mCallback.onSuccess(mDeviceAddr);
                }
                stop();
            }
            else if(retryCnt < 3) {
                sendCmd();
                retryCnt++;
                mHandler.postDelayed(runnableCheck, 1000);
            }
            else {
                if(mCallback != null && mDone.compareAndSet(false, true)) {
                    mCallback.onFail(mDeviceAddr);
                }
                stop();
            }
		}
	};

    /**
     * Only the parameter and alarm replies are used. The lux, advance and commit callbacks are
     * left empty.
     */
    private BltcMeshCommand.MotionListener motionListener = new BltcMeshCommand.MotionListener() {
        @Override
        public void receiveParams1(int src, byte mode, int address, int rcvTime, int recoveryTime) {
            // The listener is shared by every device on the mesh, so replies from other addresses
            // are ignored.
            if(mDeviceAddr != src) {
                return;
            }

            mMotionSensor.setMode(mode);
            mMotionSensor.targetAddress = address;
            // eventTime is taken from the recoveryTime argument; rcvTime is not stored.
            mMotionSensor.eventTime = recoveryTime;
            isReceivedStatus1 = true;
            BltcDebug.DbgLog(TAG, "receiveParams1,mMode=0x"
                    + Integer.toHexString(mMotionSensor.getMode() & 0xFF)
                    + ",targetAddress=" + mMotionSensor.targetAddress
                    + ",eventTime=" + mMotionSensor.eventTime);
            checkEnd();
        }

        @Override
        public void receiveParams2(int src, int sensitivity, int luxOff, int luxOn, int reportTime) {
            if(mDeviceAddr != src) {
                return;
            }

            mMotionSensor.sensitivity = sensitivity;
            mMotionSensor.luxOff = luxOff;
            mMotionSensor.luxOn = luxOn;

            isReceivedStatus2 = true;
            BltcDebug.DbgLog(TAG, "receiveParams2,sensitivity=" + mMotionSensor.sensitivity
                    + ",luxOff=" + mMotionSensor.luxOff + ",luxOn=" + luxOn);
            checkEnd();
        }

        @Override
        public void receiveLux(int src, int sensorId, int lux) {

        }

        @Override
        public void receiveAdvance(int src, int reportLux, int reportTime, int recoveryTime, int initDelay) {

        }

        @Override
        public void receiveConfigCommit(int src, boolean crcResult) {

        }

        @Override
        public void receiveAlarmTime(int src, boolean enableOn, int hourOn, int minuteOn, int secondOn, boolean enableOff, int hourOff, int minuteOff, int secondOff) {
            if(mDeviceAddr != src) {
                return;
            }

            mMotionSensor.hourOn = hourOn;
            mMotionSensor.minuteOn = minuteOn;
            mMotionSensor.hourOff = hourOff;
            mMotionSensor.minuteOff = minuteOff;

            // Only secondOn chooses the mode: 0 means TIMER, and any other value means
            // LIGHT_SENSOR_EVENT. The enable flags and the seconds are not otherwise kept.
            if(secondOn == 0) {
                mMotionSensor.setLightSensorMode(BltcMotionSensor.LightSensorMode.TIMER);
            }
            else {
                mMotionSensor.setLightSensorMode(BltcMotionSensor.LightSensorMode.LIGHT_SENSOR_EVENT);
            }

            isReceivedAlarm = true;
            BltcDebug.DbgLog(TAG, "receiveAlarmTime, on time=" + hourOn + ":" + minuteOn + ",off time=" + hourOff + ":" + minuteOff);
            checkEnd();
        }
    };

	/**
	 * Each helper owns one HandlerThread, which stays alive until stop() quits it, so an instance
	 * is meant for a single run.
	 */
	public MotionGetSettingHelper(int meshAddr, Callback callback) {
		mHandlerThread = new HandlerThread(TAG + "HandlerThread");
		mHandlerThread.start();
		Looper looper = mHandlerThread.getLooper();
		mHandler = new Handler(looper);
		mCallback = callback;
		mDeviceAddr = meshAddr;

        // Results are written straight into the registry's object, so other holders of that sensor
        // see each field as it arrives. A missing entry is created and added first.
        mMotionSensor = BltcMotionSensors.getInstance().getByMeshAddress(mDeviceAddr);
        if(mMotionSensor == null) {
            mMotionSensor = new BltcMotionSensor();
            mMotionSensor.meshAddress = meshAddr;
            BltcMotionSensors.getInstance().add(mMotionSensor);
        }

		BltcDebug.DbgLog(TAG, "create, meshAddr=" + meshAddr + ",mMotionSensor=" + mMotionSensor.toString());
	}

	/**
	 * The listener is added before the first request is sent, so a fast reply is not lost.
	 */
	public void start() {
        bltcMeshCommand.motionListenerAdd(this.motionListener);
		sendCmd();
		mHandler.postDelayed(runnableCheck, 1000);
	}

    /**
     * Re-requests only the parts still missing. Example: if only the alarm has arrived, a retry
     * sends the params1 and params2 requests but not the alarm request.
     */
    private void sendCmd() {
        BltcDebug.DbgLog(TAG, "sendCmd,isReceivedStatus1=" + isReceivedStatus1
                + ",isReceivedStatus2=" + isReceivedStatus2
                + ",isReceivedAlarm=" + isReceivedAlarm);

        if(!isReceivedStatus1) {
            bltcMeshCommand.motionGetParams1(mDeviceAddr);
        }

        if(!isReceivedStatus2) {
            bltcMeshCommand.motionGetParams2(mDeviceAddr);
        }

        if(!isReceivedAlarm) {
            bltcMeshCommand.motionGetAlarm(mDeviceAddr);
        }
    }

    private void checkEnd() {
        BltcDebug.DbgLog(TAG, "checkEnd,isReceivedStatus1=" + isReceivedStatus1
                + ",isReceivedStatus2=" + isReceivedStatus2
                + ",isReceivedAlarm=" + isReceivedAlarm);

        // Called after every accepted reply, so success is reported as soon as the last reply
        // arrives rather than at the next 1000 ms check.
        if (isReceivedStatus1 && isReceivedStatus2 && isReceivedAlarm) {
            if (mCallback != null && mDone.compareAndSet(false, true)) {
                mCallback.onSuccess(mDeviceAddr);
            }
            stop();
        }
    }

    /**
     * Guards the callback so success and failure, or two successes, cannot both be delivered.
     */
    private final AtomicBoolean mDone = new AtomicBoolean(false);

    /**
     * Can run twice, once from checkEnd and once from runnableCheck. Listener removal, clearing
     * the handler queue and quitting the thread are done again each time.
     */
    private void stop() {
        BltcDebug.DbgLog(TAG, "stop");
        bltcMeshCommand.motionListenerRemove(this.motionListener);
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mHandlerThread != null) {
            mHandlerThread.quit();
        }
    }
}
