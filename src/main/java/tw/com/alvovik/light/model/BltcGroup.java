/*
 * Holds one lighting group's state: its name, mesh address, on flag, color, brightness, color
 * temperature, mode, cycle time and motor values, plus its members, schedule sets and app scenes.
 * Members are kept twice, as a private list of device addresses and as BltcGroupMember records
 * that also carry a sort value. Adding, removing and bulk-setting members update both lists
 * together. Position-based lookups read different lists: getMemberLight reads the address list,
 * while getMemberAddr and getGroupMember read the records. The two removeAll methods delete stored
 * scenes or timers through the DatabaseController and BltcTimers singletons before clearing the
 * in-memory list.
 */
package tw.com.alvovik.light.model;

import java.io.Serializable;
import java.util.ArrayList;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.util.BltcDebug;

public class BltcGroup implements Serializable, Cloneable {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * 群名稱
     */
    public String name;

    /**
     * 群設備位址
     */
    public int meshAddress;

    /**
     * 群是否開啟
     */
    public boolean on = true;

    /**
     * The default color
     */
    public static final int DEFAULT_COLOR = 0xff008000;

    /**
     * The default brightness
     */
    public static final int DEFAULT_BRIGHTNESS = 50;

    public static final int DEFAULT_COLO_TEMPERATURE = 50;

    /**
     * 顏色
     */
    public int color = DEFAULT_COLOR;

    /**
     * 亮度
     */
    public int brightness = DEFAULT_BRIGHTNESS;

    /**
     * 色溫
     */
    public int colorTemperature = DEFAULT_COLO_TEMPERATURE;

    /**
     * 排序
     */
    public int sort = 0;

    /**
     * 群成員設備位址
     */
    private ArrayList<Integer> membersAddresses = new ArrayList<>();

    /**
     * 當前群成員
     */
    public ArrayList<BltcGroupMember> members = new ArrayList<>();

    /**
     * The group's schedules
     */
    public ArrayList<BltcScheduleSet> scheduleSets = new ArrayList<>();

    /**
     * 群App場景
     */
    public ArrayList<BltcAppScene> appScenes = new ArrayList<>();

    /**
     * 群模式
     */
    public Byte mode = 1;

    /**
     * 群循環時間
     */
    public int cycleTime = 0;

    /**
     * 馬達X
     */
    public int motorX = 0;

    /**
     * 馬達Y
     */
    public int motorY = 0;

    /**
     * 馬達Z
     */
    public int motorZ = 0;

    public int ww = 0;

    public int cw = 100;

    /**
     * RGBTW顏色
     */
    public int rgbtwColor = 0x00000000;

    // Database controller
    private DatabaseController databaseController = DatabaseController.getInstance();

