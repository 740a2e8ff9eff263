/*
 * Serialises one upload chunk of a media file opened through the application's media manager: a
 * type code 3, the file name, the chunk length and bytes, a flag for whether more remains, and the
 * offset where the next chunk starts.
 */
package unnamed;

import com.sc.mobile.app.SocioCell;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MediaWriter implements Message {

	private Result file;
	private int offset;

	public MediaWriter(ServerMessageHandler handler, String mediaPath, int filePosition) {
		file = SocioCell.get().mediaManager.openFile(mediaPath);
		offset = filePosition;
	}

	public final void writeTo(DataOutputStream output) throws IOException {
		output.writeInt(3);
		output.writeUTF(file.name);
		InputStream stream;
		(stream = file.openInputStream()).skip(offset);
		// at most 10000 bytes are sent per message, starting at offset
		int length;
		// At most 10000 bytes per chunk; a 25000-byte file at offset 20000 sends 5000 bytes,
		// writes false for more, then next offset 25000.
		int chunkLength = length = Math.min(file.getSize() - offset, 10000);
		output.writeInt(length);
		byte[] buffer = new byte[1024];
		int read;
		// Copied in pieces of at most 1024 bytes through the reusable buffer.
		for ( ; length > 0; length -= read) {
			read = stream.read(buffer, 0, Math.min(length, buffer.length));
			output.write(buffer, 0, read);
		}
		// Shared static flag recording whether another chunk is still pending.
		EmptyMessage.uploading = file.getSize() > offset + chunkLength;
		output.writeBoolean(file.getSize() > offset + chunkLength);
		output.writeInt(chunkLength + offset);
		stream.close();
		file.close();
	}
}
