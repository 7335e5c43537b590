/*
 * Holds the app-wide, lazily created list of mesh light groups, each keyed by a mesh address of
 * 0x8000 or above, and offers lookups by position, name and address. Group membership is rebuilt
 * from per-light group tables (updateGroupSetting, updateGroupMember) and from an imported share
 * setting (updateFromShareSetting). The share-setting import also creates group app scenes and
 * matching per-light scenes through BltcSceneController and BltcLights. The convertTo methods go
 * the other way, turning the in-memory groups, their member sort records and their non-night app
 * scenes back into ParserSettingData arrays. DatabaseController handles storage: save hands the
 * list over with a callback, and load merges stored groups into the singleton, skipping addresses
 * that are already present.
 */
package tw.com.alvovik.light.model;

import android.util.Log;

import com.telink.bluetooth.light.ConnectionStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.DataBase.GroupHelper;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.ShareSetting.ParserSettingData;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

/**
 * this for mesh group
 */

public class BltcGroups implements Serializable {
    /**
     * Lowest address that getFreeGroupAddr hands out to a new group.
     */
    public static final int MINI_GROUP_ADDRESS = 0x8001;
    public static final int MAX_GROUP_ADDRESS = 0x8010;//32784

    /**
     * Number of allocatable group slots: 0x8010 - 0x8001 + 1 = 16.
     */
    public static final int MAX_GROUP_COUNT = MAX_GROUP_ADDRESS - MINI_GROUP_ADDRESS + 1;//16
    public static final int MAX_GROUP_MEMBER_COUNT = 128;


    public static final String fileName = "welcome.groups";
    /**
     * Volatile so that a thread taking the unlocked fast path in getInstance sees a fully
     * constructed instance.
     */
    private static volatile BltcGroups bltcGroups = null;
    private String TAG = this.getClass().getSimpleName();
    /**
     * Backing list in insertion order; positions used by get(int) and remove(int) shift down after
     * any removal.
     */
    private ArrayList<BltcGroup> groups;

    private BltcGroups() {
        groups = new ArrayList<>();
    }

    /**
     * Double-checked creation: the outer check skips locking once the instance exists, and the
     * inner check stops two racing threads from each creating an instance.
     */
    public static BltcGroups getInstance() {
        if (bltcGroups == null) {
            synchronized (BltcLights.class) {
                if (bltcGroups == null)
                    bltcGroups = new BltcGroups();
            }
        }
        return bltcGroups;
    }


    public void add(BltcGroup group) {
        groups.add(group);
    }

    /**
     * Out-of-range positions are ignored rather than throwing; with three groups, position 3 or -1
     * does nothing.
     */
    public void remove(int position) {
        if (position >= 0 && groups.size() > 0 && position < groups.size())
            groups.remove(position);
    }

    /**
     * ArrayList.remove(Object) matches by equals and removes only the first occurrence.
     */
    public void remove(BltcGroup group) {
        groups.remove(group);
    }

    /**
     * Returns null instead of throwing for any position outside 0..size-1.
     */
    public BltcGroup get(int position) {
        if (position >= 0 && groups.size() > 0 && position < groups.size())
            return groups.get(position);
        else
            return null;
    }

    /**
     * Returns the first group whose name matches exactly (case-sensitive), or null when none does.
     */
    public BltcGroup get(String groupName) {
        for (BltcGroup g : groups)
            if (g.name.equals(groupName))
                return g;
        return null;
    }

    public int size() {
        return groups.size();
    }

    /**
     * Groups whose name is null are skipped, so they never count as a match.
     */
    public boolean isNameExist(String groupName) {
        for (BltcGroup g : groups) {
            if (g.name == null)
                continue;
            else if (g.name.equals(groupName))
                return true;
        }
        return false;
    }

    /**
     * Only a leading space makes a name illegal; " Kitchen" is rejected while "Kitchen " is
     * accepted.
     */
    public boolean isNameLegal(String groupName) {
        return groupName.charAt(0) == ' ' ? false : true;
    }

    /**
     * Index of the first exact name match, or -1; removeGroup relies on the -1 sentinel.
     */
    public int getPosition(String groupName) {
        for (int i = 0; i < groups.size(); i++)
            if (groups.get(i).name.equals(groupName))
                return i;

        return -1;
    }

