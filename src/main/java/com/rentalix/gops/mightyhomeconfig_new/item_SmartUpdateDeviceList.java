/*
 * Holds one discovered device's reply fields plus its firmware asset folder and update status;
 * items are ordered by hostname through compareTo.
 */
package com.rentalix.gops.mightyhomeconfig_new;

import android.support.annotation.NonNull;

class item_SmartUpdateDeviceList implements Comparable<item_SmartUpdateDeviceList> {
    String Hostname, IP, Version, STAMAC, ChipID, PORT, folder;
    int updateStatus;
    item_SmartUpdateDeviceList(String hostname, String ip, String port,String version,String stamac, String chipID, String Folder, int updatestatus){
        Hostname = hostname;
        IP = ip;
        PORT = port;
        Version = version;
        STAMAC = stamac;
        ChipID = chipID;
        folder = Folder;
        updateStatus = updatestatus;
    }

    /**
     * Leaves updateStatus at the int default of 0, the same as the other constructor given 0.
     */
    item_SmartUpdateDeviceList(String hostname, String ip, String port,String version,String stamac, String chipID,String Folder){
        Hostname = hostname;
        IP = ip;
        PORT = port;
        Version = version;
        STAMAC = stamac;
        ChipID = chipID;
        folder = Folder;
    }

    @Override
    public int compareTo(@NonNull item_SmartUpdateDeviceList o) {
        // Plain case-sensitive String order on Hostname; a null Hostname on either side throws.
        return this.Hostname.compareTo(o.Hostname);
    }
}
