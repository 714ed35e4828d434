/*
 * Describes one row of a Sonos list: its kind (a controller, a single room or a group) plus index,
 * group and identity fields. All fields are public and are filled by the constructor.
 */
package frontier.sonoswebs.Sonos;

public class SonosIndex {

	public enum SonosRow {
		Controller, Single, Group
	}

	public SonosRow sonosRow;
	public int singleIndex;
	public String groupUUID;
	public int groupPosition;
	public String uuid;
	public String name;

	public SonosIndex(SonosRow sonosRow, int singleIndex, String groupUUID, int groupPosition, String uuid, String name) {
		this.sonosRow = sonosRow;
		this.singleIndex = singleIndex;
		this.groupUUID = groupUUID;
		this.groupPosition = groupPosition;
		this.uuid = uuid;
		this.name = name;
	}
}
