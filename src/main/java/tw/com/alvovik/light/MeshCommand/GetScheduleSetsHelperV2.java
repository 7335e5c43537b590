/*
 * Reads the alarm entries held by one light, either for the light alone or for one of its groups,
 * and turns them into sorted schedule sets. start rejects addresses of 0x8000 and above, then
 * queues an alarm-map request for the matching timer table. The returned IDs are cut to the
 * controller's range for the group. IDs already owned by known timers, two consecutive IDs per
 * timer, are marked done in processedMap. Each remaining ID gets its own queued alarm request, and
 * every answer, good or failed, marks its ID and calls checkEnd. checkEnd builds the sets from the
 * fetched alarms once all in-range IDs are marked.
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

public class GetScheduleSetsHelperV2 {

    /**
     * Messages passed to Callback.onFail; the first when the map request fails, the second when
     * start rejects the address.
     */
    public static final String GET_ALARM_MAP_FAIL = "get alarm map fail";
    public static final String MESHADDRESS_INCORRECT = "meshAddress incorrect";

    private int mGroupAddr = 0;
    private ArrayList<Integer> mAlarmIds;
    private Callback mCallback;
    private int mLightAddr;
    private final String TAG = getClass().getSimpleName();

    private ArrayList<BltcAlarmInfo> mBltcAlarmInfos = new ArrayList<BltcAlarmInfo>();
    /**
     * Alarm ID to done flag, shared by every queued request's callback; true means fetched,
     * failed, or already covered by a known timer.
     */
    private HashMap<Integer, Boolean> processedMap = new HashMap<>();

    public GetScheduleSetsHelperV2(int meshAddress, Callback callback, int groupAddress) {
        mLightAddr = meshAddress;
        mCallback = callback;
        mGroupAddr = groupAddress;
    }

    public void start() {
        BltcDebug.DbgLog("SyncTimer","Start get scheduleSets, mLightAddr=0x" + Integer.toHexString(mLightAddr)+",mGroupAddr="+mGroupAddr);

        // Only the light address is checked here; the group address is used as given.
        if (mLightAddr < 0x8000) {
            getAlarmTable();
        }else {
            if (mCallback != null) {
                mCallback.onFail(MESHADDRESS_INCORRECT);
            }
        }
    }

    private void getAlarmTable() {
        // One flag per timer table; getTimerTableIdx must return 0 to 2, and only the table of the
        // group, or of the light when mGroupAddr is 0, is requested.
        boolean[] needGetTableIdx = new boolean[]{false, false, false};

        if (mGroupAddr == 0) {
            int idx = BltcTimers.getTimerTableIdx(mLightAddr);
            needGetTableIdx[idx] = true;
        }else {
            int idx = BltcTimers.getTimerTableIdx(mGroupAddr);
            needGetTableIdx[idx] = true;
        }

        GetAlarmMapRunnable getAlarmMapRunnable = new GetAlarmMapRunnable(mLightAddr, needGetTableIdx, new GetAlarmMapRunnable.GetAlarmMapCallback() {
            @Override
            public void getAlarmMapTableSuccess(final int deviceAddr, List<Integer> alarmIds) {

                // Answers for another device are dropped without any callback, so this helper then
                // never reports.
                if (deviceAddr == mLightAddr) {

                    if (alarmIds.size() == 0) {
                        BltcDebug.DbgLog("SyncTimer", "getAlarmMapTableSuccess,no alarm");
                        mAlarmIds = new ArrayList<>();
                        checkEnd();
                    } else {
                        BltcDebug.DbgLog("SyncTimer", "getAlarmMapTableSuccess, mAlarmIds=" + BltcUtil.intListToString(mAlarmIds));
                        mAlarmIds = filterAlarmIds(alarmIds);

                        if (mAlarmIds.size() == 0) {
                            BltcDebug.DbgLog("SyncTimer", "getAlarmMapTableSuccess, no alarmId match");
                            checkEnd();
                        } else {
                            for (int id :
                                    alarmIds) {
                                processedMap.put(id,false);
                            }

                            // A timer with alarmIdStart 5 marks IDs 5 and 6 done, so they are not
                            // fetched again and their alarms are not part of the result.
                            if (mGroupAddr == 0) {
                                List<BltcTimers.BltcTimer> timers = BltcTimers.getTimersOfTarget(mLightAddr);
                                for (BltcTimers.BltcTimer bltcTimer :
                                        timers) {
                                    int id1 = bltcTimer.alarmIdStart;
                                    int id2 = bltcTimer.alarmIdStart + 1;
                                    processedMap.put(id1,true);
                                    processedMap.put(id2,true);
                                    BltcDebug.DbgLog("SyncTimer", "timer exist, id=" + bltcTimer.id +",alarm id "+id1+","+id2+", mark processed");
                                }
                            } else {
                                List<BltcTimers.BltcTimer> timers = BltcTimers.getTimersOfTarget(mGroupAddr);
                                for (BltcTimers.BltcTimer bltcTimer :
                                        timers) {
                                    int id1 = bltcTimer.alarmIdStart;
                                    int id2 = bltcTimer.alarmIdStart + 1;
                                    processedMap.put(id1,true);
                                    processedMap.put(id2,true);
                                    BltcDebug.DbgLog("SyncTimer", "timer exist, id=" + bltcTimer.id +",alarm id "+id1+","+id2+", mark processed");
                                }
                            }

                            // If known timers cover every in-range ID, nothing is fetched and
                            // checkEnd reports at once, possibly with an empty list of sets.
                            if(isAllProcessed()){
                                checkEnd();
                            }else {
                                getAlarms();
                            }
                        }
                    }
                }
            }

            @Override
            public void getAlarmMapTableFail(int deviceAddr) {
                if (mCallback != null) {
                    mCallback.onFail(GET_ALARM_MAP_FAIL);
                }
            }
        });
        MeshCmdQueue.getInstance().Offer(getAlarmMapRunnable);
    }

    private ArrayList<Integer> filterAlarmIds(List<Integer> alarmIds) {
        // The allowed range depends on the group address, with 0 standing for the light by itself.
        int alarmMaxId = BltcScheduleSetController.getInstance().getAlarmIdMax(mGroupAddr);
        int alarmMinId = BltcScheduleSetController.getInstance().getAlarmIdMin(mGroupAddr);

        ArrayList<Integer> list = new ArrayList<>();
        for (int id :
                alarmIds) {
            // Both bounds are inclusive: with min 1 and max 8, the IDs [2, 9, 8] become [2, 8].
            if (id >= alarmMinId && id <= alarmMaxId) {
                list.add(id);
            }
        }
        BltcDebug.DbgLog(TAG, "filterAlarmIds, lightAddr=" + mLightAddr + ",groupAddr=" + mGroupAddr + ",alarmId=" + alarmMinId + "~" + alarmMaxId);

        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            stringBuilder.append(Integer.toString(list.get(i)) + ",");
        }

        BltcDebug.DbgLog(TAG, "filterAlarmIds, ids=" + stringBuilder.toString());

        return list;
    }

    private void getAlarms() {
        BltcDebug.DbgLog(TAG, "getAlarms,target alarm");

        // Requests for all pending IDs are queued in one pass; their answers come back later
        // through the callbacks below.
        for (int id : mAlarmIds) {
            if (processedMap.get(id)) {
                continue;
            } else {
                GetAlarmRunnable getAlarmRunnable = new GetAlarmRunnable(mLightAddr, id, new GetAlarmRunnable.GetAlarmDoneCallback() {
                    @Override
                    public void getAlarmSuccess(final int deviceAddr, BltcAlarmInfo alarmInfo) {
                        // Alarms from another device are ignored, so their IDs stay pending.
                        if (mLightAddr == deviceAddr) {
                            mBltcAlarmInfos.add(alarmInfo);
                            processedMap.put(alarmInfo.id,true);
                            BltcDebug.DbgLog("SyncTimer", this.toString() + ",getAlarmSuccess, meshAddress=" + deviceAddr + ",alarmInfo.id=" + alarmInfo.id+",received alarm size="+mBltcAlarmInfos.size());
                            checkEnd();
                        }
                    }

                    @Override
                    public void getAlarmFail(final int deviceAddr, int alarmId) {
                        // A failed ID still counts as done so completion is not blocked; it simply
                        // adds no alarm to the result.
                        processedMap.put(alarmId,true);
                        BltcDebug.DbgLog("SyncTimer", "getSceneFail, meshAddress=" + deviceAddr + ",sceneId=" + alarmId);
                        checkEnd();
                    }
                });

                MeshCmdQueue.getInstance().Offer(getAlarmRunnable);
                processedMap.put(id,false);
            }
        }
    }

    private boolean isAllProcessed() {

        boolean isAllProcessed = true;

        // An empty ID list counts as finished.
        if (mAlarmIds.size() == 0) {
            return true;
        }

        for (int id :
                mAlarmIds) {
            Boolean processed = processedMap.get(id);

            // An ID with no entry in processedMap counts as not yet done.
            if (processed == null) {
                isAllProcessed = false;
                break;
            }

            if (!processed) {
                isAllProcessed = false;
                break;
            }
        }

        return isAllProcessed;
    }

    private void checkEnd() {
        if (isAllProcessed()) {
            // Sets are built only from the alarms fetched in this run and are ordered by
            // BltcScheduleSet's own comparison.
            ArrayList<BltcScheduleSet> scheduleSets = BltcScheduleSetController.getInstance().getScheduleSets(mBltcAlarmInfos, mGroupAddr);
            Collections.sort(scheduleSets);

            BltcDebug.DbgLog("SyncTimer", "mLightAddr="+mLightAddr+",mGroupAddr="+mGroupAddr+", get ScheduleSets, size=" + scheduleSets.size());

            if (mCallback != null) {
                mCallback.getScheduleSets(mLightAddr, scheduleSets, mAlarmIds);
            }
        }
    }


    /**
     * getScheduleSets receives the light address, the sorted sets and the filtered in-range IDs;
     * onFail receives one of the message constants above.
     */
    public interface Callback {
        void getScheduleSets(int deviceAddr, ArrayList<BltcScheduleSet> scheduleSets, ArrayList<Integer> alarmIds);

        void onFail(String msg);
    }

}
