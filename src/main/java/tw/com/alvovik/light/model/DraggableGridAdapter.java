/*
 * Backs a RecyclerView grid of DraggableItem entries that the user selects by tapping and, while
 * drag mode is on, reorders by dragging through the advrecyclerview draggable API. setData
 * replaces the item list and resets the parallel mSelected array, which must hold one flag per
 * item because binding, clicks and moves all index it by position. Each bound holder gets an
 * OnIconClickListener for its position; the listener updates mSelected under the current select
 * mode and forwards the position to the registered click or long-click listeners. After a drop,
 * onMoveItem renumbers the sort fields, re-sorts the list, moves the selection onto the moved
 * items and reports the new order through EventListener.
 */
package tw.com.alvovik.light.model;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import tw.com.alvovik.light.R;

public class DraggableGridAdapter extends RecyclerView.Adapter implements DraggableItemAdapter {

    public enum SelectMode {
        NO_SELECT,
        SINGLE_SELECT,
        MULTI_SELECT
    }

    public static final int NO_CONNECT_LIGHT_ADDR = 0x0000;
    private static final String NO_CONNECT_LIGHT_NAME = "";
    public int mConnectLightAddr = NO_CONNECT_LIGHT_ADDR;
    private String mConnectLightName = NO_CONNECT_LIGHT_NAME;
    private EventListener mEventListener;
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Items in display order; every position that RecyclerView passes in indexes both this list
     * and mSelected.
     */
    protected ArrayList<DraggableItem> draggableItems = new ArrayList<>();
    /**
     * Allocated by setData; binding, clicking and moving read it without a null check, so setData
     * must run first.
     */
    protected boolean[] mSelected;
    /**
     * Drawable resource id used for the selection mark on every cell; takes effect on the next
     * bind.
     */
    protected int mSelectedIcon;
    private Context mContext;
    /**
     * setSelectedMode sets this and mIsMultiSelectable: when this is off, a click only clears the
     * tapped flag, and mIsMultiSelectable chooses between toggling a flag and exclusive selection.
     */
    private boolean mIsSelectedable = true;
    protected boolean mShowSelectedIcon = true;
    private boolean mIsMultiSelectable = false;
    private ArrayList<OnItemLongClickListener> mOnItemLongClickListeners = new ArrayList<>();
    private ArrayList<OnItemClickListener> mOnItemClickListeners = new ArrayList<>();
    private boolean isAllOn;
    /**
     * Besides allowing drags, this decides at bind time whether cells keep their long-click
     * listener.
     */
    private boolean isDraggable = false;
    /**
     * Orders items by ascending sort by subtraction, e.g. sort 2 against 5 gives -3, so the first
     * item goes first.
     */
    private Comparator<Object> itemComparator = new Comparator<Object>() {
        @Override
        public int compare(Object item1, Object item2) {
            int sort1 = ((DraggableItem)item1).sort;
            int sort2 = ((DraggableItem)item2).sort;
            return sort1-sort2;
        }
    };
    private ArrayList<String> mSubNames = new ArrayList<>();
    /**
     * Applied to every sub-name label at bind time, so a change shows after the next rebind.
     */
    private int mSubNameVisibility = View.VISIBLE;

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    /**
     * The stable id is the item's meshAddress, which matches setHasStableIds(true) in the
     * constructor and lets ids stay with items as they move; two items with the same meshAddress
     * would share an id.
     */
    @Override
    public long getItemId(int position) {
        return draggableItems.get(position).meshAddress;
    }

    /**
     * Holds the icon, selection mark and two labels of one grid cell; extending
     * AbstractDraggableItemViewHolder lets the drag manager track this cell's drag state.
     */
    public class BltcViewHolder extends AbstractDraggableItemViewHolder {
        private View view;
        private ImageView imageIcon;
        private ImageView imageSelectedMark;
        private TextView tvName;
        private TextView tvSubName;

        public BltcViewHolder(View itemView) {
            super(itemView);
            imageIcon = itemView.findViewById(R.id.bltc_item_icon);
            imageSelectedMark = itemView.findViewById(R.id.bltc_item_selected_mark);
            tvName = itemView.findViewById(R.id.bltc_item_name);
            tvSubName = itemView.findViewById(R.id.bltc_item_sub_name);
            view = itemView;
        }

