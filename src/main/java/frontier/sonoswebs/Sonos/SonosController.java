/*
 * Controls one speaker at a given ip and port by posting SOAP actions over HTTP and reading the
 * XML replies with a pull parser. Every public action goes through upnp, which builds the
 * envelope, posts it and returns the reply body, or null on any failure. Getter methods then scan
 * that body for a single element. getGroupTopology rebuilds the shared controller, single and
 * group collections in Utils from the zone group state and then calls Utils.updateControllers.
 * checkGroupTopology parses the same reply but only returns the collections. All parsing methods
 * on one instance reuse the same parser field, resetting its input on each call.
 */
package frontier.sonoswebs.Sonos;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.common.Priority;

import frontier.sonoswebs.Utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Instances sort by room name through compareTo. The fields ip and port fix the target device,
 * while name and uuid are filled in by whoever creates the instance, as the topology parsers do.
 */
public class SonosController implements Comparable<SonosController> {
    public final String ip;
    private final int port;
    /**
     * Starts empty and is set to the ZoneName attribute when built from topology; compareTo orders
     * controllers by it.
     */
    public String name;
    /**
     * Starts empty and is set to the member UUID from topology; Utils.allControllers is keyed by
     * this value.
     */
    public String uuid;
    /**
     * Starts false; nothing in this class reads or changes it after construction.
     */
    public boolean active;

    /**
     * Created in the constructor. If creation fails it stays null, and every parsing method tries
     * to create it again before use, skipping the parse if that also fails.
     */
    private XmlPullParser parser = null;

