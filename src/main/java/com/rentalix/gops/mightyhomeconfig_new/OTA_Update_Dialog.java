/*
 * Shows a dialog-styled screen that compares the device's reported firmware version with a bundled
 * firmware file and, on request, sends that file to the device. onCreate reads the File, Version,
 * Folder and auto extras, fills the labels and picks the device address from PrefManager. Pressing
 * Update fetches an upload path from the device. hardwareUpdate_Task then reads and AES-decrypts
 * the asset in the background and hands it to HttpFileUpload. Its messages return through
 * onProgressUpdate to drive the progress bar, the status text and the button, whose text also
 * holds its state.
 */
package com.rentalix.gops.mightyhomeconfig_new;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class OTA_Update_Dialog extends Activity {
    private TextView txt_version, txt_FileName, txt_Update_Status;
    private Button btn_Update;
    private Button cancelBtn;
    ProgressBar pb_OTA_Update;
    /**
     * Default device base URL. onCreate replaces it with the stored IP only when a firmware file
     * is present, and both the update path and the upload URL are built on it.
     */
    String SERVER_URL = "http://192.168.4.1/";
    /**
     * Firmware asset name and asset folder; the background task opens folder/file from the app's
     * assets.
     */
    String file = null, folder = null;
    /**
     * Set by the Update click for each line the device returns, and read by hardwareUpdate_Task
     * when it builds its uploader.
     */
    String OTA_URL;
    HttpFileUpload httpFileUpload;
    InputStream fstrm;
    PrefManager prefManager;

    /**
     * Key and IV text for decrypt. Their UTF-8 bytes are used as they are, so each must encode to
     * a length that AES-CBC accepts.
     */
    String key = "AES_KEY_16_BYTES";
    String iv = "AES_IV__16_BYTES";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ota_update_dialog);
        // Update asks the device for its upload path on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        prefManager = new PrefManager(this);

        // Keeps a touch outside the dialog-styled window from finishing the activity mid-update.
        setFinishOnTouchOutside(false);

        txt_version = findViewById(R.id.txt_version);
        txt_FileName = findViewById(R.id.txt_FileName);
        txt_Update_Status = findViewById(R.id.txt_Update_Status);
        pb_OTA_Update = findViewById(R.id.pb_OTA_Update);
        btn_Update = findViewById(R.id.btn_Update);


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            file = extras.getString("File");
            // Strips HotspotToSerial from the reported version so it can be compared with the
            // file-derived version; for example, HotspotToSerialX1.0 becomes X1.0.
            String Hardware_Version = extras.getString("Version").replace("HotspotToSerial","");
            String App_version = null;
            if(file != null) {
                // Drops the first character and the .ino.generic.bin suffix, so a name like
                // _X1.0.ino.generic.bin yields X1.0.
                App_version = file.substring(1).replace(".ino.generic.bin","");

            }
            // This text marks that no firmware asset exists for the device, so Update stays
            // disabled and only the current version is shown.
            if(file != null && file.equals("File not found!")){
                txt_FileName.setText(file);
                btn_Update.setEnabled(false);
                txt_version.setText("Current Version:\n"+Hardware_Version);
            } else{
                btn_Update.setEnabled(true);
                // Equal versions leave nothing to install, so the button becomes Ok, which only
                // closes the screen.
                if(App_version != null && App_version.equals(Hardware_Version)){
                    txt_version.setText("Current Version:\n"+Hardware_Version);
                    txt_FileName.setText("Available Version:\n"+App_version+" is up to date");
                    btn_Update.setText("Ok");
                    // In auto mode an up-to-date device ends the screen at once with result OK,
                    // without waiting for a press.
                    if(extras.getBoolean("auto")){
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("result","OK");
                        setResult(Activity.RESULT_OK,returnIntent);
                        finish();
                    }
                }else {
                    txt_version.setText("Current Version:\n"+Hardware_Version);
                    txt_FileName.setText("Available Version:\n"+App_version);
                }
                folder = extras.getString("Folder");
                // Later requests go to the device address kept in PrefManager instead of the
                // default.
                SERVER_URL = "http://"+prefManager.getIP()+"/";
            }
        }

        btn_Update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Case matters. Ok is set when the device is already up to date and just closes
                // the screen. OK is set after a successful update and reports Reboot to the
                // caller. Any other text starts an update.
                if(btn_Update.getText().equals("Ok")){
                    finish();
                } else if(btn_Update.getText().equals("OK")){
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("result","Reboot");
                    setResult(Activity.RESULT_OK,returnIntent);
                    finish();
                } else {
                    BufferedReader reader = null;
                    try {

                        // Each line of the reply is one encoded path. It is passed through the Mac
                        // helpers and appended to the base URL, and each line starts its own
                        // upload task.
                        URL url = new URL(SERVER_URL+ "u/p/d/a/t/e");
                        Log.d("URL",url.toString());
                        URLConnection conn = url.openConnection();
                        reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            OTA_URL = SERVER_URL+Mac.encryptMac(Mac.deJumble(Mac.decryptMac(line)));
                            Log.d("OTA_URL", OTA_URL);
                            // Runs on the thread pool rather than the serial executor, so the
                            // upload does not queue behind other AsyncTasks.
                            new hardwareUpdate_Task().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                    } catch (Exception ex) {
                        // Any failure to reach or read the path shows a red status, and the button
                        // keeps its current text.
                        Log.d("Exception", ex.toString());
                        txt_Update_Status.setTextColor(Color.RED);
                        txt_Update_Status.setText("Failed to Update! Path Not Found!");
                        txt_Update_Status.setVisibility(View.VISIBLE);
                    } finally {
                        // Errors while closing are swallowed so the finally block does not replace
                        // the outcome already shown.
                        try {
                            reader.close();
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        });

        cancelBtn = findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDialog();
            }
        });
        // Blurs the activity behind this window so the screen appears as a dialog.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
    }

    private void cancelDialog() {
        finish();
    }

    /**
     * Decrypts a Base64 text body with AES in CBC mode with PKCS5 padding. The input bytes are
     * first Base64-decoded, then deciphered with the UTF-8 bytes of skey and siv. AES takes keys
     * of 16, 24 or 32 bytes and CBC takes a 16-byte IV. Other lengths, bad Base64 or bad padding
     * make it print the error and return null.
     */
    public static byte[] decrypt(String skey, String siv, byte[] encrypted) {

        byte[] decrypted = null;
        try {
            IvParameterSpec iv = new IvParameterSpec(siv.getBytes("UTF-8"));
            SecretKeySpec skeySpec = new SecretKeySpec(skey.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

            decrypted = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return decrypted;

    }

    /**
     * Background upload of the decrypted firmware. HttpFileUpload messages are relayed through
     * publishProgress so that onProgressUpdate can change the views on the UI thread. Its result
     * is always null.
     */
    public class hardwareUpdate_Task extends AsyncTask<String, String , HttpFileUpload> {

        @Override
        protected HttpFileUpload doInBackground(String... message) {
            // The uploader targets OTA_URL as it stands when this runs on the background thread.
            httpFileUpload = new HttpFileUpload(new HttpFileUpload.OnMessageReceived() {
                @Override
                public void messageReceived(String message) {
                    publishProgress(message);
                }
            }, OTA_URL, "my file title", "my file description");
            try {
                fstrm = getApplicationContext().getAssets().open(folder+"/"+file);
                // available() only sizes the chunk buffer. The loop keeps reading until -1, so a
                // short estimate still reads the whole file, just in more chunks.
                byte[] buffer = new byte[fstrm.available()];
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                while (true)
                {
                    int bytesRead = fstrm.read(buffer);
                    if (bytesRead == -1) break;
                    output.write(buffer, 0, bytesRead);
                }
                fstrm.close();
                byte[] encrypted = output.toByteArray();
                // A null result from decrypt makes the ByteArrayInputStream constructor throw; the
                // catch below shows that as error text.
                byte[] decodedData = decrypt(key, iv, encrypted);

                InputStream myInputStream = new ByteArrayInputStream(decodedData);
                httpFileUpload.Send_Now(myInputStream);
            }catch(Exception e){
                e.printStackTrace();
                // Exception text goes through the same channel as uploader messages and falls into
                // the red catch-all branch of onProgressUpdate.
                publishProgress(e.toString());
            }

            return null;
        }
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            Log.d("Async", values[0]);
            // Start hides the status and disables the button so a second press cannot begin
            // another upload.
            if(values[0].equals("Start")){
                pb_OTA_Update.setVisibility(View.VISIBLE);
                txt_Update_Status.setVisibility(View.GONE);
                btn_Update.setEnabled(false);
            } else if(values[0].equals("Update Success")){
                pb_OTA_Update.setVisibility(View.GONE);
                txt_Update_Status.setTextColor(Color.GREEN);
                txt_Update_Status.setText("Firmware Successfully Updated, Now device is rebooting please connect again!");
                txt_Update_Status.setVisibility(View.VISIBLE);
                // Switching the text to OK makes the next press return the Reboot result.
                btn_Update.setText("OK");
                btn_Update.setEnabled(true);
            } else if(values[0].equals("Update Failed")){
                pb_OTA_Update.setVisibility(View.GONE);
                txt_Update_Status.setTextColor(Color.RED);
                txt_Update_Status.setText("Failed to Update");
                txt_Update_Status.setVisibility(View.VISIBLE);
                btn_Update.setEnabled(true);
            } else if(values[0].equals("File Sent!")){
                pb_OTA_Update.setVisibility(View.GONE);
                txt_Update_Status.setTextColor(Color.BLACK);
                txt_Update_Status.setText("File Sent!");
                txt_Update_Status.setVisibility(View.VISIBLE);
                btn_Update.setEnabled(true);
            } else{
                pb_OTA_Update.setVisibility(View.GONE);
                txt_Update_Status.setTextColor(Color.RED);
                txt_Update_Status.setText(values[0]);
                txt_Update_Status.setVisibility(View.VISIBLE);
                btn_Update.setEnabled(true);
            }
        }
    }

}
