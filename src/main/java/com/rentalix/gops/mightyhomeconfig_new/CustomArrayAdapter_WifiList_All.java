/*
 * Shows Wi-Fi networks as rows grouped under section headers. A row's signal level picks one of
 * five bar icons, and the row chosen through selectedPos shows a spinner with a status text. A
 * green check shows on the row whose name matches the network the phone has finished joining, once
 * that connection has a non-zero IP. The check also hides that row's spinner and text.
 */
package com.rentalix.gops.mightyhomeconfig_new;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

class CustomArrayAdapter_WifiList_All extends ArrayAdapter<ListCell> {
    private LayoutInflater inflater;
    /**
     * -1 matches no position, so no row shows the spinner until selectedPos is called.
     */
    private int selectedPos = -1;
    private String strDesc = null;
    private WifiManager mainWifi;

    CustomArrayAdapter_WifiList_All(Context context, ArrayList<ListCell> items, WifiManager wm) {
        super(context, 0, items);
        mainWifi = wm;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    /**
     * Records which row is connecting and the text to show under it, then redraws so only that row
     * shows them.
     */
    void selectedPos(int pos, String desc) {
        selectedPos = pos;
        strDesc = desc;
        notifyDataSetChanged();
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull final ViewGroup parent) {
        final ListCell cell = getItem(position);
        View view;
        // A new view is inflated on every call and convertView is never reused, so header and
        // network layouts never mix.
        if (cell != null && cell.isSectionHeader()) {
            view = inflater.inflate(R.layout.section_header, null);
            view.setOnClickListener(null);

            TextView header = view.findViewById(R.id.section_header);
            header.setText(cell.getName());
        } else {
            view = inflater.inflate(R.layout.device_name, null);

            // The placeholder row has its click listener cleared so it does nothing when tapped.
            if (cell != null && cell.getName().equals("No Devices Found")) {
                view.setOnClickListener(null);
            }

            final TextView txtPaired = view.findViewById(R.id.txtPaird);
            final TextView txtDesc = view.findViewById(R.id.txtDesc);
            txtPaired.setText(cell.getName());
            final ImageView img_wifi_strength = view.findViewById(R.id.img_wifi_strength);
            final ImageView imgDone = view.findViewById(R.id.img_Done);
            final ProgressBar pb_connecting = view.findViewById(R.id.pb_Connecting);

            // Levels are paired onto five icons: 1–2 gives 0 bars, 3–4 one bar, and so on up to
            // 9–10, four bars. -1 hides the icon, and any other value leaves the layout's default.
            if((cell.getLevel() == 1) || (cell.getLevel() == 2)) {
                img_wifi_strength.setVisibility(View.VISIBLE);
                img_wifi_strength.setImageResource(R.mipmap.baseline_signal_wifi_0_bar_black_24dp);
            } else if((cell.getLevel() == 3) || (cell.getLevel() == 4)) {
                img_wifi_strength.setVisibility(View.VISIBLE);
                img_wifi_strength.setImageResource(R.mipmap.baseline_signal_wifi_1_bar_black_24dp);
            } else if((cell.getLevel() == 5) || (cell.getLevel() == 6)) {
                img_wifi_strength.setVisibility(View.VISIBLE);
                img_wifi_strength.setImageResource(R.mipmap.baseline_signal_wifi_2_bar_black_24dp);
            } else if(cell.getLevel() == 7 || (cell.getLevel() == 8)) {
                img_wifi_strength.setVisibility(View.VISIBLE);
                img_wifi_strength.setImageResource(R.mipmap.baseline_signal_wifi_3_bar_black_24dp);
            } else if((cell.getLevel() == 9) || (cell.getLevel() == 10)) {
                img_wifi_strength.setVisibility(View.VISIBLE);
                img_wifi_strength.setImageResource(R.mipmap.baseline_signal_wifi_4_bar_black_24dp);
            } else if((cell.getLevel() == -1)) {
                img_wifi_strength.setVisibility(View.GONE);
            }

            if(selectedPos == position) {
                pb_connecting.setVisibility(View.VISIBLE);
                txtDesc.setVisibility(View.VISIBLE);
                txtDesc.setText(strDesc);
            } else {
                pb_connecting.setVisibility(View.GONE);
                txtDesc.setVisibility(View.GONE);
            }

            // The check needs the supplicant to have finished joining, the SSID to match this row,
            // and an assigned IP.
            WifiInfo wifiInfo = mainWifi.getConnectionInfo();
            if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                // Android usually returns the SSID in double quotes, so the quoted name is tried
                // first and the bare name below.
                if(wifiInfo.getSSID() != null && wifiInfo.getSSID().equals("\"" + ((cell != null ? cell.getName() : null) + "\""))) {
                    if(!Formatter.formatIpAddress(mainWifi.getConnectionInfo().getIpAddress()).equals("0.0.0.0")) {
                        imgDone.setVisibility(View.VISIBLE);
                        pb_connecting.setVisibility(View.GONE);
                        txtDesc.setVisibility(View.GONE);
                    } else {
                        imgDone.setVisibility(View.GONE);
                    }
                } else if(wifiInfo.getSSID() != null && wifiInfo.getSSID().equals((cell != null ? cell.getName() : null))) {
                    if(!Formatter.formatIpAddress(mainWifi.getConnectionInfo().getIpAddress()).equals("0.0.0.0")) {
                        imgDone.setVisibility(View.VISIBLE);
                        pb_connecting.setVisibility(View.GONE);
                        txtDesc.setVisibility(View.GONE);
                    } else {
                        imgDone.setVisibility(View.GONE);
                    }
                } else {
                    imgDone.setVisibility(View.GONE);
                }
            } else {
                imgDone.setVisibility(View.GONE);
            }

        }
        return view;
    }
}
