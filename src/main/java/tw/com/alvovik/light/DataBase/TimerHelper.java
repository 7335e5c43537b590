/*
 * Moves timers between the in-memory model (the BltcTimers, BltcLights, BltcGroups and
 * schedule-set controller singletons) and the tables behind BtLightDatabase. saveTimers writes
 * each timer row and its schedule set on a background thread, and copies a group timer's schedule
 * set to every member address. loadTimers rebuilds timer objects from the timer table for a
 * callback, and checkLoadTimers compares that result with the in-memory list. The remove methods
 * delete a timer's row together with its schedule-set rows, taking the light or group path by
 * whether the target address is below 0x8000. Only saveTimers leaves the calling thread.
 */
package tw.com.alvovik.light.DataBase;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.model.BltcScheduleSetController;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.util.BltcDebug;

public class TimerHelper {
    private String TAG = getClass().getSimpleName();
    /**
     * Source of the timer and schedule-set DAOs; every read and write in this class goes through
     * it.
     */
    private BtLightDatabase btLightDatabase;

    //region - constructor

    public TimerHelper(BtLightDatabase db) {
        this.btLightDatabase = db;
    }

    //endregion


    public interface SaveTimerCompleteCallback {
        void onComplete();
    }

    public interface LoadTimerCompleteCallback {
        void onComplete(List<BltcTimers.BltcTimer> vTimers);
    }

    /**
     * Returns at once and does the work on AsyncTask's serial background executor. cb is called on
     * that background thread after the last timer. If a DAO call throws partway, cb is not called
     * and the timers already processed stay saved.
     */
    public void saveTimers(final List<BltcTimers.BltcTimer> timers, final SaveTimerCompleteCallback cb) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                ScheduleSetDao scheduleSetDao = btLightDatabase.scheduleSetDao();
                ScheduleSetTable scheduleSetTable;

                for (BltcTimers.BltcTimer timer : timers) {
                    //region save timer
                    TimerTable t = new TimerTable(timer);
                    // The timer row is written before its schedule set; with OR REPLACE, a stored
                    // timer with the same key is overwritten.
                    btLightDatabase.timerDao().insert(t);
                    //endregion

                    //region - save scheduleSet

                    BltcScheduleSet s = getScheduleSet(timer);
                    // When the target is not in memory or has no matching schedule set, a blank
                    // BltcScheduleSet is stored instead, and scheduleSetTable is set to null so
                    // the next step inserts rather than updates.
                    if (s != null) {
                        scheduleSetTable = scheduleSetDao.getScheduleSetTable(timer.targetMeshAddr, s.name);
                    } else {
                        // cannt get scheduleSet, create a new one
                        Log.d(TAG, "saveTimers,timer=" + timer.name + ",targetAddress=" + timer.targetMeshAddr + ",get null scheduleSet");
                        s = new BltcScheduleSet();
                        scheduleSetTable = null;
                    }
                    // Upsert keyed by address and schedule-set name: a new row is inserted when
                    // the lookup found none, otherwise the found row is refreshed from s and
                    // updated in place.
                    if (scheduleSetTable == null) {
                        // scheduleSetTable not exist yet
                        scheduleSetTable = new ScheduleSetTable(timer.targetMeshAddr, s);
                        scheduleSetDao.insert(scheduleSetTable);
                    } else {
                        // scheduleSetTable exist already
                        scheduleSetTable.update(timer.targetMeshAddr, s);
                        scheduleSetDao.update(scheduleSetTable);
                    }
                    //endregion

                    if (timer.targetMeshAddr >= 0x8000) {
                        //region - save to its owner's members
                        BltcGroup g = BltcGroups.getInstance().getByMeshAddress(timer.targetMeshAddr);
                        if (g == null) {
                            // group not in memory, no members to copy to
                            continue;
                        }
                        // The name is converted once, before the member loop. Each member's row is
                        // then found and stored under the converted name, while the group's own
                        // row, written above, keeps the original name. E.g. a group with members 1
                        // and 2 ends with the group row plus one row for each member.
                        s.name = BltcScheduleSetController.getInstance().converToGroupMemberScheduleName(s.name);
                        for (int addr : g.getMembersAddresses()) {
                            scheduleSetTable = scheduleSetDao.getScheduleSetTable(addr, s.name);
                            if (scheduleSetTable == null) {
                                // scheduleSetTable not exist yet
                                scheduleSetTable = new ScheduleSetTable(addr, s);
                                scheduleSetDao.insert(scheduleSetTable);
                            } else {
                                // scheduleSetTable exist already
                                scheduleSetTable.update(addr, s);
                                scheduleSetDao.update(scheduleSetTable);
                            }
                        }
                        //endregion
                    }

                }

