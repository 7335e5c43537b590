/*
 * Persists BltcGroup objects and rebuilds them from the database, spreading each group across
 * group, member, schedule-set, app-scene and scene tables through the matching helpers.
 * updateGroups inserts or updates the group row by mesh address and then rewrites its dependent
 * tables; loadGroups reads each group row and reattaches the members, schedule sets and app scenes
 * owned by the same address. checkLoadGroups compares a loaded list with the in-memory BltcGroups
 * singleton, and removeGroup deletes dependent records before the group row. Writes, loads and
 * removals run through AsyncTask.execute, and completion is reported via the two callback
 * interfaces.
 */
package tw.com.alvovik.light.DataBase;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.util.BltcDebug;

public class GroupHelper {
    private String TAG = getClass().getSimpleName();

    /**
     * Database shared with every helper this class creates, so all of them work on the same store.
     */
    private BtLightDatabase btLightDatabase;

    /**
     * onComplete is called on the background thread that ran the load, with an empty list when no
     * group rows exist.
     */
    public interface LoadGroupsCompleteCallback {
        void onComplete(List<BltcGroup> groups);
    }

    public GroupHelper(BtLightDatabase btLightDatabase) {
        this.btLightDatabase = btLightDatabase;
    }

    public interface GroupOperationCompleteCallback {
        void onComplete();
    }

