/*
 * Robolectric tests of the firmware paths against a DeviceStandIn serving devices on loopback
 * addresses. They cover the Check Update flow from MainActivity into OTA_Update_Dialog, and the
 * cases where no type is picked, no file exists or the device is current. They also cover the
 * upload endpoint, which accepts an image only at a derived path, and SmartUpdate_Activity's
 * discovery and per-row update. Each test keeps its DeviceStandIn in the field so the @After
 * method stops it even when an assertion fails.
 */
package com.rentalix.gops.mightyhomeconfig_new;

import static com.rentalix.gops.mightyhomeconfig_new.MainActivityTest.openAt;
import static com.rentalix.gops.mightyhomeconfig_new.WifiListActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private DeviceStandIn standIn;
    private MainActivity main;

    @After
    public void stopStandIn() {
        if (standIn != null) standIn.stop();
    }

    /** Opens the screen of a device on GEN_OTA2.0.0 and taps Check Update: the device-type choice. */
    private AlertDialog checkUpdate() throws Exception {
        // GEN_OTA2.0.0 is the firmware for which MainActivity shows only Check Update.
        standIn = DeviceStandIn.start("127.0.0.1=GEN_OTA2.0.0");
        main = openAt("127.0.0.1");
        main.findViewById(R.id.btnCheckUpdate).performClick();
        // Runs queued main-looper work so the dialog built by the click exists before
        // getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static OTA_Update_Dialog dialogFor(MainActivity main) {
        // MainActivity only records the intent it starts. Building the activity from
        // peekNextStartedActivity, which leaves that intent queued for later reads, brings the
        // dialog up for real.
        return Robolectric.buildActivity(OTA_Update_Dialog.class, shadowOf(main).peekNextStartedActivity()).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void checkUpdateUploadsTheChosenFirmwareToTheJoinedDevice() throws Exception {
        AlertDialog pick = checkUpdate();
        ListView types = pick.getListView();
        // Picks the first device type; the available version asserted below is the file that
        // choice leads to.
        types.performItemClick(types.getAdapter().getView(0, null, types), 0, 0);
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        OTA_Update_Dialog dialog = dialogFor(main);
        assertEquals("Current Version:\nGEN_OTA2.0.0", text(dialog, R.id.txt_version));
        assertEquals("Available Version:\nAPSTAToSerialRaw1.3.7", text(dialog, R.id.txt_FileName));
        dialog.findViewById(R.id.btn_Update).performClick();
        // The upload runs off the main thread; the button's text turning to OK marks its end.
        waitFor(() -> text(dialog, R.id.btn_Update).equals("OK"));
        assertEquals("Firmware Successfully Updated, Now device is rebooting please connect again!",
                text(dialog, R.id.txt_Update_Status));
        assertEquals("APSTAToSerialRaw1.3.7", standIn.devices.get(0).firmware);

        // Tapping OK closes the dialog with a result, which is handed back to MainActivity by hand
        // through receiveResult.
        dialog.findViewById(R.id.btn_Update).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                shadowOf(dialog).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        assertTrue(main.isFinishing());
    }

    @Test
    public void noTypePickedNoFileAndUpToDate() throws Exception {
        checkUpdate().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Please Select any one", ShadowToast.getTextOfLatestToast());

        // Called directly with a folder that holds no file, so the dialog shows File not found and
        // keeps the update button disabled.
        main.getFile_and_Update("GEN_OTA2.0.0", "NoSuchFolder");
        OTA_Update_Dialog missing = dialogFor(main);
        assertEquals("File not found!", text(missing, R.id.txt_FileName));
        assertFalse(missing.findViewById(R.id.btn_Update).isEnabled());

        // When the device's version equals the newest file, the button just closes the dialog and
        // the device's firmware is left as it was.
        main.getFile_and_Update("MQTTToIR1.0.9", "MQTT_IR");
        OTA_Update_Dialog upToDate = dialogFor(main);
        assertEquals("Available Version:\nMQTTToIR1.0.9 is up to date", text(upToDate, R.id.txt_FileName));
        upToDate.findViewById(R.id.btn_Update).performClick();
        assertTrue(upToDate.isFinishing());
        assertEquals("GEN_OTA2.0.0", standIn.devices.get(0).firmware);
    }

    @Test
    public void theDeviceTakesAnImageOnlyAtTheDerivedPath() throws Exception {
        standIn = DeviceStandIn.start("127.0.0.1=GEN_OTA2.0.0");
        String line;
        // The first line the device returns here is the token from which the upload path is
        // derived through the Mac helpers below.
        try (InputStream in = new URL("http://127.0.0.1/u/p/d/a/t/e").openStream()) {
            line = new Scanner(in).nextLine();
        }
        List<String> said = new ArrayList<>();
        // The derived path takes the upload, but the body is not firmware, so the reply does not
        // start with Update Success and the third message is Update Failed.
        String path = "http://127.0.0.1/" + Mac.encryptMac(Mac.deJumble(Mac.decryptMac(line)));
        new HttpFileUpload(said::add, path, "t", "d").Send_Now(new ByteArrayInputStream("not firmware".getBytes()));
        assertEquals(Arrays.asList("Start", "File Sent!", "Update Failed"), said);

        said.clear();
        // Posting to the raw token instead gets an HTTP error, so its FileNotFoundException text
        // becomes the third message and the firmware stays unchanged.
        new HttpFileUpload(said::add, "http://127.0.0.1/" + line, "t", "d").Send_Now(new ByteArrayInputStream("\u00e9X1".getBytes("ISO-8859-1")));
        assertEquals("java.io.FileNotFoundException: http://127.0.0.1/" + line, said.get(2));
        assertEquals("GEN_OTA2.0.0", standIn.devices.get(0).firmware);
    }

    /** A Smart Update row: hostname, address, version, MAC (chip id), then its state. */
    private static String row(SmartUpdate_Activity activity, int position) {
        ListView list = activity.findViewById(R.id.listview_SmartUpdateDevice);
        View row = list.getAdapter().getView(position, null, list);
        Button update = row.findViewById(R.id.btnUpdate);
        // The state is done when the tick shows. Otherwise it is the button's text, with (off)
        // added when the button is disabled. When neither shows, it is updating.
        String state = row.findViewById(R.id.img_Done).getVisibility() == View.VISIBLE ? "done"
                : update.getVisibility() == View.VISIBLE ? update.getText() + (update.isEnabled() ? "" : " (off)") : "updating";
        return String.join(" | ", ((TextView) row.findViewById(R.id.txtHostname)).getText(),
                ((TextView) row.findViewById(R.id.txtIPPORT)).getText().toString().trim(),
                ((TextView) row.findViewById(R.id.txtVersion)).getText(),
                ((TextView) row.findViewById(R.id.txtStaMAC)).getText(), state);
    }

    @Test
    public void smartUpdateFindsDevicesAndUpdatesOne() throws Exception {
        standIn = DeviceStandIn.start("127.0.0.1=APSTAToSerialRaw1.3.6", "127.0.0.2=MQTTToIR1.0.9", "127.0.0.3=GEN_OTA2.0.0");
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0xFFFFFFFF;
        // Sets the DhcpInfo that WifiManager reports, before setup, so the activity sees it when
        // it starts.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        ActivityController<SmartUpdate_Activity> controller = Robolectric.buildActivity(SmartUpdate_Activity.class).setup();
        SmartUpdate_Activity activity = controller.get();
        try {
            waitFor(() -> activity.txtAvailableDevices.getText().toString().equals("Available Devices: 3"));
            // An older APSTAToSerialRaw gets Update, a current MQTTToIR shows done, and GEN_OTA
            // gets a disabled Update Not Applicable.
            assertEquals("MightyHome-1 | 127.0.0.1:8001 | APSTAToSerialRaw1.3.6 | a0b1c2d3e401 (13886465) | Update", row(activity, 0));
            assertEquals("MightyHome-2 | 127.0.0.2:8002 | MQTTToIR1.0.9 | a0b1c2d3e402 (13886466) | done", row(activity, 1));
            assertEquals("MightyHome-3 | 127.0.0.3:8003 | GEN_OTA2.0.0 | a0b1c2d3e403 (13886467) | Update Not Applicable (off)",
                    row(activity, 2));

            ListView list = activity.findViewById(R.id.listview_SmartUpdateDevice);
            list.getAdapter().getView(0, null, list).findViewById(R.id.btnUpdate).performClick();
            // The row then carries the reboot notice, and the device holds the newer image.
            waitFor(() -> row(activity, 0).contains("Devices is now rebooting..."));
            assertEquals("APSTAToSerialRaw1.3.7", standIn.device("127.0.0.1").firmware);

            // A refresh scans again, and the updated device now reads done.
            shadowOf(activity).clickMenuItem(R.id.action_refresh);
            waitFor(() -> activity.txtAvailableDevices.getText().toString().equals("Available Devices: 3"));
            assertEquals("MightyHome-1 | 127.0.0.1:8001 | APSTAToSerialRaw1.3.7 | a0b1c2d3e401 (13886465) | done", row(activity, 0));
        } finally {
            // Tears the activity down even when an assertion fails.
            controller.pause().stop().destroy();
        }
    }
}
