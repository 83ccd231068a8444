/*
 * Finds devices on the current Wi-Fi network and lists them for firmware update. A udpTask
 * broadcasts getStat from local port 8080 to port 41410, then blocks receiving replies. Each reply
 * is parsed as JSON on the UI thread, its firmware version is mapped to an asset folder, and the
 * entry is added to a list sorted by hostname. The socket field is shared with the activity. quit,
 * called on refresh and on destroy, sets the stop flag and closes the socket so a blocked receive
 * ends.
 */
package com.rentalix.gops.mightyhomeconfig_new;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartUpdate_Activity extends AppCompatActivity {

    /**
     * Fixed local port; a new task can bind it only after the previous task's socket is closed.
     */
    int Local_Port = 8080;
    /**
     * Shared by whichever udpTask is running; closing it from quit breaks a blocked receive.
     */
    DatagramSocket socket = null;
    private udpTask packet_receiver_task;
    public CustomArrayAdapter_SmartUdpateDeviceList adapter_SmartUpdateList;
    public final ArrayList<item_SmartUpdateDeviceList> list_SmartUpdateDetails = new ArrayList<>();
    public ListView listView_SmartUpdateDevices;
    TextView txtAvailableDevices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_update);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        txtAvailableDevices = findViewById(R.id.txtAvailableDevices);
        adapter_SmartUpdateList = new CustomArrayAdapter_SmartUdpateDeviceList(
                list_SmartUpdateDetails, SmartUpdate_Activity.this);
        listView_SmartUpdateDevices = findViewById(R.id.listview_SmartUpdateDevice);
        listView_SmartUpdateDevices.setAdapter(adapter_SmartUpdateList);
        packet_receiver_task = new udpTask();
        packet_receiver_task.execute("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_refresh, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh restarts the device discovery; other items go to the default handling.
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // The old task is quit first so its socket frees port 8080 and its doInBackground
                // returns. execute then queues the new task behind it on AsyncTask's serial
                // executor.
                packet_receiver_task.quit();
                packet_receiver_task = new udpTask();
                packet_receiver_task.execute("");
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Stops listening when the screen is destroyed, so no more replies are posted to a
        // finished activity.
        if(packet_receiver_task != null){
            packet_receiver_task.quit();
        }
        Log.d("Chatroom","Destroy");
    }

    private class udpTask extends AsyncTask<String, String, String> {
        /**
         * Checked only between packets. quit also closes the socket because receive would
         * otherwise wait forever when no traffic arrives.
         */
        private boolean done = false;
        private ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            Log.d("onPreExecute","Called");
            // Each discovery run starts from an empty list.
            list_SmartUpdateDetails.clear();
            adapter_SmartUpdateList.notifyDataSetChanged();
            txtAvailableDevices.setText("");
            progressDialog = new ProgressDialog(SmartUpdate_Activity.this);
            progressDialog.setCancelable(false);// set cancelable to false
            progressDialog.setMessage("Please wait...");
            // Cancel only dismisses the dialog; the task keeps listening and still adds later
            // replies.
            progressDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    progressDialog.dismiss();
                }
            });
            progressDialog.show();
        }

        public void quit() {
            Log.d("Quit", "Called");
            done = true;
            // progressDialog is created in onPreExecute, so quit relies on the task having been
            // executed.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (socket != null) {
                socket.close();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                socket = new DatagramSocket(Local_Port);
                byte[] Message = "getStat".getBytes();
                // Broadcast must be enabled on the socket before it sends to the subnet broadcast
                // address.
                socket.setBroadcast(true);
                Log.d("UDP", "Sending...");
                DatagramPacket sendPacket = new DatagramPacket(Message, Message.length, getBroadcastAddress(), 41410);
                socket.send(sendPacket);
                Log.d("UDP", "Sent " + Message);
                // The loop ends only through quit. receive blocks, and closing the socket makes it
                // throw into the catch below.
                while (!done) {
                    // Datagrams longer than 15000 bytes are cut to the buffer length.
                    byte[] msg = new byte[15000];
                    DatagramPacket packet = new DatagramPacket(msg, msg.length);
                    socket.receive(packet);
                    // Each byte is masked to 0..255 and used as a code point, so every byte
                    // becomes exactly one character; byte 0xE9, for example, gives é rather than a
                    // negative value.
                    int[] tempbuffer = new int[packet.getLength()];
                    for (int i = 0; i < packet.getLength(); i++) {
                        tempbuffer[i] = msg[i] & 0xFF;
                    }
                    String data = new String(tempbuffer, 0, packet.getLength());
                    // values[0] carries the sender address, and values[1] the reply text parsed in
                    // onProgressUpdate.
                    publishProgress(">>"+ packet.getAddress().getHostAddress()+ ": ", data);

                }
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
                if (socket != null) {
                    socket.close();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            Log.d("Received", values[1]);
            try {
                // A reply must have all six keys. A missing key or non-JSON text throws
                // JSONException, and the reply is only logged.
                JSONObject jsonObj = new JSONObject(values[1]);
                String IP =  jsonObj.getString("IP");
                String port =  jsonObj.getString("PORT");
                String version = jsonObj.getString("FIRMWARE");
                String Hostname =  jsonObj.getString("HOSTNAME");
                String StaMAC =  jsonObj.getString("STAMAC");
                String ChipID =  jsonObj.getString("CHIPID");
                // The wait dialog closes on the first reply that parses.
                progressDialog.dismiss();
                String folder;
                // Exact version strings pick the asset folder the update dialog reads firmware
                // from. Any version not listed, including a newer release, gets Not Applicable.
                if(version.equals("SWBD4.0.0") || version.equals("SWBD4.0.1") ||
                        version.equals("SWBD4.0.2") ||version.equals("SWBD4.0.4") ||
                        version.equals("SWBD4.0.5") ||
                        version.equals("STAToSerial1.0.1") ||
                        version.equals("STAToSerialRaw1.0.2") ||
                        version.equals("APSTAToSerialRaw1.3.4") || version.equals("APSTAToSerialRaw1.3.5") ||
                        version.equals("APSTAToSerialRaw1.3.6") || version.equals("APSTAToSerialRaw1.3.7")){
                    folder = "APSTA_RAW";
                }else if(version.equals("IRGN5.2.0") ||
                        version.equals("IRGN5.2.1") ||
                        version.equals("IRGN5.2.2") ||
                        version.equals("IRGN5.2.3") ||
                        version.equals("IRGN5.2.4") ||
                        version.equals("STAToIR6.0.6") ||
                        version.equals("STAToIR6.0.7") ||
                        version.equals("APSTAToIR1.2.0") ||
                        version.equals("APSTAToIR1.2.1") || version.equals("APSTAToIR1.2.2")
                        || version.equals("APSTAToIR1.2.3") || version.equals("APSTAToIR1.2.4") ||
                        version.equals("MQTTToIR1.0.0") ||
                        version.equals("MQTTToIR1.0.1") ||
                        version.equals("MQTTToIR1.0.2") ||
                        version.equals("MQTTToIR1.0.3") ||
                        version.equals("MQTTToIR1.0.4") ||
                        version.equals("MQTTToIR1.0.5") ||
                        version.equals("MQTTToIR1.0.6") ||
                        version.equals("MQTTToIR1.0.7")||
                        version.equals("MQTTToIR1.0.8")||
                        version.equals("MQTTToIR1.0.9")){
                    folder = "MQTT_IR";
                }else if(version.equals("MQTTtoSerial1.0.8") || version.equals("MQTTtoSerial1.0.9") || version.equals("MQTTtoSerial1.1.0") || version.equals("MQTTtoSerial1.1.1")){
                    folder = "MQTT_Serial";
                } else if(version.equals("RFGateway1.0.1") ||version.equals("RFGateway1.0.2") ||version.equals("RFGateway1.0.3")){
                    folder = "RF_Gateway";
                }else {
                    folder = "Not Applicable";
                }

                // The probe item uses the seven-argument constructor; the stored entry is built
                // with an explicit updateStatus of 0.
                if(!list_SmartUpdateDetails.contains(new item_SmartUpdateDeviceList(
                        Hostname,IP,port,version,StaMAC,ChipID,folder))){
                    Log.d("Added",folder);
                    list_SmartUpdateDetails.add(new item_SmartUpdateDeviceList(
                            Hostname,IP,port,version,StaMAC,ChipID,folder,0));

                }
                // Re-sorted after every reply so the list stays in hostname order, the same order
                // as the item's compareTo.
                Collections.sort(list_SmartUpdateDetails,
                        new Comparator<item_SmartUpdateDeviceList>() {
                    @Override
                    public int compare(final item_SmartUpdateDeviceList v1, final item_SmartUpdateDeviceList v2) {
                        return  v1.Hostname.compareTo(v2.Hostname);
                    }
                });
                adapter_SmartUpdateList.notifyDataSetChanged();
                // The count reflects the list after this reply has been handled.
                txtAvailableDevices.setText("Available Devices: "+list_SmartUpdateDetails.size());
            } catch (JSONException e) {
                Log.e("TAG", "Json parsing error: " + e.getMessage());
            }
        }

        @Override
        public void onPostExecute(String aVoid) {
            Log.d("async", "onPostExecute");
        }

        /**
         * Computes the subnet broadcast address from the Wi-Fi DHCP data by setting every host bit
         * outside the netmask to 1.
         */
        InetAddress getBroadcastAddress() throws IOException {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcp = wifi.getDhcpInfo();

            int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
            byte[] quads = new byte[4];
            // Takes the lowest byte first as the first octet, so 0xFF01A8C0 becomes 192.168.1.255.
            for (int k = 0; k < 4; k++)
                quads[k] = (byte) (broadcast >> (k * 8) & 0xFF);
            return InetAddress.getByAddress(quads);
        }
    }
}
