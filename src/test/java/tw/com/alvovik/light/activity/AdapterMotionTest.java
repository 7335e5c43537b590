/*
 * Opens the motion settings of the adapter microwave at mesh address 21. Its starting values are
 * read back: light box ticked and a 30-second on duration. The test changes the box, the duration
 * and the sensitivity, then saves. Reopening the page must show the changed values, and the model
 * for address 21 must hold high sensitivity.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.alvovik.light.MeshFixture;
import tw.com.alvovik.light.Phone;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcAdapterMicrowave;
import tw.com.alvovik.light.model.BltcAdapterMicrowaves;
import tw.com.alvovik.light.model.BltcLight;

/** The adapter microwave's motion settings. */
@RunWith(RobolectricTestRunner.class)
public class AdapterMotionTest {
    @Test
    public void adapterMicrowaveMotionSettingsAreReadAndSaved() throws Exception {
        Phone phone = MeshFixture.joined("30 21 workMode=2");
        Activity grid = MeshFixture.grid(phone, 8000, MeshFixture.light(21, BltcLight.LightType.Adapter0_10V_Microwave));
        MeshFixture.tile(grid, "L21").performLongClick();
        // The long-press opens the light's own page, and its edit icon leads to the settings list
        // where the motion entry is picked.
        phone.run(1000).findViewById(R.id.image_edit_light).performClick();
        MeshFixture.item(phone.run(300), R.string.motion_sensor_setting);
        Activity motion = phone.run(1000);
        assertTrue(((CheckBox) motion.findViewById(R.id.checkBoxLight)).isChecked());
        assertEquals(R.id.radioButton30Second, ((RadioGroup) motion.findViewById(R.id.radioGroupOnDuration)).getCheckedRadioButtonId());
        motion.findViewById(R.id.checkBoxLight).performClick();
        motion.findViewById(R.id.radioButton2Minute).performClick();
        motion.findViewById(R.id.radio_high_layout).performClick();
        // The bar's left button saves and closes the page. The screen underneath must be the
        // TriacEditActivity list, from which the same entry is opened again.
        motion.findViewById(R.id.button_raduis_left).performClick();
        Activity edit = phone.run(1000);
        assertTrue(edit instanceof TriacEditActivity);
        MeshFixture.item(edit, R.string.motion_sensor_setting);
        // The page is rebuilt on reopening, so the unticked box and the 2-minute choice show the
        // values were stored. Sensitivity has no check on the page and is read from the model
        // instead.
        motion = phone.run(1000);
        assertFalse(((CheckBox) motion.findViewById(R.id.checkBoxLight)).isChecked());
        assertEquals(R.id.radioButton2Minute, ((RadioGroup) motion.findViewById(R.id.radioGroupOnDuration)).getCheckedRadioButtonId());
        assertEquals(BltcAdapterMicrowave.SENSITIVITY_HIGH, BltcAdapterMicrowaves.getInstance().getByMeshAddress(21).getSensitivity());
    }
}
