/*
 * Lets the user pick one of three ways to build the mesh and opens the matching next screen. The
 * three checkboxes act as a single-choice group. On confirm, a new or existing mesh opens
 * BltcPasswordSettingActivity with BUILD_MESH_TYPE set to NEW_MESH or EXIST_MESH, and import opens
 * BltcReceiveDataActivity. A HIDE_IMPORT_MESH extra on the launching Intent hides the import
 * choice.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import tw.com.alvovik.light.R;

public class BltcSelectBuildTypeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Extra key on the Intent sent to BltcPasswordSettingActivity; its value is NEW_MESH or
     * EXIST_MESH, depending on which box was checked at confirm time.
     */
    public static final String BUILD_MESH_TYPE = "Build Mesh Type";
    public static final String NEW_MESH = "New Mesh";
    public static final String EXIST_MESH = "Exist Mesh";
    public static final String IMPORT_MESH = "Import Mesh";
    /**
     * Boolean extra key read in onCreate; when the launching Intent sets it true, the import
     * checkbox, its label and its divider are hidden.
     */
    public static final String HIDE_IMPORT_MESH = "BltcSelectBuildType hide import mesh option";

    private CheckBox checkBoxCreateNew;
    private CheckBox checkBoxExist;
    private CheckBox checkBoxImport;
    private Button buttonConfirm;
    private boolean mIsHideImportMesh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_select_build_type);

        mIsHideImportMesh = getIntent().getBooleanExtra(HIDE_IMPORT_MESH, false);
        checkBoxCreateNew = (CheckBox) findViewById(R.id.check_create_new_mesh);
        checkBoxCreateNew.setOnClickListener(this);
        checkBoxExist = (CheckBox) findViewById(R.id.check_exist_mesh);
        checkBoxExist.setOnClickListener(this);
        checkBoxImport = (CheckBox) findViewById(R.id.check_import_mesh);
        checkBoxImport.setOnClickListener(this);
        buttonConfirm = (Button) findViewById(R.id.button_confirm);
        buttonConfirm.setOnClickListener(this);

        // INVISIBLE, not GONE, so the hidden row still takes its space in the layout; an invisible
        // checkbox also gets no clicks, so it can never become checked.
        if (mIsHideImportMesh) {
            checkBoxImport.setVisibility(View.INVISIBLE);
            findViewById(R.id.text_import_mesh).setVisibility(View.INVISIBLE);
            findViewById(R.id.layout_divider_4).setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onClick(View v) {
        // Each checkbox clears all three and then checks itself, so at most one is checked.
        // Tapping a box that is already checked leaves it checked, because setChecked(true) runs
        // after the clear.
        switch (v.getId()) {
            case R.id.check_create_new_mesh:
                clearAllChecked();
                checkBoxCreateNew.setChecked(true);
                break;
            case R.id.check_exist_mesh:
                clearAllChecked();
                checkBoxExist.setChecked(true);
                break;
            case R.id.check_import_mesh:
                clearAllChecked();
                checkBoxImport.setChecked(true);
                break;
            case R.id.button_confirm:
                clickConfirm();
                break;
        }
    }

    private void clearAllChecked() {
        checkBoxCreateNew.setChecked(false);
        checkBoxExist.setChecked(false);
        checkBoxImport.setChecked(false);
    }

    /**
     * At most one box can be checked, so only one branch runs. If none is checked, confirm does
     * nothing and the screen stays open.
     */
    private void clickConfirm() {
        if (checkBoxCreateNew.isChecked())
        {
            startInputNewPassword();
        } else if (checkBoxExist.isChecked())
        {
            startInputExistMeshPassword();
        } else if (checkBoxImport.isChecked())
        {
            startReceiveData();
        }
    }

    private void startReceiveData() {
        Intent intent = new Intent(this, BltcReceiveDataActivity.class);
        // The extra key is a literal here rather than a shared constant, so any reader must use
        // the same text.
        intent.putExtra("From Build Type Activity", true);
        startActivity(intent);
    }

    private void startInputNewPassword() {
        Intent intent = new Intent(this, BltcPasswordSettingActivity.class);
        intent.putExtra(BUILD_MESH_TYPE, NEW_MESH);
        startActivity(intent);
    }

    private void startInputExistMeshPassword() {
        Intent intent = new Intent(this, BltcPasswordSettingActivity.class);
        intent.putExtra(BUILD_MESH_TYPE, EXIST_MESH);
        startActivity(intent);
    }

}
