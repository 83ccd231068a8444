/*
 * Wraps the app's default SharedPreferences for a stored location-permission flag and the device
 * IP address.
 */
package com.rentalix.gops.mightyhomeconfig_new;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class PrefManager {
    private SharedPreferences pref;
    private Context _context;
    private SharedPreferences.Editor editor;
    PrefManager(Context context) {
        this._context = context;
        pref = PreferenceManager.getDefaultSharedPreferences(_context);
        // One editor is created here and reused by setPermission; apply with no pending edits
        // writes nothing.
        editor = pref.edit();
        editor.apply();
    }

    void setPermission(){
        // The permission's name serves as the key, and commit writes synchronously.
        editor.putBoolean(android.Manifest.permission.ACCESS_COARSE_LOCATION, true);
        editor.commit();
    }

    Boolean getPermission(){
        return pref.getBoolean(android.Manifest.permission.ACCESS_COARSE_LOCATION,false);
    }

    // The device's address: its access point's own by default; runs and tests here set 127.0.0.1
    public String getIP() {
        return pref.getString("IP", "192.168.4.1");
    }
}
