/*
 * Robolectric tests of MainActivity, the screen for one device, which takes the device's IP from
 * default shared preferences and talks to a DeviceStandIn on loopback. They check that the
 * firmware family in the version decides which buttons and cards show, and that fields fill from
 * the device's answer. They also check the timeout and connection-error alerts, per-field
 * validation in order, the submit echo check, older hash-separated answers, and On/Off over TCP.
 * The helpers open the activity, type into TextInputLayout fields, and read or dismiss the latest
 * alert.
 */
package com.rentalix.gops.mightyhomeconfig_new;

import static com.rentalix.gops.mightyhomeconfig_new.WifiListActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Field ids in the order submit validates them and the type helper fills them: router settings
     * first, then MQTT settings.
     */
    static final int[] ROUTER = {R.id.edtSSID, R.id.edtPassword, R.id.edtPORT, R.id.edtHostName};
    static final int[] MQTT = {R.id.edtBroker, R.id.edtBrokerPort, R.id.edtPublishTopic, R.id.edtSubscribeTopic};

    private DeviceStandIn standIn;
    private DeviceStandIn.Device device;

    @After
    public void stopStandIn() {
        if (standIn != null) standIn.stop();
    }

    /**
     * Starts the DeviceStandIn once per test and afterwards only changes its firmware, so several
     * opens in one test share one device.
     */
    private MainActivity open(String firmware) throws Exception {
        if (standIn == null) {
            standIn = DeviceStandIn.start("127.0.0.1=" + firmware);
            device = standIn.devices.get(0);
        }
        device.firmware = firmware;
        return openAt("127.0.0.1");
    }

    static MainActivity openAt(String ip) {
        // commit writes synchronously, so the IP is stored before setup creates MainActivity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("IP", ip).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static TextView field(Activity activity, int id) {
        // Each id names a TextInputLayout; the text and any error live on its inner EditText.
        return ((TextInputLayout) activity.findViewById(id)).getEditText();
    }

    private static void type(Activity activity, int[] ids, String... values) {
        // values must hold at least as many entries as ids.
        for (int i = 0; i < ids.length; i++) field(activity, ids[i]).setText(values[i]);
    }

    /** The latest alert's title, then its message. */
    static String alert() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The appcompat title id is used because the dialog is the support-library AlertDialog.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText() + " "
                + ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work the click queued, such as the listener finishing the activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Which of Check Update, Submit, On, Off, the details card and the MQTT card show. */
    private static String shown(Activity activity) {
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.btnCheckUpdate, R.id.btnSubmit, R.id.btnOn, R.id.btnOff,
                R.id.cardViewDeviceDetails, R.id.cardViewMQTTDetails}) {
            // V for visible and - otherwise, so invisible and gone read the same.
            shown.append(activity.findViewById(id).getVisibility() == View.VISIBLE ? 'V' : '-');
        }
        return shown.toString();
    }

    @Test
    public void openingReadsTheDevice() throws Exception {
        MainActivity activity = open("APSTAToSerialRaw1.3.6");
        assertEquals("APSTAToSerialRaw1.3.6", field(activity, R.id.edtVersion).getText().toString());
        assertEquals("HomeRouter router-pass 8001 MightyHome-1 13886465 a0b1c2d3e401",
                String.join(" ", field(activity, R.id.edtSSID).getText(), field(activity, R.id.edtPassword).getText(),
                        field(activity, R.id.edtPORT).getText(), field(activity, R.id.edtHostName).getText(),
                        field(activity, R.id.edtChipID).getText(), field(activity, R.id.edtSTAMAC).getText()));
        // For an APSTAToSerialRaw device, Submit, On, Off and the details card show, while Check
        // Update and the MQTT card do not.
        assertEquals("-VVVV-", shown(activity));
    }

    @Test
    public void eachFirmwareFamilyGetsItsLayout() throws Exception {
        // MQTT firmware shows Submit and details. RFGateway adds the MQTT card, filled from the
        // device. GEN_OTA shows only Check Update, and an unknown name shows nothing.
        assertEquals("-V--V-", shown(open("MQTTToIR1.0.9")));
        assertEquals("-V--V-", shown(open("MQTTtoSerial1.1.1")));
        MainActivity gateway = open("RFGateway1.0.2");
        assertEquals("-V--VV", shown(gateway));
        assertEquals("mqtt.local", field(gateway, R.id.edtBroker).getText().toString());
        assertEquals("mh/a0b1c2d3e401/in", field(gateway, R.id.edtSubscribeTopic).getText().toString());
        assertEquals("V-----", shown(open("GEN_OTA2.0.0")));
        assertEquals("------", shown(open("SomethingElse9.9")));
    }

    @Test
    public void noDeviceAnsweringGivesTimeoutAndCloses() {
        MainActivity activity = openAt("127.0.0.9");
        assertEquals("Timeout! Version not received", alert());
        clickOk();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void submitSavesRouterSettingsAndReturnsOk() throws Exception {
        MainActivity activity = open("APSTAToSerialRaw1.3.6");
        // The SSID holds spaces and an ampersand, and the assertion below shows they reach the
        // device intact.
        type(activity, ROUTER, "My Net & Co", "new pass", "8080", "kitchen");
        activity.findViewById(R.id.btnSubmit).performClick();
        assertTrue(alert().startsWith("Success!"));
        assertEquals("My Net & Co new pass 8080 kitchen", String.join(" ", device.ssid, device.pass, device.port, device.hostname));
        clickOk();
        // OK after a success sets RESULT_OK and finishes, which is the result WifiListActivity
        // acts on after configuring.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void submitSavesRouterAndMqttSettingsOnAGateway() throws Exception {
        MainActivity activity = open("RFGateway1.0.2");
        type(activity, MQTT, "broker.lan", "8883", "home/out", "home/in");
        activity.findViewById(R.id.btnSubmit).performClick();
        assertTrue(alert().startsWith("Success!"));
        assertEquals("broker.lan 8883 home/out home/in", String.join(" ", device.broker, device.brokerPort, device.pubTopic, device.subTopic));
    }

    @Test
    public void eachEmptyFieldShowsItsError() throws Exception {
        MainActivity activity = open("RFGateway1.0.2");
        String[] errors = {"Must Enter SSID", "Must Enter Password", "Must Enter Port", "Must Enter Hostname",
                "Must Enter Broker URL", "Must Enter Broker Port", "Must Enter publish Topic", "Must Enter subscribe Topic"};
        int[] ids = {ROUTER[0], ROUTER[1], ROUTER[2], ROUTER[3], MQTT[0], MQTT[1], MQTT[2], MQTT[3]};
        // Empties all eight fields, then submits once per field. Each submit flags only the first
        // empty field in order, and filling it with "1" moves the error to the next one.
        for (int id : ids) field(activity, id).setText("");
        for (int i = 0; i < ids.length; i++) {
            activity.findViewById(R.id.btnSubmit).performClick();
            assertEquals(errors[i], field(activity, ids[i]).getError().toString());
            field(activity, ids[i]).setText("1");
        }
        // No submit with an empty field reaches the device, so its SSID is unchanged.
        assertEquals("HomeRouter", device.ssid);
    }

    @Test
    public void anEchoThatDoesNotMatchFails() throws Exception {
        MainActivity activity = open("APSTAToSerialRaw1.3.6");
        // The device's echo of this SSID, longer than 32 characters, differs from what was sent,
        // which the screen reports as a mismatch.
        field(activity, R.id.edtSSID).setText("A network name well over thirty-two characters");
        activity.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Failed! Response not matched with submitted data", alert());
    }

    @Test
    public void olderHashSeparatedAnswersAreRead() throws Exception {
        standIn = DeviceStandIn.start("127.0.0.1=MQTTToIR1.0.9");
        device = standIn.devices.get(0);
        // Set before open so the very first read already gets the hash-separated form.
        device.hashFormat = true;
        MainActivity activity = open("MQTTToIR1.0.9");
        assertEquals("HomeRouter", field(activity, R.id.edtSSID).getText().toString());
        assertEquals("8001", field(activity, R.id.edtPORT).getText().toString());
        field(activity, R.id.edtHostName).setText("den");
        activity.findViewById(R.id.btnSubmit).performClick();
        assertTrue(alert().startsWith("Success!"));
        assertEquals("den", device.hostname);
    }

    @Test
    public void submitWithoutTheDeviceGivesError() throws Exception {
        MainActivity activity = open("APSTAToSerialRaw1.3.6");
        // Stopped and cleared so the @After method does not stop it a second time.
        standIn.stop();
        standIn = null;
        activity.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Error! Please Check connection & TRY AGAIN!", alert());
    }

    @Test
    public void onAndOffSwitchTheDeviceOverTcp() throws Exception {
        MainActivity activity = open("APSTAToSerialRaw1.3.6");
        activity.findViewById(R.id.btnOn).performClick();
        waitFor(() -> device.relayOn);
        activity.findViewById(R.id.btnOff).performClick();
        waitFor(() -> !device.relayOn);
        // The serial log holds each command as it arrived over TCP, On first and then Off, each
        // ending in CRLF.
        assertEquals("^<*@\r\n^<*#\r\n", device.serial.toString());
    }
}
