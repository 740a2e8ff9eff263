/*
 * Writes a message body of a single zero int, shared through one static instance.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public final class NullWriter implements Message {
	public static NullWriter INSTANCE = new NullWriter();
	
	public final void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(0);
	}
}
