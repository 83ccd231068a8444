/*
 * Lists nearby Wi-Fi access points whose SSIDs have a fixed device shape, joins the one the user
 * taps, and opens the configuration screen once connected. Each resume runs three gates in turn:
 * location permission, then the GPS provider check, then a scan. WifiReceiver turns the scan
 * results into a sorted, sectioned list in mSectionedDevices, which backs the adapter. A tap picks
 * a passphrase and starts WificonnectTask, which adds or selects a saved network and polls until
 * connected. When the configuration screen returns OK, isRebootingWait blocks scanning for a
 * 20-second countdown, after which a fresh scan runs.
 */
package com.rentalix.gops.mightyhomeconfig_new;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class WifiListActivity extends AppCompatActivity {

    private static ListView lstWifiList;
    WifiManager mainWifi;
    WifiReceiver receiverWifi;
    /**
     * Last result of getScanResults, refilled on each scan broadcast that arrives while
     * isRebootingWait is false.
     */
    List<ScanResult> wifiList;
    LinearLayout ll_wifiScan;
    ProgressBar pb_scan;
    CardView cardView_location;
    Button btnEnableLocation;
    LocationManager locationManager;

    private PrefManager prefManager;
    /**
     * Set after every permission request or settings redirect. onResume reads it so that returning
     * from the prompt still without permission does not immediately trigger another request.
     */
    private boolean sentToSettings = false;

    private CustomArrayAdapter_WifiList_All customArrayAdapter_wifiList;
    /**
     * SSID of the last tapped row. It is shared state read by checkConnectedSSID and
     * WificonnectTask rather than passed to them as an argument.
     */
    String strLastSelectedSSID = null;
    WificonnectTask connecttask;
    /**
     * Filtered device rows before section headers are added. It is always cleared together with
     * mSectionedDevices before a refill.
     */
    ArrayList<ListCell> mScanDevices = new ArrayList<>();
    /**
     * Adapter rows with header rows interleaved. Item-click positions and the task's selectedID
     * index this list, not mScanDevices.
     */
    ArrayList<ListCell> mSectionedDevices = new ArrayList<>();

    WifiInfo wifiInfo;
    private static final String IPADDRESS_PATTERN =
            "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
    String android_id;
    /**
     * Request code for MainActivity. REQUEST_LOCATION is used for the location-settings resolution
     * dialog; both are dispatched in onActivityResult.
     */
    static final int REQUEST_CONFIG = 2;
    static final int REQUEST_LOCATION = 199;
    /**
     * Id of the saved network last selected by checkConfiguration. remove_network removes this
     * one.
     */
    int network_id;
    /**
     * Network connected when the activity started with Wi-Fi already on. -1 means none, and
     * remove_network then skips reconnecting.
     */
    int old_network_id;
    Handler pdCanceller = new Handler();
    /**
     * False means this activity switched Wi-Fi on itself, so remove_network switches it off again
     * and resets the flag.
     */
    boolean flag_wifi_on = true;

    /**
     * Compared with the device's ANDROID_ID in WifiReceiver. Only on a matching device is the
     * special SSID listed.
     */
    String uniqueID = "7670b775afb5334b";
    /**
     * True during the post-configuration countdown. While it is set, onResume starts no permission
     * or scan flow and scan broadcasts are ignored.
     */
    boolean isRebootingWait = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefManager = new PrefManager(this);
        setContentView(R.layout.activity_wifi_list);

        // Read once here. Later only WifiReceiver's comparison with uniqueID uses it.
        android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        Log.d("Android ID", android_id);

        ll_wifiScan = findViewById(R.id.ll_wifiScan);
        pb_scan = findViewById(R.id.pb_scan);
        cardView_location = findViewById(R.id.cv_location);
        btnEnableLocation = findViewById(R.id.btnEnableLocationService);
        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        // permitAll lifts this thread's StrictMode checks, so disk or network calls made on the UI
        // thread are neither flagged nor penalized.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Keeps the display awake while scans, the connection task and the countdown run.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //**** WIFI Setup
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager connection_manager =
                    (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

            NetworkRequest.Builder request = new NetworkRequest.Builder();
            request.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

            // The callback fires for every Wi-Fi network that becomes available while the process
            // lives.
            connection_manager.registerNetworkCallback(
                    request.build(),
                    new ConnectivityManager.NetworkCallback() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                        public void onAvailable(Network network) {
                            // Binds the whole process's sockets to that Wi-Fi network, so traffic
                            // goes over the access point even when it has no internet and the
                            // system would otherwise prefer another network.
                            ConnectivityManager.setProcessDefaultNetwork(network);
                        }
                    }
            );
        }

        mainWifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        receiverWifi = new WifiReceiver();
        // One receiver instance handles both actions and dispatches on the intent action. The
        // single unregisterReceiver call in onDestroy removes both registrations.
        registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        registerReceiver(receiverWifi, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));


        // If Wi-Fi was off, it is switched on and the fact is recorded. Otherwise the current
        // network id is saved so remove_network can return to it.
        if (!mainWifi.isWifiEnabled()) {
            flag_wifi_on = false;
            mainWifi.setWifiEnabled(true);
        } else {
            wifiInfo = mainWifi.getConnectionInfo();
            old_network_id = wifiInfo.getNetworkId();
        }

        //**** WIFI Setup end
        // listview initialization and other stuff
        lstWifiList = findViewById(R.id.lstWifiList);
        // The adapter is given mSectionedDevices. The screen is refreshed by changing that list
        // and then calling notifyDataSetChanged.
        customArrayAdapter_wifiList = new CustomArrayAdapter_WifiList_All(this, mSectionedDevices, mainWifi);
        lstWifiList.setAdapter(customArrayAdapter_wifiList);


        lstWifiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Only one connection attempt runs at a time. A running task is asked to cancel,
                // and its poll loop notices this on its next iteration that is not yet connected.
                if (connecttask != null) {
                    if (connecttask.getStatus() == AsyncTask.Status.RUNNING) {
                        connecttask.cancel(true);
                    }
                }

                if (!mainWifi.isWifiEnabled()) {
                    flag_wifi_on = false;
                    mainWifi.setWifiEnabled(true);
                }

                //Connect to selected WiFi

                String ssid = mSectionedDevices.get(position).getName();

                strLastSelectedSSID = ssid;

                boolean isMightyHomeSsid = false;

                // Device shape: "MH", then '(' at index 2 and ')' at index 15, e.g.
                // "MH(0a1b2c3d4e5f)". The checks run in order: a saved config wins, then the
                // device shape, then the special name, and otherwise the password prompt.
                if (ssid.substring(0, 2).equals("MH") && ssid.charAt(2) == '(' && ssid.charAt(15) == ')') {
                    isMightyHomeSsid = true;
                }

                if (checkIsConfig(strLastSelectedSSID)) {
                    // For a saved network the second argument is never used as a key, because
                    // WificonnectTask builds a config only when checkConfiguration finds none.
                    connecttask = new WificonnectTask(true, strLastSelectedSSID.toUpperCase());
                    connecttask.execute(position);
                } else if (isMightyHomeSsid) {
                    // The passphrase is the upper-cased SSID, e.g. "MH(0a1b2c3d4e5f)" gives
                    // "MH(0A1B2C3D4E5F)".
                    connecttask = new WificonnectTask(false, strLastSelectedSSID.toUpperCase());
                    connecttask.execute(position);
                } else if (ssid.equals("MightyHomeGENOTA")) {
                    // The special SSID is joined with a fixed literal passphrase.
                    connecttask = new WificonnectTask(false, "MightyHomeMightyHome");
                    connecttask.execute(position);
                } else {
                    // Any other network needs a user-typed passphrase. The dialog starts the task
                    // itself when Connect is pressed.
                    setWifiPass(strLastSelectedSSID, position);
                }
            }
        });

        btnEnableLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkForLocationPermission();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("OnResume", "Scan");
        // During the countdown, returning to this screen starts nothing; the countdown's onFinish
        // performs the scan.
        if (!isRebootingWait) {
            Log.d("OnResume", "isRebootingwait false");
            // Back from the permission prompt or the settings page still without the permission:
            // nothing is asked again until the user scans.
            if (sentToSettings && ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                sentToSettings = false;
            } else {
                // With permission granted, or on a normal resume, this leads through checkForGPS
                // to a scan or to a permission request.
                checkForLocationPermission();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_scan, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_SmartUpdate:
                startActivity(new Intent(WifiListActivity.this, SmartUpdate_Activity.class));
                break;
            case R.id.action_about:
                Intent intent = new Intent(WifiListActivity.this, About.class);
                startActivity(intent);
                break;
            case R.id.action_scan:
                // A manual rescan passes through the same permission and GPS gates as a resume.
                checkForLocationPermission();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver lives exactly as long as the
        // activity.
        unregisterReceiver(receiverWifi);
        System.out.println("Application Destroy");
    }

    /**
     * Without coarse location permission it asks for it, with the request path chosen below. With
     * permission, checkForGPS decides between scanning and asking to enable location services.
     */
    private void checkForLocationPermission() {
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {

                // A rationale is expected only after an earlier plain denial, so a normal request
                // is shown again.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        1001);

            } else if (prefManager.getPermission()) {

                //Previously Permission Request was cancelled with 'Don't Ask Again',
                // Redirect to Settings
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // No rationale while the PrefManager flag is set (setPermission runs after every
                // request here) indicates the "Don't ask again" state, so app details settings are
                // opened instead.
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                // Request code 0 matches no case in onActivityResult. The user's return from
                // settings is picked up by onResume.
                startActivityForResult(intent, 0);
                Toast.makeText(getBaseContext(), "Go to Permissions to Grant Location", Toast.LENGTH_LONG).show();

            } else {

                //just request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        1001);
            }
            // Runs after each of the three paths. The next denial without a rationale therefore
            // goes to settings, and onResume skips one automatic re-check.
            prefManager.setPermission();
            sentToSettings = true;
        } else {
            checkForGPS();
        }
    }

    /**
     * Called from onPostExecute, so the 500 ms sleep pauses the UI thread before MainActivity
     * opens. Its result comes back under REQUEST_CONFIG.
     */
    private void launchHomeScreen() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        isRebootingWait = false;
        Intent intent = new Intent(WifiListActivity.this, MainActivity.class);
        startActivityForResult(intent, REQUEST_CONFIG);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The outcome is acted on in onResume, which runs after the prompt closes and repeats the
        // permission check.
        if (permissions.length > 0 && ActivityCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
        }
    }

    /**
     * Results arrive asynchronously through WifiReceiver, which hides the spinner. The lists are
     * emptied first so stale rows are not shown while the scan runs.
     */
    public void startWifiScan() {
        Log.d("StartwifiScan", "OK");

        pb_scan.setVisibility(View.VISIBLE);
        mScanDevices.clear();
        mSectionedDevices.clear();
        customArrayAdapter_wifiList.notifyDataSetChanged();
        mainWifi.startScan();
    }

    /**
     * Saved SSIDs are normally stored quoted: "Home" is kept as "\"Home\"". Both forms are
     * therefore compared. It only reports a match and never changes the connection.
     */
    public boolean checkIsConfig(String networkSSID) {
        Log.d("CheckConfiguration", networkSSID);

        List<WifiConfiguration> list = mainWifi.getConfiguredNetworks();
        for (WifiConfiguration i : list) {

            Log.d("configured", i.SSID);

            if ((i.SSID != null && i.SSID.equals("\"" + networkSSID + "\"")) ||
                    (i.SSID != null && i.SSID.equals(networkSSID))) {
                Log.d("CheckConfiguration", i.SSID + " Verified");
                return true;
            }
        }
        return false;
    }

    /**
     * Same match as checkIsConfig, but on a match it switches to that network. It records
     * network_id, disconnects, waits 200 ms, then calls enableNetwork with true, which disables
     * the other saved networks, waits 200 ms and reconnects. It returns false if no config matches
     * or any step throws.
     */
    public boolean checkConfiguration(String networkSSID) {
        Log.d("CheckConfiguration", networkSSID);


        List<WifiConfiguration> list = mainWifi.getConfiguredNetworks();
        for (WifiConfiguration i : list) {

            Log.d("configured", i.SSID);

            if ((i.SSID != null && i.SSID.equals("\"" + networkSSID + "\"")) ||
                    (i.SSID != null && i.SSID.equals(networkSSID))) {
                Log.d("CheckConfiguration", i.SSID + " Verified");

                try {
                    network_id = i.networkId;
                    Log.d("New Network ID", "" + network_id);
                    mainWifi.disconnect();
                    Thread.sleep(200);
                    mainWifi.enableNetwork(i.networkId, true);
                    Thread.sleep(200);
                    mainWifi.reconnect();
                } catch (Exception e) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }


    public boolean checkConnectedSSID() {

        wifiInfo = mainWifi.getConnectionInfo();
        String ip = Formatter.formatIpAddress(mainWifi.getConnectionInfo().getIpAddress());

        if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED && !ip.equals("0.0.0.0")) {
            if ((wifiInfo.getSSID() != null && wifiInfo.getSSID().equals("\"" + strLastSelectedSSID + "\"")) ||
                    (wifiInfo.getSSID() != null && wifiInfo.getSSID().equals(strLastSelectedSSID))) {

                Log.e("checkConnectedSSID", "Connected with " + wifiInfo.getSSID());
                return true;
            }
        }

        return false;
    }


    /**
     * Removes the network last selected by checkConfiguration. It then either switches Wi-Fi back
     * off when this activity had switched it on, or re-enables the startup network and saves the
     * configuration.
     */
    public void remove_network() {
        Log.d("Remove Network", "OK");
        mainWifi.removeNetwork(network_id);
        if (!flag_wifi_on) {
            mainWifi.setWifiEnabled(false);
            flag_wifi_on = true;
        } else {
            if (old_network_id != -1) {
                mainWifi.enableNetwork(old_network_id, true);
                mainWifi.saveConfiguration();
            }
        }
    }

    /**
     * Only asks Play services whether current settings satisfy a high-accuracy request; no
     * location updates are started here. If the settings fall short but can be fixed, a system
     * dialog is shown whose answer returns under REQUEST_LOCATION.
     */
    private void enableLocationService() {

        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);


        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {

                final com.google.android.gms.common.api.Status status = result.getStatus();

                switch (status.getStatusCode()) {

                    case LocationSettingsStatusCodes.SUCCESS:

                        Log.i("Location Service", "All location settings are satisfied.");
                        break;

                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

                        Log.i("Location Service", "Location settings are not satisfied. Show the user a dialog to " + "upgrade location settings ");

                        // startResolutionForResult launches the dialog from this activity, and its
                        // answer arrives in onActivityResult.
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result
                            status.startResolutionForResult(WifiListActivity.this, REQUEST_LOCATION);
                        } catch (IntentSender.SendIntentException e) {
                            Log.i("Location Service", "PendingIntent unable to execute request.");
                        }
                        break;

                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.i("Location Service",
                                "Location settings are inadequate, and cannot be " + "fixed here. Dialog not created.");
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int req_code, int result_code, Intent data) {

        switch (req_code) {
            case REQUEST_CONFIG:

                switch (result_code) {
                    case Activity.RESULT_OK:
                        Log.d("Activity Result Config", "OK called");

                        ll_wifiScan.setVisibility(View.VISIBLE);
                        cardView_location.setVisibility(View.GONE);

                        // Set before the countdown starts, so scan broadcasts and onResume during
                        // the wait do nothing.
                        isRebootingWait = true;

                        pb_scan.setVisibility(View.VISIBLE);
                        mScanDevices.clear();
                        mSectionedDevices.clear();
                        customArrayAdapter_wifiList.notifyDataSetChanged();

                        final ProgressDialog pbd = new ProgressDialog(this);
                        pbd.setMessage("Please wait for 20 sec...\n\n" +
                                "Device list is updating...");
                        pbd.show();

                        // Not cancelable, so Back cannot skip the wait.
                        pbd.setCancelable(false);

                        // Runs 20000 ms in total with a tick each 1000 ms. The displayed value is
                        // truncated to whole seconds, e.g. 14,600 ms left shows 14. onFinish
                        // clears the flag, dismisses the dialog and scans.
                        new CountDownTimer(20000, 1000) {
                            public void onTick(long millisUntilFinished) {
                                long remain = millisUntilFinished / 1000;
                                pbd.setMessage("Please wait for " + remain + " sec...\n\n" +
                                        "Device list is updating...");
                            }

                            public void onFinish() {
                                isRebootingWait = false;
                                if (pbd.isShowing()) {
                                    pbd.dismiss();
                                }

                                Log.d("Timeout", "20000");

                                startWifiScan();
                            }
                        }.start();

                        break;


                    case Activity.RESULT_CANCELED:
                        Log.d("Activity Result Config", "Canccelled called");

                        // No scan is started here. onResume, which runs after this callback,
                        // resumes the permission-to-scan path because the flag is now false.
                        isRebootingWait = false;
                        break;
                    default:
                        break;
                }
                break;

            // RESULT_OK and unknown codes fall through to the final log, while a cancel returns
            // early. None of them scans directly; the following onResume re-runs the checks.
            case REQUEST_LOCATION:
                switch (result_code) {
                    case Activity.RESULT_OK:
                    Log.d("Activity Result", "OK called");
                    break;
                case Activity.RESULT_CANCELED:
                    Log.d("Activity Result", "Canccelled called");
                    return;
                default:
                    break;
            }
            Log.d("Activity Result","default called");
            break;
        }
    }

    /**
     * Only the locationManager field is consulted. The method returns false when the manager or
     * its provider list is missing, and true only if a GPS provider exists.
     */
    public boolean hasGPSDevice(Context context) {
        if (locationManager == null)
        {
            return false;
        }
        final List<String> providers = locationManager.getAllProviders();
        if (providers == null)
        {
            return false;
        }
        return providers.contains(LocationManager.GPS_PROVIDER);
    }

    //To check location is enable or not
    public void checkForGPS() {
        Boolean isGPSEnabled;
        if (hasGPSDevice(getApplicationContext())) {
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (isGPSEnabled) {
                //if GPS is enable startWifiScan
                ll_wifiScan.setVisibility(View.VISIBLE);
                cardView_location.setVisibility(View.GONE);
                startWifiScan();
            } else {
                //ask user to turnOn location
                ll_wifiScan.setVisibility(View.GONE);
                cardView_location.setVisibility(View.VISIBLE);
                enableLocationService();
            }
        } else {
            ll_wifiScan.setVisibility(View.VISIBLE);
            cardView_location.setVisibility(View.GONE);
            startWifiScan();
        }
    }

    /**
     * A header is inserted each time the category differs from the previous item's. Items of one
     * category must therefore be adjacent after sorting, or that category gets more than one
     * header. Results are appended to mSectionedDevices, which the caller clears first.
     */
    private void sortAndAddSections(ArrayList<ListCell> itemList) {
        //sort them

        Collections.sort(itemList);

        //iterate over them to add sections
        String header = "";

        // For example, categories [A, A, B] produce header A, a1, a2, header B, b1, which is five
        // rows. Because header starts as "", the first item gets a header unless its category is
        // empty.
        for (int i = 0; i < itemList.size(); i++) {
            if (!header.equals(itemList.get(i).getCategory())) {
                //this is a new section, add the section "subclass" to the list
                ListCell sectionCell = new ListCell(-1, itemList.get(i).getCategory(), null);

                // Header rows carry level -1 and the category as their name, and are flagged so
                // the adapter can draw them differently.
                sectionCell.setToSectionHeader();
                mSectionedDevices.add(sectionCell);
                header = itemList.get(i).getCategory();
            }
            //add the original entry
            mSectionedDevices.add(itemList.get(i));
        }
    }

    //--Setup WIFI Password for non-MightyHome Network
    public void setWifiPass(final String ssidName, final int id) {
        // id is the tapped row's position in mSectionedDevices, later passed to the task so that
        // row shows progress.
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(ssidName);
        // The null listeners are replaced in onShow. Buttons wired that way do not auto-dismiss,
        // so each handler dismisses the dialog explicitly.
        alertDialog.setPositiveButton("Connect", null);
        alertDialog.setNegativeButton("Cancel", null);


        alertDialog.setCancelable(false);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_password_setup, null);
        alertDialog.setView(dialogView);

        final EditText input_pass = dialogView.findViewById(R.id.input_pass);
        CheckBox chkShowPass = dialogView.findViewById(R.id.chkShowPass);

        chkShowPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    input_pass.setTransformationMethod(null);
                } else {
                    input_pass.setTransformationMethod(new PasswordTransformationMethod());
                }
            }
        });

        final AlertDialog mAlertDialog = alertDialog.create();
        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {

                Button positiveButton = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Starts disabled because the field is empty. The text watcher below enables it.
                positiveButton.setEnabled(false);
                positiveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The typed text becomes the passphrase stored in the new network config.
                        connecttask = new WificonnectTask(false, input_pass.getText().toString());

                        connecttask.execute(id);
                        dialog.dismiss();
                    }
                });


                Button btnCancel = mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                btnCancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });

        input_pass.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The minimum is 8 characters, the shortest WPA passphrase: 7 characters keep
                // Connect disabled and 8 enable it.
                if (input_pass.getText().length() >= 8) {
                    mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });
        mAlertDialog.show();
    }


    //Check IP
    public static boolean validatedIP(String ip) {
        // Compiles the pattern on each call and requires the whole string to match.
        return Pattern.compile(IPADDRESS_PATTERN).matcher(ip).matches();
    }


    //---------------------------------------------WificonnectTask----------------------------------------
    private class WificonnectTask extends AsyncTask<Integer, String, String> {
        /**
         * Stays -1 until doInBackground reads the row position, so progress published earlier
         * targets no row.
         */
        int selectedID = -1;

        String networkPass;

        WificonnectTask(boolean isConfig, String netPass) {
            // Used only as the pre-shared key when no saved config exists for the SSID.
            networkPass = netPass;
        }

        @Override
        protected String doInBackground(Integer... selected_ID) {
            Log.d("ascynck", "doInBackground");
            String status = "";

            // Position of the tapped row, which onProgressUpdate passes to the adapter.
            selectedID = selected_ID[0];
            publishProgress("Connecting");
            // Deadline for the poll loop: 30000 ms after the network is selected.
            long wait_time = 30000;
            long start_time;
            long end_time;

            boolean connected;

            // Already on the chosen network, so nothing is added or switched.
            if (checkConnectedSSID()) {
                Log.d("Start doInback", "OK");

                return "Success";

            } else {

                // If no saved config exists, one is added with a quoted SSID and a quoted key;
                // quoting marks an ASCII passphrase. If one existed, this call has already
                // switched to it.
                if (!checkConfiguration(strLastSelectedSSID)) {
                    WifiConfiguration conf = new WifiConfiguration();
                    conf.SSID = "\"" + strLastSelectedSSID + "\"";
                    conf.preSharedKey = "\"" + networkPass + "\"";
                    mainWifi.addNetwork(conf);
                }


                // Finds the config again and switches to it. For an existing config this repeats
                // the disconnect, enable and reconnect sequence.
                if (checkConfiguration(strLastSelectedSSID)) {
                    connected = false;
                    String ip;
                    String connectedSSID;

                    start_time = System.currentTimeMillis();
                    end_time = start_time + wait_time;

                    String prevStat = "";

                    // Poll the connection state until connected, timed out or cancelled
                    while (true) {

                        wifiInfo = mainWifi.getConnectionInfo();
                        // The detailed state name, such as AUTHENTICATING or OBTAINING_IPADDR, is
                        // published only when it changes, which keeps row updates to state
                        // transitions.
                        String CurrentStat = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState()).toString();

                        if (!CurrentStat.equals(prevStat)) {
                            prevStat = CurrentStat;
                            publishProgress(CurrentStat);
                        }

                        ip = Formatter.formatIpAddress(mainWifi.getConnectionInfo().getIpAddress());
                        // Same readiness test as checkConnectedSSID: COMPLETED plus a non-zero
                        // address.
                        if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED && !ip.equals("0.0.0.0")) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            connectedSSID = wifiInfo.getSSID();
                            Log.d("Connected SSID", connectedSSID);

                            connected = true;

                        } else {
                            // Timeout and cancellation are checked only on iterations that are not
                            // yet connected. A cancel breaks out and leads to "End".
                            if (System.currentTimeMillis() > end_time) {
                                return "err";
                            }
                            if (isCancelled()) {
                                Log.d("ascync Task", "Cancelled");
                                break;
                            }
                        }

                        // Once an address exists, the SSID check separates joining the chosen
                        // network from landing on another saved one.
                        if (connected) {
                            if (checkConnectedSSID()) {
                                return "Success";
                            } else {
                                return "err";
                            }
                        }
                    }
                }
                Log.d("wifiAscynk", "connectTask");
                status = "End";
            }
            // Reached with "End" only after a cancel or when the second checkConfiguration fails.
            // onPostExecute takes no action for it.
            return status;
        }


        @Override
        protected void onPreExecute() {
            Log.d("ascynck", "onPreExecution");
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            try {
                // Exceptions from the adapter are logged rather than propagated, so progress
                // updates never end the task.
                customArrayAdapter_wifiList.selectedPos(selectedID, values[0]);
                Log.d("Response", values[0]);
            } catch (Exception e) {
                Log.d("Exception", e.toString());
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Clears row progress before acting on the result. Only "Success" opens the
            // configuration screen, and the other results leave the list as it is.
            customArrayAdapter_wifiList.selectedPos(-1, "");
            Log.d("WifiAsynckTask", "onPostExecution");

            Log.d("onPost", result);
            if (!result.equals("err")) {
                if (result.equals("Success")) {
                    launchHomeScreen();
                }
            }

        }


    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and can touch views and
     * the list fields directly.
     */
    class WifiReceiver extends BroadcastReceiver {

        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();


            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

                Log.e("Trigger", "Network State Change");

                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);


                //AsPer requirement if anything needs to be change in listitem change listner event do it

                customArrayAdapter_wifiList.notifyDataSetChanged();

            } else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {

                Log.e("Trigger", "Scan");

                // Ignored entirely during the countdown, so scans triggered by the system do not
                // refill the list.
                if (!isRebootingWait) {

                    mScanDevices.clear();
                    mSectionedDevices.clear();
                    pb_scan.setVisibility(View.GONE);

                    wifiList = mainWifi.getScanResults();


                    Boolean isMightyHomeFound = false;

                    for (int i = 0; i < wifiList.size(); i++) {
                        // Entries with an empty SSID, such as hidden networks, are skipped.
                        if (!wifiList.get(i).SSID.equals("")) {


                            // Maps the RSSI in dBm to one of 10 buckets, 0 to 9.
                            int level = WifiManager.calculateSignalLevel(wifiList.get(i).level, 10);

                            String strSSID = wifiList.get(i).SSID;

                            // The length guard keeps charAt(15) in range, e.g. the 16-character
                            // "MH(0a1b2c3d4e5f)" passes.
                            if (strSSID.length() >= 16) {
                                String prefix = strSSID.substring(0, 2);
                                char open_bracket = strSSID.charAt(2);
                                char close_bracket = strSSID.charAt(15);


                                if (prefix.equals("MH")) {
                                    if (open_bracket == '(') {
                                        if (close_bracket == ')') {
                                            mScanDevices.add(new ListCell(level, wifiList.get(i).SSID, "MightyHOME"));
                                            isMightyHomeFound = true;
                                        }
                                    }
                                }
                            }

                            // The special SSID is listed only on the matching device and under a
                            // separate category.
                            if (uniqueID.equals(android_id)) {
                                if (strSSID.equals("MightyHomeGENOTA")) {
                                    mScanDevices.add(new ListCell(level, wifiList.get(i).SSID, "Other Devices"));
                                }
                            }


                        }
                    }

                    // A placeholder row with level -1 keeps the device section and its header
                    // visible when no device-shaped SSID was found.
                    if (!isMightyHomeFound) {
                        mScanDevices.add(new ListCell(-1, "No Devices Found", "MightyHOME"));
                    }

                    // Name order comes first. sortAndAddSections then sorts again with ListCell's
                    // own ordering, and because Collections.sort is stable, name order survives
                    // among items that ordering treats as equal.
                    Collections.sort(mScanDevices, new Comparator<ListCell>() {
                        @Override
                        public int compare(ListCell v1, ListCell v2) {
                            return v1.getName().compareTo(v2.getName());
                        }
                    });
                    sortAndAddSections(mScanDevices);
                    // Shows the rebuilt list. The spinner was already hidden when this broadcast
                    // arrived.
                    customArrayAdapter_wifiList.notifyDataSetChanged();
                }
            }
        }

    }
}