        /**
         * Rebinds the whole cell, including a new click listener tied to this position, so after
         * any reorder the cells must be rebound or clicks report old positions.
         */
        public void setData(DraggableItem draggableItem, int position) {
            OnIconClickListener listener = new OnIconClickListener(position);
            // In drag mode the long-click listener is cleared, so long presses no longer reach
            // OnItemLongClickListener.
            if(isDraggable) {
                view.setOnClickListener(listener);
                view.setOnLongClickListener(null);
            } else {
                view.setOnClickListener(listener);
                view.setOnLongClickListener(listener);
            }
            // Any exception from setting the icon is logged at debug level and the bind carries on
            // with the remaining views.
            try {
                imageIcon.setImageResource(draggableItem.iconId);
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
            imageSelectedMark.setImageResource(mSelectedIcon);
            if(imageSelectedMark != null) {
                // The mark shows only when the item is selected and showing is on; INVISIBLE
                // rather than GONE keeps the cell's layout size unchanged.
                if ( (mSelected[position] == true) && (mShowSelectedIcon == true) ) {
                    imageSelectedMark.setVisibility(View.VISIBLE);
                } else {
                    imageSelectedMark.setVisibility(View.INVISIBLE);
                }
            }
            tvName.setText(draggableItem.name);
            // A null sub-name becomes an empty label, so a recycled view does not keep the
            // previous item's text.
            if(draggableItem.subName != null) {
                tvSubName.setText(draggableItem.subName);
            } else {
                tvSubName.setText("");
            }
            tvSubName.setVisibility(mSubNameVisibility);
        }
    }

    /**
     * Stable ids are turned on here, before the adapter is attached, because RecyclerView refuses
     * to change that setting once observers are registered.
     */
    public DraggableGridAdapter(Context context) {
        mContext = context;
        setHasStableIds(true);

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed for layout params only, not attached, because RecyclerView adds the
        // view itself.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bltc_icon_list_draggable, parent, false);

        return new BltcViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BltcViewHolder bltcViewHolder = (BltcViewHolder)holder;
        bltcViewHolder.setData(draggableItems.get(position), position);
    }

    @Override
    public int getItemCount() {
        return draggableItems.size();
    }

    /**
     * A drag starts only in drag mode and never on an item whose meshAddress is 0xFFFF; the touch
     * coordinates are ignored.
     */
    @Override
    public boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {
        if(draggableItems.get(position).meshAddress == 0xFFFF) {
            return false;
        }
        return isDraggable;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder holder, int position) {
        return null;
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        // Records the selected items by reference, so the selection can follow them after the
        // reorder.
        ArrayList<DraggableItem> selectedItems = new ArrayList<>();
        for(int i = 0; i < mSelected.length; i++) {
            if(mSelected[i]) {
                selectedItems.add(draggableItems.get(i));
            }
        }
        // Example: A,B,C moved from 0 to 2 gives B,C,A.
        final DraggableItem item = draggableItems.remove(fromPosition);
        draggableItems.add(toPosition, item);
        // Renumbers sort from 1 in the new order, skipping items with meshAddress 0xFFFF, which
        // keep their old sort; B,C,A get 1,2,3.
        int index = 1;
        for(int i = 0; i < draggableItems.size(); i++) {
            if(draggableItems.get(i).meshAddress != 0xFFFF) {
                draggableItems.get(i).sort = index++;
            }
        }
        // Sorting then places each skipped item by its unchanged sort among the renumbered ones,
        // e.g. such an item with sort 0 moves to the front.
        Collections.sort(draggableItems, itemComparator);
        // Rebuilds the flags by identity: in the example, if A was selected at 0, only
        // mSelected[2] is now true.
        for(int i = 0; i < mSelected.length; i++) {
            mSelected[i] = false;
            for(DraggableItem selectedItem : selectedItems) {
                if(selectedItem == draggableItems.get(i)) {
                    mSelected[i] = true;
                }
            }
        }
        // The listener gets the original positions and the adapter's own reordered list, not a
        // copy.
        if(mEventListener != null) {
            mEventListener.dragItem(fromPosition, toPosition, draggableItems);
        }
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        // Refusing either end keeps items with meshAddress 0xFFFF from being displaced by a drop.
        if(draggableItems.get(dropPosition).meshAddress == 0xFFFF
                || draggableItems.get(draggingPosition).meshAddress == 0xFFFF) {
            return false;
        }
        return isDraggable;
    }

    @Override
    public void onItemDragStarted(int position) {
        // Rebinding every cell at drag start and end gives each holder a listener for its current
        // position and up-to-date selection marks.
        notifyDataChanged();
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
        notifyDataChanged();
    }

