/*
 * Builds a single-select icon list of control targets in one of three modes: available lights, the
 * sixteen group slots, or one all-lights entry. The constructor fills three parallel arrays
 * through collectTarget, where index i in the icons, names and mesh addresses always describes the
 * same row, then hands icons and names to the base list and registers a click listener. Clicks and
 * setSelectedName record the chosen row's name and position, and getSelectedAddress turns that
 * position back into a mesh address. getView only changes the icon layout in the all-lights mode.
 */
package tw.com.alvovik.light.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.util.BltcUtil;

public class SelectTargetAdapter extends BltcIconListAdapter {

    public static final String NO_TARGET_SELECTED = "no target isChecked";
    /**
     * Sentinel position meaning nothing is picked yet; getAddress treats it as out of range, so
     * getSelectedAddress returns 0 until a row is chosen.
     */
    public static final int NO_TARGET_POSITION = -133;

    public static final int TARGET_TYPE_LIGHT = 1;
    public static final int TARGET_TYPE_GROUP = 2;
    public static final int TARGET_TYPE_ALL = 3;

    /**
     * Mesh address for each row, kept parallel to mIcons and mNames and read back by getAddress.
     */
    private Integer[] mAddresses;
    private Integer[] mIcons;
    private String[] mNames;
    private boolean mEnable;

    private String mSelectName = NO_TARGET_SELECTED;
    private int mSelectPosition = NO_TARGET_POSITION;
    /**
     * Starts in the all-lights mode; the constructor replaces it only for the light and group
     * modes.
     */
    private int mTargetType = TARGET_TYPE_ALL;

    public SelectTargetAdapter(Context context, int targetType) {
        super(context);
        // Any other value, including TARGET_TYPE_ALL or an unknown code, keeps the all-lights
        // default.
        if (targetType == TARGET_TYPE_LIGHT || targetType == TARGET_TYPE_GROUP) {
            mTargetType = targetType;
        }
        // collectTarget must run before setData, because mIcons and mNames stay null until it
        // fills them.
        collectTarget();
        setSelectedMode(SelectMode.SINGLE_SELECT);
        setSelectedIcon(R.drawable.icon_mark_plus);
        setShowSelectedIcon(true);
        setData(mIcons, mNames);
        // The listener field is already set here, since field initializers run after super() and
        // before the rest of the constructor body.
        setOnItemClickListeners(onItemClickListener);
    }

