/*
 * Compares loaded BltcScheduleSet lists with a source list and writes schedule sets into
 * schedule_set_table. checkLoadCorrect pairs each loaded set with the source set that has the same
 * alarmIdStart, found through BltcScheduleSetController, and requires every compared field to
 * match. updateScheduleSetTables looks rows up by owner address and name, inserting when none
 * exists and updating otherwise. Both work on the BtLightDatabase given to the constructor.
 */
package tw.com.alvovik.light.DataBase;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.model.BltcScheduleSetController;

public class ScheduleSetHelper
{
    private String TAG = this.getClass().getSimpleName();
    BtLightDatabase btLightDatabase;

    public ScheduleSetHelper(BtLightDatabase db)
    {
        btLightDatabase = db;
    }

    /**
     * Sizes must match first. Then, for each loaded set, a missing partner or any differing field
     * logs and returns false; two empty lists pass.
     */
    public boolean checkLoadCorrect(ArrayList<BltcScheduleSet> loadScheduleSets, ArrayList<BltcScheduleSet> sourceSchedulesets)
    {
        if (loadScheduleSets.size() != sourceSchedulesets.size()) {
            Log.d(TAG, "size not correct");
            return false;
        }
        for (BltcScheduleSet loadSchedule : loadScheduleSets) {
            boolean same = true;
            // The partner is chosen by alarmIdStart, so the alarmIdStart comparison below can
            // differ only if the lookup returns a set with another value.
            BltcScheduleSet scheduleSet = BltcScheduleSetController.getInstance().getScheduleSetByAlarmIdStart(sourceSchedulesets, loadSchedule.alarmIdStart);
            if (scheduleSet != null) {
                // equals is called on the loaded name, so loadSchedule.name must be non-null.
                if (!loadSchedule.name.equals(scheduleSet.name)) {
                    same = false;
                }
                if (loadSchedule.enable != scheduleSet.enable) {
                    same = false;
                }
                if (loadSchedule.isWeekMode != scheduleSet.isWeekMode) {
                    same = false;
                }
                if (loadSchedule.alarmIdStart != scheduleSet.alarmIdStart) {
                    same = false;
                }
                if (loadSchedule.alarmIdStop != scheduleSet.alarmIdStop) {
                    same = false;
                }
                // A day array whose length is not 7 marks the pair as different.
                if (loadSchedule.weekSelectStart.length != 7 || loadSchedule.weekSelectStop.length != 7) {
                    same = false;
                }
                // Stops at the first day index where either the start or the stop selection
                // differs.
                for (int j = 0; j < 7; j++) {
                    if (loadSchedule.weekSelectStart[j] != scheduleSet.weekSelectStart[j] || loadSchedule.weekSelectStop[j] != scheduleSet.weekSelectStop[j]) {
                        same = false;
                        break;
                    }
                }
                // Checks after a mismatch still run, but the result is already false; they only
                // change the outcome when all earlier fields matched.
                if (loadSchedule.startMonth != scheduleSet.startMonth) {
                    same = false;
                }
                if (loadSchedule.startDay != scheduleSet.startDay) {
                    same = false;
                }
                if (loadSchedule.startHour != scheduleSet.startHour) {
                    same = false;
                }
                if (loadSchedule.startMinute != scheduleSet.startMinute) {
                    same = false;
                }
                if (loadSchedule.stopMonth != scheduleSet.stopMonth) {
                    same = false;
                }
                if (loadSchedule.stopDay != scheduleSet.stopDay) {
                    same = false;
                }
                if (loadSchedule.stopHour != scheduleSet.stopHour) {
                    same = false;
                }
                if (loadSchedule.stopMinute != scheduleSet.stopMinute) {
                    same = false;
                }
            } else {
                same = false;
            }
            if (!same) {
                Log.d(TAG, "Load scheduleSet not correct");
                return false;
            }
        }

        return true;
    }

    /**
     * Rows are matched by owner address and name rather than by uid, while a new row's uid comes
     * from ScheduleSetTable.update as owner*100 plus alarmIdStart.
     */
    public void updateScheduleSetTables(int meshAddress, List<BltcScheduleSet> scheduleSets)
    {
        ScheduleSetTable scheduleSetTable;
        for (BltcScheduleSet scheduleSet: scheduleSets){
            scheduleSetTable = btLightDatabase.scheduleSetDao().getScheduleSetTable(meshAddress, scheduleSet.name);
            if (scheduleSetTable == null) {
                scheduleSetTable = new ScheduleSetTable(meshAddress, scheduleSet);
                btLightDatabase.scheduleSetDao().insert(scheduleSetTable);
            }else {
                // An existing row has every field except sceneId overwritten, including uid, which
                // is recomputed from the new alarmIdStart.
                scheduleSetTable.update(meshAddress, scheduleSet);
                btLightDatabase.scheduleSetDao().update(scheduleSetTable);
            }
        }
    }
}
