/*
 * Builds the About screen in code: one padded TextView holding the app name and the manifest's
 * versionName, set as the whole content view.
 */
package com.rentalix.gops.mightyhomeconfig_new;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the app's name and its version from the manifest.
 */
public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView txtAbout = new TextView(this);
        txtAbout.setPadding(48, 48, 48, 48);
        // Stays empty when the package lookup throws, so the text then ends in "Version " with
        // nothing after it.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        txtAbout.setText(getString(R.string.app_name) + "\nVersion " + version);
        setContentView(txtAbout);
    }
}
