/*
 * Builds the draggable home grid items from the BltcLights singleton and keeps the lights' sort
 * values in step with the grid. setData runs at construction and on every notifyDataChanged,
 * rebuilding both the items and the selection flags. The drag listener and save both write item
 * sorts back to the lights. save then stores all lights and redraws on the handler's thread once
 * storage completes.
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
import tw.com.alvovik.light.DataBase.LightHelper;
import tw.com.alvovik.light.R;

/**
 * Home grid: position 0 is the all-lights tile (address 0xFFFF), then every light of BltcLights,
 * ordered like the groups grid. The directly connected light carries the phone mark. Dragging
 * changes the lights' sorts in memory, save() stores them and refresh() restores stored ones.
 */
public class BltcLightsIconDraggableGridAdapter extends DraggableGridAdapter {
    private Context mContext;
    private Handler handler;
    /**
     * Chooses the on or off icon of the all-lights tile. A change shows only at the next setData.
     */
    private boolean isAllOn = true;

    public BltcLightsIconDraggableGridAdapter(Context context) {
        super(context);
        mContext = context;
        // Bound to the looper of the thread that builds the adapter, so save's completion redraws
        // on that thread.
        handler = new Handler(Looper.myLooper());
        setSelectedIcon(R.drawable.phone);
        setSelectedMode(SelectMode.NO_SELECT);
        // Runs after mContext is set, because setData reads it for the all-lights tile's name.
        setData();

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
                // Only memory changes here, so a rebuild keeps the new order; save() stores it.
                copySorts((ArrayList<DraggableItem>) objList);
            }
        });
    }

    public void setAllOn(boolean allOn) {
        isAllOn = allOn;
    }

    /**
     * 0 means no light is directly connected.
     */
    public void setDirectConnectLightAddr(int meshAddress) {
        // Only stores the address. The phone mark moves at the next setData, run through
        // notifyDataChanged.
        mConnectLightAddr = meshAddress;
    }

    public void save() {
        // Copies the grid order first, so the stored lights carry the on-screen sorts.
        copySorts(draggableItems);
        DatabaseController.getInstance().saveBltcLights(new LightHelper.SaveLightsCompleteCallback() {
            @Override
            public void onComplete() {
                // The rebuild is posted to handler so it runs on the adapter's thread, whichever
                // thread saveBltcLights calls back on.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataChanged();
                    }
                });
            }
        });
    }

    /**
     * Gives each light back its stored sort. Nothing is redrawn.
     */
    public void refresh(List<BltcLight> storedLights) {
        // Stored lights with no match in BltcLights are skipped. A caller that wants the grid to
        // show the restored order calls notifyDataChanged afterwards.
        for (BltcLight stored : storedLights) {
            BltcLight light = BltcLights.getInstance().getByMeshAddress(stored.meshAddress);
            if (light != null) {
                light.sort = stored.sort;
            }
        }
    }

    public String getItemName(int position) {
        return getItem(position).name;
    }

    @Override
    public void notifyDataChanged() {
        // Rebuilding first means the parent notifies with fresh items and selection flags.
        setData();
        super.notifyDataChanged();
    }

    private void copySorts(List<DraggableItem> items) {
        // Items are matched to lights by mesh address. An item with no matching light, such as the
        // all-lights tile when no light uses 0xFFFF, is skipped.
        for (DraggableItem item : items) {
            BltcLight light = BltcLights.getInstance().getByMeshAddress(item.meshAddress);
            if (light != null) {
                light.sort = item.sort;
            }
        }
    }

    /**
     * Lights with sort <= 0 come first in list order with item sort 0; the rest follow by sort,
     * renumbered from 1.
     */
    private void setData() {
        BltcLights lights = BltcLights.getInstance();
        ArrayList<BltcLight> unSortList = new ArrayList<>();
        ArrayList<BltcLight> sortList = new ArrayList<>();
        for (int i = 0; i < lights.size(); i++) {
            BltcLight light = lights.get(i);
            // Example: sorts 0, 7, 3 and -1 split into unsorted [0, -1] and sorted [7, 3].
            if (light.sort > 0) {
                sortList.add(light);
            } else {
                unSortList.add(light);
            }
        }
        Collections.sort(sortList, new Comparator<BltcLight>() {
            @Override
            public int compare(BltcLight o1, BltcLight o2) {
                // Ascending by sort. Collections.sort is stable, so lights with equal sorts keep
                // their BltcLights order.
                return o1.sort - o2.sort;
            }
        });

        ArrayList<DraggableItem> items = new ArrayList<>();
        DraggableItem all = new DraggableItem();
        all.meshAddress = 0xFFFF;
        all.name = mContext.getString(R.string.target_all);
        all.iconId = isAllOn ? R.drawable.icon_group_on : R.drawable.icon_group_off;
        items.add(all);
        // Counts only sorted lights, so numbering starts at 1 however many unsorted lights come
        // first.
        int sort = 0;
        for (BltcLight light : unSortList) {
            items.add(newItem(light, 0));
        }
        for (BltcLight light : sortList) {
            // Continuing the example, 3 and 7 become items with sort 1 and 2, and both unsorted
            // lights get 0. After copySorts the gaps and the negative sort are gone.
            items.add(newItem(light, ++sort));
        }

        // mSelected is filled after super.setData and indexed by item position, with the
        // all-lights tile at 0.
        super.setData(items);
        for (int i = 0; i < items.size(); i++) {
            // NO_CONNECT_LIGHT_ADDR is checked first, so no item is marked when nothing is
            // connected.
            mSelected[i] = mConnectLightAddr != NO_CONNECT_LIGHT_ADDR
                    && items.get(i).meshAddress == mConnectLightAddr;
        }
    }

    private DraggableItem newItem(BltcLight light, int sort) {
        DraggableItem item = new DraggableItem();
        item.name = light.name;
        item.meshAddress = light.meshAddress;
        item.iconId = BltcLights.getInstance().getLightIconResourceId(light, false);
        item.sort = sort;
        return item;
    }
}
