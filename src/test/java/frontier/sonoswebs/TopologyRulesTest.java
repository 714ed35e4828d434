/*
 * Exercises SonosController's topology reading on four rooms, with Bath grouped under Den.
 * checkGroupTopology only returns what it found, while getGroupTopology stores the singles, groups
 * and controllers in Utils and builds the rooms dialog's rows, whose order and indices are
 * checked. Stopping SonosStandIn at the end shows that a probe with no answer returns false.
 */
package frontier.sonoswebs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import frontier.sonoswebs.Sonos.SonosController;
import frontier.sonoswebs.Sonos.SonosIndex;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.sonos.SonosStandIn;

/** The rules the start and the rooms dialog rest on: topology parsing and the rooms dialog's rows. */
@RunWith(RobolectricTestRunner.class)
public class TopologyRulesTest {
    @After
    public void tearDown() {
        SonosStandIn.stop();
    }

    @Test
    public void topologyGivesSinglesGroupsAndRows() throws Exception {
        AppRun.speakers("Attic", "Bath", "Cellar", "Den");
        List<SonosStandIn.Room> r = SonosStandIn.rooms();
        // Index 1 is Bath and index 3 is Den, in the order the rooms were passed to speakers.
        r.get(1).coordinator = r.get(3).uuid; // Den leads Bath
        SonosController probe = new SonosController("127.0.0.3", SonosStandIn.PORT);

        // Positions 1 and 2 of the returned list must equal the singles list and groups map that
        // getGroupTopology stores later.
        List<Object> checked = probe.checkGroupTopology();
        assertTrue("checkGroupTopology leaves the app's maps alone", Utils.allControllers.isEmpty());
        assertTrue(probe.getGroupTopology());
        assertEquals(checked.get(1), Utils.allSingles);
        assertEquals(checked.get(2), Utils.allGroups);

        assertEquals(List.of(r.get(0).uuid, r.get(2).uuid), Utils.allSingles);
        assertEquals(Map.of(r.get(3).uuid, List.of(r.get(3).uuid, r.get(1).uuid)), Utils.allGroups);
        SonosController bath = Utils.allControllers.get(r.get(1).uuid);
        assertEquals("Bath 127.0.0.3", bath.name + " " + bath.ip);

        // Singles sit under a Single header with indices 0 and 1. The group header and its members
        // get -1, and the coordinator Den comes before Bath.
        assertEquals(List.of("Single -1 null", "Controller 0 Attic", "Controller 1 Cellar", "Group -1 Den + Bath", "Controller -1 Den", "Controller -1 Bath"),
                Utils.sonosIndices.stream().map(i -> i.sonosRow + " " + i.singleIndex + " " + i.name).collect(Collectors.toList()));
        // Bath's row, at index 5, points back to Den's uuid, with position 1 inside that group.
        SonosIndex bathRow = Utils.sonosIndices.get(5);
        assertEquals(r.get(3).uuid + " 1", bathRow.groupUUID + " " + bathRow.groupPosition);

        SonosStandIn.stop();
        assertTrue("an unreachable speaker gives false", !probe.getGroupTopology());
    }
}