                // A null callback is allowed and is skipped.
                if (cb != null) {
                    cb.onComplete();
                }
            }
        });
    }

    /**
     * Returns null when no light or group at the timer's address is in memory; otherwise it
     * returns whatever the controller finds in that target's scheduleSets for the timer's
     * alarmIdStart.
     */
    private BltcScheduleSet getScheduleSet(BltcTimers.BltcTimer timer) {
        BltcScheduleSetController controller = BltcScheduleSetController.getInstance();
        BltcLight light;
        BltcGroup group;

        if (timer.targetMeshAddr < 0x8000) {
            light = BltcLights.getInstance().getByMeshAddress(timer.targetMeshAddr);
            if (light != null) {
                return controller.getScheduleSetByAlarmIdStart(light.scheduleSets, timer.alarmIdStart);
            }

        } else {
            group = BltcGroups.getInstance().getByMeshAddress(timer.targetMeshAddr);
            if (group != null) {
                return controller.getScheduleSetByAlarmIdStart(group.scheduleSets, timer.alarmIdStart);
            }
        }
        return null;
    }

    /**
     * Runs getAll on the caller's thread, unlike saveTimers. Each stored row becomes one timer
     * through BltcTimers.createBltcTimer, and an empty table passes an empty list to cb.
     */
    public void loadTimers(LoadTimerCompleteCallback cb) {
        List<TimerTable> tt =
                btLightDatabase.timerDao().getAll();
        List<BltcTimers.BltcTimer> vTimers = new ArrayList<>();
        for (TimerTable t : tt) {
            BltcTimers.BltcTimer timer = BltcTimers.getInstance().createBltcTimer(t);
            vTimers.add(timer);

            //region debug
            BltcDebug.DbgLog(TAG, "loadTimers, timeTable=" + t);
            BltcDebug.DbgLog(TAG, "loadTimers,timer=" + timer.toString());
            //endregion
        }
        if (cb != null) {
            cb.onComplete(vTimers);
        }
    }

    /**
     * True only if the counts match and each loaded timer has an in-memory timer with the same
     * name, address and id. It stops at the first mismatch: e.g. equal sizes but a loaded id 3
     * against an in-memory id 4 gives false. Two empty lists give true.
     */
    public boolean checkLoadTimers(List<BltcTimers.BltcTimer> loadTimers) {
        BltcTimers timers = BltcTimers.getInstance();
        BltcTimers.BltcTimer compare;
        boolean result = true;

        if (loadTimers.size() != timers.size()) {
            Log.d(TAG, "size not match");
            return false;
        }

        for (BltcTimers.BltcTimer timer : loadTimers) {
            compare = timers.getTimer(timer.name, timer.targetMeshAddr);
            if (compare == null) {
                result = false;
            } else {
                if (timer.id != compare.id) result = false;
                if (timer.targetMeshAddr != compare.targetMeshAddr) result = false;
            }
            if (!result) {
                Log.d(TAG, "load timers not correct");
                break;
            }
        }
        return result;
    }

    /**
     * Walks the in-memory timers, not the database, so a group timer absent from BltcTimers leaves
     * its member row in place. For each timer aimed at the group, it deletes memberAddr's row
     * stored under the converted name, if that row exists.
     */
    public void removeMemberScheduleSet(BltcGroup group, int memberAddr) {
        BltcTimers.BltcTimer timer;
        BltcTimers timers = BltcTimers.getInstance();
        BltcScheduleSetController controller = BltcScheduleSetController.getInstance();
        ScheduleSetTable scheduleSetTable;

        // check default timers
        for (int i = 0; i < timers.size(); i++) {
            timer = timers.getTimer(i);
            if (timer.targetMeshAddr == group.meshAddress) {
                // target group

                String scheduleSetName = controller.converToGroupMemberScheduleName(timer.name);
                scheduleSetTable =
                        btLightDatabase.scheduleSetDao().getScheduleSetTable(memberAddr, scheduleSetName);
                if (scheduleSetTable == null) {
                    // member's schedule set for this group not exist
                } else {
                    // member's schedule set for this group exist already, then remove it
                    btLightDatabase.scheduleSetDao().delete(scheduleSetTable);
                }
            }
        }
    }

    public void removeTimerByTarget(int meshAddr) {
        // Matching timers are gathered first and removed afterwards; only database rows are
        // deleted here, and the in-memory list is left unchanged.
        List<BltcTimers.BltcTimer> removeTimers = new ArrayList<>();
        BltcTimers.BltcTimer timer;
        BltcTimers timers = BltcTimers.getInstance();
        for (int i = 0; i < timers.size(); i++) {
            timer = timers.getTimer(i);
            if (timer.targetMeshAddr == meshAddr) {
                removeTimers.add(timer);
            }
        }
        for (BltcTimers.BltcTimer t : removeTimers) {
            // remove timer and scheduleSet
            removeTimerAndScheduleSet(t);
        }
    }

    public void removeTimerAndScheduleSet(BltcTimers.BltcTimer timer) {
        if (timer.targetMeshAddr < 0x8000) {
            // light timer
            removeLightTimer(timer);
        } else {
            // group timer
            removeGroupTimer(timer);
        }
    }

    private void removeLightTimer(BltcTimers.BltcTimer timer) {
        btLightDatabase.timerDao().getAll();
        // Deletes the schedule-set rows owned by the light under the timer's name, then the timer
        // row itself, each in its own DAO call.
        List<ScheduleSetTable> allScheduleSetTable = btLightDatabase.scheduleSetDao().getByNameAndOwner(timer.name, timer.targetMeshAddr);
        btLightDatabase.scheduleSetDao().deleteTables(allScheduleSetTable);
        btLightDatabase.timerDao().deleteByNameAndTargetAddr(timer.name, timer.targetMeshAddr);
    }

    private void removeGroupTimer(BltcTimers.BltcTimer timer) {
        // The converted name is the one saveTimers stores member copies under. Those copies are
        // matched by that name and alarmIdStart only, so they are removed from every owner address
        // that holds one, not just from current group members.
        String scheduleName = BltcScheduleSetController.getInstance().converToGroupMemberScheduleName(timer.name);

        // get member's schedule set, and remove member's one
        List<ScheduleSetTable> allMemberScheduleSetTables = btLightDatabase.scheduleSetDao().getByNameAndAlarmIdStart(scheduleName, timer.alarmIdStart);
        btLightDatabase.scheduleSetDao().deleteTables(allMemberScheduleSetTables);

        // get group's schedule set, and remove it
        List<ScheduleSetTable> allScheduleSetTable = btLightDatabase.scheduleSetDao().getByNameAndOwner(timer.name, timer.targetMeshAddr);
        btLightDatabase.scheduleSetDao().deleteTables(allScheduleSetTable);

        // The timer row is deleted last. The three deletes are separate calls, so a failure midway
        // leaves the later rows stored.
        btLightDatabase.timerDao().deleteByNameAndTargetAddr(timer.name, timer.targetMeshAddr);
    }

}
