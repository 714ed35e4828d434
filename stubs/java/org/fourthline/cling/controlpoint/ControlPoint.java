// Stand-in for Cling (org.fourthline.cling, not served by any registry): the control point's
// search. It sends one SSDP M-SEARCH over UDP to the address in the system property
// "cling.ssdp.address" ("host:port", default the multicast 239.255.255.250:1900), listens for
// answers for MX + 1 seconds, reads each new LOCATION's device description and adds the device to
// the registry, all on one background thread.
package org.fourthline.cling.controlpoint;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.fourthline.cling.model.message.header.UDADeviceTypeHeader;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.registry.Registry;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ControlPoint {

    private static final int MX = 3;
    private final Registry registry;

    public ControlPoint(Registry registry) {
        this.registry = registry;
    }

    public void search(UDADeviceTypeHeader searchType) {
        final String st = searchType.getString();
        new Thread(() -> {
            String address = System.getProperty("cling.ssdp.address", "239.255.255.250:1900");
            int colon = address.lastIndexOf(':');
            InetSocketAddress target = new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
            String request = "M-SEARCH * HTTP/1.1\r\nHOST: " + address + "\r\nMAN: \"ssdp:discover\"\r\nMX: " + MX + "\r\nST: " + st + "\r\n\r\n";
            Set<String> seen = new HashSet<>();
            try (DatagramSocket socket = new DatagramSocket()) {
                byte[] data = request.getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(data, data.length, target));
                // Answers are read only until MX + 1 seconds have passed, while real Cling keeps
                // its receivers open as long as the service runs, so later answers and NOTIFY
                // announcements still add devices.
                long end = System.currentTimeMillis() + (MX + 1) * 1000L;
                byte[] buf = new byte[2048];
                while (System.currentTimeMillis() < end) {
                    socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    try {
                        socket.receive(packet);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    String location = header(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8), "LOCATION");
                    if (location != null && seen.add(location)) {
                        try {
                            registry.addDevice(describe(new URL(location)));
                        } catch (Exception e) {
                            System.err.println("cling: cannot read " + location + ": " + e);
                        }
                    }
                }
            } catch (Exception e) {
                System.err.println("cling: search failed: " + e);
            }
        }, "cling-search").start();
    }

    private static String header(String response, String name) {
        for (String line : response.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /**
     * Only the root device's UDN, type and model fields are read, while real Cling also reads the
     * device's services, icons and embedded devices before adding it to the registry.
     */
    private static RemoteDevice describe(URL location) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) location.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        Document doc;
        try (InputStream in = connection.getInputStream()) {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } finally {
            connection.disconnect();
        }
        // The root device's elements come before any embedded device list, so the first of each
        // name is the root device's.
        return new RemoteDevice(new RemoteDeviceIdentity(text(doc, "UDN"), location),
                DeviceType.valueOf(text(doc, "deviceType")),
                text(doc, "manufacturer"), text(doc, "modelName"), text(doc, "modelNumber"));
    }

    private static String text(Document doc, String tag) {
        NodeList nodes = doc.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
