/*
 * OutputStream that holds written bytes in memory and sends them to GameConnection as one id-3
 * request each time it is flushed. It starts closed, so every write throws EOFException until
 * GameConnection.openOutputStream clears the flag.
 */
package app.poker.network;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

class ConnectionStream extends OutputStream {

	private final GameConnection connection;
	ByteArrayOutputStream buffer;
	boolean closed;

	ConnectionStream(GameConnection owner) {
		connection = owner;
		buffer = new ByteArrayOutputStream(128);
		closed = true;
	}

	public final void write(int oneByte) throws EOFException {
		if (closed) {
			throw new EOFException();
		}
		buffer.write(oneByte);
	}

	public final void write(byte[] bytes, int offset, int length) throws EOFException {
		if (closed) {
			throw new EOFException();
		}
		buffer.write(bytes, offset, length);
	}

	public final void flush() throws IOException {
		if (closed) {
			throw new EOFException();
		}
		try {
			GameConnection.sendBytesTo(connection,buffer.toByteArray(), 0, buffer.size());
		} finally {
			// Resetting in finally drops the buffered bytes even when the send throws, so the next
			// flush starts with an empty buffer.
			buffer.reset();
		}
	}

	public final void close() throws IOException {
		closed = true;
		if (GameConnection.getOutput(connection) != null) {
			GameConnection.getOutput(connection).close();
			GameConnection.setOutput(connection,null);
		}
	}
}
