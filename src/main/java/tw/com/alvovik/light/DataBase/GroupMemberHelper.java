/*
 * Keeps the group_member rows of a group in step with member address lists, going through the
 * database's groupMemberDao for each lookup, insert, update or delete. It compares a loaded
 * address list with a stored one, inserts or updates one row per address with its sort value, and
 * removes one row by group and member address.
 */
package tw.com.alvovik.light.DataBase;

import android.util.Log;

import java.util.List;

import tw.com.alvovik.light.model.BltcGroups;

public class GroupMemberHelper {
    private String TAG = this.getClass().getSimpleName();

    BtLightDatabase btLightDatabase;

    public GroupMemberHelper(BtLightDatabase btLightDatabase) {
        this.btLightDatabase = btLightDatabase;
    }

    /**
     * 檢查group的member
     *
     * @param loadMembers   讀回來的member address
     * @param sourceMembers 原本記錄的member address
     * @return true: match false: un-correct
     */
    public boolean checkLoadCorrect(List<Integer> loadMembers, List<Integer> sourceMembers) {
        // Lists of unequal size fail before any element is compared.
        if (loadMembers.size() != sourceMembers.size()) {
            Log.d(TAG, "Size not correct");
            return false;
        }
        // Each loaded address only has to appear somewhere in sourceMembers, so with equal sizes,
        // loaded [1,1] against source [1,2] still returns true.
        for (int member : loadMembers) {
            if (!isExist(member, sourceMembers)) {
                Log.d(TAG, "no match source members");
                return false;
            }
        }
        return true;
    }

    /**
     * 確認target是否存在nums中
     */
    private boolean isExist(int target, List<Integer> nums) {
        // Linear scan; each Integer is unboxed to int, so a null entry throws
        // NullPointerException.
        for (int num : nums) {
            if (num == target) return true;
        }
        return false;
    }

    /**
     * 更新group的GroupMemberTable，不存在則新增
     */
    public void updateMemberTables(int groupAddr, List<Integer> mAddress, List<Integer> sorts) {
        // mAddress and sorts are paired by index, so sorts needs at least as many entries as
        // mAddress or sorts.get throws IndexOutOfBoundsException; each address costs one lookup
        // and one write.
        for (int i = 0; i < mAddress.size(); i++) {
            GroupMemberTable memberTable = btLightDatabase.groupMemberDao().getMemberTable(groupAddr, mAddress.get(i));
            int s = sorts.get(i);
            // An existing row keeps its uid and is updated in place; otherwise a new object with
            // uid 0 is inserted and the database assigns its key.
            if (memberTable != null) {
                memberTable.update(groupAddr, mAddress.get(i), s);
                btLightDatabase.groupMemberDao().update(memberTable);
            } else {
                btLightDatabase.groupMemberDao().insert(new GroupMemberTable(groupAddr, mAddress.get(i), s));
            }
        }
    }

    /**
     * 移除group中指定member的GroupMemberTable
     */
    public void removeMemberTable(final int groupAddress, final int memberAddress) {
        BltcGroups.getInstance().getByMeshAddress(groupAddress);
        // The row is looked up by group and member address first, because the DAO deletes by uid.
        GroupMemberTable memberTable = btLightDatabase.groupMemberDao().getMemberTable(groupAddress, memberAddress);
        if (memberTable != null) {
            btLightDatabase.groupMemberDao().delete(memberTable);
        }
    }
}
