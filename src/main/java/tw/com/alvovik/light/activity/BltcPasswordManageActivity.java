/*
 * Screen that reads the application's current mesh and shows its name and password in two labels.
 * A back button closes it.
 */
package tw.com.alvovik.light.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.model.Mesh;

/**
 * Shows the current mesh's name and password.
 */
public class BltcPasswordManageActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_password_manage);

        // getMesh returns null until setupMesh has run, so this screen must be opened only after a
        // mesh is set up; otherwise mesh.name throws.
        Mesh mesh = TelinkLightApplication.getApp().getMesh();
        ((TextView) findViewById(R.id.text_mesh_name)).setText(getString(R.string.mesh_name_label, mesh.name));
        ((TextView) findViewById(R.id.text_mesh_password)).setText(getString(R.string.mesh_password_label, mesh.password));

        findViewById(R.id.image_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.image_back) {
            onBackPressed();
        }
    }
}
