/*
 * Configures a network-reachable device from one Android screen. On creation it fetches the
 * device's version string over HTTP. That string decides which cards and buttons are visible and
 * whether the broker fields apply, and the device's current settings are then loaded into the
 * form. Submitting checks the fields, sends them to the device as a query string and compares the
 * values the device echoes back to decide success. The On and Off buttons push fixed command lines
 * over a raw TCP socket from a background task, while the update button lets the user pick a
 * device family whose bundled asset file is handed to an update activity. needMQTTSetup, TCP_PORT
 * and from are shared between these paths, and a device reboot is reported to the calling screen
 * through setResult(RESULT_OK).
 */
package com.rentalix.gops.mightyhomeconfig_new;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult in getFile_and_Update and matched again in
     * onActivityResult.
     */
    private static final int REQUEST_OTA = 1;

    /**
     * One shared dialog for all alerts. While it is non-null, later alert calls build nothing new,
     * so their title and message are not shown until the OK handler sets it back to null.
     */
    AlertDialog alertDialog;
    PrefManager prefManager;

    private TextInputLayout edtSSID, edtPassword, edtHostName, edtPORT,
            edtChipID, edtSTAMAC, edtVersion;
    private TextInputLayout edtBrokerURL, edtBrokerPORT, edtPubTopic, edtSubTopic;
    Button btnCheckUpdate, btnOn, btnOff, btnSubmit;
    /**
     * Set to true by getVersion only for the RF gateway versions. It decides whether submit
     * validates and sends the broker fields and whether getDeviceDetail reads them.
     */
    boolean needMQTTSetup = false;
    CardView cardViewDeviceDetails, cardViewUpdateSection, cardViewMQTTDetails;
    /**
     * Device family chosen in alertFileSelection: 0 (the int default) means nothing chosen yet,
     * and 1 to 4 follow the order of the four choices. It is never reset, so a choice made earlier
     * stays selected when the dialog is opened again.
     */
    int from;
    /**
     * Both values are replaced before use: TCP_IP in onCreate from the preferences, and TCP_PORT
     * by getDeviceDetail from the port the device reports. The background TCP task reads both.
     */
    String TCP_IP = "192.168.4.1";
    int TCP_PORT = 8080;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This screen reads and writes the device on the main thread; it may start in a new
        // process (restored) before the list screen has set this policy.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        prefManager = new PrefManager(this);
        // This copy is used only by the TCP task; every HTTP method calls prefManager.getIP()
        // again when it builds its URL.
        TCP_IP = prefManager.getIP();

        cardViewDeviceDetails = findViewById(R.id.cardViewDeviceDetails);
        cardViewUpdateSection = findViewById(R.id.cardViewUpdateSection);
        cardViewMQTTDetails = findViewById(R.id.cardViewMQTTDetails);
        btnCheckUpdate = findViewById(R.id.btnCheckUpdate);
        btnSubmit = findViewById(R.id.btnSubmit);
        btnOn = findViewById(R.id.btnOn);
        btnOff = findViewById(R.id.btnOff);
        edtSSID = findViewById(R.id.edtSSID);
        edtPassword = findViewById(R.id.edtPassword);
        edtHostName = findViewById(R.id.edtHostName);
        edtPORT = findViewById(R.id.edtPORT);
        edtChipID = findViewById(R.id.edtChipID);
        edtSTAMAC = findViewById(R.id.edtSTAMAC);
        edtVersion = findViewById(R.id.edtVersion);
        // Version, chip ID and station MAC come from the device and are only displayed, so their
        // edit boxes are disabled.
        edtVersion.getEditText().setEnabled(false);
        edtChipID.getEditText().setEnabled(false);
        edtSTAMAC.getEditText().setEnabled(false);
        edtBrokerURL = findViewById(R.id.edtBroker);
        edtBrokerPORT = findViewById(R.id.edtBrokerPort);
        edtPubTopic = findViewById(R.id.edtPublishTopic);
        edtSubTopic = findViewById(R.id.edtSubscribeTopic);

        btnOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fixed command line ending in CR LF, sent from a worker thread by
                // TCP_connection. A new task is created on each click because an AsyncTask
                // instance can run only once.
                String cmd1 = "^<*@\r\n";
                new TCP_connection(cmd1).execute();
            }
        });

        btnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same path as the On button, with a different fixed command line.
                String cmd1 = "^<*#\r\n";
                new TCP_connection(cmd1).execute();
            }
        });

        btnCheckUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the version text that getVersion wrote into the read-only field.
                alertFileSelection(edtVersion.getEditText().getText().toString());
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ssid = edtSSID.getEditText().getText().toString(), pass = edtPassword.getEditText().getText().toString(),
                        Hostname = edtHostName.getEditText().getText().toString(), port = edtPORT.getEditText().getText().toString(),
                        brokerURL = edtBrokerURL.getEditText().getText().toString(), brokerPort = edtBrokerPORT.getEditText().getText().toString(),
                        pubTopic = edtPubTopic.getEditText().getText().toString(), subTopic = edtSubTopic.getEditText().getText().toString();
                // Fields are checked in a fixed order: SSID, password, port, hostname, then the
                // four broker fields only when needMQTTSetup is true. Only the first empty field
                // gets an error; for example, with both SSID and port empty, only the SSID error
                // appears. Only emptiness is checked, and the port is not parsed as a number here.
                if (ssid.length() > 0) {
                    if (pass.length() > 0) {
                        if (port.length() > 0) {
                            if (Hostname.length() > 0) {
                                if (!needMQTTSetup) {
                                    // Runs the HTTP request synchronously on the UI thread, which
                                    // the StrictMode policy set in onCreate allows.
                                    setRouterDetail(ssid, pass, port, Hostname);
                                } else {
                                    if (brokerURL.length() > 0) {
                                        if (brokerPort.length() > 0) {
                                            if (pubTopic.length() > 0) {
                                                if (subTopic.length() > 0) {
                                                    setRouter_MQTTDetails(ssid, pass, port, Hostname, brokerURL, brokerPort, pubTopic, subTopic);
                                                } else {
                                                    edtSubTopic.getEditText().setError("Must Enter subscribe Topic");
                                                }
                                            } else {
                                                edtPubTopic.getEditText().setError("Must Enter publish Topic");
                                            }
                                        } else {
                                            edtBrokerPORT.getEditText().setError("Must Enter Broker Port");
                                        }
                                    } else {
                                        edtBrokerURL.getEditText().setError("Must Enter Broker URL");
                                    }
                                }
                            } else {
                                edtHostName.getEditText().setError("Must Enter Hostname");
                            }
                        } else {
                            edtPORT.getEditText().setError("Must Enter Port");
                        }
                    } else {
                        edtPassword.getEditText().setError("Must Enter Password");
                    }
                } else {
                    edtSSID.getEditText().setError("Must Enter SSID");
                }
            }
        });

        // Called last so every view is bound before getVersion shows or hides it. onCreate waits
        // here until the version arrives or the connection fails.
        getVersion();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_about:
                // Opens the About screen; any other item is left to the superclass.
                Intent intent = new Intent(MainActivity.this, About.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends the four station settings to the device as a GET to /SET and checks the reply line by
     * line. Each line is parsed first as a JSON object with the keys STASSID, STAPASS, PORT and
     * HOSTNAME, and otherwise as a '#'-separated record. Success needs all four echoed values to
     * equal the raw, unencoded inputs. The success alert then finishes the screen with RESULT_OK,
     * while a mismatch alert leaves the screen open.
     */
    public void setRouterDetail(final String ssid, final String Pass, final String Port, final String Hostname) {

        BufferedReader reader = null;
        try {
            String ssid_CHANGED, Pass_CHANGED, PORT_CHANGED, Hostname_CHANGED;
            // Each value is URL-encoded as UTF-8 so spaces and symbols survive the query string;
            // for example, "my net" becomes "my+net".
            String ssid_encoded = URLEncoder.encode(ssid, "utf-8");
            String Pass_encoded = URLEncoder.encode(Pass, "utf-8");
            String Port_encoded = URLEncoder.encode(Port, "utf-8");
            String Hostname_encoded = URLEncoder.encode(Hostname, "utf-8");
            String strURL = "http://" + prefManager.getIP() + "/SET?STAssid=" + ssid_encoded + "&STApass=" + Pass_encoded + "&Port=" + Port_encoded + "&Hostname=" + Hostname_encoded;

            URL url = new URL(strURL);
            URLConnection conn = url.openConnection();
            // The 1000 ms limit bounds only the connect step; a failed connect lands in the
            // IOException branch with the retry message.
            conn.setConnectTimeout(1000);
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line;
            // Every response line is evaluated and may raise its own alert, but while one alert
            // exists the later calls only re-show it.
            while ((line = reader.readLine()) != null) {
                Log.d("Response", "Response received");

                try {
                    JSONObject jsonObj = new JSONObject(line);
                    ssid_CHANGED = jsonObj.getString("STASSID");
                    Pass_CHANGED = jsonObj.getString("STAPASS");
                    PORT_CHANGED = jsonObj.getString("PORT");
                    Hostname_CHANGED = jsonObj.getString("HOSTNAME");
                    // Compared against the original arguments, not the encoded copies, because the
                    // device is expected to echo the decoded values.
                    if (ssid_CHANGED.equals(ssid) && Pass_CHANGED.equals(Pass) && PORT_CHANGED.equals(Port) && Hostname_CHANGED.equals(Hostname)) {
                        alert("Success!", "Configuration Successfully Done.\n Now, Device is rebooting...", true, true);
                    } else {
                        alert("Failed!", "Response not matched with submitted data", false, false);
                    }

                } catch (JSONException e) {
                    Log.e("TAG", "Json parsing error: " + e.getMessage());
                    // Fallback for a reply that is not JSON: parts 2 to 5 of the '#' split hold
                    // SSID, password, port and hostname, and each keeps only the text after its
                    // last ':'. For example, a part "PASS:pw:1" yields "1". A reply with fewer
                    // than six parts throws ArrayIndexOutOfBoundsException, which is caught below.
                    String[] values = line.split("#");
                    ssid_CHANGED = values[2].substring(values[2].lastIndexOf(':') + 1);
                    Pass_CHANGED = values[3].substring(values[3].lastIndexOf(':') + 1);
                    PORT_CHANGED = values[4].substring(values[4].lastIndexOf(':') + 1);
                    Hostname_CHANGED = values[5].substring(values[5].lastIndexOf(':') + 1);
                    if (ssid_CHANGED.equals(ssid) && Pass_CHANGED.equals(Pass) && PORT_CHANGED.equals(Port) && Hostname_CHANGED.equals(Hostname)) {
                        alert("Success!", "Configuration Successfully Done.\n Now, Device is rebooting...", true, true);
                    } else {
                        alert("Failed!", "Response not matched with submitted data", false, false);
                    }
                }
            }
        } catch (MalformedURLException ex) {
            Log.d("Exception", ex.toString());
            alert("MalformedURLException!", ex.toString(), false, false);
        } catch (IOException ex) {
            Log.d("Exception", ex.toString());
            alert("Error!", "Please Check connection & TRY AGAIN!", false, false);
        } catch (ArrayIndexOutOfBoundsException ex) {
            Log.d("Exception", ex.toString());
            alert("Error!", "Invalid data format\n" + ex.toString(), false, false);
        } finally {
            try {
                reader.close();
            } catch (Exception ex) {
                Log.d("Exception", ex.toString());
            }
        }
    }

    /**
     * Same flow as setRouterDetail with the four broker values added to the query. The JSON path
     * compares all eight echoed values, but the '#' fallback compares only the four station
     * values.
     */
    public void setRouter_MQTTDetails(final String ssid, final String Pass, final String Port, final String Hostname, String BrokerURL, String BrokerPORT,
                                      String PubTopic, String SubTopic) {

        BufferedReader reader = null;
        try {
            String ssid_CHANGED, Pass_CHANGED, PORT_CHANGED, Hostname_CHANGED, broker_Changed, brokerport_Changed, pubTopic_Changed, subTopic_Changed;
            String ssid_encoded = URLEncoder.encode(ssid, "utf-8");
            String Pass_encoded = URLEncoder.encode(Pass, "utf-8");
            String Port_encoded = URLEncoder.encode(Port, "utf-8");
            String Hostname_encoded = URLEncoder.encode(Hostname, "utf-8");
            String brokerURL = URLEncoder.encode(BrokerURL, "utf-8");
            String brokerPORT = URLEncoder.encode(BrokerPORT, "utf-8");
            String pubTopic = URLEncoder.encode(PubTopic, "utf-8");
            String subTopic = URLEncoder.encode(SubTopic, "utf-8");
            // Broker values are appended with their own parameter names after the station fields.
            // Each one is URL-encoded, just as the station values are.
            String strURL = "http://" + prefManager.getIP() + "/SET?STAssid=" + ssid_encoded + "&STApass=" + Pass_encoded + "&Port=" + Port_encoded + "&Hostname=" + Hostname_encoded
                    + "&Broker=" + brokerURL + "&BrokerPort=" + brokerPORT + "&PubTopic=" + pubTopic + "&SubTopic=" + subTopic;

            URL url = new URL(strURL);
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(1000);
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line;
            while ((line = reader.readLine()) != null) {
                Log.d("Response", "Response received");

                try {
                    JSONObject jsonObj = new JSONObject(line);
                    ssid_CHANGED = jsonObj.getString("STASSID");
                    Pass_CHANGED = jsonObj.getString("STAPASS");
                    PORT_CHANGED = jsonObj.getString("PORT");
                    Hostname_CHANGED = jsonObj.getString("HOSTNAME");
                    broker_Changed = jsonObj.getString("BROKER");
                    brokerport_Changed = jsonObj.getString("BROKERPORT");
                    pubTopic_Changed = jsonObj.getString("PUBTOPIC");
                    subTopic_Changed = jsonObj.getString("SUBTOPIC");
                    // All eight values must match the unencoded inputs for the success alert,
                    // which finishes the screen with RESULT_OK.
                    if (ssid_CHANGED.equals(ssid) && Pass_CHANGED.equals(Pass) && PORT_CHANGED.equals(Port) && Hostname_CHANGED.equals(Hostname) && broker_Changed.equals(BrokerURL) &&
                            brokerport_Changed.equals(BrokerPORT) && pubTopic_Changed.equals(PubTopic) && subTopic_Changed.equals(SubTopic)) {
                        alert("Success!", "Configuration Successfully Done.\n Now, Device is rebooting...", true, true);
                    } else {
                        alert("Failed!", "Response not matched with submitted data", false, false);
                    }

                } catch (JSONException e) {
                    Log.e("TAG", "Json parsing error: " + e.getMessage());
                    // Fallback format carries no broker values, so a reply in this format can pass
                    // without the broker settings being checked.
                    String[] values = line.split("#");
                    ssid_CHANGED = values[2].substring(values[2].lastIndexOf(':') + 1);
                    Pass_CHANGED = values[3].substring(values[3].lastIndexOf(':') + 1);
                    PORT_CHANGED = values[4].substring(values[4].lastIndexOf(':') + 1);
                    Hostname_CHANGED = values[5].substring(values[5].lastIndexOf(':') + 1);
                    if (ssid_CHANGED.equals(ssid) && Pass_CHANGED.equals(Pass) && PORT_CHANGED.equals(Port) && Hostname_CHANGED.equals(Hostname)) {
                        alert("Success!", "Configuration Successfully Done.\n Now, Device is rebooting...", true, true);
                    } else {
                        alert("Failed!", "Response not matched with submitted data", false, false);
                    }
                }
            }
        } catch (MalformedURLException ex) {
            Log.d("Exception", ex.toString());
            alert("MalformedURLException!", ex.toString(), false, false);
        } catch (IOException ex) {
            Log.d("Exception", ex.toString());
            alert("Error!", "Please Check connection & TRY AGAIN!", false, false);
        } catch (ArrayIndexOutOfBoundsException ex) {
            Log.d("Exception", ex.toString());
            alert("Error!", "Invalid data format\n" + ex.toString(), false, false);
        } finally {
            try {
                reader.close();
            } catch (Exception ex) {
                Log.d("Exception", ex.toString());
            }
        }
    }

    /**
     * Fetches the device's current settings from /getStat and writes them into the form. It also
     * stores the reported port in TCP_PORT so later On and Off commands use it. It must run after
     * getVersion has set needMQTTSetup, since that flag decides whether the broker keys are read;
     * getVersion calls it only after setting the flag. A missing JSON key raises JSONException and
     * sends the line to the '#' fallback.
     */
    public void getDeviceDetail() {
        BufferedReader reader = null;
        try {
            String line, SSID, Pass, PORT, Hostname, chipID, staMAC;

            URL url = new URL("http://" + prefManager.getIP() + "/getStat");
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(1000);
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            while ((line = reader.readLine()) != null) {
                Log.d("While", "Status received");

                try {
                    JSONObject jsonObj = new JSONObject(line);
                    SSID = jsonObj.getString("STASSID");
                    Pass = jsonObj.getString("STAPASS");
                    PORT = jsonObj.getString("PORT");
                    // parseInt throws NumberFormatException for a non-numeric port such as "80a".
                    // This happens before any setText, so the form is left unchanged and the
                    // invalid-format alert is shown.
                    TCP_PORT = Integer.parseInt(PORT);
                    Hostname = jsonObj.getString("HOSTNAME");
                    chipID = jsonObj.getString("CHIPID");
                    staMAC = jsonObj.getString("STAMAC");
                    edtPORT.getEditText().setText(PORT);
                    edtHostName.getEditText().setText(Hostname);
                    edtSSID.getEditText().setText(SSID);
                    edtPassword.getEditText().setText(Pass);
                    edtChipID.getEditText().setText(chipID);
                    edtSTAMAC.getEditText().setText(staMAC);
                    // Broker keys are required only for versions that need MQTT; for other
                    // versions, extra keys in the reply are ignored.
                    if (needMQTTSetup) {
                        String broker = jsonObj.getString("BROKER");
                        String brokerport = jsonObj.getString("BROKERPORT");
                        String pubTopic = jsonObj.getString("PUBTOPIC");
                        String subTopic = jsonObj.getString("SUBTOPIC");
                        edtBrokerURL.getEditText().setText(broker);
                        edtBrokerPORT.getEditText().setText(brokerport);
                        edtPubTopic.getEditText().setText(pubTopic);
                        edtSubTopic.getEditText().setText(subTopic);
                    }

                } catch (JSONException e) {
                    Log.e("TAG", "Json parsing error: " + e.getMessage());
                    // The '#' fallback fills only the four station fields; chip ID, MAC, the
                    // broker fields and TCP_PORT keep their previous values.
                    String[] values = line.split("#");
                    SSID = values[2].substring(values[2].lastIndexOf(':') + 1);
                    Pass = values[3].substring(values[3].lastIndexOf(':') + 1);
                    PORT = values[4].substring(values[4].lastIndexOf(':') + 1);
                    Hostname = values[5].substring(values[5].lastIndexOf(':') + 1);
                    edtPORT.getEditText().setText(PORT);
                    edtHostName.getEditText().setText(Hostname);
                    edtSSID.getEditText().setText(SSID);
                    edtPassword.getEditText().setText(Pass);
                }
            }
        } catch (MalformedURLException ex) {
            Log.d("Exception", ex.toString());
            // isFinish is true, so pressing OK closes the screen without setting a result, because
            // an unreachable device leaves nothing to configure.
            alert("MalformedURLException!", ex.toString(), true, false);
        } catch (IOException ex) {
            Log.d("Exception", ex.toString());
            alert("Timeout!", "Data not received", true, false);
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException ex) {
            Log.d("Exception", ex.toString());
            // A format error keeps the screen open, since the connection itself worked.
            alert("Error!", "Invalid data format\n" + ex.toString(), false, false);
        } finally {
            try {
                reader.close();
            } catch (Exception ex) {
                Log.d("Exception", ex.toString());
            }
        }
    }

    /**
     * Reads the firmware version from /version, shows it, and arranges the screen by exact string
     * match. Serial-raw versions get the form plus On and Off. IR, MQTT-IR and MQTT-serial
     * versions get the form only. RF gateway versions also get the broker card and set
     * needMQTTSetup. The OTA version gets only the update button, and anything else hides every
     * control. getDeviceDetail runs only in the four form-showing branches.
     */
    public void getVersion() {
        BufferedReader reader = null;
        try {
            String version;
            URL url = new URL("http://" + prefManager.getIP() + "/version");
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(1000);
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            while ((version = reader.readLine()) != null) {
                Log.d("Version", version);
                edtVersion.getEditText().setText(version);
                // Matching is exact and case-sensitive (for example, "MQTTtoSerial" and "MQTTToIR"
                // differ in one letter's case). A version that is not listed falls to the last
                // branch and hides everything.
                if (version.equals("APSTAToSerialRaw1.3.6") || (version.equals("APSTAToSerialRaw1.3.7"))) {
                    btnCheckUpdate.setVisibility(View.GONE);
                    btnSubmit.setVisibility(View.VISIBLE);
                    btnOff.setVisibility(View.VISIBLE);
                    btnOn.setVisibility(View.VISIBLE);
                    cardViewDeviceDetails.setVisibility(View.VISIBLE);
                    cardViewMQTTDetails.setVisibility(View.GONE);
                    needMQTTSetup = false;
                    getDeviceDetail();
                } else if (version.equals("APSTAToIR1.2.2") || (version.equals("APSTAToIR1.2.3") || (version.equals("APSTAToIR1.2.4")))
                        || version.equals("MQTTToIR1.0.0") || version.equals("MQTTToIR1.0.1") || version.equals("MQTTToIR1.0.2") || version.equals("MQTTToIR1.0.3")
                        || version.equals("MQTTToIR1.0.4") || version.equals("MQTTToIR1.0.5") || version.equals("MQTTToIR1.0.6") || version.equals("MQTTToIR1.0.7")
                        || version.equals("MQTTToIR1.0.8") || version.equals("MQTTToIR1.0.9")) {
                    btnCheckUpdate.setVisibility(View.GONE);
                    btnSubmit.setVisibility(View.VISIBLE);
                    btnOff.setVisibility(View.GONE);
                    btnOn.setVisibility(View.GONE);
                    cardViewDeviceDetails.setVisibility(View.VISIBLE);
                    cardViewMQTTDetails.setVisibility(View.GONE);
                    needMQTTSetup = false;
                    getDeviceDetail();
                } else if (version.equals("MQTTtoSerial1.0.8") || (version.equals("MQTTtoSerial1.0.9"))
                        || (version.equals("MQTTtoSerial1.1.0")) || (version.equals("MQTTtoSerial1.1.1"))) {
                    btnCheckUpdate.setVisibility(View.GONE);
                    btnSubmit.setVisibility(View.VISIBLE);
                    btnOff.setVisibility(View.GONE);
                    btnOn.setVisibility(View.GONE);
                    cardViewDeviceDetails.setVisibility(View.VISIBLE);
                    cardViewMQTTDetails.setVisibility(View.GONE);
                    needMQTTSetup = false;
                    getDeviceDetail();
                } else if (version.equals("RFGateway1.0.1") || version.equals("RFGateway1.0.2") || version.equals("RFGateway1.0.3")) {
                    btnCheckUpdate.setVisibility(View.GONE);
                    btnSubmit.setVisibility(View.VISIBLE);
                    btnOff.setVisibility(View.GONE);
                    btnOn.setVisibility(View.GONE);
                    cardViewDeviceDetails.setVisibility(View.VISIBLE);
                    cardViewMQTTDetails.setVisibility(View.VISIBLE);
                    needMQTTSetup = true;
                    getDeviceDetail();
                } else if (version.equals("GEN_OTA2.0.0")) {
                    btnCheckUpdate.setVisibility(View.VISIBLE);
                    btnSubmit.setVisibility(View.GONE);
                    btnOff.setVisibility(View.GONE);
                    btnOn.setVisibility(View.GONE);
                    cardViewDeviceDetails.setVisibility(View.GONE);
                    cardViewMQTTDetails.setVisibility(View.GONE);
                    needMQTTSetup = false;
                } else {
                    btnCheckUpdate.setVisibility(View.GONE);
                    btnSubmit.setVisibility(View.GONE);
                    btnOff.setVisibility(View.GONE);
                    btnOn.setVisibility(View.GONE);
                    cardViewDeviceDetails.setVisibility(View.GONE);
                    cardViewMQTTDetails.setVisibility(View.GONE);
                    needMQTTSetup = false;
                }
            }
        } catch (MalformedURLException ex) {
            Log.d("Exception", ex.toString());
            alert("MalformedURLException!", ex.toString(), true, false);
        } catch (IOException ex) {
            Log.d("Exception", ex.toString());
            // Reported with isFinish true, so OK closes the screen when no version arrives.
            alert("Timeout!", "Version not received", true, false);
        } finally {
            try {
                reader.close();
            } catch (Exception ex) {
                Log.d("Exception", ex.toString());
            }
        }
    }

    /**
     * Shows a non-cancelable message with one OK button. With isFinish and isReboot both true, OK
     * sets RESULT_OK and finishes so the caller learns the device is rebooting. With isFinish
     * alone, OK finishes without setting a result. Otherwise OK just dismisses. In every case
     * alertDialog is cleared afterwards so the next call builds a fresh dialog with its own text.
     */
    public void alert(String Title, String Message, final boolean isFinish, final boolean isReboot) {
        try {
            if (alertDialog == null) {
                //Dialog box
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(Title);
                alertDialogBuilder.setMessage(Message);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isFinish) {
                            if (isReboot) {
                                Intent intent = new Intent();
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                finish();
                            }
                        } else {
                            alertDialog.dismiss();
                        }

                        alertDialog = null;
                    }
                });
                alertDialog = alertDialogBuilder.create();
            }
            // Skips showing while the activity is finishing or the dialog is already visible; any
            // exception from building or showing is printed and swallowed.
            if (!alertDialog.isShowing() && !this.isFinishing()) {
                Log.d("alert", "Not Showing");
                alertDialog.show();
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Opens OTA_Update_Dialog for a result, passing the displayed version, the asset folder and
     * the first file name listed in it. If the folder is empty or cannot be listed, the literal
     * text "File not found!" is passed as the file name. The reply is handled in onActivityResult.
     */
    void getFile_and_Update(String Version, String foldername) {
        Intent intent = new Intent(getApplicationContext(), OTA_Update_Dialog.class);
        intent.putExtra("Version", Version);
        String file = listFiles(foldername);
        if (file == null) file = "File not found!";
        intent.putExtra("Folder", foldername);
        intent.putExtra("File", file);
        startActivityForResult(intent, REQUEST_OTA);
    }

    /**
     * Returns the first name that AssetManager.list reports for the folder, or null when the list
     * is empty or listing throws IOException.
     */
    private String listFiles(String dirFrom) {
        String s = null;
        try {
            Resources res = getResources();
            AssetManager am = res.getAssets();
            String fileList[] = am.list(dirFrom);

            if (fileList.length > 0) {
                s = fileList[0];
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return s;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply whose "result" extra equals "Reboot" passes RESULT_OK up and
        // closes this screen; any other outcome leaves it open.
        switch (requestCode) {
            case REQUEST_OTA:
                if (resultCode == RESULT_OK) {
                    if (data.getStringExtra("result").equals("Reboot")) {
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
                break;
            default:
                break;
        }
    }

    void alertFileSelection(final String version) {
        // Order matters: the click handler maps these entries to from values 1 to 4, and the
        // Continue handler maps those values to asset folders.
        final CharSequence[] choice = {"Switch Board, RGB, Curtain, Dimmer", "IR", "MQTT - Switch Board, RGB, Curtain, Dimmer", "RF Gateway"};
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Select Device");
        alert.setSingleChoiceItems(choice, -1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uses reference comparison, which holds here because each array element is the
                // same interned literal it is compared with.
                if (choice[which] == "Switch Board, RGB, Curtain, Dimmer")
                    from = 1;
                else if (choice[which] == "IR")
                    from = 2;
                else if (choice[which] == "MQTT - Switch Board, RGB, Curtain, Dimmer")
                    from = 3;
                else if (choice[which] == "RF Gateway")
                    from = 4;
            }
        });

        // Null listeners here are replaced in onShow. Listeners set through the builder would
        // close the dialog on every press, including Continue pressed with nothing selected.
        alert.setNegativeButton("Cancel", null);
        alert.setPositiveButton("Continue", null);
        final AlertDialog mAlertDialog = alert.create();
        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {

                // getButton returns the buttons only once the dialog is shown, which is why they
                // are wired inside onShow.
                Button b = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // from stays 0 only if no choice has been made since the activity started;
                        // in that case a toast asks for a choice and the dialog stays open.
                        if (from == 0) {
                            Toast.makeText(MainActivity.this, "Please Select any one", Toast.LENGTH_SHORT).show();
                        } else if (from == 1) {
                            // Each family maps to one asset folder: 1 to APSTA_RAW, 2 to MQTT_IR,
                            // 3 to MQTT_Serial and 4 to RF_Gateway.
                            getFile_and_Update(version, "APSTA_RAW");
                            dialog.dismiss();
                        } else if (from == 2) {
                            getFile_and_Update(version, "MQTT_IR");
                            dialog.dismiss();
                        } else if (from == 3) {
                            getFile_and_Update(version, "MQTT_Serial");
                            dialog.dismiss();
                        } else if (from == 4) {
                            getFile_and_Update(version, "RF_Gateway");
                            dialog.dismiss();
                        }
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
        mAlertDialog.show();
    }


    /**
     * Sends one command string to the device over TCP off the UI thread, showing a progress dialog
     * from before the work starts until it ends. Nothing is read back from the device.
     */
    private class TCP_connection extends AsyncTask<String, Void, String> {
        ProgressDialog pbDialog;
        String Command1;

        /**
         * The command is fixed at construction; execute() is called with no parameters.
         */
        TCP_connection(String cmd1) {
            this.Command1 = cmd1;
        }

        protected String doInBackground(String... params) {
            // Returns the result of send_TCP_Packets, which is always null because
            // Received_Packets is never assigned.
            return send_TCP_Packets();
        }

        /**
         * Tries up to ten fresh connections to TCP_IP:TCP_PORT, each with a 1000 ms connect limit,
         * and returns after the first successful write. For example, if the third attempt
         * connects, two failures are logged first. When all ten fail, the loop ends on the throw,
         * which the outer catch only logs.
         */
        String send_TCP_Packets() {
            OutputStream out;
            String Received_Packets = null;
            try {
                InetAddress serverAddr = InetAddress.getByName(TCP_IP);
                int max = 10;
                for (int i = 1; i <= max; i++) {
                    // try-with-resources closes each socket, including the one that succeeded just
                    // before the method returns.
                    try (Socket socket = new Socket()) {
                        Log.e("TCP Client", "C: Connecting..." + i);
                        socket.connect(new InetSocketAddress(serverAddr, TCP_PORT), 1000);
                        out = socket.getOutputStream();
                        out.write(Command1.getBytes());
                        out.flush();
                        Log.e("TCP Client", "C: Sent all commands");
                        return Received_Packets;

                    } catch (Exception e) {
                        Log.d("Try", "attempt " + i + " failed");
                    }
                    // Leaves the loop after the tenth failure; the outer catch logs it and null is
                    // returned.
                    if (i == max) throw new Exception();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return Received_Packets;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbDialog = new ProgressDialog(MainActivity.this);
            pbDialog.setMessage("Please wait...");
            pbDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismisses the wait dialog whether or not the send succeeded, since the result is not
            // checked.
            if (pbDialog.isShowing())
                pbDialog.dismiss();
        }
    }
}
