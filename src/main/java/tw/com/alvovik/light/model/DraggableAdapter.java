/*
 * Shows the members of one BltcGroup in a RecyclerView and lets the user reorder them by dragging.
 * The new order is written back to the group's sort values and to the database. setMemberList
 * builds members from clone() of each member light, and drags rearrange that list. When a drag
 * ends, save copies the sort values onto the group members and persists the group; once the
 * database callback fires, a full rebuild is posted to the handler's looper. Row clicks go out
 * through OnItemViewClickListener with the member's mesh address, and isShowRemoveIcon switches
 * each row between the menu icon and the remove control.
 */
package tw.com.alvovik.light.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.DataBase.GroupHelper;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcDebug;

public class DraggableAdapter extends RecyclerView.Adapter implements DraggableItemAdapter {

    private final String TAG = this.getClass().getSimpleName();
    private ArrayList<BltcLight> members = new ArrayList<>();
    private BltcGroup group;
    private boolean[] isShowRemoveIcon;
    private OnItemViewClickListener onItemViewClickListener;
    /**
     * Bound to the looper of the thread that builds the adapter, so the completion callback in
     * save posts its refresh back to that thread.
     */
    private Handler handler = new Handler(Looper.myLooper());
    private Context context;

    public DraggableAdapter(Context context, BltcGroup group) {
        this.context = context;
        this.group = group;
        setMemberList(group);
        // Each item id is the member's mesh address (see getItemId), which lets the RecyclerView
        // follow each row while rows move.
        setHasStableIds(true);
    }

    /**
     * Leaves out lights that BltcLights reports as not available. Members with sort 0 or less keep
     * group order and go first; members with a positive sort follow in ascending sort order. sort
     * is then renumbered 0, 1, 2 by position. For example, sorts 3, 0, 1 give the order [sort 0,
     * sort 1, sort 3], renumbered 0, 1, 2. The remove-icon flags are all reset to false.
     */
    private void setMemberList(BltcGroup group){

        members = new ArrayList<>();
        ArrayList<BltcLight> members_0 = new ArrayList<>();
        ArrayList<BltcLight> members_1 = new ArrayList<>();

        for (int i = 0; i < group.getMemberSize(); i++) {
            BltcLight light = null;
            try {
                light = group.getMemberLight(i).clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            // The sort value stored on the group member overrides whatever the cloned light
            // carried.
            light.sort = group.getMemberSort(light.meshAddress);
            if(!BltcLights.getInstance().isNotAvailable(light)){
                if(light.sort > 0){
                    members_1.add(light);
                }else{
                    members_0.add(light);
                }
            }
        }

        Collections.sort(members_1, new Comparator<BltcLight>() {
            @Override
            public int compare(BltcLight o1, BltcLight o2) {
                return o1.sort - o2.sort;
            }
        });
        // Unsorted members first, then sorted members in order
        members.addAll(members_0);
        members.addAll(members_1);

        int num = 0;
        for (int i = 0; i < members.size(); i++) {
            members.get(i).sort = num;
            num++;
        }

        isShowRemoveIcon = new boolean[group.getMembersAddresses().size()];
        Arrays.fill(isShowRemoveIcon, Boolean.FALSE);
        BltcDebug.DbgLog(TAG, "members: " + members.toString());
    }

    @Override
    public long getItemId(int position) {
        return members.get(position).meshAddress;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bltc_group_member, parent, false);
        return new MemberViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MemberViewHolder viewHolder = (MemberViewHolder) holder;
        viewHolder.setData(members.get(position), position);
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    @Override
    public boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {

        BltcDebug.DbgLog(TAG, "onCheckCanStartDrag position: " + position);
        return true;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder holder, int position) {
        // Returning null places no range limit on where an item may be dragged.
        return null;
    }

    /**
     * Moves the item, then renumbers sort from 1 in the new list order. Entries with mesh address
     * 0xFFFF are skipped and keep their old sort, so the final sort can shift them. For example,
     * moving position 2 to 0 in [A,B,C] gives [C,A,B] with sorts 1, 2, 3. Starting at 1 matters:
     * once saved, positive sorts place these members in the ordered tail that setMemberList
     * builds, not in its unsorted head.
     */
    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        BltcLight light = members.remove(fromPosition);
        members.add(toPosition, light);

        int num = 1;
        for (int i = 0; i < members.size(); i++) {
            if(members.get(i).meshAddress == 0xFFFF){
                continue;
            }
            members.get(i).sort = num;
            num++;
        }

        Collections.sort(members, new Comparator<BltcLight>() {
            @Override
            public int compare(BltcLight o1, BltcLight o2) {
                return o1.sort - o2.sort;
            }
        });
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        BltcDebug.DbgLog(TAG, "onCheckCanDrop draggingPosition: " + draggingPosition + ", dropPosition: " + dropPosition);
        return true;
    }

