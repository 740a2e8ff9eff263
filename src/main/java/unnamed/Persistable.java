/*
 * Objects that save themselves to a data stream and restore themselves from one; readFrom reads
 * fields back in the order writeTo wrote them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface Persistable {

	void writeTo(DataOutputStream out) throws IOException;

	void readFrom(DataInputStream in) throws IOException;
}
