/*
 * STAND-IN, not the real thing: the small Wi-Fi boards that this app sets up are not on this
 * machine. This plays one or more of them on 127.0.0.0/8 so that the app's own code can run:
 * per device, HTTP on its address port 80 (/version, /getStat, /SET, /u/p/d/a/t/e and the firmware
 * upload), TCP on its PORT (what would go to its serial line), and one UDP socket on
 * 127.0.0.1:41410 that answers the "getStat" broadcast for all of them.
 *
 * Run on its own: java -cp target/classes:target/test-classes standin.DeviceStandIn [address=firmware ...]
 */
package standin;

import com.rentalix.gops.mightyhomeconfig_new.Mac;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceStandIn {

    /** One device: its settings as its firmware keeps them. */
    public static class Device {
        public final String ip;
        public String firmware, hostname, stamac, chipId, ssid = "HomeRouter", pass = "router-pass",
                port, broker = "mqtt.local", brokerPort = "1883", pubTopic, subTopic;
        /** Older firmware answers /getStat and /SET in the '#'-separated form. */
        public boolean hashFormat;
        public volatile boolean relayOn;
        /** The bytes that the device passed to its serial line. */
        public final StringBuffer serial = new StringBuffer();
        HttpServer http;
        ServerSocket tcp;

        Device(String ip, String firmware) {
            int n = Integer.parseInt(ip.substring(ip.lastIndexOf('.') + 1));
            this.ip = ip;
            this.firmware = firmware;
            hostname = "MightyHome-" + n;
            stamac = String.format("a0b1c2d3e4%02x", n);
            chipId = String.valueOf(0xd3e400 + n);
            port = String.valueOf(8000 + n);
            pubTopic = "mh/" + stamac + "/out";
            subTopic = "mh/" + stamac + "/in";
        }

        /** The access point that the device opens. */
        public String apName() {
            return "MH(" + stamac + ")";
        }

        /** The upload path that the app derives from the /u/p/d/a/t/e line. */
        String otaPath() {
            return "/" + Mac.encryptMac(Mac.deJumble(Mac.decryptMac(Mac.encryptMac(stamac))));
        }

        String stat() {
            if (hashFormat) {
                return "STAT#MAC:" + stamac + "#STASSID:" + ssid + "#STAPASS:" + pass + "#PORT:" + port
                        + "#HOSTNAME:" + hostname;
            }
            return json("STASSID", ssid, "STAPASS", pass, "PORT", port, "HOSTNAME", hostname, "CHIPID", chipId,
                    "STAMAC", stamac, "BROKER", broker, "BROKERPORT", brokerPort, "PUBTOPIC", pubTopic,
                    "SUBTOPIC", subTopic);
        }
    }

    public final List<Device> devices = new ArrayList<>();
    private DatagramSocket udp;

    /** Starts one device per "address=firmware"; none given: 127.0.0.1 on APSTAToSerialRaw1.3.6. */
    public static DeviceStandIn start(String... specs) throws IOException {
        DeviceStandIn standIn = new DeviceStandIn();
        if (specs.length == 0) specs = new String[]{"127.0.0.1=APSTAToSerialRaw1.3.6"};
        for (String spec : specs) {
            String[] parts = spec.split("=", 2);
            if (!parts[0].startsWith("127.")) throw new IllegalArgumentException("not on 127.0.0.0/8: " + parts[0]);
            Device device = new Device(parts[0], parts[1]);
            standIn.devices.add(device);
            standIn.serveHttp(device);
            standIn.serveTcp(device);
        }
        standIn.serveUdp();
        return standIn;
    }

    public Device device(String ip) {
        for (Device device : devices) if (device.ip.equals(ip)) return device;
        return null;
    }

    public void stop() {
        udp.close();
        for (Device device : devices) {
            device.http.stop(0);
            try {
                device.tcp.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void serveHttp(final Device d) throws IOException {
        d.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(d.ip), 80), 0);
        d.http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            System.out.println("[" + d.ip + "] " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            synchronized (d) {
                if (path.equals("/version")) {
                    answer(exchange, 200, d.firmware);
                } else if (path.equals("/getStat")) {
                    answer(exchange, 200, d.stat());
                } else if (path.equals("/SET")) {
                    Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
                    // The firmware keeps at most 32 characters of an SSID and 64 of a passphrase.
                    if (q.containsKey("STAssid")) d.ssid = cut(q.get("STAssid"), 32);
                    if (q.containsKey("STApass")) d.pass = cut(q.get("STApass"), 64);
                    if (q.containsKey("Port")) d.port = q.get("Port");
                    if (q.containsKey("Hostname")) d.hostname = q.get("Hostname");
                    if (q.containsKey("Broker")) d.broker = q.get("Broker");
                    if (q.containsKey("BrokerPort")) d.brokerPort = q.get("BrokerPort");
                    if (q.containsKey("PubTopic")) d.pubTopic = q.get("PubTopic");
                    if (q.containsKey("SubTopic")) d.subTopic = q.get("SubTopic");
                    answer(exchange, 200, d.stat());
                } else if (path.equals("/u/p/d/a/t/e")) {
                    answer(exchange, 200, Mac.encryptMac(d.stamac));
                } else if (path.equals(d.otaPath()) && exchange.getRequestMethod().equals("POST")) {
                    byte[] image = uploadedFile(exchange);
                    if (image != null && image.length > 1 && (image[0] & 0xFF) == 0xE9) {
                        // A real board writes the uploaded image to flash and restarts. Here
                        // nothing restarts and no image is kept: the bytes after the 0xE9 magic
                        // byte, trimmed, become the version text that /version and the UDP getStat
                        // reply report. The app therefore sees the new firmware name at once, and
                        // every other setting survives the "reboot".
                        d.firmware = new String(image, 1, image.length - 1, StandardCharsets.ISO_8859_1).trim();
                        answer(exchange, 200, "Update Success! Rebooting...");
                    } else {
                        answer(exchange, 200, "Update Failed: not a firmware image (no magic byte 0xE9)");
                    }
                } else {
                    answer(exchange, 404, "Not found: " + path);
                }
            }
        });
        d.http.start();
    }

    private void serveTcp(final Device d) throws IOException {
        d.tcp = new ServerSocket();
        d.tcp.bind(new InetSocketAddress(InetAddress.getByName(d.ip), Integer.parseInt(d.port)));
        Thread thread = new Thread(() -> {
            while (!d.tcp.isClosed()) {
                try (Socket client = d.tcp.accept()) {
                    String received = new String(readAll(client.getInputStream()), StandardCharsets.ISO_8859_1);
                    d.serial.append(received);
                    if (received.contains("^<*@")) d.relayOn = true;
                    if (received.contains("^<*#")) d.relayOn = false;
                    System.out.println("[" + d.ip + "] serial: " + received.trim() + " (relay " + (d.relayOn ? "on" : "off") + ")");
                } catch (IOException ignored) {
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void serveUdp() throws IOException {
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 41410));
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[1500];
            while (!udp.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    udp.receive(packet);
                    if (!new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII).equals("getStat")) continue;
                    for (Device d : devices) {
                        byte[] reply = json("IP", d.ip, "PORT", d.port, "FIRMWARE", d.firmware, "HOSTNAME", d.hostname,
                                "STAMAC", d.stamac, "CHIPID", d.chipId).getBytes(StandardCharsets.UTF_8);
                        udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                } catch (IOException ignored) {
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static byte[] uploadedFile(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) return null;
        String boundary = type.substring(type.indexOf("boundary=") + 9);
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        int part = body.indexOf("filename=");
        if (part < 0) return null;
        int start = body.indexOf("\r\n\r\n", part) + 4;
        int end = body.indexOf("\r\n--" + boundary, start);
        if (start < 4 || end < 0) return null;
        return body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] body = (text + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return values;
    }

    private static String cut(String value, int max) {
        return value.length() > max ? value.substring(0, max) : value;
    }

    private static String json(String... keysAndValues) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (i > 0) out.append(',');
            out.append('"').append(keysAndValues[i]).append("\":\"")
                    .append(keysAndValues[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return out.append('}').toString();
    }

    public static void main(String[] args) throws Exception {
        DeviceStandIn standIn = start(args);
        for (Device d : standIn.devices) {
            System.out.println("device " + d.ip + " " + d.firmware + " access point " + d.apName() + " hostname "
                    + d.hostname + " TCP port " + d.port + " upload path " + d.otaPath());
        }
        System.out.println("UDP 127.0.0.1:41410 answers getStat. Ctrl-C stops.");
        Thread.currentThread().join();
    }
}
