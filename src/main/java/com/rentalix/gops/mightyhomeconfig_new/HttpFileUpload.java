/*
 * Sends a firmware image to a device as one HTTP POST in multipart/form-data: two text parts,
 * title and description, then the stream as a file part named update. Send_Now runs on the
 * caller's thread. It writes the whole body, then reads the whole reply, and reports progress only
 * through the listener given at construction. It throws nothing, since every failure is turned
 * into a message.
 */
package com.rentalix.gops.mightyhomeconfig_new;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a firmware stream to a device as a multipart/form-data file upload and reports each step
 * through OnMessageReceived: "Start", "File Sent!", then "Update Success" or "Update Failed" from
 * the device's answer, or the error's text.
 */
class HttpFileUpload implements Constants {

    interface OnMessageReceived {
        void messageReceived(String message);
    }

    private OnMessageReceived listener;
    private String url, title, description;

    HttpFileUpload(OnMessageReceived listener, String url, String title, String description) {
        this.listener = listener;
        this.url = url;
        this.title = title;
        this.description = description;
    }

    void Send_Now(InputStream fileStream) {
        // The time suffix makes the boundary differ per call; the same string separates each part
        // and, with a trailing "--", closes the body.
        String boundary = "*****" + System.currentTimeMillis();
        try {
            listener.messageReceived("Start");
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            writeField(out, boundary, "title", title);
            writeField(out, boundary, "description", description);
            out.writeBytes("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"update\";filename=\""
                    + title + ".bin\"" + CRLF + "Content-Type: application/octet-stream" + CRLF + CRLF);
            // Copies the stream in 1 KB chunks until read returns -1, so any length works; the
            // stream is closed here once the body is written.
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = fileStream.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
            out.writeBytes(CRLF + "--" + boundary + "--" + CRLF);
            out.flush();
            fileStream.close();
            listener.messageReceived("File Sent!");

            // Reading the response is what waits for the device. Lines are joined without
            // separators, and only the start of the text decides between success and failure.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder answer = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                answer.append(line);
            }
            reader.close();
            out.close();
            listener.messageReceived(answer.toString().startsWith("Update Success") ? "Update Success" : "Update Failed");
        } catch (Exception e) {
            // Any failure is reported as the exception's toString, including an HTTP error status,
            // which makes getInputStream throw FileNotFoundException.
            listener.messageReceived(e.toString());
        }
    }

    private void writeField(DataOutputStream out, String boundary, String name, String value) throws java.io.IOException {
        out.writeBytes("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF + CRLF
                + value + CRLF);
    }
}
