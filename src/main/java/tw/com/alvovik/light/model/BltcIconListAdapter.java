/*
 * Shows rows of icon, name, optional sub-name and selection mark from parallel lists indexed by
 * position. Per-row selection lives in a boolean array that setData resizes to the names and
 * clears. Each row gets an OnIconClickListener holding its position. A tap updates the selection
 * by mode, then calls the click listeners. A long press calls the long-click listeners.
 */
package tw.com.alvovik.light.model;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import tw.com.alvovik.light.R;

public class BltcIconListAdapter extends BaseAdapter {
    private String TAG = getClass().getSimpleName();
    private Context mContext;
    protected LayoutInflater mInflater;

    /**
     * mIcons and mNames are parallel by position; getCount uses mNames.
     */
    protected ArrayList<Integer>mIcons = new ArrayList<>();
    protected ArrayList<String>mNames = new ArrayList<>();
    private boolean mIsSelectedable = true;
    protected int mSelectedIcon;
    protected boolean mShowSelectedIcon = true;
    /**
     * One flag per name. It is created only by setData, so the selection methods need setData to
     * have run first.
     */
    protected boolean[]mSelected;
    private ArrayList<OnItemLongClickListener> mOnItemLongClickListeners = new ArrayList<>();
    private ArrayList<OnItemClickListener> mOnItemClickListeners = new ArrayList<>();
    private boolean mIsMultiSelectable = false;
    /**
     * Sub-names by position; a row past the end of this list gets a blank sub-name.
     */
    private ArrayList<String> mSubNames = new ArrayList<>();
    private int mSubNameVisibility = View.VISIBLE;