    @Override
    public void onItemDragStarted(int position) {
        BltcDebug.DbgLog(TAG, "onItemDragStarted position: " + position);

        // Rebuilds from the group when a drag starts, so the drag begins from the stored order;
        // any earlier unsaved moves are dropped.
        notifyDataChanged();
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
        BltcDebug.DbgLog(TAG, "onItemDragFinished fromPosition: " + fromPosition + ", toPosition: " + toPosition);

        // Persists after every drag end, whatever the result flag says.
        save();

    }

    public class MemberViewHolder extends AbstractDraggableItemViewHolder {
        private ImageView imageIcon, imageMenu, imageRemove;
        private TextView tvName;
        private RelativeLayout removeLayout;
        private View view;


        public MemberViewHolder(View v) {
            super(v);
            view = v;
            imageIcon = (ImageView) v.findViewById(R.id.image_item_light);
            tvName = (TextView) v.findViewById(R.id.text_item_name);
            imageMenu = (ImageView) v.findViewById(R.id.image_item_menu);
            imageRemove = (ImageView) v.findViewById(R.id.image_item_remove);
            removeLayout = (RelativeLayout) v.findViewById(R.id.layout_item_remove);
        }

        public void setData(BltcLight light, int position) {
            // Passes the BltcLights entry for this address, not the row's copy, so the icon comes
            // from that entry's current state.
            int resId = BltcLights.getInstance().getLightIconResourceId(BltcLights.getInstance().getByMeshAddress(light.meshAddress), false);
            imageIcon.setImageResource(resId);
            tvName.setText(light.name);

            // position must be within the length of isShowRemoveIcon.
            if (isShowRemoveIcon[position]) {
                imageMenu.setVisibility(View.GONE);
                removeLayout.setVisibility(View.VISIBLE);
            } else {
                imageMenu.setVisibility(View.VISIBLE);
                removeLayout.setVisibility(View.GONE);
            }

            // A new listener on each bind captures the bound position. All three views share it,
            // and the caller tells them apart by the View passed to OnClick.
            OnGroupMemberClickListener listener = new OnGroupMemberClickListener(position);
            imageMenu.setOnClickListener(listener);
            imageIcon.setOnClickListener(listener);
            imageRemove.setOnClickListener(listener);

        }

    }

    /**
     * Flags are kept by position, not by member, and every rebuild through setMemberList clears
     * them.
     */
    public void setShowRemoveIcon(int position, boolean isShow) {
        isShowRemoveIcon[position] = isShow;
        notifyDataSetChanged();
    }

    private class OnGroupMemberClickListener implements View.OnClickListener {

        private int mPosition;

        public OnGroupMemberClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            if (onItemViewClickListener != null) {
                // Reads members at click time, so the address is that of whichever member now sits
                // at the captured position.
                onItemViewClickListener.OnClick(members.get(mPosition).meshAddress, v);
            }
        }
    }

    public interface OnItemViewClickListener {
        void OnClick(int memberAddress, View v);
    }

    /**
     * Replacing the group rebuilds the list at once, which drops any unsaved order.
     */
    public void setGroup(BltcGroup group) {
        this.group = group;
        notifyDataChanged();
    }

    /**
     * For each displayed member, copies its sort onto every group member with the same device
     * address and writes that member back. It then saves the whole group. The rebuild after the
     * save runs on the handler's thread, where setMemberList reads the saved sort values back from
     * the group.
     */
    public void save(){

        for (int i = 0; i < members.size(); i++) {
            BltcLight sort = members.get(i);
            for (int j = 0; j < group.getMemberSize(); j++) {
                BltcGroupMember member = group.getGroupMember(j);
                if(sort.meshAddress == member.deviceAddress){
                    member.sort = sort.sort;
                    group.setGroupMember(j, member);
                }
            }
        }

        DatabaseController.getInstance().saveGroup(group, new GroupHelper.GroupOperationCompleteCallback() {
            @Override
            public void onComplete() {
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
     * Rebuilds members from the group, which also clears every remove-icon flag, then redraws the
     * whole list.
     */
    public void notifyDataChanged() {
        setMemberList(group);
        notifyDataSetChanged();
    }

    public void setOnItemViewClickListener(OnItemViewClickListener onItemViewClickListener) {
        this.onItemViewClickListener = onItemViewClickListener;
    }

}
