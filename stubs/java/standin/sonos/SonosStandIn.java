// Stand-in for Sonos speakers (devices not available here): plays one or more rooms, room i on
// 127.0.0.(i+2):1400, each with a RINCON uuid. Answers SSDP M-SEARCH on 127.0.0.1:<ssdpPort>,
// serves /xml/device_description.xml and the UPnP SOAP actions the app sends (ZoneGroupTopology,
// AVTransport, RenderingControl, AlarmClock), keeps each room's state, fetches http URIs it is told
// to play, and records and prints every action.
//
// Run: java -cp target/classes standin.sonos.SonosStandIn [ssdpPort] [room names...]
// Tests: SonosStandIn.start(port, "Kitchen", "Bedroom"); ... SonosStandIn.actions();
//        SonosStandIn.room("Kitchen").fetch.result;
//        SonosStandIn.room("Kitchen").volume; SonosStandIn.alarm(); SonosStandIn.stop();
package standin.sonos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SonosStandIn {

    public static final int PORT = 1400;
    private static final String ZONE_PLAYER = "urn:schemas-upnp-org:device:ZonePlayer:1";

    /** One SOAP action as received: the room's name, the action name and its arguments. */
    public static final class Action {
        public final String room;
        public final String action;
        public final Map<String, String> args;

        Action(String room, String action, Map<String, String> args) {
            this.room = room;
            this.action = action;
            this.args = args;
        }

        @Override
        public String toString() {
            return "[" + room + "] " + action + " " + args;
        }
    }

    /** One fetch of a URI to play: bytes so far, content type, and the printed line once done. */
    public static final class Fetch {
        public final String uri;
        public volatile long bytes;
        public volatile String type, result;
        private volatile boolean stopped;

        Fetch(String uri) {
            this.uri = uri;
        }
    }

    /** One speaker. Transport fields count on a group's coordinator; members follow it. */
    public static final class Room {
        public final String name;
        public final String uuid;
        public final String ip;
        public volatile String coordinator;
        public volatile int volume = 20, bass = 0, treble = 0;
        public volatile boolean mute = false, loudness = true;
        public volatile String uri = "", metadata = "", state = "STOPPED";
        /** The last http URI this room was told to play, as fetched (null before any). */
        public volatile Fetch fetch;
        private long positionMs, playingSince;
        private HttpServer server;

        Room(String name, int index) {
            this.name = name;
            this.uuid = String.format("RINCON_0200000000%02X01400", index + 2);
            this.ip = "127.0.0." + (index + 2);
            this.coordinator = uuid;
        }

        public String location() {
            return "http://" + ip + ":" + PORT + "/xml/device_description.xml";
        }

        private long position() {
            return positionMs + (state.equals("PLAYING") ? System.currentTimeMillis() - playingSince : 0);
        }
    }

    private static final List<Room> rooms = new CopyOnWriteArrayList<>();
    private static final List<Action> actions = new CopyOnWriteArrayList<>();
    private static final Map<String, String> alarm = new LinkedHashMap<>();
    private static DatagramSocket ssdp;

    public static void main(String[] args) throws IOException {
        int ssdpPort = args.length > 0 ? Integer.parseInt(args[0]) : 1900;
        List<String> names = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            names.add(args[i]);
        }
        if (names.isEmpty()) {
            names.add("Living Room");
        }
        start(ssdpPort, names.toArray(new String[0]));
        for (Room room : rooms) {
            System.out.println("[" + room.name + "] " + room.uuid + " at " + room.location());
        }
        System.out.println("SSDP on 127.0.0.1:" + ssdpPort);
    }

    /** Starts the rooms' HTTP servers and the SSDP responder; forgets earlier rooms and actions. */
    public static void start(int ssdpPort, String... names) throws IOException {
        stop();
        synchronized (SonosStandIn.class) {
            rooms.clear();
            actions.clear();
            for (int i = 0; i < names.length; i++) {
                final Room room = new Room(names[i], i);
                room.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(room.ip), PORT), 0);
                room.server.createContext("/", exchange -> {
                    try {
                        handle(room, exchange);
                    } catch (Exception e) {
                        System.out.println("[" + room.name + "] bad request: " + e);
                        reply(exchange, 400, "text/plain", "");
                    }
                });
                room.server.start();
                rooms.add(room);
            }
            alarm.clear();
            alarm.put("ID", "1");
            alarm.put("StartTime", "07:00:00");
            alarm.put("Duration", "02:00:00");
            alarm.put("Recurrence", "DAILY");
            alarm.put("Enabled", "1");
            alarm.put("RoomUUID", rooms.isEmpty() ? "" : rooms.get(0).uuid);
            alarm.put("ProgramURI", "x-rincon-buzzer:0");
            alarm.put("ProgramMetaData", "");
            alarm.put("PlayMode", "SHUFFLE_NOREPEAT");
            alarm.put("Volume", "25");
            alarm.put("IncludeLinkedZones", "0");
            ssdp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), ssdpPort));
            final DatagramSocket socket = ssdp;
            new Thread(() -> answerSearches(socket), "sonos-ssdp").start();
        }
    }

    /** Closes every server and the SSDP socket; rooms and actions stay readable. */
    public static void stop() {
        // The servers stop outside the lock: stopping waits for a request that may wait for it.
        List<HttpServer> servers = new ArrayList<>();
        synchronized (SonosStandIn.class) {
            if (ssdp != null) {
                ssdp.close();
                ssdp = null;
            }
            for (Room room : rooms) {
                if (room.server != null) {
                    stopTransport(room);
                    servers.add(room.server);
                    room.server = null;
                }
            }
        }
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    public static List<Room> rooms() {
        return new ArrayList<>(rooms);
    }

    public static Room room(String name) {
        for (Room room : rooms) {
            if (room.name.equals(name)) {
                return room;
            }
        }
        return null;
    }

    /** Every action received since start, oldest first. */
    public static List<Action> actions() {
        return new ArrayList<>(actions);
    }

    /** The one alarm (for the first room); "Enabled" is "1" or "0". */
    public static synchronized Map<String, String> alarm() {
        return new LinkedHashMap<>(alarm);
    }

    private static void answerSearches(DatagramSocket socket) {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                String st = null;
                for (String line : request.split("\r?\n")) {
                    if (line.toUpperCase().startsWith("ST:")) {
                        st = line.substring(3).trim();
                    }
                }
                if (!request.startsWith("M-SEARCH") || st == null
                        || !(st.equals("ssdp:all") || st.equals("upnp:rootdevice") || st.startsWith("urn:schemas-upnp-org:device:ZonePlayer:"))) {
                    continue;
                }
                String answerSt = st.equals("ssdp:all") ? ZONE_PLAYER : st;
                for (Room room : rooms) {
                    String answer = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age = 1800\r\nEXT:\r\nLOCATION: " + room.location()
                            + "\r\nSERVER: Linux UPnP/1.0 SpeakerStandIn/1.0\r\nST: " + answerSt
                            + "\r\nUSN: uuid:" + room.uuid + "::" + answerSt + "\r\n\r\n";
                    byte[] data = answer.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed by stop(), or one bad packet
            }
        }
    }

    private static void handle(Room room, HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("GET")) {
            if (!path.equals("/xml/device_description.xml")) {
                reply(exchange, 404, "text/plain", "");
                return;
            }
            // The description carries no serviceList and no embedded devices, unlike a UPnP device
            // description, which lists each service with its control URL. So a client cannot learn
            // the control paths from it, and handle checks fixed paths instead.
            reply(exchange, 200, "text/xml; charset=\"utf-8\"", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion><device>"
                    + "<deviceType>" + ZONE_PLAYER + "</deviceType><friendlyName>" + room.ip + " - " + esc(room.name) + "</friendlyName>"
                    + "<manufacturer>Sonos, Inc.</manufacturer><modelName>Stand-in Speaker</modelName><modelNumber>S0</modelNumber>"
                    + "<UDN>uuid:" + room.uuid + "</UDN><roomName>" + esc(room.name) + "</roomName></device></root>");
            return;
        }
        // SOAPACTION: "urn:schemas-upnp-org:service:<Service>:1#<Action>", quoted or not.
        String soapAction = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPACTION")).replace("\"", "");
        int hash = soapAction.indexOf('#');
        String serviceType = soapAction.substring(0, Math.max(hash, 0));
        String action = soapAction.substring(hash + 1);
        String[] typeParts = serviceType.split(":");
        String service = typeParts.length == 5 ? typeParts[3] : "";
        String expectedPath = (service.equals("AVTransport") || service.equals("RenderingControl") ? "/MediaRenderer/" : "/") + service + "/Control";
        if (hash < 0 || !path.equals(expectedPath)) {
            System.out.println("[" + room.name + "] unknown control " + path + " " + soapAction);
            reply(exchange, 404, "text/plain", "");
            return;
        }
        Map<String, String> args = new LinkedHashMap<>();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Node body = factory.newDocumentBuilder().parse(exchange.getRequestBody())
                .getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
        for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                for (Node a = n.getFirstChild(); a != null; a = a.getNextSibling()) {
                    if (a instanceof Element) {
                        args.put(a.getLocalName(), a.getTextContent());
                    }
                }
                break;
            }
        }
        Action received = new Action(room.name, action, args);
        actions.add(received);
        System.out.println(received);
        String out;
        // act ignores the InstanceID argument that every AVTransport and RenderingControl action
        // carries in the UPnP standard, and the Channel argument of the RenderingControl volume,
        // mute, loudness and EQ actions, so any value is accepted.
        int error = 401;
        try {
            synchronized (SonosStandIn.class) {
                out = act(room, action, args);
            }
        } catch (RuntimeException e) {
            out = null;
            error = 402;
        }
        if (out == null) {
            System.out.println("[" + room.name + "] " + action + " -> UPnP error " + error);
            reply(exchange, 500, "text/xml; charset=\"utf-8\"", envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>"
                    + "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + error + "</errorCode></UPnPError></detail></s:Fault>"));
            return;
        }
        reply(exchange, 200, "text/xml; charset=\"utf-8\"", envelope("<u:" + action + "Response xmlns:u=\"" + serviceType + "\">" + out + "</u:" + action + "Response>"));
    }

    /** Applies one action; returns the response's inner XML, or null for an unknown action. */
    private static String act(Room room, String action, Map<String, String> args) {
        Room c = byUuid(room.coordinator);
        switch (action) {
            case "GetZoneGroupState":
                return "<ZoneGroupState>" + esc(zoneGroupState()) + "</ZoneGroupState>";
            case "SetAVTransportURI": {
                String uri = args.get("CurrentURI");
                if (uri.startsWith("x-rincon:")) {
                    Room target = byUuid(uri.substring(9));
                    if (target == null || target == room) {
                        throw new IllegalArgumentException(uri);
                    }
                    leave(room);
                    stopTransport(room);
                    room.coordinator = target.coordinator;
                    room.uri = uri;
                    return "";
                }
                // A coordinator plays the URI on its whole group; a member leaves its group for it.
                room.coordinator = room.uuid;
                stopTransport(room);
                room.uri = uri;
                room.metadata = args.get("CurrentURIMetaData");
                if (uri.startsWith("http://") || uri.startsWith("https://")) {
                    final Fetch fetch = new Fetch(uri);
                    room.fetch = fetch;
                    new Thread(() -> fetch(room.name, fetch), "sonos-fetch-" + room.name).start();
                }
                return "";
            }
            case "Play":
                if (!c.state.equals("PLAYING")) {
                    c.playingSince = System.currentTimeMillis();
                    c.state = "PLAYING";
                }
                return "";
            case "Pause":
                c.positionMs = c.position();
                c.state = "PAUSED_PLAYBACK";
                return "";
            case "Stop":
                stopTransport(c);
                return "";
            case "Seek": {
                String[] parts = args.get("Target").split(":");
                long seconds = 0;
                for (String part : parts) {
                    seconds = seconds * 60 + Long.parseLong(part.trim());
                }
                c.positionMs = seconds * 1000;
                c.playingSince = System.currentTimeMillis();
                return "";
            }
            case "GetTransportInfo":
                return "<CurrentTransportState>" + c.state + "</CurrentTransportState><CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
            case "GetPositionInfo": {
                boolean track = !c.uri.isEmpty();
                // TrackDuration is always 0:00:00 here and RelCount and AbsCount always
                // 2147483647, whatever the URI holds, where the AVTransport service reports the
                // current track's duration. With no duration, RelTime keeps growing while PLAYING
                // and playback never ends by itself.
                return "<Track>" + (track ? 1 : 0) + "</Track><TrackDuration>0:00:00</TrackDuration><TrackMetaData>" + esc(c.metadata) + "</TrackMetaData>"
                        + "<TrackURI>" + esc(c.uri) + "</TrackURI><RelTime>" + (track ? time(c.position()) : "NOT_IMPLEMENTED") + "</RelTime>"
                        + "<AbsTime>NOT_IMPLEMENTED</AbsTime><RelCount>2147483647</RelCount><AbsCount>2147483647</AbsCount>";
            }
            case "BecomeCoordinatorOfStandaloneGroup":
                if (!room.coordinator.equals(room.uuid) || byCoordinator(room) != null) {
                    // A room leaving a group stands alone with nothing to play.
                    leave(room);
                    stopTransport(room);
                    room.uri = "";
                    room.metadata = "";
                }
                return "<DelegatedGroupCoordinatorID></DelegatedGroupCoordinatorID><NewGroupID>" + room.uuid + ":1</NewGroupID>";
            case "DelegateGroupCoordinationTo": {
                Room next = byUuid(args.get("NewCoordinator"));
                if (next == null || next == room || !room.coordinator.equals(room.uuid) || !next.coordinator.equals(room.uuid)) {
                    throw new IllegalArgumentException("not a member: " + args.get("NewCoordinator"));
                }
                handOver(room, next);
                if (!"true".equalsIgnoreCase(args.get("RejoinGroup")) && !"1".equals(args.get("RejoinGroup"))) {
                    room.coordinator = room.uuid;
                }
                return "";
            }
            case "GetVolume":
                return "<CurrentVolume>" + room.volume + "</CurrentVolume>";
            case "SetVolume":
                // Volume is clamped to 0..100 and never reported back through events. This stub
                // serves no GENA event subscriptions, so a client must poll the Get actions to see
                // a change.
                room.volume = Math.max(0, Math.min(100, Integer.parseInt(args.get("DesiredVolume").trim())));
                return "";
            case "GetMute":
                return "<CurrentMute>" + (room.mute ? 1 : 0) + "</CurrentMute>";
            case "SetMute":
                room.mute = bool(args.get("DesiredMute"));
                return "";
            case "GetBass":
                return "<CurrentBass>" + room.bass + "</CurrentBass>";
            case "SetBass":
                room.bass = Math.max(-10, Math.min(10, Integer.parseInt(args.get("DesiredBass").trim())));
                return "";
            case "GetTreble":
                return "<CurrentTreble>" + room.treble + "</CurrentTreble>";
            case "SetTreble":
                room.treble = Math.max(-10, Math.min(10, Integer.parseInt(args.get("DesiredTreble").trim())));
                return "";
            case "GetLoudness":
                return "<CurrentLoudness>" + (room.loudness ? 1 : 0) + "</CurrentLoudness>";
            case "SetLoudness":
                room.loudness = bool(args.get("DesiredLoudness"));
                return "";
            case "ResetBasicEQ":
                room.bass = 0;
                room.treble = 0;
                room.loudness = true;
                return "<Bass>0</Bass><Treble>0</Treble><Loudness>1</Loudness><LeftVolume>100</LeftVolume><RightVolume>100</RightVolume>";
            case "ListAlarms": {
                StringBuilder sb = new StringBuilder("<Alarms><Alarm");
                for (Map.Entry<String, String> e : alarm.entrySet()) {
                    sb.append(' ').append(e.getKey()).append("=\"").append(esc(e.getValue())).append('"');
                }
                sb.append("/></Alarms>");
                return "<CurrentAlarmList>" + esc(sb.toString()) + "</CurrentAlarmList><CurrentAlarmListVersion>" + rooms.get(0).uuid + ":1</CurrentAlarmListVersion>";
            }
            case "UpdateAlarm":
                if (!alarm.get("ID").equals(args.get("ID"))) {
                    throw new IllegalArgumentException("no alarm " + args.get("ID"));
                }
                for (Map.Entry<String, String> e : args.entrySet()) {
                    String key = e.getKey().equals("StartLocalTime") ? "StartTime" : e.getKey();
                    if (alarm.containsKey(key) && !key.equals("ID")) {
                        alarm.put(key, key.equals("Enabled") ? (bool(e.getValue()) ? "1" : "0") : e.getValue());
                    }
                }
                return "";
            default:
                return null;
        }
    }

    /** The room leaves its group; if it led others, the first of them leads them on. */
    private static void leave(Room room) {
        Room next = room.coordinator.equals(room.uuid) ? byCoordinator(room) : null;
        if (next != null) {
            handOver(room, next);
        }
        room.coordinator = room.uuid;
    }

    /** The first other room that the given room leads, or null. */
    private static Room byCoordinator(Room room) {
        for (Room other : rooms) {
            if (other != room && other.coordinator.equals(room.uuid)) {
                return other;
            }
        }
        return null;
    }

    private static void stopTransport(Room room) {
        room.state = "STOPPED";
        room.positionMs = 0;
        if (room.fetch != null) {
            room.fetch.stopped = true;
        }
    }

    /** Every room led by from (from included) is led by to, which takes over the playback. */
    private static void handOver(Room from, Room to) {
        to.uri = from.uri;
        to.metadata = from.metadata;
        to.positionMs = from.positionMs;
        to.playingSince = from.playingSince;
        to.state = from.state;
        for (Room r : rooms) {
            if (r.coordinator.equals(from.uuid)) {
                r.coordinator = to.uuid;
            }
        }
    }

    /** One ZoneGroup per coordinator, in room order, the coordinator listed first. */
    private static String zoneGroupState() {
        StringBuilder sb = new StringBuilder("<ZoneGroupState><ZoneGroups>");
        for (Room c : rooms) {
            if (!c.coordinator.equals(c.uuid)) {
                continue;
            }
            sb.append("<ZoneGroup Coordinator=\"").append(c.uuid).append("\" ID=\"").append(c.uuid).append(":1\">");
            member(sb, c);
            for (Room m : rooms) {
                if (m != c && m.coordinator.equals(c.uuid)) {
                    member(sb, m);
                }
            }
            sb.append("</ZoneGroup>");
        }
        return sb.append("</ZoneGroups><VanishedDevices></VanishedDevices></ZoneGroupState>").toString();
    }

    private static void member(StringBuilder sb, Room r) {
        sb.append("<ZoneGroupMember UUID=\"").append(r.uuid).append("\" Location=\"").append(r.location())
                .append("\" ZoneName=\"").append(esc(r.name)).append("\" Invisible=\"0\" IsZoneBridge=\"0\"/>");
    }

    /** Reads the URI to its end (redirects followed), or until the room stops or plays another. */
    private static void fetch(String roomName, Fetch fetch) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fetch.uri).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            try (InputStream in = connection.getInputStream()) {
                fetch.type = connection.getContentType();
                byte[] buf = new byte[65536];
                int n;
                while (!fetch.stopped && (n = in.read(buf)) > 0) {
                    fetch.bytes += n;
                }
            }
            fetch.result = "fetched " + fetch.uri + ": " + fetch.bytes + " bytes " + fetch.type
                    + " (HTTP " + connection.getResponseCode() + (fetch.stopped ? ", stopped)" : ")");
        } catch (IOException e) {
            fetch.result = "fetch failed " + fetch.uri + " after " + fetch.bytes + " bytes: " + e;
        }
        System.out.println("[" + roomName + "] " + fetch.result);
    }

    private static Room byUuid(String uuid) {
        for (Room room : rooms) {
            if (room.uuid.equals(uuid)) {
                return room;
            }
        }
        return null;
    }

    private static boolean bool(String s) {
        return s != null && (s.trim().equals("1") || s.trim().equalsIgnoreCase("true"));
    }

    private static String time(long ms) {
        long s = ms / 1000;
        return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