    /**
     * For each group, the group row is written first, then members, schedule sets, app scenes and
     * per-member scenes. The callback, which may be null, runs once after all groups are done,
     * including when the list is empty.
     */
    public void updateGroups(final List<BltcGroup> groups,
                             final GroupOperationCompleteCallback completeCallback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                for (BltcGroup group : groups) {
                    // Looks up the existing row by mesh address and updates it in place, otherwise
                    // inserts it, so saving the same group twice leaves one row.
                    GroupTable groupTableSearch = btLightDatabase.groupTableDao().getGroupTable(group.meshAddress);
                    if (groupTableSearch != null) {
                        groupTableSearch.updateTable(group);
                        btLightDatabase.groupTableDao().update(groupTableSearch);
                        BltcDebug.DbgLog(TAG, "updateGroups, update groupTable, name=" + groupTableSearch.name + ",brightness=" + groupTableSearch.brightness);
                    } else {
                        GroupTable groupTableNew = new GroupTable(group);
                        btLightDatabase.groupTableDao().insert(groupTableNew);
                        BltcDebug.DbgLog(TAG, "updateGroups, new groupTable, name=" + groupTableNew.name + ",brightness=" + groupTableNew.brightness);
                    }

                    // Members are passed as parallel address and sort lists taken from the group.
                    new GroupMemberHelper(btLightDatabase).updateMemberTables(
                            group.meshAddress, group.getMembersAddresses(), group.getMemberSorts());

                    new ScheduleSetHelper(btLightDatabase).updateScheduleSetTables(
                            group.meshAddress, group.scheduleSets);

                    new AppSceneHelper(btLightDatabase).updateAppScenTables(
                            group.meshAddress, group.appScenes);

                    // Each member gets one scene per app scene of the group, derived by
                    // BltcSceneController.getScene; for example, 3 members and 2 app scenes give 2
                    // scene rows for each of the 3 members.
                    SceneHelper sceneHelper = new SceneHelper(btLightDatabase);
                    for (int memberAddr : group.getMembersAddresses()) {
                        List<BltcScene> bltcScenes = new ArrayList<>();
                        for (BltcAppScene appScene : group.appScenes) {
                            bltcScenes.add(BltcSceneController.getScene(memberAddr, appScene));
                        }
                        sceneHelper.updateSceneTables(memberAddr, bltcScenes);
                    }
                }
                if (completeCallback != null) {
                    completeCallback.onComplete();
                }
            }
        });
    }

    public void loadGroups(final LoadGroupsCompleteCallback loadGroupsCompleteCallback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                List<BltcGroup> bltcGroups = new ArrayList<>();

                List<GroupTable> groupTablesFromDb = btLightDatabase.groupTableDao().getAll();
                for (GroupTable groupTableDb : groupTablesFromDb) {
                    BltcGroup bltcGroup = new BltcGroup();

                    bltcGroup.meshAddress = groupTableDb.groupAddr;
                    bltcGroup.name = groupTableDb.name;
                    bltcGroup.brightness = groupTableDb.brightness;
                    bltcGroup.colorTemperature = groupTableDb.colorTemperature;
                    bltcGroup.color = groupTableDb.color;
                    // Keeps only the low 8 bits before the byte cast; a stored 0x1A5 becomes 0xA5,
                    // which reads as -91 in a Java byte.
                    bltcGroup.mode = (byte) (groupTableDb.mode & 0x00ff);
                    bltcGroup.cycleTime = groupTableDb.cycleTime;
                    bltcGroup.ww = groupTableDb.ww;
                    bltcGroup.cw = groupTableDb.cw;
                    bltcGroup.motorX = groupTableDb.motorX;
                    bltcGroup.motorY = groupTableDb.motorY;
                    bltcGroup.motorZ = groupTableDb.motorZ;
                    bltcGroup.sort = groupTableDb.sort;

                    // Member addresses and sorts are built in step from the same rows, keeping
                    // index i of both lists tied to one member.
                    List<GroupMemberTable> groupMemberTables = btLightDatabase.
                            groupMemberDao().getMembersOfGroup(bltcGroup.meshAddress);
                    ArrayList<Integer> memberAddrs = new ArrayList<>();
                    ArrayList<Integer> memberSorts = new ArrayList<>();
                    for (GroupMemberTable groupMemberTable : groupMemberTables) {
                        memberAddrs.add(groupMemberTable.getMemberAddr());
                        memberSorts.add(groupMemberTable.getSort());
                    }
                    bltcGroup.setMembersAddresses(memberAddrs, memberSorts);

                    List<ScheduleSetTable> scheduleSetTables = btLightDatabase.
                            scheduleSetDao().getByOwner(bltcGroup.meshAddress);
                    ArrayList<BltcScheduleSet> bltcScheduleSets = new ArrayList<>();
                    for (ScheduleSetTable scheduleSetTable : scheduleSetTables)
                        bltcScheduleSets.add(new BltcScheduleSet(scheduleSetTable));
                    bltcGroup.scheduleSets = bltcScheduleSets;

                    List<AppSceneTable> appSceneTables = btLightDatabase.
                            appSceneDao().getByOwner(bltcGroup.meshAddress);
                    ArrayList<BltcAppScene> appScenes = new ArrayList<>();
                    for (AppSceneTable appSceneTable : appSceneTables)
                        appScenes.add(new BltcAppScene(appSceneTable.name, appSceneTable.id));
                    bltcGroup.appScenes = appScenes;

                    bltcGroups.add(bltcGroup);
                    BltcDebug.DbgLog(TAG, "loadGroups, gorup=" + bltcGroup.name + ",brightness=" + groupTableDb.brightness);
                }
                if (loadGroupsCompleteCallback != null) {
                    loadGroupsCompleteCallback.onComplete(bltcGroups);
                }
            }
        });
    }

    /**
     * Fails first on a size mismatch with the in-memory BltcGroups, then on the first loaded group
     * whose mesh address has no in-memory match or whose contents differ.
     */
    public boolean checkLoadGroups(List<BltcGroup> bltcGroups) {
        BltcGroups groupsInMemory = BltcGroups.getInstance();
        if (bltcGroups.size() != groupsInMemory.size()) {
            Log.d(TAG, "Load groups size not correct");
            return false;
        }
        for (BltcGroup load : bltcGroups) {
            BltcGroup source = groupsInMemory.getByMeshAddress(load.meshAddress);
            if (!checkLoadGroup(load, source)) {
                Log.d(TAG, "Load group not correct");
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the name, then member addresses, schedule sets and app scenes, stopping at the
     * first difference; brightness, color, mode and sort are not compared. A null load.name throws
     * NullPointerException.
     */
    public boolean checkLoadGroup(BltcGroup load, BltcGroup source) {
        if (source == null) {
            Log.d(TAG, "can't get source group");
            return false;
        }
        if (!load.name.equals(source.name)) {
            Log.d(TAG, "load group not correct");
            return false;
        }

        GroupMemberHelper groupMemberHelper = new GroupMemberHelper(btLightDatabase);
        if (!groupMemberHelper.checkLoadCorrect(load.getMembersAddresses(), source.getMembersAddresses())) {
            Log.d(TAG, "load group member addresses not correct");
            return false;
        }

        ScheduleSetHelper scheduleSetHelper = new ScheduleSetHelper(btLightDatabase);
        if (!scheduleSetHelper.checkLoadCorrect(load.scheduleSets, source.scheduleSets)) {
            Log.d(TAG, "load scheduleset not correct");
            return false;
        }

        AppSceneHelper appSceneHelper = new AppSceneHelper(btLightDatabase);
        if (!appSceneHelper.checkLoadCorrect(load.appScenes, source.appScenes)) {
            Log.d(TAG, "load appScene not correct");
            return false;
        }
        return true;
    }

    /**
     * Deletes each member's scenes, then the app scenes owned by the group, the timers targeting
     * it and the membership rows, and removes the group row last.
     */
    public void removeGroup(final BltcGroup group) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                SceneHelper sceneHelper = new SceneHelper(btLightDatabase);
                for (int memberAddr : group.getMembersAddresses()) {
                    sceneHelper.deleteMemberScene(group, memberAddr);
                }

                new AppSceneHelper(btLightDatabase).deleteByOwner(group.meshAddress);
                new TimerHelper(btLightDatabase).removeTimerByTarget(group.meshAddress);
                btLightDatabase.groupMemberDao().deleteByGroupAddress(group.meshAddress);
                btLightDatabase.groupTableDao().delete(group.meshAddress);
            }
        });
    }
}
