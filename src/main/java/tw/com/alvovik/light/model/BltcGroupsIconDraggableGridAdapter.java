/*
 * Drives a draggable grid of lighting group icons whose order the user can rearrange and then
 * store. Groups are read from BltcGroups and turned into DraggableItem rows by getItems, which go
 * to the base adapter. Each drag copies the items' sort values back onto the groups with the same
 * meshAddress. oldGroupSorts holds cloned sort values taken at construction and after each
 * completed save, so refresh can put them back. save writes each item's sort to the database one
 * group at a time, then reloads the groups and rebuilds the grid on the handler's looper.
 */
package tw.com.alvovik.light.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.DataBase.GroupHelper;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcDebug;

public class BltcGroupsIconDraggableGridAdapter extends DraggableGridAdapter{
    private final String TAG = getClass().getSimpleName();

    /**
     * Bound to the looper of the thread that builds the adapter; the rebuild after a save is
     * posted back to that looper.
     */
    private Handler handler;
    private ArrayList<BltcGroup> mGroups = new ArrayList<>();
    private ArrayList<DraggableItem> draggableItems = new ArrayList<>();
    /**
     * Cloned groups that serve only as a record of sort values, matched by meshAddress.
     */
    private ArrayList<BltcGroup> oldGroupSorts = new ArrayList<>();

    public BltcGroupsIconDraggableGridAdapter(Context context){
        super(context);

        handler = new Handler(Looper.myLooper());
        // Taken before setData, so the snapshot holds the sort values as they were before any
        // drag.
        setOldGroupSorts();
        setData();

        setShowSelectedIcon(false);
        setSelectedMode(SelectMode.NO_SELECT);

        setEventListener(new EventListener() {
            @Override
            public void onItemPinned(int position) {
            }
            @Override
            public void onItemViewClicked(View view) {
            }
            @Override
            public void onItemViewClicked(View view, boolean pinned) {
            }
            @Override
            public void onUnderSwipeableViewButtonClicked(View view) {
            }
            @Override
            public void dragItem(int fromPos, int toPos, Object objList) {

                // The base adapter's reordered list replaces the local one. Each group in mGroups
                // then takes the sort of the item with its meshAddress, so those group objects
                // carry the unsaved order until save or refresh.
                draggableItems = (ArrayList<DraggableItem>)objList;

                for (int bltcGroupsPos = 0; bltcGroupsPos < mGroups.size(); bltcGroupsPos ++){
                    BltcGroup bltcGroup = mGroups.get(bltcGroupsPos);
                    for (int draggableItemsPos = 0; draggableItemsPos < draggableItems.size(); draggableItemsPos++){
                        if(bltcGroup.meshAddress == draggableItems.get(draggableItemsPos).meshAddress){
                            bltcGroup.sort = draggableItems.get(draggableItemsPos).sort;
                        }
                    }
                }
            }
        });
    }

    /**
     * The items come from the base adapter rather than the drag callback's list, and saving starts
     * at index 0.
     */
    public void save(){
        draggableItems = super.draggableItems;
        updateData(0);
    }

