package com.rentalix.gops.mightyhomeconfig_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WifiListActivityTest {

    @Test
    public void aboutFromTheListMenuShowsNameAndVersion() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiListActivity list = Robolectric.buildActivity(WifiListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.action_about);
        Intent next = shadowOf(list).getNextStartedActivity();
        About about = Robolectric.buildActivity(About.class, next).setup().get();
        String shown = ((TextView) ((android.view.ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
        assertEquals("MightyHOME Config\nVersion 1.0", shown);
    }
}
