/*
 * List adapter offering the sixteen mesh group addresses 32769 to 32784 as single-select targets,
 * each shown with the group-on icon and the group's stored or default name. The constructor fills
 * three parallel arrays in collectTarget before handing icons and names to the base adapter, so
 * list position i always stands for group address mGroupIds[i]. setSelectedGroup and
 * getSelectedGroupAddress convert between a group address and that position.
 */
package tw.com.alvovik.light.activity;

import android.content.Context;

import java.util.ArrayList;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcIconListAdapter;

public class RemoteTargetAdapter extends tw.com.alvovik.light.model.BltcIconListAdapter {

    private Integer[] mIcons;
    private String[] mNames;
    private int[] mGroupIds;

    public RemoteTargetAdapter(Context context) {
        super(context);

        collectTarget();
        setSelectedMode(SelectMode.SINGLE_SELECT);
        setSelectedIcon(R.drawable.icon_mark_plus);
        setShowSelectedIcon(true);
        setData(mIcons, mNames);
    }

    // 16 groups, mesh addresses starting at 32769
    private void collectTarget() {
        ArrayList<Integer> icons = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        mGroupIds = new int[16];

        BltcGroups groups = BltcGroups.getInstance();
        for (int i=0; i<16; i++) {
            icons.add(R.drawable.icon_group_on);

            int addr = 32769 + i;
            BltcGroup g = groups.getByMeshAddress(addr);
            // A stored group's name is used as is; only an address with no stored group gets the
            // default name.
            if (g != null)
                names.add(g.name);
            else
                names.add(groups.getGroupDefaultName(addr));

            mGroupIds[i] = addr;
        }

        mIcons = icons.toArray(new Integer[icons.size()]);
        mNames = names.toArray(new String[names.size()]);
    }

    /**
     * Returns the address at the first selected position; with nothing selected it falls back to
     * the first group, 32769.
     */
    public int getSelectedGroupAddress() {
        if (mGroupIds == null || mGroupIds.length == 0)
            return 32769;

        for (int i=0; i<mNames.length; i++) {
            if (isSelected(i))
                return mGroupIds[i];
        }

        return 32769;
    }

    public void setSelectedGroup(int groupId) {

        // Clearing first means an address outside the sixteen groups leaves nothing selected
        // rather than keeping an old selection.
        clearAllSelect();

        int index = -1;
        for (int i=0; i<mGroupIds.length; i++) {
            if (mGroupIds[i] == groupId) {
                index = i;
                break;
            }
        }

        if (index >= 0 && index < mNames.length)
            setSelected(index, true);
    }
}
