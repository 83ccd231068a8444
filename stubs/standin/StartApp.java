/*
 * THE START, in this machine's host for Android, Robolectric: not a test (`mvn test` does not run
 * it). It plays the host's part only, the Wi-Fi radio: it starts the device stand-in with three
 * devices, points the app's device-address setting at 127.0.0.1, lets the scan see the devices'
 * access points (Robolectric's WifiManager sends the scan-results broadcast), launches the launcher, WifiListActivity, with location granted, and prints what
 * the list shows, row by row.
 *
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rentalix.gops.mightyhomeconfig_new.R;
import com.rentalix.gops.mightyhomeconfig_new.WifiListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        DeviceStandIn standIn = DeviceStandIn.start("127.0.0.1=APSTAToSerialRaw1.3.6", "127.0.0.2=MQTTToIR1.0.9",
                "127.0.0.3=RFGateway1.0.2");
        try {
            Application app = RuntimeEnvironment.getApplication();
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("IP", "127.0.0.1").commit();
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> results = new ArrayList<>();
            int level = -40;
            for (DeviceStandIn.Device device : standIn.devices) {
                ScanResult result = new ScanResult();
                result.SSID = device.apName();
                result.level = level -= 10;
                results.add(result);
            }
            shadowOf(wifi).setScanResults(results);

            WifiListActivity activity = Robolectric.buildActivity(WifiListActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            ListView list = activity.findViewById(R.id.lstWifiList);
            System.out.println("WifiListActivity shows:");
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                TextView header = row.findViewById(R.id.section_header);
                if (header != null) {
                    System.out.println("== " + header.getText() + " ==");
                } else {
                    View signal = row.findViewById(R.id.img_wifi_strength);
                    System.out.println("  " + ((TextView) row.findViewById(R.id.txtPaird)).getText()
                            + (signal.getVisibility() == View.VISIBLE ? "   (signal icon shown)" : ""));
                }
            }
        } finally {
            standIn.stop();
        }
    }
}
