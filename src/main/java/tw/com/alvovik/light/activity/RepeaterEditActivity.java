/*
 * Light-edit screen for repeater devices: it reuses the parent's setup, then makes the Bluetooth
 * icon visible and rebuilds the bottom item list. Tapping that icon hands the repeater's MAC
 * address back to the caller under result code 4010 and finishes, but only for mesh addresses 0
 * through 32767; other addresses do nothing.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;

// For repeater setting and about
public class RepeaterEditActivity extends BltcLightEditActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageBluetooth.setVisibility(View.VISIBLE);
        imageBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == imageBluetooth) {
                    setDirectConnect();
                }
            }
        });

        // reset bottom items
        adapter.clear();

        // set type name into remove string
        stringRemoveLight = getString(R.string.triac_remove_prefix) + BltcLight.LightType.Repeater.name();
        // The parent's items were cleared just above, so positions are exactly remove, rename,
        // about; the remove label ends with the repeater type name.
        adapter.add(stringRemoveLight);    // 1st item
        adapter.add(stringRename);         // 2nd item
        adapter.add(stringAboutDevice);    // 3rd item
    }

    private void setDirectConnect() {
        if (meshAddress >= 0 &&
                meshAddress < 32768) {
            BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddress);

            Intent data = new Intent();
            data.putExtra("The macAddress will be connected", light.macAddress);
            setResult(4010, data);
            finish();
        }
    }
}