    @Override
    protected BltcGroup clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so the clone and the original share the same member,
        // schedule and scene lists.
        return (BltcGroup) super.clone();
    }

    public boolean isMemberExist(int lightMeshAddr) {
        return findMemberPosition(lightMeshAddr) >= 0;
    }

    /**
     * Returns the index of the first record whose deviceAddress matches, or -1 if there is none;
     * isMemberExist relies on that -1.
     */
    public int findMemberPosition(int meshAddress) {
        for (int i = 0; i < members.size(); i++) {
            if (members.get(i).deviceAddress == meshAddress) {
                return i;
            }
        }
        return -1;
    }

    public BltcLight getMemberLight(int position) {
        return BltcLights.getInstance().getByMeshAddress(membersAddresses.get(position));
    }

    public BltcLight getMemberLightByMeshAddress(int meshAddress) {
        return BltcLights.getInstance().getByMeshAddress(meshAddress);
    }

    /**
     * Returns 0 when the address is not a member, which looks the same as a member whose sort is
     * 0.
     */
    public int getMemberSort(int meshAddress) {
        for (int i = 0; i < members.size(); i++) {
            if (members.get(i).deviceAddress == meshAddress) {
                return members.get(i).sort;
            }
        }
        return 0;
    }

    public void addMemberAddr(int memberAddr) {
        membersAddresses.add(memberAddr);
        BltcGroupMember groupMember = new BltcGroupMember();
        groupMember.groupAddress = meshAddress;
        groupMember.deviceAddress = memberAddr;
        // The new member's sort is one more than the largest existing sort, with a floor of 0. For
        // example, sorts 1, 4 and 2 give 5, and an empty group gives 1.
        int index = 0;
        for (int i = 0; i < members.size(); i++) {
            if(index < members.get(i).sort) {
                index = members.get(i).sort ;
            }
        }
        index++;
        groupMember.sort = index;
        members.add(groupMember);
    }

    public int getMemberAddr(int position) {
        return members.get(position).deviceAddress;
    }

    public int getMemberSize() {
        return members.size();
    }

    public ArrayList<BltcGroupMember> getMembers() {
        return members;
    }

    /**
     * Removes every matching entry from both lists, so duplicates are removed too.
     */
    public void removeMemberAddr(int memberAddr) {
        int i;
        for (i = 0; i < membersAddresses.size(); i++) {
            // Comparing the Integer element with the int argument unboxes it, so values are
            // compared, not references.
            if (membersAddresses.get(i) == memberAddr) {
                membersAddresses.remove(i);
                // Stepping back after a removal keeps the loop from skipping the element that
                // shifted into this index.
                i--;
            }
        }
        for (i = 0; i < members.size(); i++) {
            if (members.get(i).deviceAddress == memberAddr) {
                members.remove(i);
                i--;
            }
        }
        BltcDebug.DbgLog(TAG, "removeMemberAddr, members: " + members.toString());
    }

    /**
     * Built from the member records rather than the private address list, so the result is a fresh
     * list that the caller can change without affecting the group.
     */
    public ArrayList<Integer> getMembersAddresses() {
        ArrayList<Integer> addresses = new ArrayList<>();
        for (int i = 0; i < members.size(); i++) {
            addresses.add(members.get(i).deviceAddress);
        }
        return addresses;
    }

    public ArrayList<Integer> getMemberSorts() {
        ArrayList<Integer> sorts = new ArrayList<>();
        for (int i = 0; i < members.size(); i++) {
            sorts.add(members.get(i).sort);
        }
        BltcDebug.DbgLog(this.getClass().getSimpleName(), "group: " + meshAddress + "-" + name
                + "members: " + members.toString());
        return sorts;
    }

    /**
     * The sorts list must hold at least as many entries as memberAddrs, or sorts.get throws. The
     * given address list becomes the group's own list, so later changes by the caller show up in
     * it.
     */
    public void setMembersAddresses(ArrayList<Integer> memberAddrs, ArrayList<Integer> sorts) {
        BltcDebug.DbgLog(this.getClass().getSimpleName(), "set member group: " + meshAddress
                + "-" + name + "memberAddrs: " + memberAddrs.toString() + ", sorts: " + sorts.toString());
        membersAddresses = memberAddrs;
        members.clear();
        BltcGroupMember groupMember;
        for (int i = 0; i < membersAddresses.size(); i++) {
            groupMember = new BltcGroupMember();
            groupMember.groupAddress = meshAddress;
            groupMember.deviceAddress = membersAddresses.get(i);
            groupMember.sort = sorts.get(i);
            members.add(groupMember);
        }
    }

    /**
     * Keeps a reference to the given list and rebuilds the address list from its deviceAddress
     * values, in the same order.
     */
    public void setMembers(ArrayList<BltcGroupMember> members) {
        this.members = members;
        membersAddresses.clear();
        for (int i = 0; i < members.size(); i++) {
            membersAddresses.add(members.get(i).deviceAddress);
        }
        BltcDebug.DbgLog(TAG, "set members: " + members.toString());
    }

    public BltcGroupMember getGroupMember(int position) {
        return members.get(position);
    }

    public void setGroupMember(int position, BltcGroupMember bltcGroupMember) {
        members.set(position, bltcGroupMember);
    }

    public void removeAllScene() {
        for (BltcAppScene appScene : appScenes) {
            databaseController.removeAppSceneAndScene(meshAddress, appScene);
        }
        appScenes.clear();
    }

    /**
     * Each schedule set's timer is looked up by the group address and the set's alarmIdStart. A
     * set with no timer is skipped, but every set is still cleared from the list at the end.
     */
    public void removeAllTimerAndScheduleSet() {
        for (BltcScheduleSet scheduleSet : scheduleSets) {
            BltcTimers.BltcTimer timer = BltcTimers.getInstance().getTimer(
                    meshAddress, scheduleSet.alarmIdStart);
            if (timer == null) {
                continue;
            }
            databaseController.removeTimerAndScheduleSet(timer);
            BltcTimers.getInstance().removeTimerAndScheduleSet(timer.name, timer.targetMeshAddr);
        }
        scheduleSets.clear();
    }

    public boolean isMemberEmpty() {
        return members.size() == 0;
    }
}