    /**
     * True when (x, y), in the parent's coordinates, lies inside v's bounds shifted by its rounded
     * translation, edges included; e.g. left 10, right 50 and translationX 4.6 give tx 5 and an x
     * range of 15 to 55.
     */
    public static boolean hitTest(View v, int x, int y) {
        final int tx = (int)(v.getTranslationX() + 0.5f);
        final int ty = (int)(v.getTranslationY() + 0.5f);
        final int left = v.getLeft() + tx;
        final int right = v.getRight() + tx;
        final int top = v.getTop() + ty;
        final int bottom = v.getBottom() + ty;

        return ((x >= left) && (x <= right) && (y >= top) && (y <= bottom));
    }

    public void setDraggable(boolean  dragable) {
        // Rebinds all cells because each holder's setData attaches or clears the long-click
        // listener based on this flag.
        this.isDraggable = dragable;
        notifyDataChanged();
    }

    public boolean getDraggable() {
        return this.isDraggable;
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    public DraggableItem getItem(int position) {
        return draggableItems.get(position);
    }

    /**
     * Copies the item references into the adapter's own list and allocates a fresh all-false
     * selection array of the same size; it does not notify the view, so callers must call
     * notifyDataChanged.
     */
    public void setData(ArrayList<DraggableItem> lightGroups) {
        draggableItems.clear();
        draggableItems.addAll(lightGroups);

        mSelected = new boolean[draggableItems.size()];
        Arrays.fill(mSelected, Boolean.FALSE);
    }

    public boolean isSelected(int position) {
        // An empty list or an out-of-range position yields false instead of throwing.
        if( (getItemCount() > 0) && (position >= 0) && (position < mSelected.length)  ) {
            return mSelected[position];
        } else {
            return false;
        }
    }

    /**
     * Only SINGLE_SELECT and MULTI_SELECT enable selection; a change applies from the next click
     * and leaves the current flags as they are.
     */
    public void setSelectedMode(SelectMode selectMode) {
        switch(selectMode) {
            case SINGLE_SELECT:
                mIsSelectedable = true;
                mIsMultiSelectable = false;
                break;

            case MULTI_SELECT:
                mIsSelectedable = true;
                mIsMultiSelectable = true;
                break;

            case NO_SELECT:
                mIsSelectedable = false;
                break;

            default:
                mIsSelectedable = false;
                mIsMultiSelectable = true;
                break;
        }
    }

    public void setSelectedIcon(int selectedIconResId) {
        mSelectedIcon = selectedIconResId;
    }

    public void setShowSelectedIcon(boolean showSelectedIcon) {
        mShowSelectedIcon = showSelectedIcon;
    }

    /**
     * Neither this nor setSelected refreshes the cells; notifyDataChanged must follow for the
     * marks to update.
     */
    public void clearAllSelect() {
        Arrays.fill(mSelected, false);
    }

    public void setSelected(int index, boolean selected) {
        // index must be below the current item count, or the array access throws.
        mSelected[index] = selected;
    }

    /**
     * Captures the position at bind time; the value stays valid until the list changes and the
     * cells are rebound.
     */
    protected class OnIconClickListener implements View.OnClickListener, View.OnLongClickListener {

        private int mPosition;

        public OnIconClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View view) {
            if(mIsSelectedable == true) {
                // Multi mode toggles the tapped flag; single mode makes it the only one set, e.g.
                // tapping 2 while 0 is selected leaves only 2 set.
                if(mIsMultiSelectable == true) {
                    mSelected[mPosition] = !mSelected[mPosition];
                } else {
                    Arrays.fill(mSelected, false);
                    mSelected[mPosition] = true;
                }
                notifyDataSetChanged();
            } else {
                // With selection off, the flag is cleared without a rebind, and the click
                // listeners are still called.
                mSelected[mPosition] = false;
            }
            if(mOnItemClickListeners.size() > 0) {
                for(OnItemClickListener listener : mOnItemClickListeners) {
                    listener.onItemClick(mPosition);
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Consumes the long press only when a listener is registered, otherwise returns false
            // so default handling runs.
            if(mOnItemLongClickListeners.size() > 0) {
                for(OnItemLongClickListener listener : mOnItemLongClickListeners) {
                    listener.onItemLongClick(mPosition);
                }
                return true;
            } else {
                return false;
            }
        }
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    /**
     * Each call adds one more listener; all of them are notified in the order they were
     * registered.
     */
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListeners.add(listener);
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public void setOnItemClickListeners(OnItemClickListener listener) {
        mOnItemClickListeners.add(listener);
    }

    public void setSubNameVisibility(int visibility) {
        mSubNameVisibility = visibility;
    }

    public void setSubNames(String[] subNames) {
        mSubNames.clear();
        for(int i = 0; i < subNames.length; i++) {
            mSubNames.add(subNames[i]);
        }
    }

    public void setSubNames(ArrayList<String> subNames) {
        mSubNames.clear();
        mSubNames.addAll(subNames);
    }
}