    /**
     * Builds a controller with empty name and uuid; no network traffic happens until an action
     * method is called.
     */
    public SonosController(String ip, int port) {
        this.ip = ip;
        this.port = port;
        name = "";
        uuid = "";
        active = false;

        // Any exception from the parser factory is swallowed, leaving parser null for the lazy
        // re-creation in the parsing methods.
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            parser = factory.newPullParser();
        } catch (Exception ex) {}
    }


    /**
     * Sends one SOAP action and returns the raw reply text, or null when the request fails, the
     * status is not a success or the body is empty. The action becomes the u: element, with
     * service as its namespace, and data is inserted unchanged, so callers must pass already
     * escaped XML. With unxml true the whole reply is unescaped once, which turns escaped XML
     * nested inside a result (such as zone group state) into real elements the pull parser can
     * walk.
     */
    private String upnp(String endpoint, String service, String action, String data, boolean unxml) {
        String soappayload = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\"" + service + "\">" + data + "</u:" + action + "></s:Body></s:Envelope>";
        try {
            // The SOAPACTION header is service#action, e.g.
            // urn:schemas-upnp-org:service:AVTransport:1#Play. executeForString runs the request
            // synchronously, so the caller waits for the reply.
            ANResponse<String> response = AndroidNetworking.post("http://" + ip + ":" + port + endpoint)
                    .addHeaders("Content-Type", "text/xml")
                    .addHeaders("SOAPACTION", service + "#" + action)
                    .addByteBody(soappayload.getBytes(StandardCharsets.UTF_8))
                    .setPriority(Priority.HIGH)
                    .setOkHttpClient(Utils.okHttpClient)
                    .build()
                    . executeForString();
            // A failed response (network error or error status) falls through to return null.
            if (response.isSuccess()) {
                String result = response.getResult();
                // An empty body is treated like a failure, so callers only ever see null or
                // non-empty text.
                if (!result.equals(""))
                    return (unxml ? StringEscapeUtils.unescapeXml(result) : result);
            }
        } catch (Exception ex) {}
        // Null is the single failure signal, which callers test before parsing.
        return null;
    }


    
    /**
     * Rebuilds Utils.allControllers, allSingles, allGroups and sonosIndices from this speaker's
     * view of the zone groups. Returns true only after the whole reply is parsed and
     * Utils.updateControllers has run. It returns false when there is no reply, no parser, or any
     * exception. An exception after the clears leaves the shared collections holding only what was
     * parsed so far, and updateControllers is not called.
     */
    public boolean getGroupTopology() {
        try {
            // unxml is true because the group state arrives as escaped XML inside the result
            // element.
            String data = upnp("/ZoneGroupTopology/Control", "urn:schemas-upnp-org:service:ZoneGroupTopology:1", "GetZoneGroupState", "", true);
            // Retries parser creation in case the constructor failed to build one.
            if (parser == null) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
            }
            if (data != null && parser != null) {
                // A null encoding lets the parser detect the encoding itself; the bytes come from
                // the platform default charset of the unescaped text.
                parser.setInput(new ByteArrayInputStream(data.getBytes()), null);

                // Holds the Coordinator of the ZoneGroup being read, so that each following
                // ZoneGroupMember is filed under it.
                String groupController = null;
                
                // Each clear is wrapped on its own, so an ArrayIndexOutOfBoundsException in one
                // still lets the others clear. Any other exception reaches the outer catch and the
                // method returns false.
                try { Utils.allControllers.clear(); } catch(ArrayIndexOutOfBoundsException ex) { ex.printStackTrace(); }
                try { Utils.allSingles.clear(); } catch(ArrayIndexOutOfBoundsException ex) { ex.printStackTrace(); }
                try { Utils.allGroups.clear(); } catch(ArrayIndexOutOfBoundsException ex) { ex.printStackTrace(); }
                try { Utils.sonosIndices.clear(); } catch(ArrayIndexOutOfBoundsException ex) { ex.printStackTrace(); }
                
                //Store members of each group temporarily
                Map<String, List<String>> groupControllerToMembers = new LinkedHashMap<>();
                
                // Walks the document event by event; only START_TAG events do any work, and all
                // other events just advance.
                int eventType = parser.getEventType();
                while(eventType != XmlPullParser.END_DOCUMENT) {
                    // getName is null for text and document events, but it is only dereferenced
                    // inside the START_TAG case.
                    String tagName = parser.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            // A ZoneGroup start opens a new empty member list keyed by its
                            // Coordinator UUID. A repeated coordinator replaces the earlier list
                            // but keeps its original position in the LinkedHashMap.
                            if (tagName.equalsIgnoreCase("ZoneGroup")) {
                                String coordinator = parser.getAttributeValue(null, "Coordinator");
                                groupControllerToMembers.put(coordinator, new ArrayList<>());
                                groupController = coordinator;
                            }
                            else if (tagName.equalsIgnoreCase("ZoneGroupMember")) {
                                String uuid = parser.getAttributeValue(null, "UUID");
                                String label = parser.getAttributeValue(null, "ZoneName");
                                String listenips = parser.getAttributeValue(null, "Location");
                                // A member missing any of UUID, ZoneName or Location is skipped
                                // entirely and never counts toward its group.
                                if (uuid == null || label == null || listenips == null) break;
                                String bridge = parser.getAttributeValue(null, "IsZoneBridge");
                                // Bridges and invisible members are skipped before being stored,
                                // so a group whose only members are of these kinds ends up empty
                                // and is dropped below.
                                if (bridge != null && bridge.equals("1")) break; //Don't store zone bridges
                                String invisible = parser.getAttributeValue(null, "Invisible");
                                if (invisible != null && invisible.equals("1")) break; //Don't show invisible zones
                                listenips = listenips.substring(7, listenips.length()-27); //Remove "http://" and "/xml/device_description.xml"
                                // Only a value with exactly one colon is accepted; a missing port
                                // or extra colons skip the member silently.
                                String[] listen = listenips.split(":");
                                if (listen.length == 2) {
                                    String ip = listen[0];
                                    // A non-numeric port throws NumberFormatException, which
                                    // aborts the whole parse and returns false.
                                    int port = Integer.parseInt(listen[1]);
                                    
                                    //Save for later usage
                                    SonosController newcontroller = new SonosController(ip, port);
                                    newcontroller.name = label;
                                    newcontroller.uuid = uuid;
                                    
                                    // Keyed by UUID, so a member listed twice keeps only the last
                                    // controller built for it.
                                    Utils.allControllers.put(uuid, newcontroller);
                                    // temp is null when a member appears before any ZoneGroup, in
                                    // which case the controller is stored but belongs to no group.
                                    List<String> temp = groupControllerToMembers.get(groupController);
                                    if (temp != null) temp.add(uuid);
                                }
                            }
                            break;
                    }
                    eventType = parser.next();
                }

                //Fill groups
                for (Map.Entry<String, List<String>> entry : groupControllerToMembers.entrySet()) {
                    List<String> members = entry.getValue();
                    // Classifies each group by the number of members kept. One member puts the
                    // coordinator UUID in allSingles. Two or more map the coordinator to all
                    // member UUIDs, e.g. coordinator A with members A and B gives allGroups {A:
                    // [A, B]}. Zero members adds nothing.
                    if (members.size() == 1)
                        Utils.allSingles.add(entry.getKey()); //Add UUID of controller
                    else if (members.size() > 1)
                        Utils.allGroups.put(entry.getKey(), members); //Add list of UUIDs of controllers
                    //else empty group (members.size() == 0), ignore it
                }
                // Runs only after all shared collections are rebuilt, so it sees the complete new
                // topology.
                Utils.updateControllers(null);
                return true;
            }
        } catch (Exception ex) {}
        return false;
    }
    
    
    /**
     * Parses the same zone group state as getGroupTopology but leaves Utils untouched. It returns
     * a three-element list in this order: index 0 is the UUID-to-controller map, index 1 is the
     * list of single coordinator UUIDs, and index 2 is the coordinator-to-members map. It returns
     * null on no reply or any exception, including the substring and port errors described in
     * getGroupTopology.
     */
    public List<Object> checkGroupTopology() {
        try {
            String data = upnp("/ZoneGroupTopology/Control", "urn:schemas-upnp-org:service:ZoneGroupTopology:1", "GetZoneGroupState", "", true);
            if (parser == null) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
            }
            if (data != null && parser != null) {
                parser.setInput(new ByteArrayInputStream(data.getBytes()), null);

                String groupController = null;
                Map<String, SonosController> controllers = new LinkedHashMap<>();
                List<String> singles = new ArrayList<>();
                Map<String, List<String>> groups = new LinkedHashMap<>();
                Map<String, List<String>> groupControllerToMembers = new LinkedHashMap<>();

                int eventType = parser.getEventType();
                while(eventType != XmlPullParser.END_DOCUMENT) {
                    String tagName = parser.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (tagName.equalsIgnoreCase("ZoneGroup")) {
                                String coordinator = parser.getAttributeValue(null, "Coordinator");
                                groupControllerToMembers.put(coordinator, new ArrayList<>());
                                groupController = coordinator;
                            }
                            else if (tagName.equalsIgnoreCase("ZoneGroupMember")) {
                                String uuid = parser.getAttributeValue(null, "UUID");
                                String label = parser.getAttributeValue(null, "ZoneName");
                                String listenips = parser.getAttributeValue(null, "Location");
                                if (uuid == null || label == null || listenips == null) break;
                                String bridge = parser.getAttributeValue(null, "IsZoneBridge");
                                if (bridge != null && bridge.equals("1")) break; //Don't store zone bridges
                                String invisible = parser.getAttributeValue(null, "Invisible");
                                if (invisible != null && invisible.equals("1")) break; //Don't show invisible zones
                                // Same fixed trimming as in getGroupTopology: 7 characters off the
                                // front, 27 off the end.
                                listenips = listenips.substring(7, listenips.length()-27); //Remove "http://" and "/xml/device_description.xml"
                                String[] listen = listenips.split(":");
                                if (listen.length == 2) {
                                    String ip = listen[0];
                                    int port = Integer.parseInt(listen[1]);

                                    //Save for later usage
                                    SonosController newcontroller = new SonosController(ip, port);
                                    newcontroller.name = label;
                                    newcontroller.uuid = uuid;

                                    controllers.put(uuid, newcontroller);
                                    List<String> temp = groupControllerToMembers.get(groupController);
                                    if (temp != null) temp.add(uuid);
                                }
                            }
                            break;
                    }
                    eventType = parser.next();
                }

                //Fill groups
                for (Map.Entry<String, List<String>> entry : groupControllerToMembers.entrySet()) {
                    List<String> members = entry.getValue();
                    if (members.size() == 1)
                        singles.add(entry.getKey()); //Add UUID of controller
                    else if (members.size() > 1)
                        groups.put(entry.getKey(), members); //Add list of UUIDs of controllers
                    //else empty group (members.size() == 0), ignore it
                }
                // Callers must read the elements by position and cast them, since the list is
                // typed as Object.
                return new ArrayList<>(Arrays.asList(controllers, singles, groups));
            }
        } catch (Exception ex) {}
        return null;
    }


    /**
     * Asks this speaker to leave its group and stand alone as its own coordinator. Returns the raw
     * reply, or null on failure.
     */
    public String removeFromGroup() {
        String result = null;
        try {
            result = upnp("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1", "BecomeCoordinatorOfStandaloneGroup", "<InstanceID>0</InstanceID>", false);
        } catch (Exception ex) {}
        return result;
    }

    /**
     * Joins this speaker to the group of targetUUID by setting its transport URI to x-rincon:
     * followed by that UUID, e.g. x-rincon:ABC for target ABC. Metadata is sent empty.
     */
    public String addToGroup(String targetUUID) {
        String result = null;
        try {
            result = upnp("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1", "SetAVTransportURI", "<InstanceID>0</InstanceID><CurrentURI>x-rincon:"+targetUUID+"</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>", false);
        } catch (Exception ex) {}
        return result;
    }

    /**
     * Hands coordination of this speaker's group to newcoordinator with RejoinGroup True. It is
     * package-private, so it is only reachable from this package.
     */
    String changeGroupControllerTo(String newcoordinator) {
        String result = null;
        try {
            result = upnp("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1", "DelegateGroupCoordinationTo", "<InstanceID>0</InstanceID><NewCoordinator>" + newcoordinator + "</NewCoordinator><RejoinGroup>True</RejoinGroup>", false);
        } catch (Exception ex) {}
        return result;
    }

    /**
     * Loads url and metadata into the transport without starting playback. Both are inserted raw
     * by upnp, so they must already be XML-escaped.
     */
    public String initialize(String url, String metadata) {
        String result = null;
        try {
            result = upnp("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1", "SetAVTransportURI", "<InstanceID>0</InstanceID><CurrentURI>" + url + "</CurrentURI><CurrentURIMetaData>" + metadata + "</CurrentURIMetaData>", false);
        } catch (Exception ex) {}
        return result;
    }

    /**
     * Same SetAVTransportURI as initialize, followed by Play only when that first call returned a
     * reply. The result is Play's reply, or null if either step failed.
     */
    public String play(String url, String metadata) {
        String result = null;
        try {
            result = upnp("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1", "SetAVTransportURI", "<InstanceID>0</InstanceID><CurrentURI>" + url + "</CurrentURI><CurrentURIMetaData>" + metadata + "</CurrentURIMetaData>", false);
        } catch (Exception ex) {}
        if (result == null)return null;
        return play();
    }

    /**
     * Starts playback at normal speed (Speed 1) on whatever URI is currently set.
     */
    private String play() {
        String result = null;
        try {
            result = upnp("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1", "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>", false);
        } catch (Exception ex) {}
        return result;
    }

    public String pause() {
        String result = null;
        try {
            result = upnp("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1", "Pause", "<InstanceID>0</InstanceID>", false);
        } catch (Exception ex) {}
        return result;
    }

    /**
     * The reply is discarded, so a failed stop cannot be detected by the caller.
     */
    public void stop() {
        try {
            upnp("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1", "Stop", "<InstanceID>0</InstanceID>", false);
        } catch (Exception ex) {}
    }

    /**
     * Seeks to a relative time within the current track and then calls Play, so a paused speaker
     * resumes. Returns Play's reply, or null when the seek itself fails.
     */
    public String seek(String time) {
        String result = null;
        try {
            result = upnp("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1", "Seek", "<InstanceID>0</InstanceID><Unit>REL_TIME</Unit><Target>" + time + "</Target>", false);
            if (result != null) result = play();
        } catch (Exception ex) {}
        return result;
    }

    /**
     * Returns the Master channel volume. Any failure yields 0, which callers cannot tell apart
     * from a real volume of 0.
     */
    public int getVolume() {
        int vol = 0;
        try {
            String data = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "GetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel>", true);
            if (parser == null) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
            }
            if (data != null && parser != null) {
                parser.setInput(new ByteArrayInputStream(data.getBytes()), null);

                String volume = null;
                int eventType = parser.getEventType();
                while(eventType != XmlPullParser.END_DOCUMENT) {
                    String tagName = parser.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (tagName.equalsIgnoreCase("CurrentVolume")) {
                                // nextText reads the element's text and leaves the parser on its
                                // end tag; a non-numeric value throws and the method returns 0.
                                volume = parser.nextText();
                                vol = Integer.parseInt(volume);
                            }
                            break;
                    }
                    // This break sits outside the switch, so it ends the loop at the first
                    // CurrentVolume and ignores anything after it.
                    if (volume != null) break;
                    eventType = parser.next();
                }
            }
        } catch (Exception ex) {}
        return vol;
    }

    /**
     * vol is sent as given; no range check is made here.
     */
    public String setVolume(int vol) {
        String result = null;
        try {
            result = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "SetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredVolume>" + vol + "</DesiredVolume>", false);
        } catch (Exception ex) {}
        return result;
    }

    /**
     * True only when CurrentMute is exactly "1". Every other value, a missing element or any
     * failure gives false.
     */
    public boolean getMute() {
        boolean mut = false;
        try {
            String data = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "GetMute", "<InstanceID>0</InstanceID><Channel>Master</Channel>", true);
            if (parser == null) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
            }
            if (data != null && parser != null) {
                parser.setInput(new ByteArrayInputStream(data.getBytes()), null);

                String mute = null;
                int eventType = parser.getEventType();
                while(eventType != XmlPullParser.END_DOCUMENT) {
                    String tagName = parser.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (tagName.equalsIgnoreCase("CurrentMute")) {
                                mute = parser.nextText();
                                mut = mute.equals("1") ? true : false;
                            }
                            break;
                    }
                    if (mute != null) break;
                    eventType = parser.next();
                }
            }
        } catch (Exception ex) {}
        return mut;
    }

    /**
     * The boolean is concatenated as the text true or false in DesiredMute.
     */
    public String setMute(boolean mute) {
        String result = null;
        try {
            result = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "SetMute", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredMute>"+mute+"</DesiredMute>", false);
        } catch (Exception ex) {}
        return result;
    }

    /**
     * Reads CurrentBass with no Channel element in the request; returns 0 on any failure, which is
     * also a valid bass level.
     */
    public int getBass() {
        int bass = 0;
        try {
            String data = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "GetBass", "<InstanceID>0</InstanceID>", true);
            if (parser == null) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
            }
            if (data != null && parser != null) {
                parser.setInput(new ByteArrayInputStream(data.getBytes()), null);

                String basses = null;
                int eventType = parser.getEventType();
                while(eventType != XmlPullParser.END_DOCUMENT) {
                    String tagName = parser.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (tagName.equalsIgnoreCase("CurrentBass")) {
                                basses = parser.nextText();
                                bass = Integer.parseInt(basses);
                            }
                            break;
                    }
                    if (basses != null) break;
                    eventType = parser.next();
                }
            }
        } catch (Exception ex) {}
        return bass;
    }

    /**
     * bass is sent unchecked; the request has no Channel element, matching getBass.
     */
    public String setBass(int bass) {
        String result = null;
        try {
            result = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "SetBass", "<InstanceID>0</InstanceID><DesiredBass>" + bass + "</DesiredBass>", false);
        } catch (Exception ex) {}
        return result;
    }

    /**
     * Reads CurrentTreble the same way as getBass; 0 is returned both on failure and for a real
     * level of 0.
     */
    public int getTreble() {
        int treble = 0;
        try {
            String data = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "GetTreble", "<InstanceID>0</InstanceID>", true);
            if (parser == null) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
            }
            if (data != null && parser != null) {
                parser.setInput(new ByteArrayInputStream(data.getBytes()), null);

                String trebles = null;
                int eventType = parser.getEventType();
                while(eventType != XmlPullParser.END_DOCUMENT) {
                    String tagName = parser.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (tagName.equalsIgnoreCase("CurrentTreble")) {
                                trebles = parser.nextText();
                                treble = Integer.parseInt(trebles);
                            }
                            break;
                    }
                    if (trebles != null) break;
                    eventType = parser.next();
                }
            }
        } catch (Exception ex) {}
        return treble;
    }

    /**
     * treble is sent as given, with no range check and no Channel element.
     */
    public String setTreble(int treble) {
        String result = null;
        try {
            result = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "SetTreble", "<InstanceID>0</InstanceID><DesiredTreble>" + treble + "</DesiredTreble>", false);
        } catch (Exception ex) {}
        return result;
    }

    /**
     * Defaults to true, unlike getMute. No reply or a missing element reports loudness on, and
     * only an explicit value other than "1" gives false.
     */
    public boolean getLoudness() {
        boolean loud = true;
        try {
            String data = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "GetLoudness", "<InstanceID>0</InstanceID><Channel>Master</Channel>", true);
            if (parser == null) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
            }
            if (data != null && parser != null) {
                parser.setInput(new ByteArrayInputStream(data.getBytes()), null);
                
                String loudness = null;
                int eventType = parser.getEventType();
                while(eventType != XmlPullParser.END_DOCUMENT) {
                    String tagName = parser.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (tagName.equalsIgnoreCase("CurrentLoudness")) {
                                loudness = parser.nextText();
                                loud = loudness.equals("1") ? true : false;
                            }
                            break;
                    }
                    if (loudness != null) break;
                    eventType = parser.next();
                }
            }
        } catch (Exception ex) {}
        return loud;
    }

    /**
     * The boolean is sent as the text true or false in DesiredLoudness on the Master channel.
     */
    public String setLoudness(boolean loudness) {
        String result = null;
        try {
            result = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "SetLoudness", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredLoudness>" + loudness + "</DesiredLoudness>", false);
        } catch (Exception ex) {}
        return result;
    }

    /**
     * Sends ResetBasicEQ with the given bass, treble and loudness values in the body, with
     * loudness written as true or false. Returns the raw reply or null.
     */
    public String resetEQ(int bass, int treble, boolean loudness) {
        String result = null;
        try {
            result = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "ResetBasicEQ", "<InstanceID>0</InstanceID><Bass>"+bass+"</Bass><Treble>"+treble+"</Treble><Loudness>"+loudness+"</Loudness>", false);
        } catch (Exception ex) {}
        return result;
    }

    /**
     * Maps CurrentTransportState to one of PLAYING, PAUSED, STOPPED or BUFFERING, and any other
     * state text to IDLE. ERROR means no reply, no such element, or an exception. The method
     * returns from inside the loop at the first matching element.
     */
    public String getPlaybackStatus() {
        try {
            String data = upnp("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1", "GetTransportInfo", "<InstanceID>0</InstanceID>", true);
            if (parser == null) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
            }
            if (data != null && parser != null) {
                parser.setInput(new ByteArrayInputStream(data.getBytes()), null);

                int eventType = parser.getEventType();
                while(eventType != XmlPullParser.END_DOCUMENT) {
                    String tagName = parser.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (tagName.equalsIgnoreCase("CurrentTransportState")) {
                                String playstate = parser.nextText();
                                switch(playstate) {
                                    case "PLAYING":
                                        return "PLAYING";
                                    case "PAUSED_PLAYBACK":
                                        return "PAUSED";
                                    case "STOPPED":
                                        return "STOPPED";
                                    case "TRANSITIONING":
                                        return "BUFFERING";
                                }
                                return "IDLE";
                            }
                    }
                    eventType = parser.next();
                }
            }
        } catch (Exception ex) {}
        return "ERROR";
    }

    /**
     * Returns the position in the current track in milliseconds, or -1 when there is no reply, the
     * time is NOT_IMPLEMENTED or parsing fails. RelTime H:MM:SS is converted as
     * ((h*3600)+(m*60)+s)*1000, e.g. 1:02:03 gives 3723000.
     */
    public long currentTrackTime() {
        long pos = -1;
        try {
            String data = upnp("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1", "GetPositionInfo", "<InstanceID>0</InstanceID>", true);
            if (parser == null) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
            }
            if (data != null && parser != null) {
                parser.setInput(new ByteArrayInputStream(data.getBytes()), null);

                String reltime = null;
                int eventType = parser.getEventType();
                while(eventType != XmlPullParser.END_DOCUMENT) {
                    String tagName = parser.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (tagName.equalsIgnoreCase("RelTime")) {
                                reltime = parser.nextText();
                                String elements[] = reltime.split(":");
                                // Fewer than three colon-separated parts, or non-numeric parts,
                                // throw before pos is assigned, so -1 is returned.
                                if (!elements[0].equalsIgnoreCase("NOT_IMPLEMENTED"))
                                    pos = (Long.parseLong(elements[0])*3600+Long.parseLong(elements[1])*60+Long.parseLong(elements[2]))*1000;
                            }
                            break;
                    }
                    if (reltime != null) break;
                    eventType = parser.next();
                }
            }
        } catch (Exception ex) {}
        return pos;
    }

    /**
     * Collects only alarms whose Enabled attribute is "1". Each is a map with the same ten
     * attribute keys, and an absent attribute is stored as a null value. Returns an empty list on
     * no reply or failure, and keeps whatever was collected before an exception.
     */
    public List<Map<String, String>> listAlarms() {
        List<Map<String, String>> alarms = new ArrayList<>();
        try {
            String data = upnp("/AlarmClock/Control", "urn:schemas-upnp-org:service:AlarmClock:1", "ListAlarms", "", true);
            if (parser == null) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
            }
            if (data != null && parser != null) {
                parser.setInput(new ByteArrayInputStream(data.getBytes()), null);

                int eventType = parser.getEventType();
                while(eventType != XmlPullParser.END_DOCUMENT) {
                    String tagName = parser.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (tagName.equalsIgnoreCase("Alarm")) {
                                String enabled = parser.getAttributeValue(null, "Enabled");
                                if (enabled != null && enabled.equals("1")) {
                                    Map<String, String> alarm = new HashMap<>();
                                    alarm.put("ID", parser.getAttributeValue(null, "ID"));
                                    alarm.put("StartTime", parser.getAttributeValue(null, "StartTime"));
                                    alarm.put("Duration", parser.getAttributeValue(null, "Duration"));
                                    alarm.put("Recurrence", parser.getAttributeValue(null, "Recurrence"));
                                    alarm.put("RoomUUID", parser.getAttributeValue(null, "RoomUUID"));
                                    alarm.put("ProgramURI", parser.getAttributeValue(null, "ProgramURI"));
                                    alarm.put("ProgramMetaData", parser.getAttributeValue(null, "ProgramMetaData"));
                                    alarm.put("PlayMode", parser.getAttributeValue(null, "PlayMode"));
                                    alarm.put("Volume", parser.getAttributeValue(null, "Volume"));
                                    alarm.put("IncludeLinkedZones", parser.getAttributeValue(null, "IncludeLinkedZones"));
                                    alarms.add(alarm);
                                }
                            }
                            break;
                    }
                    eventType = parser.next();
                }
            }
        } catch (Exception ex) {}
        return alarms;
    }

    /**
     * The enabled flag overrides the alarm's state and is sent as true or false. Since listAlarms
     * only returns enabled alarms, passing one back with false switches it off. The reply is
     * ignored, so failures are silent.
     */
    public void updateAlarm(Map<String, String> values, boolean enabled) {
        try {
            // Expects the keys produced by listAlarms; StartTime is sent as StartLocalTime. A
            // missing key is concatenated as the text "null". The program URI and metadata come
            // unescaped from the parser and are escaped again for the SOAP body.
            upnp("/AlarmClock/Control", "urn:schemas-upnp-org:service:AlarmClock:1", "UpdateAlarm", "<ID>" + values.get("ID") + "</ID><StartLocalTime>" + values.get("StartTime") + "</StartLocalTime><Duration>" + values.get("Duration") + "</Duration><Recurrence>" + values.get("Recurrence") + "</Recurrence><RoomUUID>" + values.get("RoomUUID") + "</RoomUUID><ProgramURI>" + StringEscapeUtils.escapeXml10(values.get("ProgramURI")) + "</ProgramURI><ProgramMetaData>" + StringEscapeUtils.escapeXml10(values.get("ProgramMetaData")) + "</ProgramMetaData><PlayMode>" + values.get("PlayMode") + "</PlayMode><Volume>" + values.get("Volume") + "</Volume><IncludeLinkedZones>" + values.get("IncludeLinkedZones") + "</IncludeLinkedZones><Enabled>" + enabled + "</Enabled>", false);
        } catch (Exception ex) {}
    }

    /**
     * Orders by name with case-sensitive String.compareTo. When either name is null the two
     * compare as equal, which keeps sorting from throwing.
     */
    @Override
    public int compareTo(SonosController another) {
        if (name != null && another.name != null)
            return name.compareTo(another.name);
        return 0;
    }
}