    /**
     * Saves one item per call and continues from the save callback, so writes run strictly in list
     * order. An item whose meshAddress has no group is skipped at once. When position reaches the
     * list size, the groups are reloaded and logged. The snapshot and the grid rebuild are then
     * posted to the handler. With three items the calls run 0, 1 and 2, and 3 triggers the reload.
     */
    private void updateData(final int position){
        if(draggableItems.size() > position) {

            DraggableItem draggableItem = draggableItems.get(position);
            BltcGroup bltcGroup = BltcGroups.getInstance().getByMeshAddress(draggableItem.meshAddress);

            if(bltcGroup != null) {

                bltcGroup.sort = draggableItem.sort;

                DatabaseController.getInstance().saveGroup(bltcGroup, new GroupHelper.GroupOperationCompleteCallback() {
                    @Override
                    public void onComplete() {
                        updateData(position + 1);
                    }
                });
            }else{
                updateData(position + 1);
            }

        }else{
            DatabaseController.getInstance().loadGroups(new GroupHelper.LoadGroupsCompleteCallback() {
                @Override
                public void onComplete(List<BltcGroup> groups) {
                    for(int i = 0; i < groups.size(); i++){
                        BltcDebug.DbgLog(TAG, "update complete groups: " + groups.get(i).name + ", " + groups.get(i).sort);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setOldGroupSorts();
                            notifyDataChanged();
                        }
                    });
                }
            });
        }
    }

    /**
     * Refills mGroups from BltcGroups and writes the snapshot's sort onto each group with the same
     * meshAddress, which reverts drags that were not saved. A group missing from the snapshot
     * keeps its current sort. No items are rebuilt and the grid is not notified.
     */
    public void refresh(){
        mGroups.clear();
        for (int i = 0; i < BltcGroups.getInstance().size(); i++) {
            BltcGroup group = BltcGroups.getInstance().get(i);
            for(int oldSortPos = 0; oldSortPos < oldGroupSorts.size(); oldSortPos++){
                if(oldGroupSorts.get(oldSortPos).meshAddress == group.meshAddress){
                    group.sort = oldGroupSorts.get(oldSortPos).sort;
                }
            }
            mGroups.add(group);
        }
    }

    private void setOldGroupSorts(){
        oldGroupSorts.clear();
        BltcGroups bltcGroups = BltcGroups.getInstance();
        for (int groupPos = 0; groupPos < bltcGroups.size(); groupPos++) {
            BltcGroup group = bltcGroups.get(groupPos);
            try {
                oldGroupSorts.add(group.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
    }

    private void setGroupData(){
        mGroups.clear();

        BltcGroups bltcGroups = BltcGroups.getInstance();

        for (int i = 0; i < bltcGroups.size(); i++) {
            BltcGroup group = bltcGroups.get(i);
            mGroups.add(group);
        }

        // Ascending meshAddress; the unsorted groups keep this order in the grid.
        Collections.sort(mGroups, new Comparator<BltcGroup>() {
            @Override
            public int compare(BltcGroup o1, BltcGroup o2) {
                return o1.meshAddress - o2.meshAddress;

            }
        });
    }

    /**
     * Groups with sort above zero are ordered by sort. The rest keep mesh-address order, go first
     * and all get sort 0. Example: mesh 1 (sort 5), mesh 2 (sort 2) and mesh 3 (sort 0) become
     * items mesh 3 = 0, mesh 2 = 1, mesh 1 = 2. Only the items are renumbered, not the groups.
     */
    private ArrayList<DraggableItem> getItems(){

        setGroupData();

        ArrayList<BltcGroup> sortlist = new ArrayList<>();
        ArrayList<BltcGroup> unSortlist = new ArrayList<>();

        boolean isExistSort = false;

        for(int groupPos = 0; groupPos < mGroups.size(); groupPos++){
            if(mGroups.get(groupPos).sort > 0){
                sortlist.add(mGroups.get(groupPos));
                isExistSort = true;
            }else{
                unSortlist.add(mGroups.get(groupPos));
            }
        }

        ArrayList<DraggableItem> items = new ArrayList<>();

        if(isExistSort){
            Collections.sort(sortlist, new Comparator<BltcGroup>() {
                @Override
                public int compare(BltcGroup o1, BltcGroup o2) {
                    return o1.sort - o2.sort;
                }
            });
        }
        // The counter stays at 0 for every unsorted item and only advances in the sorted loop, so
        // the first sorted item gets 1.
        int sort = 0;

        for(int unSortIndex = 0; unSortIndex < unSortlist.size(); unSortIndex++){
            BltcGroup group = unSortlist.get(unSortIndex);
            DraggableItem item = new DraggableItem();
            if(group != null){
                item.name = group.name;
                item.meshAddress = group.meshAddress;
                item.iconId = getGroupIcon(group);

                item.sort = sort;
                items.add(item);
            }
        }

        for(int index = 0; index < sortlist.size(); index++){

            BltcGroup group = sortlist.get(index);
            DraggableItem item = new DraggableItem();
            if(group != null){
                item.name = group.name;
                item.meshAddress = group.meshAddress;
                item.iconId = getGroupIcon(group);

                sort = sort + 1;
                item.sort = sort;
                items.add(item);
            }
        }

        return items;
    }

    /**
     * Chooses one of four drawables from whether the whole group is off and whether it has a
     * low-percent dimmer. It also sets group.on to match.
     */
    private int getGroupIcon(BltcGroup group){
        if (BltcGroups.isGroupAllOff(group)) {
            group.on = false;
            if (BltcGroups.getInstance().isExistDimmerAndLowPercent(group)) {
                return R.drawable.icon_group_off_with_dimmer_low;
            } else {
                return R.drawable.icon_group_off;
            }
        }else {
            group.on = true;
            if (BltcGroups.getInstance().isExistDimmerAndLowPercent(group)) {
                return R.drawable.icon_group_on_with_dimmer_low;
            } else {
                return R.drawable.icon_group_on;
            }
        }
    }

    private void setData(){
        draggableItems = getItems();
        super.setData(draggableItems);
    }

    public String getItemName(int position){
        return getItem(position).name;
    }

    /**
     * The items are rebuilt before the base notifies, so every notification re-reads groups, sort
     * values and icons.
     */
    @Override
    public void notifyDataChanged() {
        setData();
        super.notifyDataChanged();
    }
}
