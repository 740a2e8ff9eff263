/*
 * Menu definition read from a data stream. The stream holds a UTF name and an entry count, then
 * for each entry a name, type and label, followed by a length-prefixed byte block. The commands
 * array gets one slot per entry but readFrom leaves every slot null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MenuData {

	public String name;
	public byte[][] entryData;
	public String[] entryNames;
	public String[] entryTypes;
	public String[] entryLabels;
	public AppCommand[] commands;

	public final void readFrom(DataInputStream r) throws IOException {
		name = r.readUTF();
		int count = r.readInt();
		entryNames = new String[count];
		entryTypes = new String[count];
		entryLabels = new String[count];
		entryData = new byte[count][];
		commands = new AppCommand[count];
		for (int i = 0; i < count; ++i) {
			entryNames[i] = r.readUTF();
			entryTypes[i] = r.readUTF();
			entryLabels[i] = r.readUTF();
			entryData[i] = new byte[r.readInt()];
			r.readFully(entryData[i]);
		}
	}
}
