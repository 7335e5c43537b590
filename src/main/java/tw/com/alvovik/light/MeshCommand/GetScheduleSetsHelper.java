/*
 * Collects the schedule sets stored on one light, or the share of them that belongs to a group. It
 * queues a request for a single alarm map table chosen from the group or light address. It then
 * narrows the returned alarm ids to the range the schedule-set controller gives for the group and
 * queues one alarm read per id. Each read marks its id processed, and when all are marked the
 * collected alarms are turned into schedule sets, sorted and passed to the callback; a failed map
 * read reports GET_ALARM_MAP_FAIL.
 */
package tw.com.alvovik.light.MeshCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import tw.com.alvovik.light.model.BltcAlarmInfo;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.model.BltcScheduleSetController;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class GetScheduleSetsHelper {

    public static final String GET_ALARM_MAP_FAIL = "get alarm map fail";
    public static final String MESHADDRESS_INCORRECT = "meshAddress incorrect";
    private ArrayList<Integer> mAlarmIds;
    private int mLightAddr;
    /**
     * A value of 0 means no group, so the light's own table index is used and the id range is
     * looked up for 0.
     */
    private int mGroupAddr = 0; //default is 0;
    private final String TAG = this.getClass().getSimpleName();
    private Callback mCallback;
    private ArrayList<BltcAlarmInfo> mBltcAlarmInfos = new ArrayList<>();
    private HashMap<Integer, Boolean> processedMap = new HashMap<>();

    public GetScheduleSetsHelper(int meshAddress, Callback callback, int groupAddr) {
        this.mLightAddr = meshAddress;
        this.mCallback = callback;
        this.mGroupAddr = groupAddr;
    }

    public void start() {
        BltcDebug.DbgLog("SyncTimer", "Start get scheduleSets, mLightAddr=0x" +
                Integer.toHexString(mLightAddr) + "mGroupAddr=" + mGroupAddr);
        // Addresses at or above 0x8000 are rejected with MESHADDRESS_INCORRECT before anything is
        // queued.
        if (mLightAddr < 0x8000) {
            getAlarmTable();
        } else {
            if (mCallback != null) {
                mCallback.onFail(MESHADDRESS_INCORRECT);
            }
        }
    }

    private void getAlarmTable() {
        boolean isGetMap[] = {false, false, false};

        // request only the alarm map table of the light, or of the group when one is given
        int groupTableIdx =(mGroupAddr == 0 ) ? BltcTimers.getTimerTableIdx(mLightAddr) : BltcTimers.getTimerTableIdx(mGroupAddr);
        // The index must be 0, 1 or 2, within the length of isGetMap, or this line throws.
        isGetMap[groupTableIdx] = true;
        GetAlarmMapRunnable getAlarmMapRunnable = new GetAlarmMapRunnable(
                mLightAddr, isGetMap,
                new GetAlarmMapRunnable.GetAlarmMapCallback() {
                    @Override
                    public void getAlarmMapTableSuccess(int meshAddr, List<Integer> alarmIds) {

                        // Map results for another address are ignored.
                        if (meshAddr == mLightAddr) {

                            // With no ids at all, or none in range, mAlarmIds is left empty, so
                            // checkEnd skips its wait loop and reports whatever the controller
                            // builds from no alarms.
                            if (alarmIds.size() == 0) {
                                BltcDebug.DbgLog("SyncTimer", "getAlarmMapTableSuccess," +
                                        "no alarm");
                                mAlarmIds = new ArrayList<>();
                                checkEnd();
                            } else {
                                mAlarmIds = filterAlarmIds(alarmIds);
                                if (mAlarmIds.size() == 0) {
                                    BltcDebug.DbgLog("SyncTimer", "getAlarmMapTableSuccess, no alarmId match");
                                    checkEnd();
                                } else {
                                    BltcDebug.DbgLog("SyncTimer", "getAlarmMapTableSuccess," +
                                            " mAlarmIds=" + BltcUtil.intListToString(mAlarmIds));
                                    getAlarms();
                                }
                            }
                        }
                    }

                    @Override
                    public void getAlarmMapTableFail(int meshAddr) {
                        if (mCallback != null) {
                            mCallback.onFail(GET_ALARM_MAP_FAIL);
                        }
                    }
                });
        MeshCmdQueue.getInstance().Offer(getAlarmMapRunnable);
    }


    private ArrayList<Integer> filterAlarmIds(List<Integer> alarmIds) {
        // Both bounds come from the controller for this group, and the check below treats them as
        // inclusive.
        int alarmIdMax = BltcScheduleSetController.getInstance().getAlarmIdMax(mGroupAddr);
        int alarmIdMin = BltcScheduleSetController.getInstance().getAlarmIdMin(mGroupAddr);

        ArrayList<Integer> idList = new ArrayList<>();
        for (int alarmId : alarmIds) {
            if (alarmId >= alarmIdMin && alarmId <= alarmIdMax) {
                idList.add(alarmId);
            }
        }

        BltcDebug.DbgLog(TAG, "filterAlarmIds"
                + ", lightAddr=" + mLightAddr
                + ",groupAddr=" + mGroupAddr
                + ",alarmId=" + alarmIdMin + "~" + alarmIdMax);

        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < idList.size(); i++) {
            stringBuilder.append(Integer.toString(idList.get(i)) + ",");
        }
        BltcDebug.DbgLog(TAG, "filterAlarmIds, ids=" + stringBuilder.toString());

        return idList;
    }

    private void getAlarms() {
        BltcDebug.DbgLog(TAG, "getAlarms,target alarm");

        for (int alarmId : mAlarmIds) {

            // One read is queued per filtered id, and each callback reports back through
            // processedMap and checkEnd.
            GetAlarmRunnable getAlarmRunnable = new GetAlarmRunnable(mLightAddr, alarmId, new GetAlarmRunnable.GetAlarmDoneCallback() {
                @Override
                public void getAlarmSuccess(int deviceAddr, BltcAlarmInfo bltcAlarmInfo) {
                    // Successes from another address are not counted.
                    if (mLightAddr == deviceAddr) {
                        mBltcAlarmInfos.add(bltcAlarmInfo);
                        processedMap.put(bltcAlarmInfo.id, true);
                        BltcDebug.DbgLog("SyncTimer", this.toString() + ",getAlarmSuccess, "
                                + "meshAddress=" + deviceAddr
                                + ",alarmInfo.id=" + bltcAlarmInfo.id
                                + ",received alarm size=" + mBltcAlarmInfos.size());
                        checkEnd();
                    }
                }

                @Override
                public void getAlarmFail(int deviceAddr, int alarmId) {
                    // A failure marks the id processed whatever the address, and that alarm is
                    // left out of the result.
                    processedMap.put(alarmId, true);
                    BltcDebug.DbgLog("SyncTimer", "getSceneFail, " +
                            "meshAddress=" + deviceAddr +
                            ",sceneId=" + alarmId);
                    checkEnd();
                }
            });

            MeshCmdQueue.getInstance().Offer(getAlarmRunnable);
            // The id is marked unprocessed after queueing so that checkEnd waits for it.
            processedMap.put(alarmId, false);
        }
    }

    private void checkEnd() {

        // Any id with no entry or a false entry means a read is still pending, so nothing is
        // reported yet.
        for (int mAlarmId : mAlarmIds) {
            Boolean isSceneProcess = processedMap.get(mAlarmId);
            if (isSceneProcess == null || !isSceneProcess) {
                return;
            }
        }
        BltcScheduleSetController setController = BltcScheduleSetController.getInstance();
        // The controller converts the collected alarm infos into schedule sets using the group
        // address, and they are then sorted by their natural order.
        ArrayList<BltcScheduleSet> scheduleSets = setController.getScheduleSets(mBltcAlarmInfos,mGroupAddr);

        Collections.sort(scheduleSets);

        BltcDebug.DbgLog("SyncTimer", "mLightAddr=" + mLightAddr
                + ",mGroupAddr=" + mGroupAddr
                + ", get ScheduleSets, size="
                + scheduleSets.size());
        if (mCallback != null) {
            mCallback.getScheduleSets(mLightAddr, scheduleSets);
        }
    }

    /**
     * getScheduleSets receives the sorted result, and onFail receives one of the message
     * constants.
     */
    public interface Callback {

        public void getScheduleSets(int meshAddress, ArrayList<BltcScheduleSet> bltcScheduleSets);

        public void onFail(String msg);
    }

}
