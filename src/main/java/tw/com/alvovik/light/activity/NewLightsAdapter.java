/*
 * Supplies a list view with newly found lights shown as checkboxes, plus an extra first row that
 * checks or unchecks every light at once. Lights are appended with addLight and appear after
 * notifyListDataChanged, which fills in the first row's label and address and then redraws. A row
 * tap flips the checked flag kept on each BltcNewLight, keeps the first row consistent with the
 * others, reports the change to an optional listener and requests a redraw. Redraw requests are
 * posted to the main looper, so callers may be on any thread.
 */
package tw.com.alvovik.light.activity;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import java.util.ArrayList;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class NewLightsAdapter extends BaseAdapter{

    private Context mContext;
    /**
     * Synthetic row 0. Its name and address 65535 are set only by setData once the list holds at
     * least one light, so they are still unset right after construction.
     */
    private BltcNewLight dummyAll = new BltcNewLight();
    private LayoutInflater mInflater;
    private Handler mHandler;
    /**
     * Holds the data for rows 1 onward; row n shows newLights.get(n - 1).
     */
    private ArrayList<BltcNewLight> newLights = new ArrayList<BltcNewLight>();
    private final String TAG = "NewLightsAdapter";

    public NewLightsAdapter(Context context) {
        mContext = context;
        mHandler = new Handler(context.getMainLooper());
        mInflater = LayoutInflater.from(mContext);
        setData();
    }

    /**
     * Called from the constructor while the list is still empty, so it only takes effect when
     * notifyListDataChanged runs after lights have been added.
     */
    private void setData(){
        if(newLights.size() > 0)
        {
            dummyAll.name = mContext.getString(R.string.new_light_select_all);
            dummyAll.meshAddress = 65535;
        }
    }

    @Override
    public Object getItem(int position) {
        if (position == 0) {
            return dummyAll;
        } else {
            return newLights.get(position - 1);
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        // An empty list shows no rows at all, not even the select-all row. Otherwise there is one
        // more row than lights, so 3 lights give 4 rows.
        if(newLights.size() == 0) {
            return 0;
        }
        return newLights.size() + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view keeps its old listener, text and checked state, so all three are reset
        // below for every position.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_bltc_new_light, null);
        }
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.check_box_new_light);
        // A fresh listener is needed on each bind because a recycled view may now sit at a
        // different position.
        checkBox.setOnClickListener(new NewLightOnClickListener(position));
        if (position == 0) {
            checkBox.setText(dummyAll.name);
        } else {
            if(newLights.get(position - 1) != null && newLights.get(position - 1).name != null)
            {
                checkBox.setText(newLights.get(position - 1).name);
            }else{
                // A light with no name, or a null entry, shows the literal text null.
                checkBox.setText("null");
            }
        }
        if (position == 0) {
            // The first row's box is computed from the lights rather than read from dummyAll.
            checkBox.setChecked(isNewLightsAllChecked());
        } else {
            checkBox.setChecked(newLights.get(position - 1).isChecked);
        }
        return convertView;
    }

    /**
     * Appends under the list's lock; the list view is not refreshed until notifyListDataChanged is
     * called.
     */
    public void addLight(BltcNewLight light){
        synchronized (newLights){
            newLights.add(light);
            BltcDebug.DbgLog(TAG,"addLight,"+light.name+","+light.macAddress+",newLights.size()="+newLights.size());
        }
    }

    /**
     * Call this after adding lights so the first row has its label before the redraw.
     */
    public void notifyListDataChanged(){
        setData();
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Posting to a handler on the main looper lets other threads request a redraw; the base
        // notification then runs on the main thread on a later turn of the loop.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                NewLightsAdapter.super.notifyDataSetChanged();
            }
        });
    }

    private class NewLightOnClickListener implements View.OnClickListener {

        /**
         * Row position captured when getView binds this listener; each bind creates a new listener
         * with the current position.
         */
        private int mPosition;

        public NewLightOnClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            if (mPosition == 0) {
                // Toggling the first row copies the new state to every light and reports it once,
                // with the first row's address and a null MAC, not once per light.
                dummyAll.isChecked = !dummyAll.isChecked;
                for (int i = 0; i < newLights.size(); i++) {
                    newLights.get(i).isChecked = dummyAll.isChecked;
                }
                if(onNewLightCheckChangedListener != null){
                    onNewLightCheckChangedListener.onCheckChanged(dummyAll.meshAddress,null,dummyAll.isChecked);
                }
            } else {
                final BltcNewLight newLight = newLights.get(mPosition - 1);
                newLight.isChecked = !newLight.isChecked;
                // Recomputes the first row: with three lights of which two are checked, checking
                // the third turns it true.
                dummyAll.isChecked = isNewLightsAllChecked();
                if(onNewLightCheckChangedListener != null){
                    onNewLightCheckChangedListener.onCheckChanged(newLight.meshAddress,newLight.macAddress,newLight.isChecked);
                }
            }
            // Posts a redraw request that itself posts again, so the list refreshes two main-loop
            // turns after the tap.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Returns true for an empty list, since no light is unchecked.
     */
    private boolean isNewLightsAllChecked() {
        for (int i = 0; i < newLights.size(); i++) {
            if (newLights.get(i).isChecked == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does not redraw, so callers need notifyListDataChanged or notifyDataSetChanged afterwards;
     * dummyAll keeps its name and address.
     */
    public void clearData(){
        newLights.clear();
        dummyAll.isChecked = false;
    }

    public int newLightsSize(){
        return newLights.size();
    }

    public BltcNewLight getNewLight(int i){
        return newLights.get(i);
    }

    public BltcNewLight getNewLightByMeshAddr(int addr){
        for(BltcNewLight newLight:newLights){
            if(newLight.meshAddress == addr){
                return newLight;
            }
        }
        return null;
    }

    /**
     * Uses exact string comparison, unlike isExistMac, which matches through BltcUtil.isMacMatch.
     */
    public BltcNewLight getNewLightByMacAddr(String macAddress){
        for(int i=0; i<newLights.size(); i++){
            BltcNewLight newLight = newLights.get(i);
            if(newLight.macAddress.equals(macAddress)){
                return newLight;
            }
        }
        return null;
    }

    /**
     * Compares names exactly. The log shows the matching name, or the first light's name when
     * nothing matches.
     */
    public boolean isExistName(String name){
        for(int i=0; i<newLights.size(); i++){
            BltcNewLight newLight = newLights.get(i);
            if(newLight.name.equals(name)){
                if(newLights.size()>0){
                    BltcDebug.DbgLog(TAG,"isExistName,"+newLight.name+" vs "+name+",true");
                }
                return true;
            }
        }
        if(newLights.size()>0){
            BltcDebug.DbgLog(TAG,"isExistName,"+newLights.get(0).name+" vs "+name+",false");
        }
        return false;
    }

    public boolean isExistMac(String mac){
        for(int i=0; i<newLights.size(); i++) {
            BltcNewLight newLight = newLights.get(i);
            if(BltcUtil.isMacMatch(newLight.macAddress,mac)){
                return true;
            }
        }
        return false;
    }

    /**
     * Optional; when it is null, taps still change state and redraw but report nothing.
     */
    private OnNewLightCheckChangedListener onNewLightCheckChangedListener;
    public void setOnCheckChangedListener(OnNewLightCheckChangedListener onCheckChangedListener){
        onNewLightCheckChangedListener = onCheckChangedListener;
    }

    public interface OnNewLightCheckChangedListener{
        void onCheckChanged(int meshAddress,String macAddress,boolean isChecked);
    }

    /**
     * Non-static inner class, so each instance belongs to an adapter; it adds only the checked
     * flag to the inherited name and addresses.
     */
    public class BltcNewLight extends BltcLight {
        boolean isChecked;
    }

    public int getCheckedCnt(){
        int checkedCnt = 0;
        // Starting at 1 skips the select-all row. With 3 lights getCount is 4, so positions 1 to 3
        // are counted; an empty list gives getCount 0 and a result of 0.
        for(int i=1; i<getCount(); i++){
            BltcNewLight newLight = (BltcNewLight)getItem(i);
            if(newLight!=null && newLight.isChecked){
                checkedCnt++;
            }
        }
        return checkedCnt;
    }

    public void clearAllChecked(){
        // Starts at 0, so the select-all row is cleared too; nothing is redrawn.
        for(int i=0; i<getCount(); i++){
            BltcNewLight newLight = (BltcNewLight)getItem(i);
            newLight.isChecked=false;
        }
    }
}
