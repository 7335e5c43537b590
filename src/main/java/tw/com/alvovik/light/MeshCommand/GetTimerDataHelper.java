/*
 * Reads the two consecutive alarms that make up one timer and merges them into a single schedule
 * set. For a group target it queries one online member of that group, and it later passes the
 * group address to the controller. start queues both alarm requests together, and each success
 * fills the slot for its alarm. checkEnd reports onSuccess only after both slots are filled.
 * Either failed request calls onFail.
 */
package tw.com.alvovik.light.MeshCommand;

import tw.com.alvovik.light.model.BltcAlarmInfo;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.model.BltcScheduleSetController;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.util.BltcDebug;

public class GetTimerDataHelper {

    public int mLightAddr;
    private int[] mAlarmIds;
    private Callback mCallback;
    /**
     * Slot i holds the alarm for mAlarmIds[i] and stays null until that alarm arrives.
     */
    public BltcAlarmInfo[] mBltcAlarmInfos = new BltcAlarmInfo[]{null,null};
    private BltcTimers.BltcTimer mBltcTimer;
    private final String TAG = getClass().getSimpleName();

    public GetTimerDataHelper(BltcTimers.BltcTimer bltcTimer, Callback callback) {
        mBltcTimer = bltcTimer;
        mCallback = callback;
        // A timer always owns alarmIdStart and the ID right after it.
        mAlarmIds = new int[]{bltcTimer.alarmIdStart,bltcTimer.alarmIdStart+1};

        if (BltcGroups.isGroup(mBltcTimer.targetMeshAddr)) {
            // A group's alarms are read from one online member of that group.
            mLightAddr = BltcGroups.getOnLineMember(mBltcTimer.targetMeshAddr).meshAddress;
        }else {
            mLightAddr = mBltcTimer.targetMeshAddr;
        }
    }

    public void start() {
        for (int i = 0; i < mAlarmIds.length; i++) {
            // Keeps the slot index for the callback, so results land in the right slot whatever
            // order they arrive in.
            final int finalI = i;
            GetAlarmRunnable getAlarmRunnable = new GetAlarmRunnable(mLightAddr, mAlarmIds[i], new GetAlarmRunnable.GetAlarmDoneCallback() {
                @Override
                public void getAlarmSuccess(final int deviceAddr, BltcAlarmInfo alarmInfo) {
                    if (mLightAddr == deviceAddr) {
                        BltcDebug.DbgLog(TAG, this.toString() + ",getAlarmSuccess, meshAddress=" + deviceAddr + ",alarmInfo=" + alarmInfo.getDetailString());
                        mBltcAlarmInfos[finalI] = alarmInfo;
                        checkEnd();
                    }
                }

                @Override
                public void getAlarmFail(final int deviceAddr, int alarmId) {
                    BltcDebug.DbgLog(TAG, "getSceneFail, meshAddress=" + deviceAddr + ",sceneId=" + alarmId);

                    // Reported once for each failed request, without checking the device address.
                    if (mCallback != null) {
                        mCallback.onFail(mBltcTimer);
                    }
                }
            });

            MeshCmdQueue.getInstance().Offer(getAlarmRunnable);
        }
    }

    private void checkEnd() {
        if (mBltcAlarmInfos[0] != null && mBltcAlarmInfos[1] != null) {

            // 0 tells the controller the set belongs to a single light rather than to a group.
            int groupAddr = 0;
            if (BltcGroups.isGroup(mBltcTimer.targetMeshAddr)) {
                groupAddr = mBltcTimer.targetMeshAddr;
            }

            BltcScheduleSet scheduleSet = BltcScheduleSetController.getInstance().getScheduleSet(mBltcAlarmInfos[0], mBltcAlarmInfos[1],groupAddr);
            BltcDebug.DbgLog(TAG, "Get scheduleSet," +scheduleSet.toString());

            if (mCallback != null) {
                mCallback.onSuccess(mBltcTimer,scheduleSet);
            }
        }
    }

    public interface Callback {
        void onSuccess(BltcTimers.BltcTimer bltcTimer,BltcScheduleSet scheduleSet);

        void onFail(BltcTimers.BltcTimer bltcTimer);
    }
}
