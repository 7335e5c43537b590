/*
 * Shows a one-row list holding the version label from resources followed by a fixed version text,
 * and returns to the previous screen when the back image is tapped. The list is filled once in
 * onCreate and handed to BltcMenuAdapter.
 */
package tw.com.alvovik.light.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcMenuAdapter;

/**
 * About the application
 * <p>
 * Displaying information about the mobile application.
 * It holds the version number.
 * The user can tap Back to return to the previous view.
 */
public class BltcAboutActivity extends BaseActivity implements View.OnClickListener {

    private String TAG = this.getClass().getSimpleName();

    private List<String> aboutItems = new ArrayList<>();

    private ListView listAbout;
    private BltcMenuAdapter adapter;

    private String verString;


    private ImageView imageBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_about);

        verString =  getString(R.string.version);
        // The leading space separates label and number: a version resource reading "Version:"
        // gives the row "Version: 0.21".
        String verName = " 0.21";
        aboutItems.add(verString + verName);

        listAbout = (ListView) findViewById(R.id.list_about_app);
        adapter = new BltcMenuAdapter(this, aboutItems);
        listAbout.setAdapter(adapter);

        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);
    }

    /**
     * Reads versionCode from this package's PackageInfo, returning 0 if the lookup throws.
     */
    private int getVersionCode() {
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            return 0;
        }
    }

    /**
     * Performs the same lookup as getVersionCode and also returns versionCode, or 0 on failure.
     */
    private int getVersionNameAndSuffix() {
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            return 0;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the back image is registered with this listener, so any other id passes through
        // with no action.
        if (id == R.id.image_back) {
            onBackPressed();
        }
    }

}
