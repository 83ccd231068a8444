/*
 * Lists devices that can get a firmware update and runs that update on request. Each row's look
 * follows its item's updateStatus: -1 not applicable, 0 update button, 1 spinner, 2 done, 3 done
 * and rebooting. getView sets -1 or 2 itself from the app's bundled assets. A click starts
 * hardwareUpdate_Task, which sets status 1 and asks the device for a code that Mac turns into the
 * upload path. In the background it decrypts the firmware asset and uploads it, and progress
 * messages from the uploader set the status that the next redraw shows.
 */
package com.rentalix.gops.mightyhomeconfig_new;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CustomArrayAdapter_SmartUdpateDeviceList extends BaseAdapter implements ListAdapter {
    /**
     * The constructor keeps the caller's list object itself, so the status changes made here land
     * on the caller's items.
     */
    private ArrayList<item_SmartUpdateDeviceList> list = new ArrayList<>();
    private Context context;
    private PrefManager prefManager;
    /**
     * The UTF-8 bytes of this string become the AES IV in decrypt, and CBC needs exactly 16 of
     * them.
     */
    private String iv = "AES_IV__16_BYTES";

    CustomArrayAdapter_SmartUdpateDeviceList(ArrayList<item_SmartUpdateDeviceList> list, Context context) {
        this.list = list;
        this.context = context;
        prefManager = new PrefManager(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int pos) {
        return list.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Every row reports the same id, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A new row is inflated only when there is no recycled view to reuse.
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.item_smartupdate_devicelist, null);
        }

        ProgressBar pb_updating = view.findViewById(R.id.pb_Updating);
        ImageView img_done = view.findViewById(R.id.img_Done);

        final Button btnUpdate = view.findViewById(R.id.btnUpdate);

        final TextView txtHostname = view.findViewById(R.id.txtHostname);
        final TextView txtIPPORT = view.findViewById(R.id.txtIPPORT);
        final TextView txtVersion = view.findViewById(R.id.txtVersion);
        final TextView txtSTAMAC = view.findViewById(R.id.txtStaMAC);

        txtSTAMAC.setVisibility(View.VISIBLE);
        txtVersion.setVisibility(View.VISIBLE);

        txtHostname.setText(list.get(position).Hostname);
        txtIPPORT.setText(list.get(position).IP + ":" + list.get(position).PORT);
        txtVersion.setText(list.get(position).Version);
        txtSTAMAC.setText(list.get(position).STAMAC + " (" + list.get(position).ChipID + ")");

        // Items with this folder marker get status -1 and no click listener, so their button stays
        // disabled.
        if(list.get(position).folder.equals("Not Applicable")) {
            Log.d("change status", list.get(position).Hostname);
            list.get(position).updateStatus = -1;
        } else {
            // The first asset in the item's folder serves both for the version check below and as
            // the file the update uploads.
            final String file = listFiles(context, list.get(position).folder);

            String App_version = null;
            if (file != null) {
                // The leading character is dropped, then the suffix: an asset named
                // "v1.4.ino.generic.bin" gives "1.4".
                App_version = file.substring(1).replace(".ino.generic.bin", "");
            }

            // Drawing the row marks the device as done when it already runs the bundled version,
            // and nothing in getView sets it back to 0.
            if(App_version != null && App_version.equals(list.get(position).Version)) {
                list.get(position).updateStatus = 2;
            }

            // Each click starts a new task on the shared thread pool, with the folder, file and
            // row position taken when the row was drawn.
            btnUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new hardwareUpdate_Task(list.get(position).folder, file, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }

        if (list.get(position).updateStatus == -1) {
            img_done.setVisibility(View.GONE);
            btnUpdate.setVisibility(View.VISIBLE);
            btnUpdate.setText("Update Not Applicable");
            btnUpdate.setEnabled(false);
            pb_updating.setVisibility(View.GONE);
        } else if (list.get(position).updateStatus == 0) {
            img_done.setVisibility(View.GONE);
            btnUpdate.setVisibility(View.VISIBLE);
            btnUpdate.setEnabled(true);
            btnUpdate.setText("Update");
            pb_updating.setVisibility(View.GONE);
        } else if (list.get(position).updateStatus == 1) {
            Log.d("Updating", "Called");

            img_done.setVisibility(View.GONE);
            btnUpdate.setVisibility(View.GONE);
            pb_updating.setVisibility(View.VISIBLE);
        } else if (list.get(position).updateStatus == 2) {
            img_done.setVisibility(View.VISIBLE);
            btnUpdate.setVisibility(View.GONE);
            pb_updating.setVisibility(View.GONE);
        } else if (list.get(position).updateStatus == 3) {
            img_done.setVisibility(View.VISIBLE);
            btnUpdate.setVisibility(View.GONE);
            pb_updating.setVisibility(View.GONE);

            // After a successful upload the address text is replaced by a reboot notice, and the
            // version and MAC lines are hidden.
            txtIPPORT.setText("\nDevices is now rebooting...\nTo get update, please refresh a list\n");

            txtSTAMAC.setVisibility(View.GONE);
            txtVersion.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Returns the first name that AssetManager lists for the folder, or null when the folder is
     * empty or listing throws IOException.
     */
    private String listFiles(Context cnt, String dirFrom) {
        String s = null;
        try {
            Resources res = cnt.getResources();
            AssetManager am = res.getAssets();

            final String[] fileList = am.list(dirFrom);

            if(fileList.length > 0) {
                s = fileList[0];
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Base64-decodes the input, then decrypts it with AES/CBC/PKCS5Padding, which strips the
     * padding. The key's UTF-8 bytes must be a valid AES key length (16, 24 or 32). Any failure is
     * printed and gives null.
     */
    public static byte[] decrypt(String key, String initVector, byte[] encrypted) {
        byte[] original = null;
        try {
            IvParameterSpec iv = new IvParameterSpec(initVector.getBytes("UTF-8"));
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

            original = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return original;
    }

    /**
     * AsyncTask runs onPreExecute on the UI thread first, so OTA_URL is set there before
     * doInBackground builds the uploader with it. Messages from the uploader reach
     * onProgressUpdate on the UI thread.
     */
    public class hardwareUpdate_Task extends AsyncTask<String, String, HttpFileUpload> {
        String folder;
        String file, OTA_URL;
        int pos;
        private ProgressDialog progressDialog = new ProgressDialog(context);

        hardwareUpdate_Task(String Folder, String File, int position) {
            folder = Folder;
            file = File;
            pos = position;
        }

        @Override
        protected HttpFileUpload doInBackground(String... message) {
            // The uploader's messages are passed on through publishProgress, so only the UI thread
            // changes the row status and the dialog.
            HttpFileUpload httpFileUpload = new HttpFileUpload(new HttpFileUpload.OnMessageReceived() {
                @Override
                public void messageReceived(String message) {
                    publishProgress(message);
                }
            }, OTA_URL, "OTA Update", "my file description");

            try
            {
                // The whole asset is copied into memory because it has to be Base64-decoded and
                // decrypted as one block.
                InputStream fstrm = context.getAssets().open( folder + "/" + file);

                int size = fstrm.available();
                byte[] buffer = new byte[size];

                ByteArrayOutputStream output = new ByteArrayOutputStream();

                int bytesRead;
                while ((bytesRead = fstrm.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
                fstrm.close();
                byte[] encrypted = output.toByteArray();

                String key = "AES_KEY_16_BYTES";
                // If decrypt returns null, the ByteArrayInputStream constructor throws. The catch
                // then publishes the exception text, and onProgressUpdate's last branch sets the
                // row back to 0.
                byte[] decodedData = decrypt(key, iv, encrypted);
                InputStream myInputStream = new ByteArrayInputStream(decodedData);

                httpFileUpload.Send_Now(myInputStream);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                publishProgress(e.toString());
            }

            // The result is always null, and the outcome is reported only through publishProgress.
            return null;
        }

        @Override
        protected void onPreExecute() {
            // The row switches to the spinner before the device is contacted.
            list.get(pos).updateStatus = 1;
            notifyDataSetChanged();

            progressDialog.setMessage("Updating! Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();

            BufferedReader reader = null;
            String SERVER_URL = "http://" + list.get(pos).IP + "/";
            Log.d("SERVER URL", SERVER_URL);
            try {
                URL url = new URL(SERVER_URL + "u/p/d/a/t/e");

                Log.d("URL", url.toString());
                URLConnection conn = url.openConnection();
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                String line;
                // Every line read overwrites OTA_URL, so the last line wins. Each line is decoded
                // from binary groups to hex, reordered by deJumble, re-encoded, and added to the
                // device's base URL.
                while ((line = reader.readLine()) != null) {
                    OTA_URL = SERVER_URL + Mac.encryptMac(Mac.deJumble(Mac.decryptMac(line)));

                    Log.d("OTA_URL", OTA_URL);
                }
            } catch (Exception e) {
                // If the request fails, the dialog closes and the row goes back to 0 so the Update
                // button shows again.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                Log.d("Exception", e.toString());
                list.get(pos).updateStatus = 0;
                notifyDataSetChanged();
            } finally {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            Log.d("Async", values[0]);

            // "Start" keeps the spinner, and "Update Success" gives status 3, the reboot notice.
            if(values[0].equals("Start")) {
                list.get(pos).updateStatus = 1;
                notifyDataSetChanged();
            } else if(values[0].equals("Update Success")) {
                list.get(pos).updateStatus = 3;
                notifyDataSetChanged();

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } else if(values[0].equals("Update Failed")) {
                list.get(pos).updateStatus = 0;
                notifyDataSetChanged();

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } else {
                // Any other text, including exception strings from doInBackground, is handled like
                // "Update Failed": status 0 and the dialog closes.
                list.get(pos).updateStatus = 0;
                notifyDataSetChanged();

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }
}
