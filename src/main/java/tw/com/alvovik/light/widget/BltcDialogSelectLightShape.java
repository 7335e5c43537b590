/*
 * Shows a grid dialog for picking a light's shape: a default entry comes first, then every
 * DevicesShape entry in order. The constructor registers the confirm handler, stores the listener
 * and device, and only then calls initData, because initData reads mDevice. Grid positions are one
 * ahead of DevicesShape indexes. The confirm handler and setSelected both apply that shift, in
 * opposite directions.
 */
package tw.com.alvovik.light.widget;

import android.content.Context;
import android.view.View;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.DevicesShape;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class BltcDialogSelectLightShape extends BltcDialogGridSelect {

    private String TAG = BltcDialogSelectLightShape.class.getSimpleName();
    private BltcDialogGridSelect.OnButtonClickListener onButtonClickListener;

    public interface OnSelectEndListener {
        void onSelectEnd(int iconId, int shapeId);
    }

    private OnSelectEndListener mListener;
    private BltcLight mDevice;

    public BltcDialogSelectLightShape(Context context, BltcLight device, OnSelectEndListener listener) {
        super(context, 2);
        // The handler is kept in a field and also handed to the base class. On confirm it reads
        // the name and icon at the chosen grid position and turns that position into a shape id.
        super.setOnButtonClickListener(onButtonClickListener = new OnButtonClickListener() {

            @Override
            public void onPositiveButtonClick(View view, int selectPositon) {
                String stringSelect = getName(selectPositon);
                int SelectIcon = getIconId(selectPositon);
                // position 0 is the default shape, the rest are offset by one
                int id = selectPositon == 0 ? 0 : DevicesShape.getId(selectPositon - 1);
                BltcDebug.DbgLog(TAG, "Selected,position=" + selectPositon + ",id=" + id + ",name=" + stringSelect);
                if (mListener != null) {
                    // For example, position 3 gives DevicesShape.getId(2) and position 0 gives 0.
                    // The listener gets the grid's icon resource and this id, and is skipped when
                    // null.
                    mListener.onSelectEnd(SelectIcon, id);
                }
            }

            @Override
            public void onNegativeButtonClick(View view) {
            }
        });
        this.mListener = listener;
        this.mDevice = device;
        this.initData();
    }

    private void initData() {
        // Each array holds one slot more than DevicesShape, with slot 0 for the default entry;
        // with 5 shapes the arrays have length 6.
        String[] stringArrays = new String[DevicesShape.size() + 1];
        Integer[] icons = new Integer[DevicesShape.size() + 1];
        stringArrays[0] = BltcUtil.getStringResource(R.string.shape_default);
        // The default entry's icon depends on the device type. The four 0-10V triac or adapter
        // types share one icon, strips get another, and every other type gets a bulb.
        if (mDevice.type == BltcLight.LightType.Triac0_10V
                || mDevice.type == BltcLight.LightType.Triac1_10V
                || mDevice.type == BltcLight.LightType.Adapter0_10V
                || mDevice.type == BltcLight.LightType.Adapter0_10V_Microwave) {
            icons[0] = R.drawable.icon_triac_0_10v_off;
        } else if (mDevice.type == BltcLight.LightType.Strip) {
            icons[0] = R.drawable.icon_linearlight_off;
        } else {
            icons[0] = R.drawable.icon_bulb_off;
        }
        int index = 0;
        for (int i=0 ; i<DevicesShape.size() ; i++) {
            stringArrays[index + 1] = DevicesShape.getName(i);
            // Shape icons are drawn with a fixed CCT type and OFF status, so they look the same
            // whatever device is being edited.
            icons[index + 1] = DevicesShape.getResIcon(DevicesShape.getId(i), BltcLight.LightType.CCT, ConnectionStatus.OFF, 0, false, -1);
            index++;
        }
        super.setItems(icons, stringArrays);
    }

    public void setSelected(String LightShapeName) {
        // Maps a shape name back to a grid position. A name DevicesShape does not know selects the
        // default entry at 0; a known name selects its index plus one.
        int selectPosition = DevicesShape.getPosition(LightShapeName);
        if (selectPosition == DevicesShape.NOT_EXIST) {
            super.setSelected(0);
        }
        else {
            super.setSelected(selectPosition + 1);
        }

    }
}
