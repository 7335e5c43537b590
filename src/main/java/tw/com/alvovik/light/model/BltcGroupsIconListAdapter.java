/*
 * Builds the plain icon list of lighting groups with selection turned off. Groups from BltcGroups
 * are sorted by ascending meshAddress. Parallel icon and name arrays are then built from them and
 * handed to the base adapter.
 */
package tw.com.alvovik.light.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import tw.com.alvovik.light.R;

public class BltcGroupsIconListAdapter extends BltcIconListAdapter {
    private Integer[] mIcons;
    private String[] mNames;
    private ArrayList<BltcGroup> mGroups = new ArrayList<>();

    public BltcGroupsIconListAdapter(Context context){
        super(context);
        setData();
        setShowSelectedIcon(false);
        setSelectedMode(SelectMode.NO_SELECT);
    }
    private boolean isAllOn;
    private void getGroups(){
        mGroups.clear();

        BltcGroups bltcGroups = BltcGroups.getInstance();

        for (int i = 0; i < bltcGroups.size(); i++) {
            BltcGroup group = bltcGroups.get(i);
            mGroups.add(group);
        }

        // Subtraction comparator: lower meshAddress first.
        Collections.sort(mGroups, new Comparator<BltcGroup>() {
            @Override
            public int compare(BltcGroup o1, BltcGroup o2) {
                return o1.meshAddress - o2.meshAddress;

            }
        });
    }

    private String[] getGroupNames(){
        ArrayList<String> names = new ArrayList<>();

        for(int groupPos = 0; groupPos < mGroups.size(); groupPos++){
            BltcGroup group = mGroups.get(groupPos);
            if(group != null){
                names.add(group.name);
            }
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * Null groups are skipped here and in getGroupNames, so the icons and names stay matched by
     * index. Each group gets one of four drawables, and on is set to the opposite of
     * isGroupAllOff.
     */
    private Integer[] getGroupIcons(){
        ArrayList<Integer> icons = new ArrayList<>();

        for(int groupPos = 0; groupPos < mGroups.size(); groupPos++){
            BltcGroup group = mGroups.get(groupPos);
            if(group != null){
                if (BltcGroups.isGroupAllOff(group)) {
                    group.on = false;
                    if (BltcGroups.getInstance().isExistDimmerAndLowPercent(group)) {
                        icons.add(R.drawable.icon_group_off_with_dimmer_low);
                    } else {
                        icons.add(R.drawable.icon_group_off);
                    }
                }else {
                    group.on = true;
                    if (BltcGroups.getInstance().isExistDimmerAndLowPercent(group)) {
                        icons.add(R.drawable.icon_group_on_with_dimmer_low);
                    } else {
                        icons.add(R.drawable.icon_group_on);
                    }
                }
            }
        }
        return icons.toArray(new Integer[icons.size()]);
    }

    /**
     * The groups must be loaded before the arrays are built. The base setData also resets every
     * selection flag.
     */
    private void setData(){
        getGroups();
        mIcons = getGroupIcons();
        mNames = getGroupNames();
        super.setData(mIcons, mNames);
    }

    /**
     * Rebuilding before notifying makes each refresh re-read the groups and their on/off state.
     */
    @Override
    public void notifyDataSetChanged() {
        setData();
        super.notifyDataSetChanged();
    }
}
