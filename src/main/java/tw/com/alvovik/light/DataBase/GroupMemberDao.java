/*
 * Room access for group_member rows, each linking a group address to a member address. Rows can be
 * removed from either side of the link, so dropping a group or a member clears all its links in
 * one statement. Both inserts replace on a primary key conflict.
 */
package tw.com.alvovik.light.DataBase;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface GroupMemberDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(GroupMemberTable groupMemberTable);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertGroupMembers(List<GroupMemberTable> members);

    @Delete
    void delete(GroupMemberTable groupMemberTable);

    @Update
    void update(GroupMemberTable groupMemberTable);

    @Query("DELETE FROM group_member WHERE groupAddr = :groupAddress")
    void deleteByGroupAddress(int groupAddress);

    @Query("DELETE FROM group_member WHERE memberAddr = :memberAddress")
    void deleteByMemberAddress(int memberAddress);

    @Query("DELETE FROM group_member")
    void removeAll();

    @Query("select * from group_member")
    List<GroupMemberTable> getAll();

    @Query("select * from group_member where groupAddr= :groupAddress")
    List<GroupMemberTable> getMembersOfGroup(int groupAddress);

    /**
     * Returns null when that member is not stored under that group.
     */
    @Query("select * from group_member where groupAddr= :groupAddress and memberAddr= :memberAddress ")
    GroupMemberTable getMemberTable(int groupAddress, int memberAddress);

    /**
     * Lists every link row the member appears in, the reverse lookup of getMembersOfGroup.
     */
    @Query("select * from group_member where memberAddr= :memberAddress")
    List<GroupMemberTable> getMembersByMemberAddress(int memberAddress);
}