    private BltcIconListAdapter.OnItemClickListener onItemClickListener = new BltcIconListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            clickItem(position);
        }
    };

    /**
     * Builds the arrays for the current mTargetType, appending exactly one icon, one name and one
     * address per row so the three lengths always match.
     */
    private void collectTarget() {
        ArrayList<Integer> iconAry = new ArrayList<Integer>();
        ArrayList<String> nameAry = new ArrayList<String>();
        ArrayList<Integer> addressAry = new ArrayList<Integer>();

        if (mTargetType == TARGET_TYPE_LIGHT) {
            BltcLights lights = BltcLights.getInstance();

            for (int position = 0; position < lights.size(); position++) {
                BltcLight light = lights.get(position);
                // Lights reported as not available get no row, so a list position need not equal
                // the light's position in BltcLights.
                if (!BltcLights.getInstance().isNotAvailable(light)) {
                    if (light.type == BltcLight.LightType.SC || light.type == BltcLight.LightType.CCT) {
                        // mono/cct light
                        iconAry.add(R.drawable.icon_bulb_mono);
                        nameAry.add(light.name);
                        addressAry.add(light.meshAddress);
                    } else if (
                            (light.type == BltcLight.LightType.RGB) ||
                                    (light.type == BltcLight.LightType.RGBW) ||
                                    (light.type == BltcLight.LightType.RGBWW)) {
                        // RGB light
                        iconAry.add(R.drawable.icon_bulb_rgb);
                        nameAry.add(light.name);
                        addressAry.add(light.meshAddress);
                    } else if (light.type == BltcLight.LightType.Triac0_10V) {
                        // TRIAC 0-10V
                        nameAry.add(light.name);
                        addressAry.add(light.meshAddress);
                        // The icon depends on mTriacMode: 2 picks the CT icon, 5 the RGBW icon,
                        // and any other value the brightness icon.
                        switch (light.mTriacMode) {
                            case 2:
                                iconAry.add(R.drawable.icon_triac_0_10v_ct);
                                break;
                            case 5:
                                iconAry.add(R.drawable.icon_triac_0_10v_rgbw);
                                break;
                            default:
                                iconAry.add(R.drawable.icon_triac_0_10v_br);
                                break;
                        }
                    } else if (
                            (light.type == BltcLight.LightType.Triac1_10V) ||
                                    (light.type == BltcLight.LightType.Adapter0_10V) ||
                                    (light.type == BltcLight.LightType.Adapter0_10V_Microwave)) {
                        // TRIAC 1-10V / 0-10V / 0-10V Microwave
                        nameAry.add(light.name);
                        addressAry.add(light.meshAddress);
                        // Modes 2 and 6 pick the CT icon; every other mode falls back to the
                        // brightness icon.
                        switch (light.mTriacMode) {
                            case 2:
                            case 6:
                                iconAry.add(R.drawable.icon_triac_0_10v_ct);
                                break;
                            default:
                                iconAry.add(R.drawable.icon_triac_0_10v_br);
                                break;
                        }
                    } else if (light.type == BltcLight.LightType.Strip) {
                        // LED strip
                        nameAry.add(light.name);
                        addressAry.add(light.meshAddress);
                        // Modes 5, 12 and 13 pick the multicolor strip icon; any other mode uses
                        // the CCT strip icon.
                        switch (light.mTriacMode) {
                            case 5:
                            case 12:
                            case 13:
                                iconAry.add(R.drawable.icon_linearlight_colors);
                                break;
                            default:
                                iconAry.add(R.drawable.icon_linearlight_cct);
                                break;
                        }
                    } else if (light.type == BltcLight.LightType.WN198) {
                        // Light types matched by none of these branches add no row at all.
                        iconAry.add(R.drawable.icon_motion);
                        nameAry.add(light.name);
                        addressAry.add(light.meshAddress);
                    }
                }
            }
        } else if (mTargetType == TARGET_TYPE_GROUP) {
            BltcGroups groups = BltcGroups.getInstance();
            // All 16 slots are listed whether or not a group exists; for example position 3 gives
            // address 0x8003, so the loop covers 0x8001 to 0x8010.
            for (int position = 1; position <= 16; position++) {
                iconAry.add(R.drawable.icon_group_on);
                // group mesh addresses start at 0x8000
                int meshAddress = 0x8000 + position;
                addressAry.add(meshAddress);
                BltcGroup group = groups.getByMeshAddress(meshAddress);
                // A slot with no stored group still gets a row, named by getGroupDefaultName for
                // that address.
                if (group != null)
                    nameAry.add(group.name);
                else
                    nameAry.add(groups.getGroupDefaultName(meshAddress));
            }
        } else {
            // The all-lights mode has exactly one row, at position 0.
            iconAry.add(R.drawable.icon_home_color);
            nameAry.add(BltcUtil.getStringResource(R.string.target_name_of_all));
            // broadcast address for all lights
            addressAry.add(0xFFFF);
        }

        // The row set is fixed here; setData is only called from the constructor, so later changes
        // to lights or groups need a new adapter.
        mIcons = (Integer[]) iconAry.toArray(new Integer[iconAry.size()]);
        mNames = (String[]) nameAry.toArray(new String[nameAry.size()]);
        mAddresses = (Integer[]) addressAry.toArray(new Integer[addressAry.size()]);
    }

    private void setEnable(boolean enable) {
        this.mEnable = enable;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public boolean isSelectedTarget(int position) {
        // Reads the base list's selection state, not mSelectPosition.
        if (isSelected(position)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The first row whose name equals the given one is selected, so with duplicate names the
     * earlier row wins. If nothing matches, mSelectName still takes the new name while
     * mSelectPosition keeps its previous value.
     */
    public void setSelectedName(String name) {
        mSelectName = name;
        for (int i = 0; i < mNames.length; i++) {
            if (mNames[i].equals(mSelectName)) {
                setSelected(i, true);
                mSelectPosition = i;
                break;
            }
        }
    }

    public String getSelectedName() {
        return mSelectName;
    }

    public int getSelectedPosition() {
        return mSelectPosition;
    }

    public int getSelectedAddress() {
        // With mSelectPosition still at NO_TARGET_POSITION, the range check in getAddress fails
        // and 0 comes back.
        return getAddress(mSelectPosition);
    }

    public int getAddress(int position) {
        // Any position outside the array, such as -1 or mAddresses.length, gives 0; in the
        // all-lights mode position 0 gives 0xFFFF.
        if (position < mAddresses.length && position >= 0)
            return mAddresses[position];
        else
            return 0;
    }

    /**
     * 選取列表項目的動作
     *
     * @param pos 所選取的列表項目ID
     */
    private void clickItem(int pos) {
        // pos comes from the base list's click callback, so it indexes the same arrays; the
        // refresh lets the list redraw after the new selection.
        mSelectName = mNames[pos];
        mSelectPosition = pos;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = super.getView(position, convertView, parent);
        // Only in the all-lights mode is the single icon stretched to the full row width with
        // wrapped height; other modes keep the base layout.
        if (mTargetType == TARGET_TYPE_ALL) {
            ImageView itemIcon = (ImageView) itemView.findViewById(R.id.bltc_item_icon);
            ViewGroup.LayoutParams params = itemIcon.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            itemIcon.setLayoutParams(params);
        }
        return itemView;
    }

}
