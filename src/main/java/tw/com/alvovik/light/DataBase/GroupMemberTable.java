package tw.com.alvovik.light.DataBase;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = GroupMemberTable.TABLE_NAME)
public class GroupMemberTable {
    public static final String TABLE_NAME = "group_member";

    /**
     * With autoGenerate, a uid of 0 counts as unset on insert, so the database chooses the key.
     */
    @PrimaryKey(autoGenerate = true)
    private int uid;
    private int groupAddr, memberAddr;
    private int sort;

    public GroupMemberTable(int groupAddr, int memberAddr, int sort) {
        update(groupAddr, memberAddr, sort);
    }

    public void update(int groupAddr, int memberAddr, int sort) {
        this.groupAddr = groupAddr;
        this.memberAddr = memberAddr;
        this.sort = sort;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getUid() {
        return uid;
    }

    public void setGroupAddr(int gAddr) {
        groupAddr = gAddr;
    }

    public int getGroupAddr() {
        return groupAddr;
    }

    public void setMemberAddr(int mAddr) {
        memberAddr = mAddr;
    }

    public int getMemberAddr() {
        return memberAddr;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }
}
