/*
 * Callbacks an owner registers with the adapter; DraggableGridAdapter calls only dragItem, passing
 * both positions and the reordered item list.
 */
package tw.com.alvovik.light.model;

import android.view.View;

public interface EventListener {
    void onItemPinned(int position);

    void onItemViewClicked(View v);

    void onItemViewClicked(View v, boolean pinned);

    void onUnderSwipeableViewButtonClicked(View v);

    void dragItem(int fromPosition, int toPosition, Object data);
}
