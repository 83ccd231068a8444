/*
 * Robolectric tests of WifiListActivity, the list of networks the radio sees, driven through
 * shadows of the app, the WifiManager and the LocationManager. open grants coarse location, turns
 * GPS on, sets scan results and delivers the scan broadcast. joined makes the radio report a
 * completed connection, and waitFor polls while idling the main looper for work done on other
 * threads. The tests cover About, the permission and GPS gate, which networks are listed and how,
 * the key used to join each kind, the password dialog, and the 20-second pause after a device is
 * configured.
 */
package com.rentalix.gops.mightyhomeconfig_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WifiListActivityTest {
    /**
     * A device SSID as the list shows it; its join key is this name upper-cased, as the join test
     * checks.
     */
    static final String DEVICE = "MH(a0b1c2d3e401)";

    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    /** The host's part: location granted, GPS on, and the radio sees these networks. */
    private WifiListActivity open(String... ssids) {
        // Permission and GPS are set before setup, since without them the activity shows the
        // location card instead of the list.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        see(ssids);
        WifiListActivity activity = Robolectric.buildActivity(WifiListActivity.class).setup().get();
        // The scan-results broadcast is what fills the list, and idling delivers it on the main
        // looper.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void see(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (int i = 0; i < ssids.length; i++) {
            ScanResult result = new ScanResult();
            result.SSID = ssids[i];
            // Gives the networks falling levels 12 apart: -45, -57, -69 and so on.
            result.level = -45 - 12 * i;
            results.add(result);
        }
        shadowOf(wifi).setScanResults(results);
    }

    private static View row(WifiListActivity activity, int position) {
        ListView list = activity.findViewById(R.id.lstWifiList);
        return list.getAdapter().getView(position, null, list);
    }

    /** Each row's text: "== header ==" or the network's name, with its description when shown. */
    private static List<String> rows(WifiListActivity activity) {
        ListView list = activity.findViewById(R.id.lstWifiList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(activity, i);
            TextView header = row.findViewById(R.id.section_header);
            TextView desc = row.findViewById(R.id.txtDesc);
            // Header rows are told apart by having a section_header view. Other rows use txtPaird,
            // with txtDesc appended only when visible.
            rows.add(header != null ? "== " + header.getText() + " =="
                    : ((TextView) row.findViewById(R.id.txtPaird)).getText()
                    + (desc.getVisibility() == View.VISIBLE ? " " + desc.getText() : ""));
        }
        return rows;
    }

    private static void tap(WifiListActivity activity, int position) {
        ListView list = activity.findViewById(R.id.lstWifiList);
        list.performItemClick(row(activity, position), position, 0);
    }

    /** The radio has joined this network. */
    private void joined(String ssid) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // A COMPLETED state plus an address is what the activity treats as joined, after which it
        // opens MainActivity.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about 10 seconds, idling the main looper each time so
        // callbacks posted by worker threads run. The final assert fails the test with "timed
        // out".
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static String startedActivity(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Gives the class name for an explicit intent, else the action, or null when nothing was
        // started; each call consumes one queued intent.
        return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    @Test
    public void aboutFromTheListMenuShowsNameAndVersion() {
        WifiListActivity list = open();
        shadowOf(list).clickMenuItem(R.id.action_about);
        About about = Robolectric.buildActivity(About.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ViewGroup content = about.findViewById(android.R.id.content);
        // About puts its single TextView straight into the content frame, so it is the frame's
        // first child.
        assertEquals("MightyHOME Config\nVersion 1.0", ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void locationGateRequestsPermissionThenSendsToSettings() {
        ActivityController<WifiListActivity> controller = Robolectric.buildActivity(WifiListActivity.class).setup();
        WifiListActivity activity = controller.get();
        // Without the permission, setup asks for it, and Robolectric records the request as a
        // started activity with the permission action.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", startedActivity(activity));
        // Denied: back from the prompt, nothing is asked again until the user does
        controller.pause().resume();
        assertEquals(null, startedActivity(activity));

        // The card's button opens this app's detail settings page, where the permission is granted
        // by hand.
        activity.findViewById(R.id.btnEnableLocationService).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, startedActivity(activity));
        assertEquals("Go to Permissions to Grant Location", ShadowToast.getTextOfLatestToast());
        controller.pause().resume();
        assertEquals(null, startedActivity(activity));
        // Granted on the settings page: back on the list, the scan starts
        shadowOf(activity).clickMenuItem(R.id.action_scan);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller.pause().resume();
        // The progress bar shows that resuming, now with permission and GPS, started a scan.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pb_scan).getVisibility());
    }

    @Test
    public void locationGateShowsListWithGpsOnAndCardWithGpsOff() throws Exception {
        WifiListActivity activity = open();
        // With GPS on, no location-settings request is made, so Play services has logged nothing
        // yet.
        assertTrue(ShadowLog.getLogsForTag("GooglePlayServicesUtil").isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_wifiScan).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cv_location).getVisibility());
        // With no networks, the device section still shows its header and a No Devices Found row.
        assertEquals(Arrays.asList("== MightyHOME ==", "No Devices Found"), rows(activity));

        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, a scan request swaps the list for the location card.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(activity).clickMenuItem(R.id.action_scan);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.ll_wifiScan).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cv_location).getVisibility());
        // The settings request goes to Play services, which this host lacks: its client says so.
        waitFor(() -> !ShadowLog.getLogsForTag("GooglePlayServicesUtil").isEmpty());
    }

    @Test
    public void scanListsDevicesSortedUnderHeaderWithSignalIcons() {
        // Held at 45% while the list is built so both device rows get the one-bar icon, then put
        // back to full.
        ShadowWifiManager.setSignalLevelInPercent(0.45f);
        WifiListActivity activity = open("MH(a0b1c2d3e403)", "HomeWifi", DEVICE, "MightyHomeGENOTA", "MH(a0b1)");
        ShadowWifiManager.setSignalLevelInPercent(1f);
        // HomeWifi, MightyHomeGENOTA and the short MH(a0b1) are left out, and the two devices come
        // out in an order other than the order seen, under the MightyHOME header.
        assertEquals(Arrays.asList("== MightyHOME ==", DEVICE, "MH(a0b1c2d3e403)"), rows(activity));
        for (int i = 1; i <= 2; i++) {
            ImageView signal = row(activity, i).findViewById(R.id.img_wifi_strength);
            assertEquals(R.mipmap.baseline_signal_wifi_1_bar_black_24dp, shadowOf(signal.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void genotaIsListedOnlyForTheOneAndroidId() {
        // MightyHomeGENOTA is listed under Other Devices only when ANDROID_ID has this exact
        // value, while the device section still says No Devices Found.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "7670b775afb5334b");
        WifiListActivity activity = open("MightyHomeGENOTA", "HomeWifi");
        assertEquals(Arrays.asList("== MightyHOME ==", "No Devices Found", "== Other Devices ==", "MightyHomeGENOTA"),
                rows(activity));
    }

    @Test
    public void tappingADeviceJoinsItWithItsUpperCaseKeyAndOpensTheDeviceScreen() throws Exception {
        WifiListActivity activity = open(DEVICE);
        tap(activity, 1);
        // The tapped row first shows Connecting, and then a network config for the device is
        // added.
        waitFor(() -> rows(activity).get(1).equals(DEVICE + " Connecting"));
        waitFor(() -> !wifi.getConfiguredNetworks().isEmpty());
        WifiConfiguration added = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"" + DEVICE + "\"", added.SSID);
        // The key is the SSID upper-cased and, like the SSID, wrapped in quotes as
        // WifiConfiguration expects.
        assertEquals("\"MH(A0B1C2D3E401)\"", added.preSharedKey);

        joined(DEVICE);
        // Once the radio reports the join, the activity opens MainActivity on its own.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), startedActivity(activity));
    }

    @Test
    public void genotaGetsItsFixedKeyAndASavedNetworkIsJoinedAsSaved() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "7670b775afb5334b");
        WifiListActivity activity = open("MightyHomeGENOTA");
        // The rows are the MightyHOME header, No Devices Found, the Other Devices header, then
        // GENOTA at position 3.
        tap(activity, 3);
        waitFor(() -> !wifi.getConfiguredNetworks().isEmpty());
        // GENOTA gets a fixed key rather than one made from its name.
        assertEquals("\"MightyHomeMightyHome\"", wifi.getConfiguredNetworks().get(0).preSharedKey);
        joined("MightyHomeGENOTA");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"" + DEVICE + "\"";
        saved.preSharedKey = "\"saved-key\"";
        // A network already saved for the device is enabled by its id rather than added again, so
        // the count ends at two: GENOTA's and this one.
        int id = wifi.addNetwork(saved);
        WifiListActivity second = open(DEVICE);
        tap(second, 1);
        waitFor(() -> shadowOf(wifi).getLastEnabledNetwork() != null && shadowOf(wifi).getLastEnabledNetwork().first == id);
        joined(DEVICE);
        waitFor(() -> shadowOf(second).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), startedActivity(second));
        assertEquals(2, wifi.getConfiguredNetworks().size());
    }

    @Test
    public void passwordDialogConnectsOnlyWithEightCharacters() throws Exception {
        WifiListActivity activity = open();
        // Called directly to bring up the password dialog for an ordinary network.
        activity.setWifiPass("HomeWifi", 1);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText pass = dialog.findViewById(R.id.input_pass);
        View connect = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Connect stays disabled until the password reaches eight characters: seven keeps it off,
        // and eight turns it on.
        assertFalse(connect.isEnabled());
        pass.setText("1234567");
        assertFalse(connect.isEnabled());
        pass.setText("12345678");
        assertTrue(connect.isEnabled());

        ((CheckBox) dialog.findViewById(R.id.chkShowPass)).setChecked(true);
        // Checking Show password removes the transformation, and unchecking puts a
        // PasswordTransformationMethod back.
        assertEquals(null, pass.getTransformationMethod());
        ((CheckBox) dialog.findViewById(R.id.chkShowPass)).setChecked(false);
        assertTrue(pass.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void afterConfiguringTheListWaits20SecondsThenScansAgain() throws Exception {
        WifiListActivity activity = open(DEVICE);
        // The radio reports the join before the tap, so the tap leads straight to MainActivity.
        joined(DEVICE);
        tap(activity, 1);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // A RESULT_OK back from MainActivity starts the pause, shown as a progress dialog.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent());

        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // During the pause, a scan broadcast leaves the list empty.
        assertTrue(rows(activity).isEmpty());

        // After 20 seconds of looper time, the dialog closes and the list fills from the latest
        // scan results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(wait.isShowing());
        assertEquals(Arrays.asList("== MightyHOME ==", DEVICE), rows(activity));
    }
}