    /**
     * Linear scan that returns the first group with this address, or null.
     */
    public BltcGroup getByMeshAddress(int meshAddress) {
        for (BltcGroup g : groups) {
            if (g.meshAddress == meshAddress)
                return g;
        }
        return null;
    }

    /**
     * Removes only the first group with this name and does not persist the change; callers need
     * save() for that.
     */
    public boolean removeGroup(String groupName) {
        int position = getPosition(groupName);
        if (position > -1) {
            BltcGroup g = groups.remove(position);
            return true;
        }
        return false;
    }

    /**
     * The database write finishes through the callback, which only logs; true is returned straight
     * away and does not confirm that the groups were stored.
     */
    public boolean save() {
        DatabaseController.getInstance().saveGroups(groups, new GroupHelper.GroupOperationCompleteCallback() {
            @Override
            public void onComplete() {
                BltcDebug.DbgLog(TAG, "BltcGroups save complete");
            }
        });
        return true;
    }

    /**
     * Merges stored groups into the singleton's list, and in-memory groups win on address clashes.
     * For example, with 0x8001 in memory and 0x8001 and 0x8002 loaded, only 0x8002 is appended.
     * The callback reads bltcGroups directly, so getInstance must have run first.
     */
    public static void load() {
        DatabaseController.getInstance().loadGroups(new GroupHelper.LoadGroupsCompleteCallback() {
            @Override
            public void onComplete(List<BltcGroup> data) {
                for (BltcGroup g : data) {
                    boolean sameData = false;
                    // The scan keeps going after a match; the flag only records that some
                    // in-memory group shares the address.
                    for (BltcGroup dg : bltcGroups.groups)
                        if (dg.meshAddress == g.meshAddress)
                            sameData = true;

                    if (!sameData)
                        bltcGroups.groups.add(g);
                }
                BltcDebug.DbgLog(BltcGroups.getInstance().TAG, "BltcGroups load complete");
            }
        });

    }

    /**
     * Any address from 0x8000 upward counts as a group, including 0x8000 itself, which is below
     * MINI_GROUP_ADDRESS.
     */
    public static boolean isGroup(int meshAddress) {
        return meshAddress >= 0x8000;
    }

    /**
     * Counts members that are unknown to BltcLights or are OFF or OFFLINE. The result is true only
     * when that count equals the member count, so a group with no members yields 0 == 0, which is
     * true.
     */
    public static boolean isGroupAllOff(BltcGroup group) {
        int allOffCount = 0;
        for (int j = 0; j < group.getMemberSize(); j++) {
            int memAddr = group.getMemberAddr(j);
            BltcLight light = BltcLights.getInstance().getByMeshAddress(memAddr);
            if (light == null || light.status == ConnectionStatus.OFF || light.status == ConnectionStatus.OFFLINE)
                allOffCount++;
        }
        return allOffCount == group.getMemberSize();
    }

    /**
     * Returns the first member light in member order whose status is OFFLINE, or null when none
     * is.
     */
    public static BltcLight getOffLineMember(BltcGroup group) {
        for (int i = 0; i < group.getMemberSize(); i++) {
            BltcLight light = group.getMemberLight(i);
            if (light.status == ConnectionStatus.OFFLINE) {
                return light;
            }
        }
        return null;
    }


    /**
     * Looks up the group by address and returns the first member that is ON or OFF, meaning
     * reachable. Otherwise it falls back to member 0 even if that member is offline, so the group
     * must exist and have at least one member.
     */
    public static BltcLight getOnLineMember(int meshAddress) {
        BltcGroup group = BltcGroups.getInstance().getByMeshAddress(meshAddress);

        for (int i = 0; i < group.getMemberSize(); i++) {
            BltcLight light = group.getMemberLight(i);
            if (light.status == ConnectionStatus.ON || light.status == ConnectionStatus.OFF) {
                return light;
            }
        }
        return group.getMemberLight(0);
    }

    /**
     * Addresses come back in list order, matching the positions used by get(int).
     */
    public ArrayList<Integer> getGroupAddressList() {
        ArrayList<Integer> groupAddressList = new ArrayList<>();
        for (int i = 0; i < BltcGroups.getInstance().size(); i++) {
            int groupAddress = BltcGroups.getInstance().get(i).meshAddress;
            groupAddressList.add(groupAddress);
        }
        return groupAddressList;
    }