    public BltcIconListAdapter(Context context){
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    public BltcIconListAdapter(Context context, Integer[] iconResIdBuf, String[]nameBuf){
        mContext = context;
        mInflater = LayoutInflater.from(mContext);

        setData(iconResIdBuf, nameBuf);

        mSelected = new boolean[nameBuf.length];

        Arrays.fill(mSelected, Boolean.FALSE);

    }
    /**
     * nameBuf must have at least as many entries as iconResIdBuf, since a name is read at each
     * icon index. The flags array is sized by nameBuf, and every flag starts false.
     */
    public void setData(Integer[] iconResIdBuf, String[]nameBuf){
        mIcons.clear();
        mNames.clear();

        for(int index = 0; index < iconResIdBuf.length; index++){
            mIcons.add(iconResIdBuf[index]);
            mNames.add(nameBuf[index]);
        }

        mSelected = new boolean[nameBuf.length];
        Arrays.fill(mSelected, Boolean.FALSE);
    }

    @Override
    public int getCount() {
        return mNames.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public String getItem(int position){
        return mNames.get(position);
    }

    /**
     * Each call inflates a new row. A bad icon resource id is caught and logged, so the row still
     * shows. The mark is visible only when the row is selected and marks are shown. Otherwise it
     * is INVISIBLE, which keeps its space in the layout.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = mInflater.inflate(R.layout.item_bltc_icon_list, null);
        ImageView iconImg = (ImageView) convertView.findViewById(R.id.bltc_item_icon);

        try {
            iconImg.setImageResource(mIcons.get(position));
        }catch (Exception e){
            Log.d(TAG, e.toString());
        }

        ImageView selectedImg = (ImageView) convertView.findViewById(R.id.bltc_item_selected_mark);
        selectedImg.setImageResource(mSelectedIcon);
        if (selectedImg != null) {
            if (mSelected[position] && mShowSelectedIcon) {
                selectedImg.setVisibility(View.VISIBLE);
            } else {
                selectedImg.setVisibility(View.INVISIBLE);
            }
        }

        TextView nameTxt = (TextView) convertView.findViewById(R.id.bltc_item_name);
        nameTxt.setText(mNames.get(position));

        // One listener serves both click and long click for this row's position.
        OnIconClickListener onIconClickListener = new OnIconClickListener(position);
        convertView.setOnClickListener(onIconClickListener);
        convertView.setOnLongClickListener(onIconClickListener);

        TextView subNameTxt = (TextView) convertView.findViewById(R.id.bltc_item_sub_name);
        subNameTxt.setVisibility(mSubNameVisibility);

        // Blank when the sub-name list is shorter than position or the entry is null.
        String subName = "";
        if(mSubNames.size() > position){
           String name = mSubNames.get(position);
            if(name != null){
              subName = name;
            }
        }
        subNameTxt.setText(subName);

        return convertView;
    }

    public class OnIconClickListener implements View.OnClickListener, View.OnLongClickListener{
        private int mPosition;

        public OnIconClickListener(int position){
            mPosition = position;
        }

        /**
         * In single-select mode the tapped row becomes the only one selected; in multi-select its
         * flag toggles. Both cases redraw the list. With selection off, the row's flag is cleared
         * and nothing is redrawn. Click listeners run afterwards, in the order they were added, so
         * they see the updated flags.
         */
        @Override
        public void onClick(View v) {

            if(mIsSelectedable){
                if (mIsMultiSelectable) {
                    mSelected[mPosition] = !mSelected[mPosition];
                }else {
                    Arrays.fill(mSelected, false);
                    mSelected[mPosition] = true;
                }
                notifyDataSetChanged();
            }else{
                mSelected[mPosition] = false;
            }

            if(mOnItemClickListeners.size() > 0) {
                for (OnItemClickListener listener : mOnItemClickListeners) {
                    listener.onItemClick(mPosition);
                }
            }
        }

        /**
         * Returns true, consuming the long press, only when at least one long-click listener is
         * registered.
         */
        @Override
        public boolean onLongClick(View v) {

            if(mOnItemLongClickListeners.size() > 0) {
                for (OnItemLongClickListener listener : mOnItemLongClickListeners) {
                    listener.onItemLongClick(mPosition);
                }

                return true;
            }else {
                return false;
            }
        }
    }

    /**
     * Adds rather than replaces; a listener added twice is called twice.
     */
    public void setOnItemLongClickListener(OnItemLongClickListener listener){
        mOnItemLongClickListeners.add(listener);
    }

    public void setOnItemClickListeners(OnItemClickListener listener){
        mOnItemClickListeners.add(listener);
    }

    /**
     * Returns false for an empty list or a position outside the flags instead of throwing.
     */
    public boolean isSelected(int position){
        boolean selected = false;
        if(getCount() > 0 && position >= 0 && position < mSelected.length){
            selected = mSelected[position];
        }
        return selected;
    }

    /**
     * NO_SELECT leaves mIsMultiSelectable as it was. onClick reads it only while selection is on,
     * so it has no effect there.
     */
    public void setSelectedMode(SelectMode mode){
        switch (mode){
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

    public void setSelectedIcon(int resId){
        mSelectedIcon = resId;
    }

    public void setShowSelectedIcon(boolean show){
        mShowSelectedIcon = show;
    }

    public enum SelectMode{
        NO_SELECT,
        SINGLE_SELECT,
        MULTI_SELECT,
    }

    public void clearAllSelect(){
        Arrays.fill(mSelected, false);
    }

    /**
     * No bounds check: position must be within the flags array.
     */
    public void setSelected(int position, boolean selected){
        mSelected[position] = selected;
    }

    @Override
    public void notifyDataSetChanged(){

        super.notifyDataSetChanged();
        int size = mIcons.size();
    }

    public interface OnItemLongClickListener{
        void onItemLongClick(int position);
    }

    public interface OnItemClickListener{
        void onItemClick(int position);
    }

    public void setSubNameVisibility(int visibility){
        mSubNameVisibility = visibility;
    }

    /**
     * Both overloads replace the whole sub-name list.
     */
    public void setSubNames(String[] names){
        mSubNames.clear();
        for(int i = 0; i < names.length; i++){
            mSubNames.add(names[i]);
        }
    }
    public void setSubNames(ArrayList<String> names){
        mSubNames.clear();
        mSubNames.addAll(names);
    }
}
