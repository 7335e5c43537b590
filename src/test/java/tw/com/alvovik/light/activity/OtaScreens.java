package tw.com.alvovik.light.activity;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import tw.com.alvovik.light.MeshFixture;
import tw.com.alvovik.light.Phone;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;

/** The firmware-update jobs' start (an earlier session's mesh and devices) and the screens they go through. */
final class OtaScreens {
    Phone phone;

    /** Devices "MAC type fwVer otaCode chip address [key=value]" in the user mesh, stored as paired ("Dev" + address); launched. */
    Activity grid(long ms, String... devices) throws Exception {
        String[] lines = new String[devices.length];
        for (int i = 0; i < devices.length; i++) {
            String[] f = devices[i].split(" ", 7);
            lines[i] = MeshFixture.line(f[0], f[1], f[2] + " " + f[3] + " " + f[4], f[5], f.length > 6 ? f[6] : null);
        }
        phone = MeshFixture.phone(lines);
        BltcLight[] lights = new BltcLight[devices.length];
        for (int i = 0; i < devices.length; i++) {
            String[] f = devices[i].split(" ", 7);
            lights[i] = MeshFixture.paired(f[0], f[1], f[5], "Dev");
            lights[i].fwVer = f[2];
            lights[i].otaCode = Integer.decode(f[3]);
            lights[i].chipType = Integer.decode(f[4]);
        }
        return MeshFixture.grid(phone, ms, lights);
    }

    Activity settings(Activity grid) {
        return MeshFixture.settings(phone, grid);
    }

    Activity meshOtaScreen(Activity settings) {
        MeshFixture.item(settings, R.string.mesh_ota);
        return phone.run(4000);
    }

    /** Picks the bin of this row. */
    void pick(Activity select, int bin) {
        ListView bins = select.findViewById(R.id.list_bin_selector);
        MeshFixture.tap(bins, bin);
        phone.run(500);
    }

    /** Picks the bin of this row and confirms. */
    void update(Activity select, int bin) {
        pick(select, bin);
        select.findViewById(R.id.button_raduis_left).performClick();
    }

    /** Names and versions of a device grid: "name version;" each. */
    static String devices(Activity a, int grid) {
        GridView g = a.findViewById(grid);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < g.getAdapter().getCount(); i++) {
            View v = g.getAdapter().getView(i, null, g);
            sb.append(((TextView) v.findViewById(R.id.bltc_item_name)).getText()).append(' ')
                    .append(((TextView) v.findViewById(R.id.bltc_item_sub_name)).getText()).append(';');
        }
        return sb.toString();
    }
}