    /**
     * The suffix is the address offset from 0x8000, clamped at 0. For example, 0x8003 gives the
     * default group name followed by 3, while 0x8000 or anything lower gives the remote_scene_na
     * string.
     */
    public String getGroupDefaultName(int groupAddr) {
        int index = groupAddr - 0x8000;
        index = index < 0 ? 0 : index;
        if (index == 0) {
            return BltcUtil.getStringResource(R.string.remote_scene_na);
        } else {
            return BltcUtil.getStringResource(R.string.default_group_name) + index;
        }
    }

    /**
     * True as soon as one member is a Dimmer flagged isDimmerLow; members that BltcLights does not
     * know are skipped.
     */
    public boolean isExistDimmerAndLowPercent(BltcGroup group) {
        for (int i = 0; i < group.getMemberSize(); i++) {
            int meshAddr = group.getMemberAddr(i);
            BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddr);
            if (light != null && light.type.equals(BltcLight.LightType.Dimmer) && light.isDimmerLow) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares against each member address by position; the group's light objects are not
     * consulted.
     */
    public boolean isExistInMembers(BltcGroup bltcGroup, int meshAddress) {
        for (int i = 0; i < bltcGroup.getMemberSize(); i++) {
            if (bltcGroup.getMemberAddr(i) == meshAddress) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the light's group table with the one given, then makes sure the light is a member
     * of every listed group. Missing groups are created with default names. Groups not in the
     * table are left alone; updateGroupMember is the method that also removes the light.
     */
    public void updateGroupSetting(BltcLight light, List<Integer> groupTable) {
        light.groupTable.clear();
        light.groupTable.addAll(groupTable);
        for (int i = 0; i < light.groupTable.size(); i++) {
            int groupAddr = light.groupTable.get(i).intValue();
            BltcGroup group = BltcGroups.getInstance().getByMeshAddress(groupAddr);
            if (group != null) {//把燈加進己存在的group
                // The membership check keeps a repeated group-table report from adding the same
                // light twice.
                boolean isExistInMembers = BltcGroups.getInstance().isExistInMembers(group, light.meshAddress);
                if (!isExistInMembers) {
                    group.addMemberAddr(light.meshAddress);
                }
            } else {//不存在則新建group並加至groups
                // getByMeshAddress has just returned null, so createNewGroup builds an
                // unregistered group named by getGroupDefaultName, and the next lines register it.
                BltcGroup newGroup = createNewGroup(groupAddr);
                newGroup.addMemberAddr(light.meshAddress);
                BltcGroups.getInstance().add(newGroup);
            }
        }
        BltcDebug.DbgLog(TAG, "receivedG8" + ",Light" + ",mesh=" + light.meshAddress + ",name=" + light.name + ",groupTable.size()=" + light.groupTable.size() + ",,bltcGroups, size=" + BltcGroups.getInstance().size());
    }

    /**
     * Returns null below 0x8000 and returns an already registered group unchanged. Otherwise it
     * returns a new group that is not yet in the list, so the caller must add it.
     */
    public BltcGroup createNewGroup(int groupAddr) {
        if (groupAddr < 0x8000)
            return null;

        BltcGroup g = BltcGroups.getInstance().getByMeshAddress(groupAddr);
        if (g != null)
            return g;

        BltcGroup temp = new BltcGroup();
        temp.meshAddress = groupAddr;
        temp.name = getGroupDefaultName(groupAddr);
        return temp;
    }

    /**
     * Syncs one light's membership across existing groups: it is added to each group whose address
     * is in groupTable and removed from every other group. Addresses in the table that have no
     * group are ignored, unlike in updateGroupSetting.
     */
    public void updateGroupMember(int meshAddress, ArrayList<Integer> groupTable) {
        for (int i = 0; i < BltcGroups.getInstance().size(); i++) {
            BltcGroup group = get(i);
            // group.meshAddress is autoboxed to Integer, so contains matches by value against the
            // list entries.
            if (groupTable.contains(group.meshAddress)) {
                if (!group.isMemberExist(meshAddress)) {
                    group.addMemberAddr(meshAddress);
                    BltcDebug.DbgLog(TAG, "updateGroupMember,add " + meshAddress + " to group " + group.name + "()" + "\nmemberAddresses=" + Arrays.toString(group.getMembersAddresses().toArray()));
                }
            } else {//need remove
                if (group.isMemberExist(meshAddress)) {
                    group.removeMemberAddr(meshAddress);
                    BltcDebug.DbgLog(TAG, "updateGroupMember,remove " + meshAddress + " from group " + group.name + "()" + "\nmemberAddresses=" + Arrays.toString(group.getMembersAddresses().toArray()));
                }
            }
        }
    }


    /**
     * Runs in two passes: first groups are created or updated from setting.group, then group
     * scenes come from setting.scene entries, whose lookups depend on the groups built in the
     * first pass.
     */
    public void updateFromShareSetting(ParserSettingData.Setting setting) {
        Log.d(TAG, "updateFromShareSetting start");

        ArrayList<BltcGroupMember> members = null;

        for (int i = 0; i < setting.group.length; i++) {
            int group_id = setting.group[i].id;
            String group_name = setting.group[i].name;

            BltcGroup group = getByMeshAddress(group_id);
            // A new group takes its name, sort order and member addresses from the setting and
            // also gets a night app scene.
            if (group == null) {

                group = new BltcGroup();
                group.meshAddress = group_id;
                group.name = group_name;
                group.sort = setting.group[i].sorted;
                add(group);

                BltcDebug.DbgLog(TAG, "updateFromShareSetting, create new group " + group.name + ",meshAddress=" + group.meshAddress);

                for (int j = 0; j < setting.group[i].list.length; j++) {
                    int member_id = setting.group[i].list[j].id;
                    group.addMemberAddr(member_id);
                }

                // Member sort records are built only from group_device_rt rows with this group's
                // id. When group_device_rt is null, setMembers is not called at all.
                members = new ArrayList<>();
                if(setting.group_device_rt != null) {
                    for (int j = 0; j < setting.group_device_rt.length; j++) {
                        if (setting.group_device_rt[j].group_id == group_id) {
                            BltcGroupMember member = new BltcGroupMember();
                            member.deviceAddress = setting.group_device_rt[j].device_id;
                            member.sort = setting.group_device_rt[j].sorted;
                            member.groupAddress = setting.group_device_rt[j].group_id;
                            members.add(member);
                        }
                    }
                    group.setMembers(members);
                }

                //add night light scene
                BltcAppScene nightScene = BltcSceneController.createNightAppScene();
                // Each newly created group gets a night app scene appended before any scenes from
                // the second pass.
                group.appScenes.add(nightScene);

                // The per-light scene is added only when the group has no scene under this id and
                // the light has none either. The same newScene object is added to each such light.
                int sceneId = BltcSceneController.getSceneId(group.meshAddress, nightScene.id);
                BltcScene scene = BltcSceneController.getScene(group.meshAddress, sceneId);
                if (scene == null) {
                    BltcScene newScene = new BltcScene();
                    newScene = BltcSceneController.setNightScene(newScene, sceneId);
                    for (int k = 0; k < group.getMembersAddresses().size(); k++) {
                        int meshAddress = group.getMembersAddresses().get(k);
                        scene = BltcSceneController.getScene(meshAddress, sceneId);
                        if (scene == null) {
                            // Each member address must resolve in BltcLights here; an unknown
                            // address gives a null light.
                            BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddress);
                            light.scenes.add(newScene);
                        }
                    }
                }

            }
            else {
                // For an existing group, the name and sort are overwritten and member addresses
                // are only ever added, never removed. Member sort records are fully replaced when
                // group_device_rt is present.
                BltcDebug.DbgLog(TAG, "updateFromShareSetting, update name from " + group.name + " to " + group_name + ",meshAddr=" + group.meshAddress);
                group.name = group_name;
                for (int j = 0; j < setting.group[i].list.length; j++) {
                    int member_id = setting.group[i].list[j].id;
                    if (!isExistInMembers(group, member_id)) {
                        group.addMemberAddr(member_id);
                    }
                }

                members = new ArrayList<>();
                if(setting.group_device_rt != null) {
                    for (int j = 0; j < setting.group_device_rt.length; j++) {
                        if (setting.group_device_rt[j].group_id == group_id) {
                            BltcGroupMember member = new BltcGroupMember();
                            member.deviceAddress = setting.group_device_rt[j].device_id;
                            member.sort = setting.group_device_rt[j].sorted;
                            member.groupAddress = setting.group_device_rt[j].group_id;
                            members.add(member);
                        }
                    }
                    group.setMembers(members);
                }

                group.sort =  setting.group[i].sorted;
            }
        }

        Log.d(TAG,"Update scene of groups");
        // Only entries with ids of 0x8000 or above are group scenes; lower ids are skipped in this
        // pass.
        for (int j = 0; j < setting.scene.length; j++) {
            if (setting.scene[j].id < 0x8000) {
                continue;
            } else {

                BltcGroup group = getByMeshAddress(setting.scene[j].id);
                if(group == null) {
                    Log.e(TAG,"updateFromShareSetting, update group scene, got null group");
                    continue;
                }
                else {
                    ParserSettingData.SceneData[] scenes = setting.scene[j].scene;
                    for (int k = 0; k < scenes.length; k++) {
                        int remoteSceneId = scenes[k].scene_id;
                        // Each group has a block of 8 remote scene ids, offset by its address
                        // minus 0x8000. For example, group 0x8002 with remote id 19 gives app
                        // scene id 19 - 2*8 = 3.
                        int appSceneId = remoteSceneId - (group.meshAddress-0x8000)*8;
                        ParserSettingData.SceneData sceneData = scenes[k];

                        BltcAppScene appScene = BltcSceneController.getAppScene(group.appScenes, appSceneId);

                        if (appScene == null) {
                            BltcAppScene newAppScene = new BltcAppScene(sceneData.name, appSceneId);
                            group.appScenes.add(newAppScene);
                            BltcDebug.DbgLog(TAG, "updateFromShareSetting, create new AppScene " + newAppScene.name + ",id=" + newAppScene.id);

                            // A new app scene gives each member that lacks one a placeholder
                            // BltcScene carrying the remote id.
                            ArrayList<Integer> meshAddresses = group.getMembersAddresses();
                            for(int z=0;z<meshAddresses.size();z++){
                                int meshAddress = meshAddresses.get(z);
                                BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddress);

                                BltcScene scene = BltcSceneController.getScene(light.meshAddress, remoteSceneId);
                                if(scene == null){
                                    BltcScene newScene = new BltcScene();
                                    newScene.id = remoteSceneId;
                                    light.scenes.add(newScene);
                                    BltcDebug.DbgLog(TAG, "updateFromShareSetting, create new scene(id="+newScene.id+") of member " + light.name + ",meshAddress=" + light.meshAddress);
                                }
                            }
                        } else {
                            BltcDebug.DbgLog(TAG, "updateFromShareSetting, update AppScene name from " + appScene.name + " to " + sceneData.name);
                            appScene.name = sceneData.name;
                        }
                    }
                    BltcDebug.DbgLog(TAG, "before sort");
                    // Sorting after all additions and renames keeps appScenes in the natural order
                    // of BltcAppScene.
                    Collections.sort(group.appScenes);
                    BltcDebug.DbgLog(TAG, "after sort");
                }
            }
        }

        Log.d(TAG, "updateFromShareSetting end");
    }

    /**
     * Produces one entry per group in list order, with members given only as addresses; per-member
     * sort records are exported separately by convertToGroupDeviceRtSettingArray.
     */
    public ParserSettingData.Group[] convertToGroupSettingArray() {
        ParserSettingData.Group[] groups = new ParserSettingData.Group[BltcGroups.getInstance().size()];
        for (int j = 0; j < BltcGroups.getInstance().size(); j++) {

            BltcGroup g = BltcGroups.getInstance().get(j);

            ParserSettingData.Group tempGroup = new ParserSettingData.Group();
            tempGroup.id = g.meshAddress;
            tempGroup.name = g.name;
            tempGroup.sorted = g.sort;

            ParserSettingData.Member[] members = new ParserSettingData.Member[g.getMemberSize()];
            for (int k = 0; k < g.getMemberSize(); k++) {
                ParserSettingData.Member member = new ParserSettingData.Member();
                member.id = g.getMemberAddr(k);
                members[k] = member;
            }
            tempGroup.list = members;
            groups[j] = tempGroup;
        }
        return groups;
    }

    /**
     * Flattens every group's member records into one array, so its length is the total record
     * count across groups, not the group count.
     */
    public ParserSettingData.GroupDeviceRt[] convertToGroupDeviceRtSettingArray() {
        ArrayList<BltcGroupMember> members = new ArrayList<>();

        for (int j = 0; j < BltcGroups.getInstance().size(); j++) {
            BltcGroup g = BltcGroups.getInstance().get(j);
            members.addAll(g.getMembers());
        }

        ParserSettingData.GroupDeviceRt[] grouprt = new ParserSettingData.GroupDeviceRt[members.size()];
        for (int j = 0; j < members.size(); j++) {
            BltcGroupMember bltcGroupMember = members.get(j);

            ParserSettingData.GroupDeviceRt tempGroupDeviceRt = new ParserSettingData.GroupDeviceRt();
            tempGroupDeviceRt.device_id = bltcGroupMember.deviceAddress;
            tempGroupDeviceRt.group_id = bltcGroupMember.groupAddress;
            tempGroupDeviceRt.sorted = bltcGroupMember.sort;
            grouprt[j] = tempGroupDeviceRt;
        }
        return grouprt;
    }

    /**
     * Exports only non-night app scenes and omits groups that have none, so the result can be
     * shorter than size(). Each scene_id is rebuilt from the group address and app scene id
     * through getSceneId.
     */
    public ParserSettingData.Scene[] convertToGroupSceneSettingArray() {
        ArrayList<ParserSettingData.Scene> groupScenes = new ArrayList<>();
        for(int j=0;j<BltcGroups.getInstance().size();j++) {
            BltcGroup group = get(j);
            ParserSettingData.Scene groupScene = new ParserSettingData.Scene();
            groupScene.id = group.meshAddress;

            ArrayList<ParserSettingData.SceneData> sceneDatas = new ArrayList<>();

            for (int i = 0; i < group.appScenes.size(); i++) {
                // The per-scene catch logs and skips one failing scene without dropping the rest
                // of that group's scenes.
                try {
                    BltcAppScene appScene = group.appScenes.get(i);
                    if (!appScene.isNightAppScene()) {
                        ParserSettingData.SceneData sceneData = new ParserSettingData.SceneData();
                        sceneData.name = appScene.name;
                        sceneData.scene_id = BltcSceneController.getSceneId(group.meshAddress, appScene.id);
                        sceneDatas.add(sceneData);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "convertToLightSceneArray," + e.toString());
                }
            }
            if(sceneDatas.size() > 0){
                groupScene.scene = sceneDatas.toArray(new ParserSettingData.SceneData[sceneDatas.size()]);
                groupScenes.add(groupScene);
            }
        }
        return groupScenes.toArray(new ParserSettingData.Scene[groupScenes.size()]);
    }

    public boolean isExist(int meshAddress) {
        for (BltcGroup g : groups)
            if (g.meshAddress == meshAddress)
                return true;

        return false;
    }

    /**
     * Returns the lowest free address in 0x8001..0x8010, or -1 when all 16 are taken. For example,
     * with 0x8001 and 0x8003 used, 0x8002 is returned.
     */
    public int getFreeGroupAddr() {
        for (int i = MINI_GROUP_ADDRESS; i <= MAX_GROUP_ADDRESS; i++) {
            if (!isExist(i))
                return i;
        }

        return -1;
    }

    /**
     * Removes the light from every group that contains it. A group left with no members has its
     * scenes, timers and schedule sets cleared but stays in the list. The list is saved once after
     * the loop.
     */
    public void removeMemberFromAllGroup(int memAddr) {
        for (int i = 0; i < groups.size(); i++) {
            BltcGroup g = groups.get(i);
            if(g != null) {
                int index = g.findMemberPosition(memAddr);
                if (g.findMemberPosition(memAddr) > -1) {
                    // The light is resolved from the member index and its meshAddress is what
                    // removeMemberAddr uses; the log line also reads its name and MAC.
                    BltcLight light = g.getMemberLight(index);
                    g.removeMemberAddr(light.meshAddress);
                    Log.d(TAG, "Group " + g.name + " remove lights " + light.name + ", MeshAddr=" + Integer.toString(light.meshAddress) + ",MacAddress=" + light.macAddress);
                    // Clearing scenes and timers only once the group is empty leaves a group that
                    // still has members with its scenes intact.
                    if (g.isMemberEmpty()) {
                        BltcDebug.DbgLog(TAG, "Group have no member, clear scenes and timers");
                        g.removeAllScene();
                        g.removeAllTimerAndScheduleSet();
                    }
                }
            }
        }
        this.save();
    }
}
